/*
 * Chooses which card-payment integration handles a payment mean and starts a payment or refund on
 * it. It turns each outcome into a PaymentResult of Movement objects and passes it to the success,
 * failed or cancelled method of a RunnableArg; several branches also store a CBReceipt through the
 * database's cbReceiptHelper. execute resolves the integration with getType and saves the caller's
 * PaymentParams and RunnableArg in the singleton. It then either finishes through asynchronous
 * callbacks or launches another activity, whose outcome comes back through handleActivityResult.
 * handleActivityResult reads those saved fields, so execute has to run before the matching
 * activity result arrives, and a newer execute replaces what an earlier one left there.
 * getTpeConnected applies a similar priority list without looking at a payment-mean id.
 */
package com.velrelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.CBReceipt;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.SumUpManager;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.SumUpDialog;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.branono.devicerecognizer.POSDevices;
import com.ingenicoaxium.IngenicoAxiumManager;
import com.izettle.payments.android.payment.Transaction;
import com.izettle.payments.android.payment.TransactionReference;
import com.izettle.payments.android.payment.refunds.CardPaymentPayload;
import com.izettle.payments.android.payment.refunds.RefundsManager;
import com.izettle.payments.android.payment.refunds.RetrieveCardPaymentFailureReason;
import com.izettle.payments.android.sdk.IZettleSDK;
import com.izettle.payments.android.ui.payment.CardPaymentActivity;
import com.izettle.payments.android.ui.payment.CardPaymentResult;
import com.izettle.payments.android.ui.refunds.RefundResult;
import com.izettle.payments.android.ui.refunds.RefundsActivity;
import com.pax.NeptingAndroidPaymentManager;
import com.pax.PaxAndroidPaymentManager;
import com.pax.SDKAndroidPaymentManager;
import com.pax.SmileAndPayPaymentManager;
import com.lornerex.dialog.DialogTransaction;
import com.lornerex.dialog.DialogTransactionInterface;
import com.lornerex.utility.PreferencesManager;
import com.lornerex.utility.RepeatLastMessageResponse;
import com.paxmodule.PaxModule;
import com.sumup.merchant.reader.models.TransactionInfo;
import com.beltelin.VivaWalletActivity;
import com.alrotro.AlrotroManager;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.evvador.manager.RequestCodeManager;

public class CreditCardPaymentManager {
    private static final String TAG = "CreditCardPaymentM";

    /**
     * Integrations this class can route to. getType and getTpeConnected return one of these
     * values, or null when nothing matches, and execute branches on the value with equals.
     */
    public enum CreditCardType {
        Pax_Payment,
        Nepting_Payment,
        Nepting_SDK_Payment,
        Sum_UP,
        Ingenico_BT,
        Concert_Protocol,
        Alrotro,
        CCV_Protocol,
        PayBridge,
        IZettle,
        VIVA_WALLET,
        Smile_And_Payment,
        Ingenico_Axium
    }
    /**
     * Created lazily by getInstance and held in a static field, so the saved payment state below
     * lives as long as the class stays loaded.
     */
    private static CreditCardPaymentManager mInstance;

    /**
     * Callback from the latest execute call. handleActivityResult reports to this field, while the
     * callbacks built inside execute capture the method parameter instead; a second execute before
     * an earlier activity result arrives overwrites it.
     */
    private RunnableArg runnable = null;
    /**
     * Parameters of the latest execute call. handleActivityResult reads amount, tips, note id,
     * document, operator and service date from it to build movements and receipts, and it stays
     * null until execute has stored a value once.
     */
    private PaymentParams paymentParams = null;

    /**
     * Private, so instances come only from getInstance.
     */
    private CreditCardPaymentManager(){

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CreditCardPaymentManager getInstance() {
        if (mInstance == null) {
            mInstance = new CreditCardPaymentManager();
        }
        return mInstance;
    }

    /**
     * True if any of the Alrotro, Nepting or Pax apps is eligible, or if Viva Wallet is activated.
     * It checks a narrower set than getTpeConnected().
     */
    public Boolean isApplicationPaymentInstalled(Context C){
        // Checks run in order and stop at the first positive one, so later eligibility lookups are
        // skipped once an earlier one succeeds.
        boolean isAlrotroInstalled = AlrotroManager.isAlrotroAppInstalled(C);
        if (isAlrotroInstalled){
            return true;
        }
        boolean isNeptingAppInstalled = NeptingAndroidPaymentManager.isEligible(C);
        if (isNeptingAppInstalled){
            return true;
        }
        boolean isPaxAppInstalled = PaxAndroidPaymentManager.isEligible(C);
        if (isPaxAppInstalled){
            return true;
        }
        return MyApplication.getInstance().isVivaWalletActivated();
    }

    /**
     * Walks a fixed priority list with no payment-mean filter and returns the first match: Axium
     * device, AlrotroManager, NeptingAndroidPaymentManager, PaxAndroidPaymentManager,
     * isVivaWalletActivated, SUM_UP_GESTION, paired Ingenico device, PayBridge address,
     * SDKAndroidPaymentManager, Concert, CCV, then IZettle. Unlike getType, the SUM_UP_GESTION
     * preference is checked here before the paired Ingenico device.
     */
    public CreditCardType getTpeConnected(Context C) {
        if (POSDevices.INSTANCE.isAxiumDX8000()) {
            return CreditCardType.Ingenico_Axium;
        }
        boolean isAlrotroInstalled = AlrotroManager.isAlrotroAppInstalled(C);
        if (isAlrotroInstalled) {
            return CreditCardType.Alrotro;
        }
        boolean isNeptingAppInstalled = NeptingAndroidPaymentManager.isEligible(C);
        if (isNeptingAppInstalled) {
            // An eligible NeptingAndroidPaymentManager maps to Smile_And_Payment when the
            // merchant's agency id is 238, and to Nepting_Payment for any other agency id.
            if (MerchantAccount.Companion.getInstance().getIdAgency() == 238) {
                return CreditCardType.Smile_And_Payment;
            } else {
                return CreditCardType.Nepting_Payment;
            }
        }
        boolean isPaxAppInstalled = PaxAndroidPaymentManager.isEligible(C);
        if (isPaxAppInstalled) {
            return CreditCardType.Pax_Payment;
        }
        if (MyApplication.getInstance().isVivaWalletActivated()) {
            return CreditCardType.VIVA_WALLET;
        }
        if (LocalPreferenceManager.getInstance(C).getBoolean(LocalPreferenceConstant.SUM_UP_GESTION, false)) {
            return CreditCardType.Sum_UP;
        }
        if (MyApplication.getInstance().getIngenicoManager().getDevice() != null) {
            return CreditCardType.Ingenico_BT;
        }
        // PayBridge counts as configured as soon as any non-empty IP address is saved; the default
        // empty string means it is not configured.
        if (!LocalPreferenceManager.getInstance(C).getString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_IP_ADDRESS, "").isEmpty()) {
            return CreditCardType.PayBridge;
        }
        boolean isNeptingSDKPaymentReachable = SDKAndroidPaymentManager.isEligible();
        if (isNeptingSDKPaymentReachable) {
            return CreditCardType.Nepting_SDK_Payment;
        }
        if (MyApplication.getInstance().isProtocolConcertActivated()) {
            return CreditCardType.Concert_Protocol;
        }
        if (MyApplication.getInstance().isProtocolCCVActivated()) {
            return CreditCardType.CCV_Protocol;
        }
        if (MyApplication.getInstance().isIZettleInitialised()) {
            return CreditCardType.IZettle;
        }
        // Returned when none of the checks above matched.
        return null;
    }

