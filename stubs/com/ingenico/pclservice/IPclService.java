/*
 * Stand-in for IPclService of the Ingenico PCL library (a vendor AAR no registry serves): what the
 * bound PclService offers, only the calls the till makes.
 */
package com.ingenico.pclservice;

import android.graphics.Bitmap;

public interface IPclService {

    boolean doTransaction(TransactionIn transactionIn, TransactionOut transactionOut);

    void flushMessages();

    boolean openPrinter(byte[] result);

    boolean closePrinter(byte[] result);

    boolean printBitmapObject(Bitmap bitmap, byte[] result);
}
