/*
 * Stand-in for PclService of the Ingenico PCL library (a vendor AAR no registry serves), the
 * service that talks to the companion terminal over Bluetooth. This one plays the terminal: it
 * works once a companion has been activated (its address written by PclUtilities in the pairing
 * file named by the FILE_NAME extra), accepts every transaction for the amount and currency asked
 * (C3 error "0000") except, as stubs/terminal/PaymentTerminal answers, an amount of 0 or one whose
 * last two digits in minor units are 51 (x.51), refused (this stand-in's code "0001"), and 52
 * (x.52), cancelled ("0002"); and it takes every bitmap to print while the printer is open. The
 * till's manifest has to declare it to start it on a device.
 */
package com.ingenico.pclservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PclService extends Service implements IPclService {

    private final LocalBinder binder = new LocalBinder();
    private String fileName = "pairing_addr.txt";
    private boolean printerOpen = false;
    private int transactionNumber = 0;

    public class LocalBinder extends Binder {
        public PclService getService() {
            return PclService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readExtras(intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        readExtras(intent);
        return binder;
    }

    private void readExtras(Intent intent) {
        if (intent != null && intent.getStringExtra("FILE_NAME") != null)
            fileName = intent.getStringExtra("FILE_NAME");
    }

    /** The address of the activated companion, or null. */
    private String companion() {
        File file = new File(getFilesDir(), fileName);
        if (!file.exists())
            return null;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = in.read(bytes);
            String address = new String(bytes, 0, Math.max(read, 0), StandardCharsets.UTF_8).trim();
            return address.isEmpty() ? null : address;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized boolean doTransaction(TransactionIn in, TransactionOut out) {
        String companion = companion();
        if (companion == null)
            return false;
        transactionNumber++;
        long amount = Long.parseLong(in.getAmount());
        out.c3Error = amount == 0 || amount % 100 == 51 ? "0001" : amount % 100 == 52 ? "0002" : "0000";
        out.amount = in.getAmount();
        out.currencyCode = in.getCurrencyCode();
        out.terminalNumber = in.getTermNum();
        out.userData = in.getUserData1();
        out.ffu = companion + "/" + transactionNumber;
        out.length = out.amount.length();
        return true;
    }

    @Override
    public void flushMessages() {
    }

    @Override
    public synchronized boolean openPrinter(byte[] result) {
        if (companion() == null)
            return false;
        printerOpen = true;
        if (result != null && result.length > 0)
            result[0] = 0;
        return true;
    }

    @Override
    public synchronized boolean closePrinter(byte[] result) {
        boolean wasOpen = printerOpen;
        printerOpen = false;
        if (result != null && result.length > 0)
            result[0] = 0;
        return wasOpen;
    }

    @Override
    public synchronized boolean printBitmapObject(Bitmap bitmap, byte[] result) {
        boolean printed = printerOpen && bitmap != null;
        if (result != null && result.length > 0)
            result[0] = (byte) (printed ? 0 : 1);
        return printed;
    }
}
