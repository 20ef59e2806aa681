/*
 * Posts an event id to "/user_notifications" in the background and hands the raw response to the
 * subclass. execute runs doInBackground through Observable.fromCallable. onPostExecute then passes
 * the result, null included, to onPostRequest without checking it.
 */
package com.evvador.asynctask;

import android.content.Context;

import com.evvador.asynctask.coroutines.Observable;
import com.evvador.http.MyHttpConnection;
import com.evvador.utility.Debug;

import java.lang.ref.WeakReference;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class UpdateNotificationsTask {

    public static final String TAG = "UpdateNotificationsTask";

    /**
     * Held weakly, so ctx.get() yields null once the context has been collected.
     */
    private final WeakReference<Context> ctx;
    private final long idEvent;

    public UpdateNotificationsTask(Context c, long idEvent) {
        this.idEvent = idEvent;
        ctx = new WeakReference<>(c);
    }

    public void execute() {

        Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            // When the call throws, this handler only logs and does not call onPostRequest.
            return null;
        });
    }

    private JSONObject doInBackground() {

        MyHttpConnection httpConnection = new MyHttpConnection(ctx.get());

        JSONObject nvps = new JSONObject();
        try {
            nvps.put("id_event", idEvent);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }

        return httpConnection.apiFulleApps(ctx.get(), "POST", "/user_notifications", nvps);
    }

    private Unit onPostExecute(JSONObject result) {
        onPostRequest(result);
        return null;
    }

    abstract public void onPostRequest(JSONObject result);
}