    /**
     * Maps a payment-mean id to an integration. Id -39 picks Sum_UP when SUM_UP_GESTION is on, and
     * ids -18, -50, -28 and -26 walk the terminal priority list below. Any other id returns null.
     * So does -39 when the preference is off, because -39 is not in the second list; execute then
     * returns false. For example, id -18 on a device where PaxAndroidPaymentManager is eligible
     * and no Axium, Alrotro or Nepting check succeeds gives Pax_Payment.
     */
    private CreditCardType getType(Context C, long idPaymentMean){
        //Sum Up est prioritaire
        if (idPaymentMean == -39L) {
            if (LocalPreferenceManager.getInstance(C).getBoolean(LocalPreferenceConstant.SUM_UP_GESTION, false)){
                return CreditCardType.Sum_UP;
            }
        }
        // Les paiements CB par terminaux sont lancés si l'ID est l'un des suivants.
        if (idPaymentMean == -18L || idPaymentMean == -50L
                    || idPaymentMean == -28L || idPaymentMean == -26L){
            // Le terminal de paiement Ingenico Axium DX8000 est prioritaire sur tous les autres périphériques de paiement CB
            if (POSDevices.INSTANCE.isAxiumDX8000()) {
                return CreditCardType.Ingenico_Axium;
            }
            // Alrotro&cash est prioritaire sur Neptin, Pax, Ingenico et Vivawallet
            boolean isAlrotroInstalled = AlrotroManager.isAlrotroAppInstalled(C);
            // Each check below is reached only when all earlier ones failed, so the order of these
            // ifs is the priority order; moving one changes which integration wins when several
            // are available.
            if (isAlrotroInstalled){
                return CreditCardType.Alrotro;
            }
            // Nepting Android est prioritaire sur Pax et Ingenico
            boolean isNeptingAppInstalled = NeptingAndroidPaymentManager.isEligible(C);
            if (isNeptingAppInstalled) {
                if (MerchantAccount.Companion.getInstance().getIdAgency() == 238) {
                    return CreditCardType.Smile_And_Payment;
                } else {
                    return CreditCardType.Nepting_Payment;
                }
            }
            boolean isPaxAppInstalled = PaxAndroidPaymentManager.isEligible(C);
            if (isPaxAppInstalled) {
                return CreditCardType.Pax_Payment;
            }
            // Vivawallet est prioritaire sur les suivants
            if (MyApplication.getInstance().isVivaWalletActivated()) {
                return CreditCardType.VIVA_WALLET;
            }
            // In this list the paired Ingenico device wins over the PayBridge address,
            // SDKAndroidPaymentManager, Concert, CCV and IZettle settings.
            if (MyApplication.getInstance().getIngenicoManager().getDevice() != null) {
                return CreditCardType.Ingenico_BT;
            }
            if (!LocalPreferenceManager.getInstance(C).getString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_IP_ADDRESS, "").isEmpty()) {
                return CreditCardType.PayBridge;
            }
            boolean isNeptingSDKPaymentReachable = SDKAndroidPaymentManager.isEligible();
            if (isNeptingSDKPaymentReachable) {
                return CreditCardType.Nepting_SDK_Payment;
            }
            if (MyApplication.getInstance().isProtocolConcertActivated()) {
                return CreditCardType.Concert_Protocol;
            }
            if(MyApplication.getInstance().isProtocolCCVActivated()) {
                return CreditCardType.CCV_Protocol;
            }
            if(MyApplication.getInstance().isIZettleInitialised()) {
                return CreditCardType.IZettle;
            }
        }

