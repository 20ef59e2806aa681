/*
 * Asks the server to delete one client and removes the local row only once the server accepts, so
 * a refusal or a network error leaves the local table as it was. Both failures are shown with
 * AlertView, and success shows a short toast. No progress dialog is shown.
 */
package com.evvador.asynctask.clients;

import android.content.Context;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.dialogs.AlertView;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.Synchronization;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a client on the server (POST /clients {id, action: DELETE}, as the data editors do) and,
 * once accepted, from the local table.
 */
public class DeleteClientTask {

    public static final String TAG = "DeleteClientTask";

    private final Context context;
    private final long idClient;

    public DeleteClientTask(Context context, long idClient) {
        this.context = context;
        this.idClient = idClient;
    }

    public void execute() {
        JSONObject params = new JSONObject();
        try {
            params.put("id", idClient);
            // If put fails, the request is still sent, without the fields that were not set.
            params.put(Synchronization.ACTION, "DELETE");
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        new ApiFulleAppsAsyncTask(context) {
            @Override
            public void onSuccess(JSONObject result) {
                // A reply without "code" counts as refused here, since the default is 0.
                if (result.optInt("code", 0) >= 1) {
                    MyApplication.getInstance().getDatabase().clientHelper.remove(idClient);
                    Toast.makeText(context.getApplicationContext(), R.string.http_client_deleted, Toast.LENGTH_SHORT).show();
                } else {
                    AlertView.showError(MyHttpConnectionError.getErrorClientAPI(context, result.optString("message")), context);
                }
            }

            @Override
            public void onError() {
                AlertView.showError(R.string.http_error_network, context);
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/clients", params), null);
    }
}
