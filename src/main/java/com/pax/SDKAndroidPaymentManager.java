package com.pax;

import android.app.Activity;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.CBReceipt;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.interfaces.Connections;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.velrelin.CreditCardPaymentManager;
import com.branono.devicerecognizer.POSDevices;
import com.nepting.sdk.NeptingClient;

/**
 * Card payments on the PAX E600 through the Nepting SDK client that MyApplication keeps
 * (getManagerPaxE600). Same job as NeptingAndroidPaymentManager, without the payment app: the
 * answer comes back to onPayed or onFailed.
 */
public abstract class SDKAndroidPaymentManager {

    public static final String TAG = "SDKAndroidPaymentManager";

    /**
     * A PAX E600 with the Nepting merchant id set in the terminal settings.
     */
    public static boolean isEligible() {
        return POSDevices.INSTANCE.isPaxE600()
                && !LocalPreferenceManager.getInstance(MyApplication.getInstance()).getString(LocalPreferenceConstant.MERCHANTID, "").isEmpty();
    }

    public abstract void onPayed(Movement movement);

    public abstract void onFailed();

    /**
     * Sends the amount and the tips to the terminal as positive minor units, a debit when
     * isPayment and a refund otherwise. An accepted transaction stores and prints the terminal's
     * receipts and gives a Movement of the amount with its tips, +1 for a payment and -1 for a
     * refund. The date given stands for the movement's service date.
     */
    public void execute(Activity activity, long idNote, String date, float amount, float tips, boolean isPayment, PaymentMean paymentMean) {
        final ProgressDialog progressDialog = new ProgressDialog(activity, activity.getString(R.string.transaction_in_process));
        progressDialog.setCancelable(false);
        progressDialog.show();

        final long amountInt = Math.abs(Tools.getAmountInt(amount));
        final long tipsInt = Math.abs(Tools.getAmountInt(tips));

        MyApplication.getInstance().getManagerPaxE600(new Connections() {
            @Override
            public void onSuccessConnection() {
                NeptingClient.TransactionRequest request = new NeptingClient.TransactionRequest(
                        isPayment ? NeptingClient.TransactionType.DEBIT : NeptingClient.TransactionType.REFUND,
                        amountInt,
                        tipsInt,
                        String.valueOf(MerchantAccount.Companion.getInstance().currency.getNumber()),
                        MyApplication.getDecimals(),
                        String.valueOf(idNote));
                MyApplication.getInstance().getManagerPaxE600(null).startTransaction(request, result -> {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    onResult(activity, idNote, date, isPayment, paymentMean, result);
                });
            }

            @Override
            public void onErrorConnection() {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(activity.getApplicationContext(), R.string.payments_terminal_not_connected, Toast.LENGTH_LONG).show();
                onFailed();
            }
        });
    }

    private void onResult(Activity activity, long idNote, String date, boolean isPayment, PaymentMean paymentMean, NeptingClient.TransactionResult result) {
        double scale = Math.pow(10, MyApplication.getDecimals());
        float finalAmount = Tools.round(result.getFinalAmount() / scale, MyApplication.getDecimals());
        float tipsAmount = Tools.round(result.getTipsAmount() / scale, MyApplication.getDecimals());
        Debug.d(TAG, "status = " + result.getGlobalStatus() + " / amount = " + finalAmount);

        if (NeptingClient.STATUS_SUCCESS.equals(result.getGlobalStatus())) {
            MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(new CBReceipt(idNote, "", finalAmount + tipsAmount,
                    result.getHolderTicket(), result.getMerchantTicket(), "", CreditCardPaymentManager.CBReceiptType.NEPTING_SUCCESS), true);

            Movement movement = new Movement(1, isPayment ? 1 : -1, paymentMean, finalAmount, Tools.now(), date,
                    result.getMerchantTransactionId(), MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null);
            movement.setTips(tipsAmount);
            onPayed(movement);
        } else {
            MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(new CBReceipt(idNote, "", finalAmount + tipsAmount,
                    result.getHolderTicket(), result.getMerchantTicket(), "", CreditCardPaymentManager.CBReceiptType.NEPTING_ERROR), false);
            Toast.makeText(activity.getApplicationContext(), R.string.transaction_ko, Toast.LENGTH_LONG).show();
            onFailed();
        }
    }
}
