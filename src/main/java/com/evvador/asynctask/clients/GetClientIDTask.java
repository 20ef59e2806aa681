package com.evvador.asynctask.clients;

import android.app.Activity;

import com.evvador.datas.clients.Client;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONObject;

/**
 * Fetches a client by its cloud id, GET /clients/{id}, and stores it locally. Without an answer
 * the local copy is used. onValidate always follows, with null when the client is unknown.
 */
public abstract class GetClientIDTask {

    public static final String TAG = "GetClientIDTask";

    private final long id;
    private final Activity activity;

    public GetClientIDTask(long id, Activity activity) {
        this.id = id;
        this.activity = activity;
    }

    public abstract void onValidate(Client client);

    public void execute() {
        Debug.d(TAG, "execute() is called / id = " + id);
        new ApiFulleAppsAsyncTask(activity) {
            @Override
            public void onSuccess(JSONObject result) {
                onValidate(GetClientRefTask.parse(result));
            }

            @Override
            public void onError() {
                onValidate(MyApplication.getInstance().getDatabase().clientHelper.getByCloudID(id));
            }
        }.executeRoutine(new ApiFulleApps(activity).getClientByID(id), null);
    }
}
