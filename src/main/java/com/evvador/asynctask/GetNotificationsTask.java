/*
 * Runs one GET request in the background and hands its reply to the subclass's onPostRequest. The
 * context is held weakly, so the task does not keep a screen alive while waiting.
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

/**
 * Asks /user_notifications for the unread notifications of an event (1 orders, 4 bookings) and
 * passes the raw reply, whose "count" is the number, to onPostRequest.
 */
abstract public class GetNotificationsTask {

    public static final String TAG = "GetNotificationsTask";

    private final WeakReference<Context> ctx;
    private final long idEvent;

    public GetNotificationsTask(Context c, long idEvent) {
        this.idEvent = idEvent;
        ctx = new WeakReference<>(c);
    }

    public void execute() {
        // A throwable is only logged. onPostRequest is then not called at all, unlike a null
        // reply, which is forwarded.
        Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute, throwable -> {
            Debug.e(TAG, "Throwable " + throwable.getMessage());
            return Unit.INSTANCE;
        });
    }

    private JSONObject doInBackground() {
        JSONObject nvps = new JSONObject();
        try {
            // Should put fail, the request is still sent, without id_event.
            nvps.put("id_event", idEvent);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        return new MyHttpConnection(ctx.get()).apiFulleApps(ctx.get(), "GET", "/user_notifications", nvps);
    }

    private Unit onPostExecute(JSONObject result) {
        // Forwarded as it came, null included.
        onPostRequest(result);
        return Unit.INSTANCE;
    }

    abstract public void onPostRequest(JSONObject result);
}