        // Reached for ids outside both lists, for -39 with SUM_UP_GESTION off, and for the
        // terminal ids when no integration is found.
        return null;
    }

    /**
     * Only Alrotro, when installed, and an activated CCV protocol report tip handling.
     */
    public static boolean isHandleTips(Activity activity){
        Debug.d(TAG, "isHandleTips() is called");
        boolean isAlrotroAppInstalled = AlrotroManager.isAlrotroAppInstalled(activity);
        // The CCV flag is consulted only when AlrotroManager reports no installed app; every other
        // configuration yields false.
        if (isAlrotroAppInstalled) {
            Debug.d(TAG, "isAlrotroAppInstalled is true");
            return true;
        } else if (MyApplication.getInstance().isProtocolCCVActivated()) {
            Debug.d(TAG, "isProtocolCCVActivated is true");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches on requestCode for activities launched to pay, refund or log in. Each payment
     * branch converts the returned Intent into a PaymentResult and reports through the runnable
     * field saved by execute. It returns true only for the Smile-and-pay login code; every other
     * path returns false, including results that were fully handled.
     */
    public boolean handleActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data){
        Debug.d(TAG, "handleActivityResult is called");
        Debug.d(TAG, "requestCode = " + requestCode);
        Debug.d(TAG, "resultCode = " + resultCode);
        // Only the PayBridge and Ingenico_BT branches of execute create this dialog. If it is
        // still visible, it is dismissed and no request code below is examined for this result.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        } else if(requestCode == RequestCodeManager.LOGIN_WITH_ALROTRO_INTENT_CODE) {
            // Only logs every returned extra as key, value and class name; no callback is fired
            // for this login result.
            Bundle res = data.getExtras();
            for(String key: res.keySet()) {
                Object o = res.get(key);
                Debug.d(TAG, String.format("%s %s (%s)", key, o.toString(), o.getClass().getName()));
            }
        } else if (requestCode == RequestCodeManager.PAY_WITH_ALROTRO_INTENT_CODE){
            // AlrotroManager interprets the result itself and receives the saved paymentParams and
            // runnable to report through.
            AlrotroManager.getInstance().handleNewAlrotroResult(data, paymentParams, runnable, activity);
        } else if (requestCode == RequestCodeManager.LOGIN_WITH_SMILE_AND_PAY_INTENT_CODE){
            // The login outcome goes to SmileAndPayPaymentManager and no payment callback is
            // fired.
            SmileAndPayPaymentManager.Companion.getInstance().loginResult(activity, resultCode, data);
            return true;
        } else if (requestCode == RequestCodeManager.PAY_WITH_NEPTING_INTENT_CODE){
            try {
                // payResult turns the Intent into a Movement or returns null. A null result and
                // any thrown exception both end in runnable.failed(null).
                Movement movement = NeptingAndroidPaymentManager.getInstance().payResult(activity, resultCode, paymentParams, data);
                if (movement != null){
                    // Before success is reported, a PaxModule connection is opened on this
                    // activity; the Pax and refund branches below do not do this.
                    new PaxModule(activity).connect();
                    PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                    paymentResult.getMovements().add(movement);
                    runnable.success(paymentResult);
                } else {
                    runnable.failed(null);
                }
            }catch (Exception e){
                Debug.e(TAG, "Exception " + e.getMessage());
                runnable.failed(null);
            }
        } else if (requestCode == RequestCodeManager.PAY_WITH_PAX_INTENT_CODE){
            try {
                // Same shape as the Nepting branch: a non-null Movement is wrapped in a
                // one-element PaymentResult, and anything else reports failure.
                Movement movement = PaxAndroidPaymentManager.getInstance().payResult(activity, resultCode, paymentParams, data);
                if (movement != null) {
                    PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                    paymentResult.getMovements().add(movement);
                    runnable.success(paymentResult);
                } else {
                    runnable.failed(null);
                }
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
                runnable.failed(null);
            }
        } else if (requestCode == RequestCodeManager.REFUND_WITH_NEPTING_INTENT_CODE) {
            try {
                // Refund results reuse the saved paymentParams; the movement from refundResult is
                // passed on as returned.
                Movement movement = NeptingAndroidPaymentManager.getInstance().refundResult(activity, resultCode, paymentParams, data);
                if (movement != null) {
                    PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                    paymentResult.getMovements().add(movement);
                    runnable.success(paymentResult);
                } else {
                    runnable.failed(null);
                }
            }catch (Exception e){
                Debug.e(TAG, "Exception " + e.getMessage());
                runnable.failed(null);
            }
        } else if (requestCode == RequestCodeManager.PAY_WITH_SUMUP_INTENT_CODE) {
            try {
                // Bundle.getInt returns 0 when the key is absent. Any exception in this block,
                // such as a missing extras Bundle, becomes failed(null) plus an error alert.
                int resultCodeSumUp = data.getExtras().getInt("smp-result-code");
                Debug.d(TAG, "resultCodeSumUp = " + resultCodeSumUp);
                //Les valeurs de smp-result-code :
                //1 si le paiement a été accepté
                //2 si le paiement a été rejeté
                if (resultCodeSumUp == 1) {
                    TransactionInfo transaction = (TransactionInfo) data.getExtras().getParcelable("tx-info");
                    float total = transaction.getAmount().floatValue();
                    float tip = transaction.getTipAmount().floatValue();
                    // The reported amount is treated as including the tip, so the sale part is
                    // total minus tip. For example, total 12.00 with tip 2.00 gives a movement sum
                    // and receipt amount of 10.00, with tips of 2.00.
                    float saleAmount = total - tip;

                    SumUpManager sumUpManager = new SumUpManager(activity);
                    // The whole transaction is serialized to JSON and stored both as the movement
                    // comment and as the receipt's data.
                    JSONObject obj = sumUpManager.toJSON(transaction);

                    Movement movement =
                            new Movement(
                                    1,
                                    1,
                                    MovementConstant.getSumUp(activity),
                                    saleAmount,
                                    Tools.now(),
                                    paymentParams.getServiceDate(),
                                    obj.toString(),
                                    paymentParams.getIdOperator(),
                                    null
                            );
                    movement.setTips(tip);

                    CBReceipt cbReceipt = new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), saleAmount, "", "", obj.toString(), CBReceiptType.SUMUP_SUCCESS);
                    MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(cbReceipt, false);

                    PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                    paymentResult.getMovements().add(movement);
                    runnable.success(paymentResult);
                } else {
                    // failed is reported before the toast. Code 2 shows the rejected message; any
                    // other code that is not 1, including the 0 read from a missing extra, shows
                    // the connection message.
                    runnable.failed(null);
                    if (resultCodeSumUp == 2) {
                        Toast.makeText(activity.getApplicationContext(), R.string.transaction_ko, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.error_try_connecting_sum_up, Toast.LENGTH_LONG).show();
                    }
                }
            }catch (Exception e) {
                runnable.failed(null);
                AlertView.showError(R.string.error_retry, activity);
            }
        } else if (requestCode == RequestCodeManager.IZETTLE_INTENT_CODE_TRANSCTION) {
            // With a null Intent none of the callbacks below runs for this request code.
            if (data != null) {
                // The payload is checked against Completed, Canceled and Failed; any other value,
                // null included, matches none of them and fires no callback.
                CardPaymentResult parcelable = (CardPaymentResult) data.getParcelableExtra("CardPaymentActivity::Result::Payload");

                if (parcelable instanceof CardPaymentResult.Completed) {
                    Transaction.ResultPayload resultPayload = ((CardPaymentResult.Completed) parcelable).getPayload();
                    TransactionReference transactionReference = resultPayload.getReference();
                    long amount = resultPayload.getAmount();
                    // amountTotal holds the transaction reference id, not an amount. It is saved
                    // under transaction_izettle_id, the same key the IZettle refund path of
                    // execute looks for in paymentParams.getComment().
                    String amountTotal = transactionReference.getId();

                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("transaction_izettle_id", amountTotal);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The SDK amount is in minor units; dividing by 100 gives the receipt amount,
                    // so 1150 becomes 11.5.
                    float total = amount / 100f;

                    // The movement keeps the requested amount and tips from paymentParams, while
                    // only the receipt uses the amount the SDK reports.
                    Movement movement =
                            new Movement(
                                    1,
                                    1,
                                    paymentParams.getPaymentMean(),
                                    paymentParams.getAmount(),
                                    Tools.now(),
                                    paymentParams.getServiceDate(),
                                    obj.toString(),
                                    paymentParams.getIdOperator(),
                                    null
                            );
                    movement.setTips(paymentParams.getTips());

                    CBReceipt cbReceipt = new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), total, "", "", obj.toString(), CBReceiptType.IZETTLE_SUCCESS);
                    MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(cbReceipt, false);

                    PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                    paymentResult.getMovements().add(movement);
                    runnable.success(paymentResult);

                    Toast.makeText(activity, "Payment completed", Toast.LENGTH_SHORT).show();
                } else if (parcelable instanceof CardPaymentResult.Canceled) {
                    Toast.makeText(activity, "Payment canceled", Toast.LENGTH_SHORT).show();
                    // Cancellation reaches the caller through cancelled, not failed.
                    runnable.cancelled(null);
                } else if (parcelable instanceof CardPaymentResult.Failed) {
                    PaymentResult result = new PaymentResult(new ArrayList<>());
                    // The failure reason's toString becomes the result comment, which is shown in
                    // a toast and handed to failed.
                    result.setComment(((CardPaymentResult.Failed) parcelable).getReason().toString());
                    Toast.makeText(activity, result.getComment(), Toast.LENGTH_SHORT).show();
                    runnable.failed(result);
                }
            }
        } else if (requestCode == RequestCodeManager.IZETTLE_INTENT_CODE_REFUND && data != null){
            // This branch runs only when data is non-null; a refund result without an Intent
            // matches no branch.
            final RefundResult parcelable = (RefundResult) data.getParcelableExtra("RefundsActivity::Result::Payload");
            if (parcelable instanceof RefundResult.Completed) {
                final long amount = ((RefundResult.Completed) parcelable).getPayload().getRefundedAmount();
                // The refunded amount also comes in minor units, so 500 becomes a movement sum of
                // 5.0.
                float total = amount / 100f;

                // The type is -1 here where the payment branches use 1. The comment is a fixed
                // label, and no receipt is written for refunds.
                Movement movement =
                        new Movement(
                                1,
                                -1,
                                paymentParams.getPaymentMean(),
                                total,
                                Tools.now(),
                                paymentParams.getServiceDate(),
                                "IZETTLE REFUND",
                                paymentParams.getIdOperator(),
                                null
                        );

                PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                paymentResult.getMovements().add(movement);
                runnable.success(paymentResult);

            } else if (parcelable instanceof RefundResult.Canceled) {
                runnable.cancelled(null);
            } else if (parcelable instanceof RefundResult.Failed) {
                PaymentResult result = new PaymentResult(new ArrayList<>());
                // Unlike the payment branch, the failure text comes from the reason's
                // getDescription().
                result.setComment(((RefundResult.Failed) parcelable).getReason().getDescription());
                runnable.failed(result);
            }

        }

        // Every branch except the Smile-and-pay login ends here, so false does not mean that the
        // result went unhandled.
        return false;
    }

    /**
     * Set only by the PayBridge and Ingenico_BT branches of execute. It is dismissed by their
     * callbacks or by handleActivityResult, whichever finds it still showing first.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Starts a card operation and returns true once an integration has taken it over; the outcome
     * reaches runnable later. In branches that distinguish the two, a positive amount starts a
     * payment and a zero or negative amount a refund. It returns false when the terminal is
     * disabled, when no integration matches, and in a few branches that cannot take the request,
     * such as an IZettle refund without a stored id.
     */
    public boolean execute(Activity activity, PaymentParams paymentParams, RunnableArg runnable) {
        Debug.d(TAG, "execute() is called");
        Debug.d(TAG, "paymentParams getAmount = " + paymentParams.getAmount());
        Debug.d(TAG, "paymentParams getPaymentMean = " + paymentParams.getPaymentMean().getId());
        Debug.d(TAG, "paymentParams getServiceDate = " + paymentParams.getServiceDate());

        // The activatePaymentTerminal preference defaults to true. When it is off, execute returns
        // before runnable and paymentParams are saved, so the fields keep their previous values.
        if (!LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.activatePaymentTerminal, true)) {
            Debug.d(TAG, "activatePaymentTerminal is false");
            return false;
        }

        // Computed once and reused by the IZettle and CCV branches to choose between payment and
        // refund.
        final boolean amoutMoreThanZero = paymentParams.getAmount() > 0;

        CreditCardType type = getType(activity, paymentParams.getPaymentMean().getId());
        // Saved before branching, even when type is null, because handleActivityResult and the
        // Alrotro result handler read these fields rather than the parameters.
        this.runnable = runnable;
        this.paymentParams = paymentParams;
        if (type != null) {
            Debug.d(TAG, "getType = " + type);
            if(type.equals(CreditCardType.Ingenico_Axium)) {
                // The Axium manager gets the parameters and callback directly and reports the
                // outcome itself.
                IngenicoAxiumManager.Companion.getInstance().transaction(activity, paymentParams, runnable);
                return true;
            }
            if (type.equals(CreditCardType.PayBridge)) {
                // The dialog goes into the shared field so that handleActivityResult can also
                // dismiss it.
                progressDialog = new ProgressDialog(activity, activity.getString(R.string.transaction_in_process));
                progressDialog.withIcon(R.drawable.ic_pm_ingenico);
                progressDialog.show();
                PayBridgeManager payBridgeManager = new PayBridgeManager(activity);
                // fromCallable runs bridgePay and passes its JSON to the first lambda, or any
                // throwable to the second. Each lambda dismisses the dialog first, so neither
                // outcome leaves it showing.
                Observable.Companion.fromCallable(() -> payBridgeManager.bridgePay(paymentParams), jsonResult -> {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A missing code key throws JSONException, which the outer catch turns
                        // into failed(null).
                        int code = jsonResult.getInt("code");
                        // A negative code records an error receipt, shows a toast and reports
                        // failure to runnable.
                        if (code < 0) {
                            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.transaction_ko), Toast.LENGTH_LONG).show();
                            CBReceipt cbReceipt = new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), paymentParams.getAmount(), "", "", jsonResult.toString(), CBReceiptType.PAYBRIGE_ERROR);
                            MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(cbReceipt, false);
                            runnable.failed(null);
                        } else {
                            // The direction defaults to 1 and is replaced by response.type when
                            // that parses as an integer; a missing or non-numeric type is only
                            // logged and keeps 1. Any value other than 1, such as 2, gives
                            // movements of type -1.
                            int type1 = 1;

                            try {
                                type1 = Integer.parseInt(jsonResult.getJSONObject("response").getString("type"));
                            } catch (Exception e) {
                                Debug.e(TAG, "Exception = " + e.getMessage());
                            }
                            PaymentResult paymentResult = new PaymentResult(new ArrayList<>());

                            // Each entry of payments becomes its own movement and receipt, so one
                            // response can yield several movements in a single PaymentResult.
                            JSONArray paiements = jsonResult.getJSONObject("response").getJSONArray("payments");

                            for (int i = 0; i < paiements.length(); i++) {
                                // Amounts arrive as strings scaled by MyApplication.getDecimals().
                                // With 2 decimals, "1250" gives 1250 / 10^2 = 12.5, rounded to
                                // 12.50.
                                float sum = Tools.round(Float.parseFloat(paiements.getJSONObject(i).getString("amount")) / Math.pow(10, MyApplication.getDecimals()), 2);
                                Movement movement =
                                        new Movement(
                                                1,
                                                (type1 == 1 ? 1 : -1),
                                                paymentParams.getPaymentMean(),
                                                sum,
                                                Tools.now(),
                                                paymentParams.getServiceDate(),
                                                "PayBridge",
                                                paymentParams.getIdOperator(),
                                                null
                                        );
                                float tip = 0;
                                // tip_amount is optional and converted the same way as amount;
                                // without it the movement keeps tips of 0.
                                if (paiements.getJSONObject(i).has("tip_amount")) {
                                    tip = Tools.round(Float.parseFloat(paiements.getJSONObject(i).getString("tip_amount")) / Math.pow(10, MyApplication.getDecimals()), 2);
                                }
                                movement.setTips(tip);

                                paymentResult.getMovements().add(movement);
                                // Tickets default to empty strings when the entry lacks them, so
                                // the receipt never receives a null ticket.
                                String customerTicket = "";
                                String merchantTicket = "";
                                if (paiements.getJSONObject(i).has("customer_ticket")) {
                                    customerTicket = paiements.getJSONObject(i).getString("customer_ticket");
                                }
                                if (paiements.getJSONObject(i).has("merchant_ticket")) {
                                    merchantTicket = paiements.getJSONObject(i).getString("merchant_ticket");
                                }
                                if (paiements.getJSONObject(i).has("tip_amount")) {
                                    movement.setTips(Tools.round(Float.parseFloat(paiements.getJSONObject(i).getString("tip_amount")) / Math.pow(10, MyApplication.getDecimals()), 2));
                                }
                                // The receipt amount is the movement sum, not
                                // paymentParams.getAmount(), and the full response JSON is kept
                                // with it. This insert passes true where the other inserts in this
                                // class pass false.
                                CBReceipt cbReceipt = new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), movement.getSum(), customerTicket, merchantTicket, jsonResult.toString(), CBReceiptType.PAYBRIGE_SUCCESS);
                                MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(cbReceipt, true);
                            }
                            runnable.success(paymentResult);
                        }
                    } catch (JSONException e) {
                        Debug.e(TAG, "JSONException " + e.getMessage());
                        runnable.failed(null);
                    }
                    return null;
                }, error -> {
                    // Any throwable from bridgePay dismisses the dialog, shows the failure toast
                    // and reports failed(null).
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.transaction_ko), Toast.LENGTH_LONG).show();
                    Debug.e(TAG, "Throwable " + error.getMessage());
                    runnable.failed(null);
                    return null;
                });
                return true;
            }
            if (type.equals(CreditCardType.Ingenico_BT)) {
                Debug.d(TAG, "Ingenico_BT");
                Debug.d(TAG, paymentParams.getPaymentMean().getName());
                progressDialog = new ProgressDialog(activity, activity.getString(R.string.transaction_in_process));
                progressDialog.withIcon(R.drawable.ic_pm_ingenico);
                progressDialog.show();

                // Tips are added only for payments; a refund sends the amount alone. For example,
                // amount 10.00 with tips 2.00 sends 12.00, while amount -10.00 sends -10.00.
                float amount = paymentParams.getAmount() > 0 ? paymentParams.getAmount() + paymentParams.getTips() : paymentParams.getAmount();
                // The paired device's transaction runs inside fromCallable, and its response
                // amount is parsed with the same decimal scaling as PayBridge.
                Observable.Companion.fromCallable(() -> MyApplication.getInstance().getIngenicoManager().transaction(amount), response -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    float sum = Tools.round(Float.parseFloat(response.getAmount()) / Math.pow(10, MyApplication.getDecimals()), 2);
                    // Because the amount sent included the tips, they are subtracted back out. A
                    // response of "1200" with 2 decimals gives 12.00; with tips of 2.00 the
                    // movement and receipt sum is 10.00, while setTips keeps 2.00.
                    sum -= paymentParams.getTips();
                    CBReceipt cbReceipt = new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), sum, "", "", "", CBReceiptType.INGENICO_PCL_SUCCESS);
                    MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(cbReceipt, false);

                    Movement movement =
                            new Movement(
                                    1,
                                    1,
                                    paymentParams.getPaymentMean(),
                                    sum,
                                    Tools.now(),
                                    paymentParams.getServiceDate(),
                                    "INGENICO_TRANSACTION",
                                    paymentParams.getIdOperator(),
                                    null
                            );
                    movement.setTips(paymentParams.getTips());

                    PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                    paymentResult.getMovements().add(movement);
                    runnable.success(paymentResult);

                    return null;
                }, error -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.transaction_ko), Toast.LENGTH_LONG).show();
                    Debug.e(TAG, "Throwable " + error.getMessage());
                    runnable.failed(null);
                    return null;
                });
                return true;
            } else if (type.equals(CreditCardType.Sum_UP) && paymentParams.getAmount() > 0) {
                if (paymentParams.getAmount() > 0){
                    // SumUpDialog takes the amount, contact details and tips, and execute returns
                    // at once. A zero or negative amount fails the branch test above, and with no
                    // later branch matching Sum_UP it ends in return false.
                    new SumUpDialog(activity).toPay(paymentParams.getAmount(), paymentParams.getMail(), paymentParams.getPhone(), paymentParams.getTips());
                } else {
                    // pas de remboursement avec Sum Up
                    Toast.makeText(activity.getApplicationContext(), R.string.impossible_operation, Toast.LENGTH_LONG).show();
                }
                return true;
            } else if (type.equals(CreditCardType.Alrotro)) {
                // Both directions are handled: positive amounts go to pay, and zero or negative
                // ones to refund.
                if (paymentParams.getAmount() > 0){
                    AlrotroManager.getInstance().pay(activity, paymentParams);
                }else{
                    AlrotroManager.getInstance().refund(activity, paymentParams);
                }
                return true;
            } else if(type.equals(CreditCardType.IZettle)) {
                if(amoutMoreThanZero) {
                    // The SDK takes the total in minor units including tips: (10.00 + 1.50) * 100
                    // = 1150, and Math.round absorbs float error such as 1149.9999.
                    long totalAmount = Math.round((paymentParams.getAmount() + paymentParams.getTips()) * 100f);
                    // A fresh random UUID becomes the transaction reference, so each attempt gets
                    // its own reference even for the same note.
                    String uniqueId = UUID.randomUUID().toString();
                    Debug.e(TAG, "TRANSACTION ID : " + uniqueId);

                    // Tipping, instalments and login are each controlled by a preference that
                    // defaults to false.
                    boolean izettleEnableTipping = LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.IZETTLE_ENABLE_TIPPING, false);
                    boolean izettleEnableInstallments = LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.IZETTLE_ENABLE_INSTALLMENTS, false);
                    boolean izettleEnableLogin = LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.IZETTLE_ENABLE_LOGIN, false);

                    final TransactionReference transactionReference = new TransactionReference.Builder(uniqueId).build();

                    final Intent cardPaymentIntent = new CardPaymentActivity.IntentBuilder(activity)
                            .amount(totalAmount)
                            .reference(transactionReference)
                            .enableTipping(izettleEnableTipping)
                            .enableInstalments(izettleEnableInstallments)
                            .enableLogin(izettleEnableLogin)
                            .build();

                    // This request code matches the IZETTLE_INTENT_CODE_TRANSCTION branch of
                    // handleActivityResult, which builds the movement from the saved
                    // paymentParams.
                    activity.startActivityForResult(cardPaymentIntent, RequestCodeManager.IZETTLE_INTENT_CODE_TRANSCTION);
                    return true;

                } else {
                    String transaction_id = null;

                    try {
                        String str = paymentParams.getComment();
                        // A null comment becomes an empty string, which JSONObject rejects with
                        // JSONException. The exception is caught, transaction_id stays null, and
                        // execute returns false; a comment without transaction_izettle_id ends the
                        // same way.
                        JSONObject jsonObject = new JSONObject(str == null ? "" : str);

                        transaction_id = jsonObject.getString("transaction_izettle_id");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(transaction_id == null) {
                        return false;
                    }

                    RefundsManager refundsManager = IZettleSDK.Instance.getRefundsManager();
                    // retrieveCardPayment answers through a callback, and execute returns true
                    // before it does; a lookup failure reports failed(null).
                    refundsManager.retrieveCardPayment(transaction_id, new RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>() {
                        @Override
                        public void onSuccess(CardPaymentPayload cardPayment) {
                            final TransactionReference transactionReference = new TransactionReference.Builder(cardPayment.getReferenceId()).build();
                            final Intent refundIntent = new RefundsActivity.IntentBuilder(activity)
                                    .cardPayment(cardPayment)
                                    .reference(transactionReference)
                                    .build();
                            // The refund reuses the original payment's reference id and reports
                            // back through the IZETTLE_INTENT_CODE_REFUND branch of
                            // handleActivityResult.
                            activity.startActivityForResult(refundIntent, RequestCodeManager.IZETTLE_INTENT_CODE_REFUND);
                        }

                        @Override
                        public void onFailure(RetrieveCardPaymentFailureReason retrieveCardPaymentFailureReason) {
                            runnable.failed(null);
                        }
                    });
                    return true;
                }

            } else if (type.equals(CreditCardType.Nepting_Payment)) {
                if (paymentParams.getAmount() > 0) {
                    // Payments pass document, amount and tips as separate values.
                    NeptingAndroidPaymentManager.getInstance().pay(activity, paymentParams.getDocument(), paymentParams.getAmount(), paymentParams.getTips());
                } else {
                    // A refund sends one positive figure: amount and tips are summed and made
                    // absolute, so amount -15.00 with tips 0 sends 15.00.
                    NeptingAndroidPaymentManager.getInstance().confirmRefund(activity, Math.abs(paymentParams.getAmount() + paymentParams.getTips()));
                }
                return true;
            } else if (type.equals(CreditCardType.Pax_Payment)) {
                // The Pax manager receives all parameters and no amount check is made here.
                PaxAndroidPaymentManager.getInstance().prepareTransaction(activity, paymentParams);
                return true;
            } else if (type.equals(CreditCardType.Smile_And_Payment)) {
                if (paymentParams.getAmount() > 0){
                    // Only positive amounts are started. A zero or negative amount leaves this
                    // branch without a return, and execute ends with false.
                    SmileAndPayPaymentManager.Companion.getInstance().pay(activity, paymentParams.getDocument(), paymentParams.getAmount(), paymentParams.getTips());
                    return true;
                }
            } else if (type.equals(CreditCardType.Nepting_SDK_Payment)) {
                // An anonymous SDKAndroidPaymentManager subclass receives the outcome, and onPayed
                // wraps the movement for runnable. The last arguments pass whether the amount is
                // positive, along with the payment mean.
                new SDKAndroidPaymentManager() {
                    @Override
                    public void onPayed(Movement movement) {
                        PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                        paymentResult.getMovements().add(movement);
                        runnable.success(paymentResult);
                    }

                    @Override
                    public void onFailed() {

                    }
                }.execute(activity, paymentParams.getIdNote(), paymentParams.getDate(), paymentParams.getAmount(), paymentParams.getTips(), paymentParams.getAmount() > 0, paymentParams.getPaymentMean());
                return true;
            } else if (type.equals(CreditCardType.Concert_Protocol)) {
                // ConcertPaymentManager takes the parameters and callback and reports the outcome
                // itself.
                new ConcertPaymentManager().execute(activity, paymentParams, runnable);
                return true;
            } else if (type.equals(CreditCardType.VIVA_WALLET)) {
                // The note id is saved under VIVAWALLET_NOTEID before the activity starts.
                LocalPreferenceManager.getInstance(activity).putLong(LocalPreferenceConstant.VIVAWALLET_NOTEID, paymentParams.getIdNote());
                // The intent carries no extras, so the callback and paymentParams are handed over
                // through static companion setters called before startActivity. onSuccess and
                // onRefund both report success, and onSuccess also stores a VIVA_WALLET_SUCCESS
                // receipt with the movement's sum.
                VivaWalletActivity.Companion.setCallback(new VivaWalletActivity.Companion.CallbackToEvvador() {
                    @Override
                    public void onRefund(Movement movement) {
                        if (runnable != null) {
                            PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                            paymentResult.getMovements().add(movement);
                            runnable.success(paymentResult);
                        }
                    }

                    @Override
                    public void onSuccess(Movement movement) {
                        if (runnable != null) {
                            PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                            paymentResult.getMovements().add(movement);
                            runnable.success(paymentResult);
                        }
                        CBReceipt cbReceipt = new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), movement.getSum(), "", "", "", CBReceiptType.VIVA_WALLET_SUCCESS);
                        MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(cbReceipt, false);
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(activity.getApplicationContext(), R.string.action_cancel, Toast.LENGTH_LONG).show();
                        runnable.cancelled(null);
                    }

                    @Override
                    public void onFailed(String message) {
                        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        runnable.failed(null);
                    }
                });
                VivaWalletActivity.Companion.setPaymentParams(paymentParams);
                activity.startActivity(new Intent(activity, VivaWalletActivity.class));
                return true;
            } else if(type.equals(CreditCardType.CCV_Protocol)) {
                Debug.d(TAG, "CCV_Protocol");
                // The terminal address comes from the application's CCV settings and is wrapped in
                // a PreferencesManager for the dialog.
                String ipPort = MyApplication.getInstance().protcolCCVGetIpPort();
                // Captured now because onSuccess builds its movement from this requested amount,
                // while onPayment uses the amount the terminal reports.
                float amountCCV = paymentParams.getAmount();
                PreferencesManager preferencesManager = new PreferencesManager(ipPort);
                DialogTransaction dialogTransaction = new DialogTransaction(activity, preferencesManager, paymentParams.getAmount());

                // onPayment, onSuccess, onCancel and onFailed each clear
                // PROTOCOL_CCV_IN_TRANSACTION, the flag that the recovery check below reads.
                // onRepeatLastMessage clears it only through onPayment, and toPrint never touches
                // it.
                DialogTransactionInterface callbackResult = new DialogTransactionInterface() {
                    @Override
                    public void onPayment(float totalAmount, String currencyIso, String receiptCard, String receiptClient, String pan, String transactionReferenceNumber) {
                        LocalPreferenceManager.getInstance(activity).putBoolean(LocalPreferenceConstant.PROTOCOL_CCV_IN_TRANSACTION, false);
                        Movement movement =
                                new Movement(
                                        1,
                                        1,
                                        paymentParams.getPaymentMean(),
                                        totalAmount,
                                        Tools.now(),
                                        paymentParams.getServiceDate(),
                                        "",
                                        MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(),
                                        null
                                );
                        // The terminal's reference number becomes the movement comment. A refund
                        // whose paymentParams comment is non-empty passes that text to
                        // getRefundFromReference.
                        movement.setComment(transactionReferenceNumber);
                        // Null receipts and pan become empty strings, and pan takes the receipt
                        // argument that other branches fill with raw transaction data.
                        CBReceipt cbReceipt = new CBReceipt(
                                paymentParams.getIdNote(),
                                paymentParams.getDocument(),
                                movement.getSum(),
                                receiptCard == null ? "" : receiptCard,
                                receiptClient == null ? "" : receiptClient,
                                pan == null ? "" : pan,
                                CBReceiptType.CCV_SUCCESS
                        );
                        MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(cbReceipt, false);
                        if (runnable != null) {
                            PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                            paymentResult.getMovements().add(movement);
                            runnable.success(paymentResult);
                        }

                    }

                    @Override
                    public void toPrint(String toPrintCard, String toPrintClient, String canceled) {
                        // Each text prints only when it is non-empty and its preference,
                        // defaulting to true, is on. The first text is gated by
                        // PRINT_CB_RECEIPT_CLIENT and the second by PRINT_CB_RECEIPT_MERCHANT.
                        boolean printClientTicket = LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.PRINT_CB_RECEIPT_CLIENT, true);
                        if (toPrintCard != null && !toPrintCard.isEmpty() && printClientTicket) {
                            MyApplication.getInstance().getPrintService().launchCBReceipt(toPrintCard);
                        }
                        boolean printCardTicket = LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.PRINT_CB_RECEIPT_MERCHANT, true);
                        if (toPrintClient != null && !toPrintClient.isEmpty() && printCardTicket) {
                            MyApplication.getInstance().getPrintService().launchCBReceipt(toPrintClient);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        LocalPreferenceManager.getInstance(activity).putBoolean(LocalPreferenceConstant.PROTOCOL_CCV_IN_TRANSACTION, false);
                        // A non-empty paymentParams comment gives type -1, and otherwise the type
                        // is 1. The sum is amountCCV, captured when the dialog was set up.
                        final int type = (paymentParams.getComment() != null && !paymentParams.getComment().isEmpty() ? -1 : 1);
                        Movement movement =
                                new Movement(
                                        1,
                                        type,
                                        paymentParams.getPaymentMean(),
                                        amountCCV,
                                        Tools.now(),
                                        paymentParams.getServiceDate(),
                                        "",
                                        MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(),
                                        null
                                );

                        PaymentResult paymentResult = new PaymentResult(new ArrayList<>());
                        paymentResult.getMovements().add(movement);
                        if (runnable != null) {
                            runnable.success(paymentResult);
                        }
                    }

                    @Override
                    public void onCancel() {
                        LocalPreferenceManager.getInstance(activity).putBoolean(LocalPreferenceConstant.PROTOCOL_CCV_IN_TRANSACTION, false);
                        Toast.makeText(activity.getApplicationContext(), R.string.action_cancel, Toast.LENGTH_LONG).show();
                        runnable.cancelled(null);
                    }

                    @Override
                    public void onRepeatLastMessage(RepeatLastMessageResponse lastMessageResponse) {
                        // Float.parseFloat throws NumberFormatException on a non-numeric amount
                        // before either path below runs.
                        float totalAmount = Float.parseFloat(lastMessageResponse.getAmount());
                        // A positive overall result closes the dialog and records the payment
                        // through onPayment, with empty receipts and the repeated reference.
                        // Otherwise the amount is sent again as a new request.
                        if (lastMessageResponse.getOverallResult()) {
                            dialogTransaction.dismiss();
                            onPayment(
                                    totalAmount,
                                    lastMessageResponse.getCurrencyIso(),
                                    "",
                                    "",
                                    "",
                                    lastMessageResponse.getTransactionReferenceNumber()
                            );
                        } else {
                            dialogTransaction.sendTransactionAmount();
                        }
                    }

                    @Override
                    public void onFailed(int i, String details) {
                        // The code and details are not shown; the user sees the generic error
                        // toast and the caller gets failed(null).
                        LocalPreferenceManager.getInstance(activity).putBoolean(LocalPreferenceConstant.PROTOCOL_CCV_IN_TRANSACTION, false);
                        Toast.makeText(activity.getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                        runnable.failed(null);
                    }
                };

                // The cast requires a MyAppCompatActivity. Any other Activity throws
                // ClassCastException here, after the dialog and callbacks are built but before any
                // request is sent.
                MyAppCompatActivity myAppCompatActivity = (MyAppCompatActivity) activity;
                FragmentManager fragmentManager = myAppCompatActivity.getSupportFragmentManager();
                // The callback is attached before the dialog is shown and before any request below
                // is sent.
                dialogTransaction.setCallbackResult(callbackResult);

                dialogTransaction.show(fragmentManager, "lornerex_dialog_transaction");

                String amount = String.valueOf(paymentParams.getAmount());
                String transactionAmount = LocalPreferenceManager.getInstance(activity).getString(LocalPreferenceConstant.PROTOCOL_CCV_IN_TRANSACTION_AMOUNT,"");
                long idNote = LocalPreferenceManager.getInstance(activity).getLong(LocalPreferenceConstant.PROTOCOL_CCV_IN_TRANSACTION_NOTES,0);
                // A flag still true here means an earlier CCV operation set it below and none of
                // the clearing callbacks has run since.
                boolean inTransaction = LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.PROTOCOL_CCV_IN_TRANSACTION, false);
                if (inTransaction){
                    // For the same note, the interrupted transaction is requested from the
                    // terminal instead of starting a new one. For a different note, the new
                    // request starts without touching the saved amount, note or flag.
                    if(paymentParams.getIdNote() == idNote) {
                        // On a eu un crash en pleine transaction de paiement
                        dialogTransaction.getTransactionAfterCrash();
                    } else {
                        // On a un event de paiement sur une autre note => on lance la nouvelle demande de paiement
                        if (amoutMoreThanZero) {
                            dialogTransaction.sendTransactionAmount();
                        } else {
                            if (paymentParams.getComment() != null && !paymentParams.getComment().isEmpty()) {
                                dialogTransaction.getRefundFromReference(paymentParams.getComment());
                            } else {
                                dialogTransaction.getRefundWithoutReference();
                            }
                        }
                    }
                } else {
                    // Amount, note id and flag are saved before the request, so that an operation
                    // interrupted before its callbacks can be matched against the note on the next
                    // call.
                    LocalPreferenceManager.getInstance(activity).putString(LocalPreferenceConstant.PROTOCOL_CCV_IN_TRANSACTION_AMOUNT, amount);
                    LocalPreferenceManager.getInstance(activity).putLong(LocalPreferenceConstant.PROTOCOL_CCV_IN_TRANSACTION_NOTES, paymentParams.getIdNote());
                    LocalPreferenceManager.getInstance(activity).putBoolean(LocalPreferenceConstant.PROTOCOL_CCV_IN_TRANSACTION, true);

                    // Positive amounts start a sale; zero or negative amounts start a refund, with
                    // or without a reference depending on the paymentParams comment.
                    if (amoutMoreThanZero) {
                        dialogTransaction.sendTransactionAmount();
                    } else {
                        // Deux sous cas possibles :
                        // 1 - la transaction initiale ne comporte pas de reference donc on lance le refund sans.
                        // 2 - la transaction initiale comporte une reference donc on lance le remboursement en utilisant cette reference.
                        if (paymentParams.getComment() != null && !paymentParams.getComment().isEmpty()) {
                            dialogTransaction.getRefundFromReference(paymentParams.getComment());
                        } else {
                            dialogTransaction.getRefundWithoutReference();
                        }
                    }
                }
                // Every CCV path returns true, and the outcome reaches runnable later through the
                // dialog callbacks.
                return true;
            }
        } else {
            Debug.d(TAG, "getType is null");
        }
        // Reached when type is null, and from the Sum_UP and Smile_And_Payment cases when the
        // amount is not positive.
        return false;
    }

    /**
     * Tags stored with each CBReceipt. This class uses INGENICO_PCL_SUCCESS, SUMUP_SUCCESS,
     * CCV_SUCCESS, PAYBRIGE_SUCCESS, PAYBRIGE_ERROR, IZETTLE_SUCCESS and VIVA_WALLET_SUCCESS.
     */
    public enum CBReceiptType {
        INGENICO_PCL_SUCCESS,
        PAX_CARD_SUCCESS,
        SUMUP_SUCCESS,
        PAX_CARD_ERROR,
        CCV_SUCCESS,
        PAYBRIGE_SUCCESS,
        PAYBRIGE_ERROR,
        ALROTRO_ERROR,
        ALROTRO_SUCCESS,
        NEPTING_SUCCESS,
        NEPTING_ERROR,
        CONCERT_SUCCESS,
        TAP_TO_PHONE_SUCCESS,
        IZETTLE_SUCCESS,
        VIVA_WALLET_SUCCESS
    }
}
