/*
 * Runs card payments and refunds through an external Android payment app, accepted in either of
 * two package names, using one request intent for both. Whether a transaction is a debit or a
 * credit follows from the sign of the requested amount. prepareTransaction sends positive amounts
 * straight to transaction; any other amount first passes through a confirmation dialog. payResult
 * reads the reply and stores a card receipt on every status. It returns a Movement only when the
 * result is "00" and the amount is non-zero.
 */
package com.pax;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.CBReceipt;
import com.evvador.datas.payment.Movement;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.velrelin.CreditCardPaymentManager;
import com.velrelin.PaymentParams;
import com.branono.devicerecognizer.POSDevices;
import com.evvador.manager.RequestCodeManager;

public class PaxAndroidPaymentManager {

    public final static String TAG = "PaxAndroidPaymentManager";
    /**
     * A second package name that isEligible accepts in place of the main one.
     */
    public final static String PACKAGE_PAX_DEV_ANDROID = "fr.paxtechnology.cbapp.dev";

    public final static String PACKAGE_PAX_ANDROID = "fr.paxtechnology.cbapp";
    public final static String Intent_Name = "fr.paxtechnology.cbapp.intent.action.REQUEST";

    public final static String Global_Status_Success = "00";
    public final static String Global_Status_Refused = "01";
    public final static String Global_Status_Aborted = "02";
    public final static String Global_Status_Error = "03";
    public final static String Global_Status_Invalid_Request = "04";

    protected static PaxAndroidPaymentManager mInstance = null;

    public static PaxAndroidPaymentManager getInstance() {
        if (mInstance == null)
            mInstance = new PaxAndroidPaymentManager();
        return mInstance;
    }

    public static boolean isEligible(Context context) {
        return (POSDevices.INSTANCE.isPax() || POSDevices.INSTANCE.isLePhone()) && (Tools.isApplicationInstalled(context, PACKAGE_PAX_ANDROID) || Tools.isApplicationInstalled(context, PACKAGE_PAX_DEV_ANDROID));
    }

    /**
     * The dialog shows amount plus tips, rounded, with the currency symbol; confirming sends the
     * transaction, and cancelling does nothing.
     */
    public void confirmRefund(Activity ctx, final PaymentParams paymentParams) {
        new ConfirmDialog(R.string.ok, R.string.action_cancel, Tools.roundDecimals(ctx, paymentParams.getAmount()+paymentParams.getTips()) + MerchantAccount.Companion.getInstance().currency.getSymbol(), ctx.getString(R.string.confirm_refund), ctx) {
            @Override
            public void onValid() {
                transaction(ctx, paymentParams);
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    /**
     * A zero amount is not positive, so it also goes through the refund confirmation and is then
     * sent as a CREDIT.
     */
    public void prepareTransaction(Activity activity, PaymentParams paymentParams) {
        if(paymentParams.getAmount()>0) {
            getInstance().transaction(activity, paymentParams);
        } else {
            getInstance().confirmRefund(activity, paymentParams);
        }
    }

    public void transaction(Activity activity, PaymentParams paymentParams) {
        Intent intent = new Intent(Intent_Name);
        intent.putExtra("fr.paxtechnology.cbapp.RequestType", "TRANSACTION");
        // Direction travels only in TransactionType, because Math.abs below drops the sign from
        // amount plus tips; for example -10 with no tips is sent as CREDIT with a positive amount.
        if(paymentParams.getAmount()>0){
            intent.putExtra("fr.paxtechnology.cbapp.TransactionType", "DEBIT");
        }else{
            intent.putExtra("fr.paxtechnology.cbapp.TransactionType", "CREDIT");
        }
        intent.putExtra("fr.paxtechnology.cbapp.TransactionAmount", String.valueOf(Math.abs(Tools.getAmountInt(paymentParams.getAmount() + paymentParams.getTips()))));
        intent.putExtra("fr.paxtechnology.cbapp.TransactionCurrency", String.valueOf(MerchantAccount.Companion.getInstance().currency.getNumber()));
        // The document from the payment params goes out as the request's private data.
        intent.putExtra("fr.paxtechnology.cbapp.PrivateData", paymentParams.getDocument());
        activity.startActivityForResult(intent, RequestCodeManager.PAY_WITH_PAX_INTENT_CODE);
    }

    /**
     * The amount and tips are taken from paymentParams rather than from the reply, so a successful
     * movement always records the requested values. Missing receipt or id extras leave empty
     * strings.
     */
    public Movement payResult(Context ctx, int resultCode, PaymentParams paymentParams, Intent data) {
        try {
            String merchant_receipt = "";
            String holder_receipt = "";
            String message_response = "";

            Debug.d(TAG, "payResult() is called");

            Bundle bundle = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();

            // Logs every returned extra key and value.
            for(String key : bundle.keySet()){
                Debug.d(TAG, "key "+key+" = " + String.valueOf(bundle.get(key)));
            }

            float finalAmount = paymentParams.getAmount();
            float tipsAmount = paymentParams.getTips();

            try {
                if (bundle.getString("fr.paxtechnology.cbapp.CardholderReceipt") != null)
                    holder_receipt = bundle.getString("fr.paxtechnology.cbapp.CardholderReceipt");
                if (bundle.getString("fr.paxtechnology.cbapp.MerchantReceipt") != null)
                    merchant_receipt = bundle.getString("fr.paxtechnology.cbapp.MerchantReceipt");
                if (bundle.getString("fr.paxtechnology.cbapp.TransactionUniqueId") != null)
                    message_response = bundle.getString("fr.paxtechnology.cbapp.TransactionUniqueId");
            }catch (Exception e){
                Debug.e(TAG, "Exception " + e.getMessage());
            }


            Debug.d(TAG, "responseResult");
            // Only "00" counts as success. A missing ResponseResult is handled as a failure.
            if(Global_Status_Success.equals(bundle.getString("fr.paxtechnology.cbapp.ResponseResult"))){
                Debug.d(TAG, "Global_Status_Success");


                // The success receipt uses the NEPTING_SUCCESS type and the amount with tips.
                // The failure receipt below adds tips too.
                MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), finalAmount + tipsAmount, holder_receipt, merchant_receipt, "", CreditCardPaymentManager.CBReceiptType.NEPTING_SUCCESS), true);

                if (finalAmount != 0) {
                    // The second argument is 1 for a positive requested amount and -1 otherwise,
                    // so a refund keeps its negative amount together with -1.
                    Movement movement = new Movement(1, paymentParams.getAmount()>0?1:-1, paymentParams.getPaymentMean(),
                            finalAmount, Tools.now(), paymentParams.getServiceDate(), message_response,
                            MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null);
                    movement.setTips(tipsAmount);
                    return movement;
                }
            } else {

                // A missing or unexpected ResponseResult stores an error receipt with the
                // requested amount plus tips before the toast is shown.
                MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), finalAmount + tipsAmount, holder_receipt, merchant_receipt, "", CreditCardPaymentManager.CBReceiptType.NEPTING_ERROR), true);


                Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.transaction_ko), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // An exception, such as a failed receipt insert, is logged, shows the failure toast
            // and leads to null.
            Debug.e(TAG, "Exception " + e.getMessage());
            Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.transaction_ko), Toast.LENGTH_LONG).show();
        }
        return null;
    }
}
