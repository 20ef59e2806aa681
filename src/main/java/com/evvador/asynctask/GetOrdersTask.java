/*
 * Requests a filtered list of orders from the "/orders" endpoint, stores every returned order in
 * the local webshop order table and reports the list to the subclass. execute builds the query
 * from the filter plus scan and search flags and runs it through ApiFulleAppsAsyncTask. That
 * task's success callback leads to onPostExecute, and its error callback leads straight to
 * onError.
 */
package com.evvador.asynctask;

import android.content.Context;

import com.evvador.datas.Order;
import com.evvador.datas.OrderRequestFilter;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class GetOrdersTask  {

    public static final String TAG = "GetOrdersTask";

    private final WeakReference<Context> ctx;

    private final OrderRequestFilter orderRequestFilter;

    private final String reference;

    private final boolean scanMode;
    private final boolean forceScan;

    protected GetOrdersTask(Context c, OrderRequestFilter orderRequestFilter, String reference, boolean scanMode, boolean forceScan) {
        Debug.d(TAG, "GetOrdersTask is called");

        this.orderRequestFilter = orderRequestFilter;
        this.reference = reference;
        this.scanMode = scanMode;
        this.forceScan = forceScan;

        ctx = new WeakReference<>(c);
    }

    public void execute() {

        Debug.d(TAG, "execute() is called");

        // Stays an empty object if the filter's getJSON throws, so the request is then sent
        // without filter fields.
        JSONObject nvps = new JSONObject();

        try {


            nvps = orderRequestFilter.getJSON();


            // Flags are sent as 1 only when set; when false their keys are left out. A null
            // reference sends no search key.
            if (scanMode) {
                nvps.put("scan_mode", 1);
            }
            if (forceScan) {
                nvps.put("force_scan", 1);
            }
            if (reference!= null) {
                nvps.put("search", reference);
            }
        } catch (JSONException e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        Debug.d(TAG, "nvps = " + nvps);
        final ApiFulleAppsRequest request = new ApiFulleAppsRequest("GET", "/orders", nvps);
        ApiFulleAppsAsyncTask apiTask = new ApiFulleAppsAsyncTask(ctx.get()) {

            @Override
            public void onSuccess(JSONObject json) {
                GetOrdersTask.this.onPostExecute(json);
            }

            @Override
            public void onError() {
                GetOrdersTask.this.onError();
            }
        };
        apiTask.executeRoutine(request, null);

    }

    private void onPostExecute(JSONObject result) {

        // The reference passed to onSuccess is the search value echoed in the response's "request"
        // object, not the one that was sent. When it is missing, the reference stays an empty
        // string.
        String reference = "";
        try {
            JSONObject request = result.getJSONObject("request");
            reference = request.getString("search");
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }



        // If "list" is missing or malformed, the error is logged and onError is called.
        try {

            ArrayList<Order> orders = new ArrayList<>();


            // A missing or malformed "list" throws and leads to onError. An empty list gives
            // onSuccess with no orders.
            JSONArray list = result.getJSONArray("list");
            for (int i=0; i< list.length();i++) {
                Order order = new Order(list.getJSONObject(i).toString());
                // Each order is saved as soon as it is parsed. If a later element fails, earlier
                // ones are already stored even though onError is reported.
                MyApplication.getInstance().getDatabase().webshopOrderHelper.insert(order);


                // The returned list gets a second Order parsed from the same JSON, a separate
                // instance from the one saved.
                orders.add(new Order(list.getJSONObject(i).toString()));
            }

            String finalReference = reference;
            onSuccess(orders, finalReference);

        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            onError();
        }

    }

    abstract public void onSuccess(ArrayList<Order> orders, String reference);


    abstract public void onError();
}
