package com.lornerex.dialog;

import com.lornerex.utility.RepeatLastMessageResponse;

/**
 * What the till hears from a CCV transaction dialog.
 */
public interface DialogTransactionInterface {

    /**
     * A payment went through: the amount in major units, the terminal's customer and merchant
     * receipts, its journal text and the transaction reference.
     */
    void onPayment(float totalAmount, String currencyIso, String receiptCard, String receiptClient, String pan, String transactionReferenceNumber);

    /**
     * Receipts to print: the customer's, the merchant's, and the reason when the transaction did
     * not go through ("" otherwise).
     */
    void toPrint(String toPrintCard, String toPrintClient, String canceled);

    /**
     * A refund, reversal or administration request went through.
     */
    void onSuccess();

    void onCancel();

    void onRepeatLastMessage(RepeatLastMessageResponse lastMessageResponse);

    void onFailed(int code, String details);
}
