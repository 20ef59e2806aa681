package com.evvador.http;

import android.app.Activity;

import com.evvador.BuildConfig;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of the full synchronization: asks the back office whether this device may
 * synchronize now. Anything but an accepted reply stops the synchronization.
 */
public class _InstructionSync {

    public static String TAG = "_InstructionSync";

    /**
     * @return true only when the server answered with a code above 0
     */
    public static boolean get(Activity activity) {
        Debug.d(TAG, "get() is called");
        JSONObject params = new JSONObject();
        try {
            params.put("app_version", BuildConfig.VERSION_NAME);
            params.put("version_code", BuildConfig.VERSION_CODE);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        JSONObject response = new MyHttpConnection(activity).apiFulleApps(activity, "GET", "/instructions", params);
        if (response == null) {
            Debug.e(TAG, "no reply");
            return false;
        }
        Debug.d(TAG, response.toString());
        return response.optInt("code", 0) > 0;
    }
}
