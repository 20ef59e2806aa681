/*
 * Reads every unsynchronized kitchen-display history row into one JSON list, posts it with the
 * point-of-sale id, and afterwards flags exactly the _id values it collected. The method is static
 * synchronized, so two calls on this class never overlap. Rows inserted between the read and the
 * update keep their flag unset and go out with the next call. A handler, when given, gets message
 * 11 with a progress string only when there is something to send.
 */
package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.evvador.R;
import com.evvador.database.KitchenDisplayHistoryHelper;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the kitchen-display history rows not yet synchronized (what was sent to the kitchen screens,
 * and the REMOVE rows of deleted notes) in one POST /kitchen_history. The rows are marked
 * SYNCHRONIZED once the server accepted them (code above 0).
 */
public class _KitchenDisplaySync {

    public static String TAG = "_KitchenDisplaySync";

    public static synchronized boolean send(Context context, Handler handler) {
        Debug.d(TAG, "send() is called");
        SQLiteDatabase db = MyApplication.getInstance().getDatabase().myDataBase;

        JSONArray list = new JSONArray();
        ArrayList<Long> ids = new ArrayList<>();
        // Both NULL and 0 count as not yet sent. Ordering by _id keeps the list in insertion
        // order.
        Cursor cursor = db.query(KitchenDisplayHistoryHelper.TABLE, new String[]{"_id", "ID_NOTE", "R_NOTE", "ACTION", "JSON", "DATE"},
                "SYNCHRONIZED IS NULL OR SYNCHRONIZED = ?", new String[]{"0"}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("local_id", cursor.getLong(0));
                row.put("id_note", cursor.getLong(1));
                row.put("r_note", cursor.getString(2));
                row.put("action", cursor.getString(3));
                row.put("json", cursor.getString(4));
                row.put("date", cursor.getString(5));
                list.put(row);
                // The ids are collected apart from the JSON so the later update touches only the
                // rows actually sent.
                ids.add(cursor.getLong(0));
            }
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return false;
        } finally {
            cursor.close();
        }
        // With no rows, no request is made and the call counts as success.
        if (ids.isEmpty())
            return true;

        if (handler != null)
            handler.sendMessage(handler.obtainMessage(11, R.string.http_synchronize_kitchen_display));

        JSONObject params = new JSONObject();
        try {
            // Without point-of-sale infos the id sent is 0.
            params.put("id_point_of_sale", MyApplication.getPointOfSaleInfos() != null ? MyApplication.getPointOfSaleInfos().getId() : 0);
            params.put("list", list);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return false;
        }
        JSONObject response = new MyHttpConnection(context).apiFulleApps(context, "POST", "/kitchen_history", params);
        // A missing "code" reads as 0, so such a reply counts as a refusal and every row stays
        // unflagged for a retry.
        if (response == null || response.optInt("code", 0) <= 0) {
            Debug.e(TAG, "kitchen history not sent: " + response);
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("SYNCHRONIZED", 1);
        for (Long id : ids)
            db.update(KitchenDisplayHistoryHelper.TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
        return true;
    }
}
