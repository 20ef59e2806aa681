/*
 * Builds the settings request and hands it, with the activity, to SyncSettingWebSocketTask, which
 * handles the reply; nothing is returned to the caller.
 */
package com.evvador.asynctask.multipos;

import android.app.Activity;

import com.evvador.activities.HomeActivity;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.JsonObject;

/**
 * On a client till that takes its settings from the server (PREFERENCE_MULTIPOS_SYNC_SETTINGS),
 * fetches the server's shared settings and stores them (SyncSettingWebSocketTask).
 */
public class SyncSettingTask {
    private static final String TAG = "SyncSettingTask";

    private JsonObject getSettings() {
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("action", "get");
            jsonObject.addProperty("type", "settings");
            jsonObject.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        return jsonObject;
    }

    public void execute(Activity activity) {
        Debug.d(TAG, "execute() is called");
        // Cleared first, so the flag is false after every call, even when no request is sent.
        HomeActivity.MULTIPOS_SETTINGS_SYNC = false;
        // Both conditions must hold: a till that is not a client, or a client whose sync
        // preference is off (default false), sends nothing.
        if (MultiPosClientService.isMultiposClientActive(activity)
                && LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.PREFERENCE_MULTIPOS_SYNC_SETTINGS, false)) {
            // The service gets the application context, while the activity is passed to the reply
            // handler.
            MyApplication.getInstance().getMultiposClientservice().sendTask(activity.getApplicationContext(), new SyncSettingWebSocketTask(activity, getSettings()));
        }
    }
}
