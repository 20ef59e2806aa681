/*
 * Runs a card-terminal payment or refund by reading terminal connection settings, opening a
 * transaction dialog and reacting to its callbacks. execute first builds the callback, then the
 * dialog, and shows it on the activity's fragment manager, so results arrive later through the
 * callback rather than as a return value. On success a Movement and a card receipt are stored, and
 * the caller's runnable gets a PaymentResult holding that one movement. On a validated error, a
 * manual-mode tracing event is recorded and the activatePaymentTerminal preference is turned off;
 * cancel and success set it back to true.
 */
package com.velrelin;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.torterio.dialog.DialogErrorConcert;
import com.torterio.dialog.DialogTransaction;
import com.torterio.utility.ConcertModel;
import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.CBReceipt;
import com.evvador.datas.payment.Movement;
import com.evvador.manager.PermissionManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.TracingDatabaseManager;
import com.beltelin.VivaWalletActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ConcertPaymentManager {

    /**
     * The activity must be a MyAppCompatActivity, because both dialogs are shown on its support
     * fragment manager and the cast throws otherwise. runnable.success is called only from the
     * payment callback, so cancel and error never report back to the caller.
     */
    public void execute(final Activity activity, final PaymentParams paymentParams, final RunnableArg runnable) {

        // Expects at least six entries: ip, port, model, then the SMS, mail and automatic-ticket
        // flags as strings; fewer entries throw ArrayIndexOutOfBoundsException.
        final String[] ipPort = MyApplication.getInstance().protcolConcertGetIpPort();
        final String ip = ipPort[0];
        final String port = ipPort[1];
        final ConcertModel concertModel = ConcertModel.fromString(ipPort[2]);
        // Boolean.parseBoolean gives true only for "true" in any case, so any other text or null
        // turns the option off.
        final boolean gestion_sms = Boolean.parseBoolean(ipPort[3]);
        final boolean gestion_mail = Boolean.parseBoolean(ipPort[4]);
        final boolean gestionAutomaticTicket = Boolean.parseBoolean(ipPort[5]);

        final DialogTransaction.CallbackDialogTransaction callback = new DialogTransaction.CallbackDialogTransaction() {
            @Override
            public void cancel() {
                // Re-enables the terminal preference and shows a failure toast without calling the
                // runnable.
                LocalPreferenceManager.getInstance(activity).putBoolean(LocalPreferenceConstant.activatePaymentTerminal, true);
                Toast.makeText(activity.getApplicationContext(), R.string.transaction_ko, Toast.LENGTH_LONG).show();
            }

            @Override
            public void error(int error_code, String error_message) {
                // Validating the error dialog runs the tracing post through PermissionManager with
                // request code 30; dismissing it does nothing.
                final DialogErrorConcert.Companion.CallbackDialogErrorConcert callbackError = new DialogErrorConcert.Companion.CallbackDialogErrorConcert() {
                    @Override
                    public void onValid() {
                        // POST ERROR TO TRACING
                        PermissionManager.execute(activity, 30, () -> postError(activity));
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                FragmentManager fm = ((MyAppCompatActivity) activity).getSupportFragmentManager();
                DialogErrorConcert.Companion.newInstance(activity, error_code, error_message, callbackError).show(fm, "DialogErrorConcert"); // alertdialog first created and then show
            }

            @Override
            public void payment(final float amount, String customer_number, String customer_ticket) {
                String transactionId = "";
                String name = "";
                CreditCardPaymentManager.CBReceiptType CBReceiptType = CreditCardPaymentManager.CBReceiptType.CONCERT_SUCCESS;

                // The stored sum is the terminal-reported amount minus tips, with tips kept apart
                // via setTips; the sign argument comes from the requested amount, e.g. -12.5 gives
                // -1 for a refund, 12.5 gives 1.
                Movement movement = new Movement(1, paymentParams.getAmount() < 0 ? -1 : 1, paymentParams.getPaymentMean(), amount - paymentParams.getTips(), Tools.now(), paymentParams.getServiceDate(), "protocol concert", MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null);
                movement.setTips(paymentParams.getTips());
                // The receipt takes the movement sum and an empty ticket text when the terminal
                // sent none; transaction id and name are always empty here.
                CBReceipt cbReceipt = new CBReceipt(paymentParams.getIdNote(), paymentParams.getDocument(), movement.getSum(), customer_ticket == null ? "" : customer_ticket, transactionId, name, CBReceiptType);
                MyApplication.getInstance().getDatabase().cbReceiptHelper.insert(cbReceipt, gestionAutomaticTicket);


                // Turns the terminal preference back on, undoing any earlier manual-mode switch
                // from the error path.
                LocalPreferenceManager.getInstance(activity).putBoolean(LocalPreferenceConstant.activatePaymentTerminal, true);
                // The result always holds exactly this one movement.
                PaymentResult result = new PaymentResult(new ArrayList<Movement>());

                result.getMovements().add(movement);

                runnable.success(result);
            }
        };
        // The amount sent is the absolute value of amount plus tips converted by
        // Tools.getAmountInt, e.g. amount -20 with tips 0 sends the value for 20; the refund
        // direction travels separately through setRefund.
        final DialogTransaction dialogTransaction = DialogTransaction.newInstance(activity, ip, port, paymentParams.getPhone(), paymentParams.getMail(), concertModel, Tools.getAmountInt(Math.abs(paymentParams.getAmount() + paymentParams.getTips())), MerchantAccount.Companion.getInstance().currency.getNumber(), VivaWalletActivity.Companion.getJSONVivaWalletParams(activity), LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.activateLogs, false), callback);
        dialogTransaction.setGestionSms(gestion_sms);
        dialogTransaction.setGestionMail(gestion_mail);
        // Only a negative requested amount marks the transaction as a refund; zero counts as a
        // payment.
        dialogTransaction.setRefund(paymentParams.getAmount() < 0);
        dialogTransaction.show(((MyAppCompatActivity) activity).getSupportFragmentManager(), "DialogTransaction");
    }


    /**
     * Records a TPE_LINK tracing event with data_1 set to the manual-mode message, then stores
     * false for activatePaymentTerminal until a later cancel or success sets it true again.
     */
    private void postError(Context activity) {
        // POST ERROR TO TRACING

        final HashMap<String, String> params = new HashMap<>();
        params.put("data_1", "Manual mode enabled");
        MyApplication.getInstance().getTracing().addCustomOperation(activity, CustomEvents.TPE_LINK, TracingDatabaseManager.getJsonLine(activity, CustomEvents.TPE_LINK, params).toString());

        LocalPreferenceManager.getInstance(activity).putBoolean(LocalPreferenceConstant.activatePaymentTerminal, false);
    }


}
