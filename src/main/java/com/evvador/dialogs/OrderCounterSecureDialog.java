/*
 * Asks for the amount to capture on an order's card payment and sends it to the server. The
 * constructor shows the amount taken from the order's charge data. The positive button parses the
 * input and passes any non-negative value to execute. execute posts the capture request with a
 * progress dialog; when the server accepts it, the returned order goes to the abstract onValid
 * after processing fees are created for a positive amount.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.OrdersActivity;
import com.evvador.datas.Order;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OrderCounterSecureDialog  extends MyDialog {
    public static final String TAG = "OrderCounterSecureDialog";

    private final EditText comment;
    private final Context context;
    private final Order item;

    protected OrderCounterSecureDialog(OrdersActivity context, Order item) {
        super(context, View.inflate(context, R.layout.dialog_counter_payment_secure, null), R.string.valid, R.string.back, R.string.valid, Gravity.CENTER);
        setTitle(R.string.counter_payment_secure);
        this.comment = getView().findViewById(R.id.comment);
        this.context = context;
        this.item = item;
        TextView enter_amount_to_take = getView().findViewById(R.id.enter_amount_to_take_des);
        try {
            // The charge's "amount" string is divided by 100 before rounding, so "1250" shows as
            // 12.5 followed by the merchant currency symbol. A JSON error only leaves the default
            // text.
            enter_amount_to_take.setText(String.format(context.getString(R.string.enter_amount_to_take_des), Tools.roundDecimals(context, Float.valueOf(item.getJSONObject("stripe_charge").getString("amount")) / 100)+ MerchantAccount.Companion.getInstance().currency.getSymbol()));
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        this.setNegativeListener(v -> dismiss());
        this.setPositiveListener(v -> {
            try {
                // Text that is not a number throws and reaches the catch below, which shows the
                // same error toast as a negative value. A zero amount is accepted.
                float value = Float.parseFloat(comment.getText().toString());
                if (value >= 0) {
                    execute(value);
                } else {
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_entry), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_entry), Toast.LENGTH_LONG).show();
            }
        });
    }

    public abstract void onValid(Order item);

    /**
     * The progress dialog is passed to executeRoutine.
     */
    private void execute(final float amount) throws JSONException {
        final ProgressDialog progressDialog = new ProgressDialog(getContext(), getContext().getString(R.string.is_handling));
        progressDialog.show();
        new ApiFulleAppsAsyncTask(context) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // A positive "code" means the server accepted the capture and put the updated
                    // order under "object"; otherwise its "message" is shown.
                    if (jsonObject.getInt("code") > 0) {

                        Order order = new Order(jsonObject.getJSONObject("object").toString());
                        // Fees are created only for a positive amount. onValid runs even when fee
                        // creation fails or throws; then only an error is shown or logged.
                        if (amount > 0) {
                            try {
                                if(!Order.generateProcessingFees(context, order, amount)) {
                                    AlertView.showError(R.string.error_retry, context);
                                }
                            } catch (Exception e) {
                                Debug.e("ApiFulleAppsAsyncTask", "Exception " + e.getMessage());
                            }
                        }
                        onValid(order);
                    } else {
                        Toast.makeText(context.getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Debug.e("ApiFulleAppsAsyncTask", "JSONException " + e.getMessage());
                }
            }

            @Override
            public void onError() {
                // Network or server failure shows a sync error toast and leaves the dialog open.
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_synchronize), Toast.LENGTH_LONG).show();
            }
        }.executeRoutine(new ApiFulleApps(context).captureOrderPayment(item.getId(), amount), progressDialog);
    }

}
