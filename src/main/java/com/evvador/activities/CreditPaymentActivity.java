/*
 * Settles selected lines of a client's account statement through the back office. initialize reads
 * the extras and picks one of three modes from the sign of the amount: collect, refund, or
 * lettering, which moves no money. send posts the line ids, the signed amount, the comment and any
 * payments to the client's account_statement route. Only when the server answers with a positive
 * code are the payments stored locally under note id -99 and the returned client saved; the screen
 * then closes.
 */
package com.evvador.activities;

import android.view.View;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.Movement;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settles lines of a client's account statement (extras CLIENT, CONTENT: the line ids joined by
 * commas, AMOUNT: what the client owes, negative when the client is refunded, 0 when the lines
 * only cancel each other out, CREDIT: the operation's comment).
 */
public class CreditPaymentActivity extends AdvancePaymentActivity {

    public static final String TAG = "CreditPaymentActivity";

    /**
     * Signed and rounded; the sign picks the mode, and the value is posted as is.
     */
    private float amount;
    private String content;

    @Override
    protected void initialize() {
        amount = Tools.round(getIntent().getFloatExtra("AMOUNT", 0F), 2);
        // The line ids joined by commas, posted unchanged as ids.
        content = getIntent().getStringExtra("CONTENT");
        String comment = getIntent().getStringExtra("CREDIT");
        if (comment != null)
            commentView.setText(comment);

        // The screen shows the absolute value, e.g. -15.5 appears as 15.5 under the refund title.
        String value = Tools.roundDecimals(this, Math.abs(amount)) + MerchantAccount.Companion.getInstance().getCurrency().getSymbol();
        amountView.setText(Tools.roundDecimals(this, Math.abs(amount)));
        // The amount comes from the selected lines and cannot be edited.
        amountView.setEnabled(false);
        if (amount > 0) {
            setTitle(R.string.screens_credit_cash);
            infoView.setText(getString(R.string.screens_credit_cash_info, value));
        } else if (amount < 0) {
            setTitle(R.string.screens_credit_refund);
            infoView.setText(getString(R.string.screens_credit_refund_info, value));
        } else {
            // Lettering moves no money: one button settles the lines.
            setTitle(R.string.screens_credit_letter);
            infoView.setText(R.string.screens_credit_letter_info);
            // No payment means are offered; the valid button sends an empty payment list.
            paymentMeansLayout.setVisibility(View.GONE);
            View valid = findViewById(R.id.buttonValid);
            valid.setVisibility(View.VISIBLE);
            valid.setOnClickListener(v -> {
                Tools.blockButton(v);
                send(new ArrayList<>());
            });
        }
    }

    /**
     * The amount is the one of the selected lines, signed: a refund is paid out.
     */
    @Override
    protected Float getAmount() {
        return amount;
    }

    /**
     * Posts the settlement; the payments go to the cash flow once the back office took it.
     */
    @Override
    protected void send(ArrayList<Movement> payments) {
        // The service check applies only when money moves, so lettering, which sends no payments,
        // is not held back by it.
        if (!payments.isEmpty() && !checkService())
            return;
        JSONObject params = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Movement payment : payments)
                array.put(payment.toJSON());
            params.put("ids", content);
            params.put("amount", amount);
            params.put("date", Tools.now());
            params.put("service_date", getServiceDate());
            params.put("comment", commentView.getText().toString().trim());
            // The till prefix, or 1 when none is stored.
            params.put("code_device", LocalPreferenceManager.getInstance(this).getInteger(LocalPreferenceConstant.prefix, 1));
            params.put("payments", array);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            // A JSON failure is only logged, and nothing is posted.
            return;
        }
        new ApiFulleAppsAsyncTask(this) {
            @Override
            public void onSuccess(JSONObject result) {
                // A missing result or a code of 0 or less is a refusal: the server's message is
                // shown when there is one, and no payment is stored.
                if (result == null || result.optInt("code", 0) <= 0) {
                    AlertView.showError(result != null ? result.optString("message", getString(R.string.screens_error_retry)) : getString(R.string.screens_error_retry), CreditPaymentActivity.this);
                    return;
                }
                // Payments are stored only after the back office accepted the settlement, each
                // taking the id that the insert returns.
                for (Movement payment : payments)
                    payment.setId(MyApplication.getInstance().getDatabase().paymentHelper.insert(CreditPaymentActivity.this, -99, payment, true));
                JSONObject clientJson = result.optJSONObject("client");
                // The client sent back is written to the local client table.
                if (clientJson != null)
                    MyApplication.getInstance().getDatabase().clientHelper.insert(clientJson);
                Toast.makeText(getApplicationContext(), R.string.screens_operation_success, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError() {
                AlertView.showError(R.string.screens_error_network, CreditPaymentActivity.this);
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/account_statement/" + client.getId(), params),
                new ProgressDialog(this, getString(R.string.screens_in_progress)));
    }
}
