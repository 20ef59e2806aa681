package com.evvador.asynctask.multipos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evvador.activities.TakeNoteActivity;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.JsonObject;

/**
 * A request to the multi-till server and the handling of its reply. MultiPosClientService calls
 * onResponseCallback on the socket thread with the whole reply ({"id_request", "response"[,
 * "message"]}), or with null when the request could not be sent or the connection was lost.
 */
public class WebSocketTask {
    private static final String TAG = "WebSocketTask";

    private final JsonObject request;

    public WebSocketTask(JsonObject request) {
        this.request = request;
    }

    public JsonObject getRequest() {
        return request;
    }

    /**
     * Reads the reply's response.code (0 when there is none) and hands it to onResult on the main
     * thread.
     */
    public void onResponseCallback(JsonObject jsonObject) {
        int result = 0;
        try {
            result = jsonObject.getAsJsonObject("response").get("code").getAsInt();
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        final int code = result;
        new Handler(Looper.getMainLooper()).post(() -> onResult(code));
    }

    public void onResult(int result) {
    }

    /**
     * The request for the open notes of a level, sorted as this till sorts them. It also tells
     * the server which note this till has open, so a note left without saving gets unlocked.
     */
    public static JsonObject getListNotes(Context ctx, int level, long idUserLog) {
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("action", "get");
            jsonObject.addProperty("type", "notes");
            jsonObject.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
            jsonObject.addProperty("level", level);
            jsonObject.addProperty("id_user_log", idUserLog);
            jsonObject.addProperty("sort", Integer.parseInt(LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.NOTE_SORT_BY, "0")));
            jsonObject.addProperty("note_opened", TakeNoteActivity.NOTE_OPENED);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        return jsonObject;
    }
}
