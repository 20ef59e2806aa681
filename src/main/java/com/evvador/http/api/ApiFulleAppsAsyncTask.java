package com.evvador.http.api;

import android.content.Context;

import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.utility.Debug;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Runs one back-office request off the UI thread and reports on the UI thread: onSuccess with the
 * reply (whatever its code), onError when no reply came back or the callback failed.
 */
public abstract class ApiFulleAppsAsyncTask {

    public static final String TAG = "ApiFulleAppsAsyncTask";

    private final Context ctx;

    public ApiFulleAppsAsyncTask(Context ctx) {
        this.ctx = ctx;
    }

    public abstract void onSuccess(JSONObject result);

    public abstract void onError();

    /**
     * The dialog, when given, is shown during the call and dismissed before the callback.
     */
    public void executeRoutine(ApiFulleAppsRequest request, ProgressDialog progressDialog) {
        Debug.d(TAG, "executeRoutine " + request);
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();

        Observable.Companion.fromCallable(() -> new MyHttpConnection(ctx).apiFulleApps(ctx, request), result -> {
            dismiss(progressDialog);
            if (result != null)
                onSuccess(result);
            else
                onError();
            return Unit.INSTANCE;
        }, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            dismiss(progressDialog);
            onError();
            return Unit.INSTANCE;
        });
    }

    private static void dismiss(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
