/*
 * Sends one stock-state change for a product and reports the outcome to the subclass: each
 * callback ends in either success() or failed(). ACTIVATE, DEACTIVATE and DELETE are the values to
 * pass as state. A progress dialog is created for the request and handed to executeRoutine.
 */
package com.evvador.asynctask;

import android.app.Activity;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the cloud stock of a product for this point of sale: POST /stocks/state/{pos} with
 * {id_product, state}, state 0 activates it, 1 deactivates it and 2 deletes it. It starts as soon
 * as it is built; success() or failed() follows.
 */
public abstract class ManageStockStateTask {

    public static final String TAG = "ManageStockStateTask";

    public static final int ACTIVATE = 0;
    public static final int DEACTIVATE = 1;
    public static final int DELETE = 2;

    private final Activity activity;

    public ManageStockStateTask(Activity activity, long idProduct, int state) {
        this.activity = activity;
        JSONObject params = new JSONObject();
        // If put fails, the request still goes out, without the fields that were not set.
        try {
            params.put("id_product", idProduct);
            params.put("state", state);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        // With no point of sale known, the id 0 is used, which gives the path /stocks/state/0.
        long idPointOfSale = MyApplication.getPointOfSaleInfos() != null ? MyApplication.getPointOfSaleInfos().getId() : 0;

        new ApiFulleAppsAsyncTask(activity) {
            @Override
            public void onSuccess(JSONObject result) {
                // Here a reply without "code" counts as a failure, since the default is 0.
                if (result.optInt("code", 0) > 0) {
                    Toast.makeText(activity.getApplicationContext(), R.string.http_operation_done, Toast.LENGTH_SHORT).show();
                    success();
                } else {
                    AlertView.showError(MyHttpConnectionError.getErrorAPI(activity, result.optString("message")), activity);
                    failed();
                }
            }

            @Override
            public void onError() {
                // Both failure paths show an error before failed(), so subclasses need not report
                // it again.
                AlertView.showError(R.string.http_error_network, ManageStockStateTask.this.activity);
                failed();
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/stocks/state/" + idPointOfSale, params),
                new ProgressDialog(activity, activity.getString(R.string.http_loading)));
    }

    public abstract void success();

    public abstract void failed();
}
