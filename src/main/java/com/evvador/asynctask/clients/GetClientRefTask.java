package com.evvador.asynctask.clients;

import android.app.Activity;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.clients.Client;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the client of a reference (barcode or card) on the server, GET /clients {reference}, and
 * stores it locally. onValidate gets the client, or null when the server knows none. Without an
 * answer, the local table is searched when localFallback is set; otherwise (cards, whose balance
 * must be fresh) the network error is shown and onValidate is not called.
 */
public abstract class GetClientRefTask {

    public static final String TAG = "GetClientRefTask";

    private final String reference;
    private final boolean localFallback;
    private final Activity activity;

    public GetClientRefTask(String reference, boolean localFallback, Activity activity) {
        this.reference = reference;
        this.localFallback = localFallback;
        this.activity = activity;
    }

    public abstract void onValidate(Client client);

    public void execute() {
        Debug.d(TAG, "execute() is called / reference = " + reference);
        new ApiFulleAppsAsyncTask(activity) {
            @Override
            public void onSuccess(JSONObject result) {
                onValidate(parse(result));
            }

            @Override
            public void onError() {
                if (localFallback) {
                    onValidate(MyApplication.getInstance().getDatabase().clientHelper.getReference(reference));
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.http_error_network, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeRoutine(new ApiFulleApps(activity).getClientByReference(reference), null);
    }

    /**
     * The first client of "list", stored locally; null for a refusal or an empty list.
     */
    static Client parse(JSONObject result) {
        JSONArray list = result.optInt("code", 1) >= 1 ? result.optJSONArray("list") : null;
        if (list == null || list.length() == 0)
            return null;
        try {
            Client client = new Client(list.getJSONObject(0));
            MyApplication.getInstance().getDatabase().clientHelper.insert(client);
            return client;
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
            return null;
        }
    }
}
