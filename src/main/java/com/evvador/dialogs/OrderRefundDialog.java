/*
 * Shows a refund dialog for one order, with the amount field prefilled with the order total, and
 * sends the entered amount to the refund request of ApiFulleApps. The positive listener parses the
 * amount and clamps it to the total. execute() then shows a progress dialog and runs the request
 * through ApiFulleAppsAsyncTask. On a positive response code, the returned order is parsed and
 * processing fees may be generated on the remaining amount. The subclass then receives the new
 * order through onValid.
 */
package com.evvador.dialogs;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities.OrdersActivity;
import com.evvador.datas.Order;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OrderRefundDialog extends MyDialog{

    public static final String TAG = "OrderRefundDialog";

    private final EditText comment;
    private final Order item;

    protected OrderRefundDialog(OrdersActivity context, Order item){

        super(context,
                View.inflate(context, R.layout.dialog_counter_payment_refund, null),
                R.string.valid,
                R.string.back,
                R.string.valid,
                Gravity.CENTER);

        setTitle(R.string.refund);

        this.item = item;

        comment = getView().findViewById(R.id.comment);

        // Prefilling the full total means that validating without editing refunds the whole order.
        comment.setText(String.valueOf(item.getTotal()));

        setNegativeListener(view -> {
            dismiss();
        });

        // A negative amount gets an error toast, and an amount above the total is clamped to it:
        // entering 80 on a total of 50 refunds 50. Text that does not parse lands in the catch and
        // gets the same toast, as does a JSONException thrown by execute().
        setPositiveListener(view -> {
            try {
                float valueToRefund = Float.parseFloat(comment.getText().toString());
                if(valueToRefund >= 0f){
                    execute(Math.min(valueToRefund, item.getTotal()));
                }else{
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_entry), Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
                Debug.e(TAG, "Exception " + e.getMessage());
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_entry), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void execute(float valueToRefund) throws JSONException {
        Debug.d(TAG, "execute() is called");
        Debug.d(TAG,"valueToRefund = " + valueToRefund);

        // The progress dialog is handed to executeRoutine together with the request, below.
        ProgressDialog pDialog = new ProgressDialog(getContext(), this.getContext().getString(R.string.is_handling));
        pDialog.show();

        new ApiFulleAppsAsyncTask(getContext()) {

            @Override
            public void onSuccess(JSONObject object) {

                try {
                    // A code above zero counts as success, and any other code shows the server's
                    // message instead of calling onValid.
                    if(object.getInt("code") > 0){


                        Order order = new Order(object.getJSONObject("object").toString());



                        // Fees apply only to a partial refund: a total of 50 and a refund of 20
                        // leave 30, and fees are generated on those 30. A full refund leaves 0 and
                        // skips this step, and so does a refund of 0, which fails the outer test.
                        if(valueToRefund > 0f){

                            try{
                                float calculValue = item.getTotal() - valueToRefund;

                                if(calculValue > 0f){
                                    if(!Order.generateProcessingFees(OrderRefundDialog.this.getContext(), item, calculValue)){
                                        AlertView.showError(R.string.error_retry, OrderRefundDialog.this.getContext());
                                    }
                                }
                            }catch (Exception e){
                                // A failure while generating fees is only logged, and onValid
                                // still runs below.
                                Debug.e("ApiFulleAppsAsyncTask", "Exception " + e.getMessage());
                            }
                        }

                        OrderRefundDialog.this.onValid(order);

                    }else{
                        Toast.makeText(OrderRefundDialog.this.getContext().getApplicationContext(), object.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Debug.e("ApiFulleAppsAsyncTask", "JSONException " + e.getMessage());
                }

            }

            @Override
            public void onError() {
                // A failed request shows a synchronisation error, and onValid is not called.
                Toast.makeText(OrderRefundDialog.this.getContext().getApplicationContext(), OrderRefundDialog.this.getContext().getString(R.string.error_synchronize), Toast.LENGTH_LONG).show();
            }
        }.executeRoutine(new ApiFulleApps(getContext()).refundOrderPayment(item.getId(), valueToRefund), pDialog);
    }

    /**
     * Receives the order parsed from the "object" field of a successful response.
     */
    public abstract void onValid(Order order);
}
