package com.evvador.asynctask;

import android.app.Activity;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.utility.Debug;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the product detail of the orders matching a filter (GET /orders/details) for the order
 * detail report. onSuccess gets the reply, or null when none came back or the server refused.
 */
public abstract class GetOrderDetailsTask {

    public static final String TAG = "GetOrderDetailsTask";

    private final Activity activity;
    private final JSONObject params = new JSONObject();
    private ProgressDialog progressDialog;

    /**
     * @param orderLevels ids of the order levels, comma separated
     * @param saleMethods ids of the sale methods, comma separated
     * @param group       products grouped over all orders rather than listed per order
     */
    public GetOrderDetailsTask(Activity activity, String fromDate, String toDate, String fromHour, String toHour,
                               String orderLevels, String saleMethods, boolean group) {
        this.activity = activity;
        try {
            if (fromDate != null && !fromDate.isEmpty())
                params.put("from_date", fromDate);
            if (toDate != null && !toDate.isEmpty())
                params.put("to_date", toDate);
            if (fromHour != null && !fromHour.isEmpty())
                params.put("from_hour", fromHour);
            if (toHour != null && !toHour.isEmpty())
                params.put("to_hour", toHour);
            params.put("ids_order_level", orderLevels);
            params.put("ids_sale_method", saleMethods);
            params.put("group", group ? 1 : 0);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
    }

    public abstract void onSuccess(JSONObject result);

    public void execute() {
        progressDialog = new ProgressDialog(activity, activity.getString(R.string.http_loading));
        progressDialog.show();
        Observable.Companion.fromCallable(
                () -> new MyHttpConnection(activity).apiFulleApps(activity, "GET", "/orders/details", params),
                this::onPostExecute,
                throwable -> {
                    Debug.e(TAG, "Throwable " + throwable.getMessage());
                    return onPostExecute(null);
                });
    }

    private Unit onPostExecute(JSONObject result) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (result == null) {
            Toast.makeText(activity.getApplicationContext(), R.string.http_error_network, Toast.LENGTH_SHORT).show();
        } else if (result.optInt("code", 1) < 1) {
            Toast.makeText(activity.getApplicationContext(), MyHttpConnectionError.getErrorAPI(activity, result.optString("message")), Toast.LENGTH_SHORT).show();
            result = null;
        }
        onSuccess(result);
        return Unit.INSTANCE;
    }
}
