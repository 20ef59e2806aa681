/*
 * Builds its request inline and reports every outcome to the user through a toast, so callers get
 * no callback and no result.
 */
package com.evvador.asynctask.clients;

import android.content.Context;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;

import org.json.JSONObject;

/**
 * Asks the server to send the loyalty-account SMS to a client again, POST /client_accounts/sms/{id}.
 * The outcome is shown in a toast.
 */
public class ResendSMSMyFulleTask {

    public static final String TAG = "ResendSMSMyFulleTask";

    private final Context context;
    /**
     * Server-side client id, put into the path as is: id 42 gives /client_accounts/sms/42.
     */
    private final long idClient;

    public ResendSMSMyFulleTask(Context context, long idClient) {
        this.context = context;
        this.idClient = idClient;
    }

    public void execute() {
        new ApiFulleAppsAsyncTask(context) {
            @Override
            public void onSuccess(JSONObject result) {
                // optInt defaults to 0, so a reply without "code" counts as a refusal and shows
                // the server's "message", turned into text by MyHttpConnectionError, in a long
                // toast.
                if (result.optInt("code", 0) > 0)
                    Toast.makeText(context.getApplicationContext(), R.string.http_sms_sent, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(context.getApplicationContext(), MyHttpConnectionError.getErrorClientAPI(context, result.optString("message")), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError() {
                // No answer from the server: only the generic network error is shown.
                Toast.makeText(context.getApplicationContext(), R.string.http_error_network, Toast.LENGTH_SHORT).show();
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/client_accounts/sms/" + idClient, new JSONObject()), null);
    }
}
