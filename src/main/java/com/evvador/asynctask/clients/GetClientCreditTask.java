/*
 * Fetches a client's account statement from the server and passes a non-empty result to a credit
 * list adapter. execute builds the request dates, then hands doInBackground and onPostExecute to
 * Observable.fromCallable as its producer and consumer. The request body in nvps is shared state
 * between the two steps, so execute must run before doInBackground reads it.
 */
package com.evvador.asynctask.clients;

import android.app.Activity;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.adapter.CreditRecyclerAdapter;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.clients.Client;
import com.evvador.http.MyHttpConnection;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class GetClientCreditTask {

    public static final String TAG = "GetClientCreditTask";
    /**
     * Held weakly so the task does not keep its activity alive, which means activity.get() may
     * return null in both steps.
     */
    private final WeakReference<Activity> activity;
    private final Client client;

    /**
     * Request parameters built by execute and read by doInBackground.
     */
    private JSONObject nvps;

    private final CreditRecyclerAdapter adapter;

    public GetClientCreditTask(Activity activity, Client client, CreditRecyclerAdapter adapter) {
        Debug.d(TAG, "GetClientCreditTask() is called / getId = " + client.getId());

        this.activity = new WeakReference<>(activity);
        this.adapter = adapter;
        this.client = client;
    }

    public void execute() {
        try {
            nvps = new JSONObject();

            Calendar calendar = Calendar.getInstance();
            // Moves the start date 3000 days back, about eight years, while the end date runs 10
            // days ahead of today.
            calendar.add(Calendar.DAY_OF_MONTH, -3000);
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.add(Calendar.DAY_OF_MONTH, 10);

            nvps.put("from_date", Tools.millisToString(calendar.getTimeInMillis(), "yyyy-MM-dd"));
            nvps.put("to_date", Tools.millisToString(calendarEnd.getTimeInMillis(), "yyyy-MM-dd"));

            Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected JSONObject doInBackground() {
        // The client id is appended to the path, so client 42 requests /account_statement/42 with
        // the date range as parameters.
        return new MyHttpConnection(activity.get()).apiFulleApps(activity.get(), "GET", "/account_statement/" + client.getId(), nvps);
    }

    protected Unit onPostExecute(JSONObject jsonObject) {
        Activity context = activity.get();
        try {
            if (jsonObject != null) {
                Debug.d(TAG, jsonObject.toString());

                // An empty list leaves the adapter unchanged, and a response without "list" throws
                // and shows the retry message instead.
                if(jsonObject.getJSONArray("list").length() != 0) {
                    adapter.setList(jsonObject);
                }
            } else if (context != null)
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_internet_ok), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            if (context != null)
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
            Debug.e(TAG, "JSONException : " + e.getMessage());
        }

        // The Unit return type lets this method serve as the Kotlin consumer callback.
        return null;
    }
}
