/*
 * Stand-in for TransactionOut of the Ingenico PCL library (a vendor AAR no registry serves): the
 * terminal's answer to a transaction. C3 error "0000" means accepted.
 */
package com.ingenico.pclservice;

public class TransactionOut {

    String c3Error = "";
    String amount = "";
    String currencyCode = "";
    String userData = "";
    String ffu = "";
    String terminalNumber = "";
    int length = 0;

    public String getC3Error() {
        return c3Error;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getUserData() {
        return userData;
    }

    public String getFFU() {
        return ffu;
    }

    public String getTerminalNumber() {
        return terminalNumber;
    }

    public int getLength() {
        return length;
    }
}
