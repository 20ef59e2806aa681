/*
 * Fetches the gallery list, then, inside one transaction, deletes every local gallery row and
 * inserts one row per item with its product id and image link. Because of the transaction, a bad
 * item undoes the delete too, leaving the previous gallery in place. When a handler is given, it
 * gets message 11 before the request.
 */
package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.evvador.R;
import com.evvador.database.ProductGalleryHelper;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the product images (links to the server gallery) and replaces the local gallery. Each
 * item of the reply list is {id, id_product, image_link}.
 */
public class _ProductGallerySync {

    public static String TAG = "_ProductGallerySync";

    /**
     * @return true when the gallery was replaced; it is kept as it was otherwise
     */
    public static boolean get(Context context, Handler handler) {
        Debug.d(TAG, "get() is called");
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(11, R.string.http_synchronize_pictures));

        JSONObject response = new MyHttpConnection(context).apiFulleApps(context, "GET", "/product_galleries", new JSONObject());
        // The code defaults to 1 here, so a reply with a list but no "code" is accepted; only an
        // explicit code below 1 is a refusal.
        if (response == null || response.optInt("code", 1) < 1 || response.optJSONArray("list") == null) {
            Debug.e(TAG, "no gallery list: " + response);
            return false;
        }
        JSONArray list = response.optJSONArray("list");

        SQLiteDatabase db = MyApplication.getInstance().getDatabase().myDataBase;
        db.beginTransaction();
        try {
            db.delete(ProductGalleryHelper.TABLE, null, null);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                ContentValues values = new ContentValues();
                // getLong throws when id_product is missing, which jumps to the catch and undoes
                // the whole replacement. A missing image_link is stored as an empty string, and
                // the item's own id is not stored.
                values.put("ID_PRODUCT", item.getLong("id_product"));
                values.put("IMAGE_LINK", item.optString("image_link", ""));
                db.insert(ProductGalleryHelper.TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return false;
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back, so the early return in
            // the catch still leaves the old rows.
            db.endTransaction();
        }
        return true;
    }
}
