/*
 * Fetches a single order by id from the API, stores it in the local webshop order table and hands
 * it to the subclass through onPostRequest. The request runs in doInBackground through
 * Observable.fromCallable. onPostRequest receives the order on success, and null when the response
 * is missing, cannot be parsed, or the call throws.
 */
package com.evvador.asynctask;

import android.content.Context;

import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.Order;
import com.evvador.http.MyHttpConnection;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.lang.ref.WeakReference;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class GetOrderTask {

    public static final String TAG = "GetOrderTask";

    /**
     * The context is held weakly so the task does not keep it alive; ctx.get() returns null once
     * the context has been collected.
     */
    private final WeakReference<Context> ctx;

    private final long idOrder;

    public GetOrderTask(Context c, long idOrder) {
        this.idOrder = idOrder;
        ctx = new WeakReference<>(c);
    }

    public void execute() {

        Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            onPostRequest(null);
            return null;
        });
    }

    private JSONObject doInBackground() {

        MyHttpConnection httpConnection = new MyHttpConnection(ctx.get());

        String uri = "/orders/" + idOrder;

        return httpConnection.apiFulleApps(ctx.get(), "GET", uri, new JSONObject());
    }

    private Unit onPostExecute(JSONObject result) {

        Debug.d(TAG, "onPostExecute() is called");
        Order order = null;

        if (result != null) {

            try {

                // Only the first element of "list" is used. An empty list makes getJSONObject(0)
                // throw, which ends in onPostRequest(null).
                JSONArray list = result.getJSONArray("list");

                order = new Order(list.getJSONObject(0).toString());

                // The order is saved locally before the callback runs.
                MyApplication.getInstance().getDatabase().webshopOrderHelper.insert(order);

                onPostRequest(order);

                return null;

            } catch (JSONException e) {
                Debug.d(TAG, "JSONException " + e.getMessage());
            }

        }

        onPostRequest(null);
        return null;
    }

    public abstract void onPostRequest(Order order);
}
