package com.evvador.http;

import android.content.Context;
import android.os.Handler;

import com.evvador.R;
import com.evvador.database.ProductCategoryHelper;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the product categories (menu steps and options) and replaces the local ones.
 */
public class _ProductCategorySync {

    public static String TAG = "_ProductCategorySync";

    /**
     * The local categories are kept when no reply, a refusal or a reply without list comes back.
     *
     * @return true when the categories were replaced
     */
    public static boolean get(Context context, MyHttpConnection conn, Handler handler) {
        Debug.d(TAG, "get() is called");
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(11, R.string.http_synchronize_categories));

        MyHttpConnection connection = conn == null ? new MyHttpConnection(context) : conn;
        JSONObject response = connection.apiFulleApps(context, "GET", "/product_categories", new JSONObject());
        if (response == null || response.optInt("code", 1) < 1 || response.optJSONArray("list") == null) {
            Debug.e(TAG, "no category list: " + response);
            return false;
        }

        JSONArray list = response.optJSONArray("list");
        ProductCategoryHelper helper = MyApplication.getInstance().getDatabase().productCategoryHelper;
        helper.remove();
        for (int i = 0; i < list.length(); i++) {
            // One bad category is skipped, the others are stored.
            try {
                helper.insertCategory(list.getJSONObject(i));
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
        }
        return true;
    }
}
