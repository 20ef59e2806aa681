package com.torterio.dialog;

import com.torterio.Result;

/**
 * This Callback transmit the result of the transaction to your Callback (CallbackDialogTransaction)
 */
public class CallbackForTransaction extends Result {
    private final String TAG = "CallbackForTransaction";
    private final DialogTransaction transaction;

    /**
     * Bridges controller results back to the dialog. Every outcome first closes the dialog, then
     * passes the result to the callback the dialog was built with.
     */
    public CallbackForTransaction(DialogTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * bankName reaches the application as the reference argument of payment.
     */
    @Override
    public void onSucceed(float amount, String currencyCode, String bankName) {
        // Dismiss allowing state loss, the result may arrive while the fragment state is saved
        transaction.dismissAllowingStateLoss();
        // Transmit the result to your Callback
        transaction.getCallbackDialogTransaction().payment(amount, currencyCode, bankName);
    }

    @Override
    public void onCancel() {
        // Dismiss allowing state loss, the result may arrive while the fragment state is saved
        transaction.dismissAllowingStateLoss();
        // Transmit the result to your Callback
        transaction.getCallbackDialogTransaction().cancel();
    }

    @Override
    public void onFailed(int reasonCode, String reason) {
        // Dismiss allowing state loss, the result may arrive while the fragment state is saved
        transaction.dismissAllowingStateLoss();
        // Transmit the result to your Callback
        transaction.getCallbackDialogTransaction().error(reasonCode, reason);
    }
}
