package com.lornerex.utility;

/**
 * The terminal's answer to "repeat last message": the last transaction, as it ended. The amount is
 * a decimal string in major units ("12.50").
 */
public class RepeatLastMessageResponse {

    private final String amount;
    private final boolean overallResult;
    private final String currencyIso;
    private final String transactionReferenceNumber;

    public RepeatLastMessageResponse(String amount, boolean overallResult, String currencyIso, String transactionReferenceNumber) {
        this.amount = amount;
        this.overallResult = overallResult;
        this.currencyIso = currencyIso;
        this.transactionReferenceNumber = transactionReferenceNumber;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * True when the repeated transaction went through.
     */
    public boolean getOverallResult() {
        return overallResult;
    }

    public String getCurrencyIso() {
        return currencyIso;
    }

    public String getTransactionReferenceNumber() {
        return transactionReferenceNumber;
    }
}
