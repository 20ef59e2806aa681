package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database.RoomHelper;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the room plans and replaces the local rooms. Each item of the reply list is a room
 * {id, name, id_sale_method, ...}; the whole item is kept as its JSON layout.
 */
public class _RoomPlanSync {

    public static String TAG = "_RoomPlanSync";

    private final Context context;

    public _RoomPlanSync(Context context) {
        this.context = context;
    }

    /**
     * @return true when the rooms were replaced; they are kept as they were otherwise
     */
    public boolean get() {
        Debug.d(TAG, "get() is called");
        JSONObject response = new MyHttpConnection(context).apiFulleApps(context, new ApiFulleApps(context).getRoomPlans());
        if (response == null || response.optInt("code", 1) < 1 || response.optJSONArray("list") == null) {
            Debug.e(TAG, "no room list: " + response);
            return false;
        }
        JSONArray list = response.optJSONArray("list");

        SQLiteDatabase db = MyApplication.getInstance().getDatabase().myDataBase;
        db.beginTransaction();
        try {
            db.delete(RoomHelper.TABLE, null, null);
            for (int i = 0; i < list.length(); i++) {
                JSONObject room = list.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("ID", room.getLong("id"));
                values.put("NAME", room.optString("name", ""));
                values.put("ID_SALE_METHOD", room.optLong("id_sale_method"));
                values.put("JSON", room.toString());
                db.insert(RoomHelper.TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }
}
