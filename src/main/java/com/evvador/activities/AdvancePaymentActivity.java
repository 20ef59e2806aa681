package com.evvador.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.asynctask.SyncAdvancePaymentTask;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.PaymentMeanDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.velrelin.CreditCardPaymentManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An advance payment on a client's account (extra CLIENT): an amount paid with one payment mean,
 * sent to the back office, stored and printed. Ends with result 9868 once it is recorded.
 */
public class AdvancePaymentActivity extends MyAppCompatActivity {

    public static final String TAG = "AdvancePaymentActivity";

    public static final int RESULT_ADVANCE_PAYMENT = 9868;

    protected Client client;
    protected EditText amountView;
    protected EditText commentView;
    protected TextView infoView;
    protected LinearLayout paymentMeansLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_payment);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        amountView = findViewById(R.id.editTextAmount);
        commentView = findViewById(R.id.editTextComment);
        infoView = findViewById(R.id.textViewInfo);
        paymentMeansLayout = findViewById(R.id.layoutPaymentMeans);

        client = MyApplication.getInstance().getDatabase().clientHelper.getByCloudID(getIntent().getLongExtra("CLIENT", Client.UNDEFINED_ID));
        if (client == null) {
            AlertView.showAlert(getString(R.string.screens_error), getString(R.string.screens_unknown_client), this, () -> {
                finish();
                return null;
            });
            return;
        }
        ((TextView) findViewById(R.id.textViewClient)).setText(client.getFullName());

        initialize();
        buildPaymentMeans();
    }

    /**
     * The screen's own part: here a free amount.
     */
    protected void initialize() {
        setTitle(R.string.screens_advance_payment);
        infoView.setText(getString(R.string.screens_advance_payment_info, client.getAccountText(this)));
    }

    /**
     * The amount to pay, or null (with an error on the field) when it cannot be paid.
     */
    protected Float getAmount() {
        try {
            float amount = Tools.round(Float.parseFloat(amountView.getText().toString().trim().replace(',', '.')), 2);
            if (amount > 0)
                return amount;
        } catch (NumberFormatException e) {
            Debug.e(TAG, "NumberFormatException " + e.getMessage());
        }
        amountView.setError(getString(R.string.screens_error_amount));
        return null;
    }

    /**
     * Cash, card and the account's own means; the client's account means and the hotel transfer
     * cannot fund an account.
     */
    protected ArrayList<PaymentMean> getPaymentMeans() {
        ArrayList<PaymentMean> paymentMeans = new ArrayList<>();
        for (PaymentMean paymentMean : MovementConstant.getStatic(this, true, true, false, false)) {
            if (paymentMean.getId() != MovementConstant.PMS_TRANSFER && paymentMean.getId() != MovementConstant.COIN_ACCEPTOR)
                paymentMeans.add(paymentMean);
        }
        paymentMeans.addAll(MyApplication.getInstance().getDatabase().paymentMeanHelper.get(true));
        return paymentMeans;
    }

    protected void buildPaymentMeans() {
        MovementActivity.buildPaymentMeans(this, paymentMeansLayout, getPaymentMeans(), this::onPaymentMeanClick);
    }

    protected String getServiceDate() {
        return ServiceManager.getInstance().getCurrent() != null ? ServiceManager.getInstance().getCurrent().getDate() : Tools.now();
    }

    /**
     * Money taken in needs an open service.
     */
    protected boolean checkService() {
        if (!ServiceManager.getInstance().hasServiceOpened()) {
            AlertView.showError(R.string.screens_error_open_service, this);
            return false;
        }
        return true;
    }

    protected void onPaymentMeanClick(PaymentMean paymentMean) {
        Float amount = getAmount();
        if (amount == null || !checkService())
            return;
        Movement movement = new Movement(1, 1, paymentMean, amount, Tools.now(), getServiceDate(), commentView.getText().toString().trim(),
                MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null);
        new PaymentMeanDialog(this, -99L, client, movement, amount, -1, true, false) {
            @Override
            public void onValid(Movement payment, boolean editing) {
                dismiss();
                ArrayList<Movement> payments = new ArrayList<>();
                payments.add(payment);
                send(payments);
            }

            @Override
            public void onRemove(int position) {
            }
        }.show();
    }

    /**
     * Sends the advance payment with its payments; the task stores and prints it.
     */
    protected void send(ArrayList<Movement> payments) {
        float amount = 0F;
        JSONArray array = new JSONArray();
        for (Movement payment : payments) {
            amount += payment.getSum();
            array.put(payment.toJSON());
        }
        AdvancePayment advancePayment;
        try {
            JSONObject object = new JSONObject();
            object.put("id", 0);
            object.put("id_client", client.getId());
            object.put("date", Tools.now());
            object.put("service_date", getServiceDate());
            object.put("amount", Tools.round(amount, 2));
            object.put("comment", commentView.getText().toString().trim());
            object.put("payments", array);
            advancePayment = new AdvancePayment(object);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return;
        }
        new SyncAdvancePaymentTask(this, advancePayment, false) {
            @Override
            public void onSuccess(AdvancePayment advancePayment) {
                // The client's account changed on the back office; the reply stored it locally.
                setResult(RESULT_ADVANCE_PAYMENT, new Intent().putExtra("CLIENT", client.getId()));
                finish();
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CreditCardPaymentManager.getInstance().handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
