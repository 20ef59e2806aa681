/*
 * Runs card payments and refunds through an external Android payment app, reached by intent
 * actions and started with startActivityForResult. Amounts go out as whole hundredths in string
 * extras, and the returned extras are turned into Movement objects. The single shared instance is
 * created on first use, and isEligible limits use to certain devices on which the app package is
 * installed. A payment goes from pay to payResult, and a refund goes from confirmRefund through a
 * confirmation dialog to refund and then refundResult. payResult stores a card receipt whether the
 * payment succeeds or fails. Both result methods return null when no movement should be recorded.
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
import com.evvador.dialogs.AlertView;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.velrelin.CreditCardPaymentManager;
import com.velrelin.PaymentParams;
import com.branono.devicerecognizer.POSDevices;
import com.evvador.manager.RequestCodeManager;

public class NeptingAndroidPaymentManager {

    public final static String TAG = "NeptingAndroidPaymentManager";
    public final static String PACKAGE_NEPTING_ANDROID = "com.nepting.android.pfn.payment";
    public final static String Intent_Name = "com.nepting.android.REQUEST";
    public final static String Smile_And_Pay_Intent_Name = "com.nepting.smileandpay.android.REQUEST";

    /**
     * Values compared against the GLOBAL_STATUS extra returned by the payment app; payResult
     * checks only the success value.
     */
    public final static String Global_Status_Success = "1";
    public final static String Global_Status_Refused = "2";
    public final static String Global_Status_Aborted = "3";
    public final static String Global_Status_Error = "4";
    public final static String Global_Status_Unknown = "0";

    protected static NeptingAndroidPaymentManager mInstance = null;

    /**
     * Creates the instance on the first call and hands the same object back on every later call.
     */
    public static NeptingAndroidPaymentManager getInstance() {
        if (mInstance == null)
            mInstance = new NeptingAndroidPaymentManager();
        return mInstance;
    }

    public static boolean isEligible(Context context) {
        return (POSDevices.INSTANCE.isPax() || POSDevices.INSTANCE.isLePhone()) && Tools.isApplicationInstalled(context, PACKAGE_NEPTING_ANDROID);
    }

    /**
     * A zero or negative amount returns without showing anything. Otherwise the dialog shows the
     * rounded amount followed by the currency symbol, and the refund intent is sent only when the
     * user confirms.
     */
    public void confirmRefund(final Activity activity, float amount) {
        if(amount <= 0)
            return;

        AlertView.confirmAlert(R.string.ok, R.string.action_cancel, Tools.roundDecimals(activity, amount) + MerchantAccount.Companion.getInstance().currency.getSymbol(), activity.getString(R.string.confirm_refund), activity, () -> {
            refund(activity, amount);
            return null;
        }, null);
    }



    /**
     * Sends a Refund request for the given amount. The result comes back to the activity under
     * REFUND_WITH_NEPTING_INTENT_CODE, and refundResult turns it into a Movement.
     */
    private void refund(Activity activity, float amount){
        Intent intent = new Intent(Intent_Name);
        Debug.d(TAG, "pay is called / value = " + amount);
        // Converts the amount to hundredths, for example 12.34 gives 1234.0 as a float. Math.round
        // then absorbs float error such as 1233.9999 and yields 1234.
        float realValue = amount * 100;
        Debug.d(TAG, "AMOUNT = "+ Math.round(realValue));
        Debug.d(TAG, "CURRENCY_CODE = "+ MerchantAccount.Companion.getInstance().currency.getNumber());
        Debug.d(TAG, "CURRENCY_FRACTION = "+ MyApplication.getDecimals());
        Debug.d(TAG, "CURRENCY_ALPHA = "+ MerchantAccount.Companion.getInstance().currency.getCode());
        intent.putExtra("MESSAGE_TYPE", "Refund");
        intent.putExtra("AMOUNT", String.valueOf(Math.round(realValue)));
        intent.putExtra("CURRENCY_CODE", String.valueOf(MerchantAccount.Companion.getInstance().currency.getNumber()));
        intent.putExtra("CURRENCY_FRACTION", String.valueOf(MyApplication.getDecimals()));
        intent.putExtra("CURRENCY_ALPHA", MerchantAccount.Companion.getInstance().currency.getCode());
        activity.startActivityForResult(intent, RequestCodeManager.REFUND_WITH_NEPTING_INTENT_CODE);
    }


    /**
     * Only RESULT_OK produces a movement: POS_FINAL_AMOUNT is read in hundredths, and the movement
     * gets -1 as its second argument where payResult passes 1. A zero amount returns null with no
     * message, and any other result code shows a toast. Null data, a missing amount or an
     * unparsable amount throws, is only logged and returns null without a toast. No card receipt
     * is stored on this path.
     */
    public Movement refundResult(Context ctx, int resultCode, PaymentParams paymentParams, Intent data) {
        try {
            Bundle bundle = data.getExtras();

            if (resultCode == Activity.RESULT_OK) {
                Debug.d(TAG, "POS_FINAL_AMOUNT "+bundle.getString("POS_FINAL_AMOUNT"));

                // Converts hundredths back to units, for example "1234" gives 1234 / 100 = 12.34,
                // rounded to two decimals.
                float finalAmount = Tools.round(Float.parseFloat(bundle.getString("POS_FINAL_AMOUNT"))/100,2);

                if (finalAmount != 0) {
                    return new Movement(1, -1, paymentParams.getPaymentMean(),
                            finalAmount, Tools.now(), paymentParams.getServiceDate(), "",
                            MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null);
                }
            } else {
                Toast.makeText(ctx.getApplicationContext(), R.string.transaction_ko, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Debug.d(TAG, "Exception " + e.getMessage());
        }
        return null;
    }


    /**
     * A zero or negative value returns without sending anything. The base amount and the tips go
     * as two separate extras, both in hundredths, and merchantData is passed through unchanged as
     * MERCHANT_PRIVATE_DATA.
     */
    public void pay(Activity activity, String merchantData, float value, float tips_amount) {
        if(value <= 0)
            return;
        Intent intent = new Intent(Intent_Name);
        Debug.d(TAG, "pay is called / value = " + value);
        float realValue = value * 100;
        Debug.d(TAG, "AMOUNT = "+ Math.round(realValue));
        // realValue is reused here only for logging; the extras below compute their amounts again
        // from value and tips_amount.
        realValue = tips_amount * 100;
        Debug.d(TAG, "TIPS_AMOUNT = "+ Math.round(realValue));
        Debug.d(TAG, "CURRENCY_CODE = "+ MerchantAccount.Companion.getInstance().currency.getNumber());
        Debug.d(TAG, "CURRENCY_FRACTION = "+ MyApplication.getDecimals());
        Debug.d(TAG, "CURRENCY_ALPHA = "+ MerchantAccount.Companion.getInstance().currency.getCode());
        intent.putExtra("MESSAGE_NAME", "PosRequest");
        intent.putExtra("MESSAGE_TYPE", "Debit");
        // For example, value 25.5 gives "2550" and tips_amount 2 gives "200".
        intent.putExtra("AMOUNT", String.valueOf(Math.round(value * 100)));
        intent.putExtra("TIPS_AMOUNT", String.valueOf(Math.round(tips_amount * 100)));
        intent.putExtra("CURRENCY_CODE", String.valueOf(MerchantAccount.Companion.getInstance().currency.getNumber()));
        intent.putExtra("CURRENCY_FRACTION", String.valueOf(MyApplication.getDecimals()));
        intent.putExtra("CURRENCY_ALPHA", MerchantAccount.Companion.getInstance().currency.getCode());
        intent.putExtra("MERCHANT_PRIVATE_DATA", merchantData);
        intent.putExtra("POS_CAPABILITIES", "4000100");
        activity.startActivityForResult(intent, RequestCodeManager.PAY_WITH_NEPTING_INTENT_CODE);
    }

    public Movement payResult(Context ctx, int resultCode, PaymentParams paymentParams, Intent data) {
        try {
            // Null data or null extras become an empty Bundle, so the lookups below return null
            // instead of throwing.
            Bundle bundle = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
            float tips_amount = 0;
            float finalAmount = 0;

            String message_response = "";
            String merchant_receipt = "";
            String holder_receipt = "";

            // If POS_FINAL_AMOUNT is missing, parseFloat throws at once. The tips, both receipts
            // and the transaction id are then never read and keep 0 and empty strings, yet the
            // status check below still runs.
            try {
                finalAmount = Tools.round(Float.parseFloat(bundle.getString("POS_FINAL_AMOUNT"))/100,2);

                if (bundle.getString("TIPS_AMOUNT") != null)
                    tips_amount = Tools.round(Float.parseFloat(bundle.getString("TIPS_AMOUNT"))/100, 2);


                if (bundle.getString("HOLDER_TICKET") != null)
                    holder_receipt = bundle.getString("HOLDER_TICKET");
                if (bundle.getString("MERCHANT_TICKET") != null)
                    merchant_receipt = bundle.getString("MERCHANT_TICKET");
                if (bundle.getString("MERCHANT_TRS_ID") != null)
                    message_response = bundle.getString("MERCHANT_TRS_ID");

            }catch (Exception e){
                Debug.e(TAG, "Exception " + e.getMessage());
            }


            // Only "1" counts as success; refused, aborted, error, unknown and a missing
            // GLOBAL_STATUS all take the else branch.
            if(Global_Status_Success.equals(bundle.getString("GLOBAL_STATUS"))){

                Debug.d(TAG, "POS_FINAL_AMOUNT "+bundle.getString("POS_FINAL_AMOUNT"));
                Debug.d(TAG, "HOLDER_TICKET "+bundle.getString("HOLDER_TICKET"));
                Debug.d(TAG, "TIPS_AMOUNT "+bundle.getString("TIPS_AMOUNT"));

                // The receipt is stored before the zero check, so a success with a zero final
                // amount still saves a receipt but returns null without a toast.
                MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), finalAmount + tips_amount, holder_receipt, merchant_receipt, "", CreditCardPaymentManager.CBReceiptType.NEPTING_SUCCESS), true);

                if (finalAmount != 0) {
                    // The movement amount excludes tips; tips are set separately, while the
                    // receipt above stores their sum.
                    Movement movement = new Movement(1, 1, paymentParams.getPaymentMean(),
                            finalAmount, Tools.now(), paymentParams.getServiceDate(), message_response,
                            MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null);
                    movement.setTips(tips_amount);
                    return movement;
                }

            } else {
                // The failure receipt records amount plus tips, as the success receipt does.
                MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), finalAmount+tips_amount, holder_receipt, merchant_receipt, "", CreditCardPaymentManager.CBReceiptType.NEPTING_ERROR), true);
                Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.transaction_ko), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any failure, including the receipt insert, is logged, shows the failure toast and
            // ends in null.
            Debug.e(TAG, "Exception " + e.getMessage());
            Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.transaction_ko), Toast.LENGTH_LONG).show();
        }
        return null;
    }



}
