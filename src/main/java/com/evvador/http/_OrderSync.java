package com.evvador.http;

import android.content.Context;

import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the order settings the order screens read locally: the order levels.
 */
public class _OrderSync {

    public static String TAG = "_OrderSync";

    /**
     * @return true when the order levels were replaced; they are kept as they were otherwise
     */
    public static boolean execute(Context context) {
        Debug.d(TAG, "execute() is called");
        JSONObject response = new MyHttpConnection(context).apiFulleApps(context, "GET", "/order_levels", new JSONObject());
        JSONArray list = response != null && response.optInt("code", 1) >= 1 ? response.optJSONArray("list") : null;
        if (list == null) {
            Debug.e(TAG, "no order level list: " + response);
            return false;
        }
        try {
            MyApplication.getInstance().getDatabase().orderLevelHelper.insert(list);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
            return false;
        }
        return true;
    }
}
