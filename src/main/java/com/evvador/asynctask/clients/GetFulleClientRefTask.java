package com.evvador.asynctask.clients;

import android.content.Context;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.clients.Client;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONObject;

/**
 * Finds the client linked to a loyalty-account barcode, POST /client_accounts {reference}; the
 * reply's "object" is the client, stored locally. onValidate gets null when the server refused or
 * knows none. Without an answer the network error is shown and onValidate is not called.
 */
public abstract class GetFulleClientRefTask {

    public static final String TAG = "GetFulleClientRefTask";

    private final String reference;
    private final Context context;

    public GetFulleClientRefTask(String reference, Context context) {
        this.reference = reference;
        this.context = context;
    }

    public abstract void onValidate(Client client);

    public void execute() {
        Debug.d(TAG, "execute() is called / reference = " + reference);
        new ApiFulleAppsAsyncTask(context) {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject object = result.optInt("code", 0) > 0 ? result.optJSONObject("object") : null;
                Client client = null;
                if (object != null) {
                    try {
                        client = new Client(object);
                        MyApplication.getInstance().getDatabase().clientHelper.insert(client);
                    } catch (Exception e) {
                        Debug.e(TAG, "Exception " + e.getMessage());
                        client = null;
                    }
                }
                onValidate(client);
            }

            @Override
            public void onError() {
                Toast.makeText(context.getApplicationContext(), R.string.http_error_network, Toast.LENGTH_SHORT).show();
            }
        }.executeRoutine(new ApiFulleApps(context).getClientByFulleAccount(reference), null);
    }
}
