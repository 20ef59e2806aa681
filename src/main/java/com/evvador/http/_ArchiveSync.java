package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database.ArchiveHelper;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the NF525 fiscal archives not yet synchronized, one POST /archives each. An accepted
 * archive (code above 0) is marked SYNCHRONIZED, which later allows the purge of its period.
 */
public class _ArchiveSync {

    public static String TAG = "_ArchiveSync";

    /**
     * @return false when an archive could not be sent; the following ones wait for the next sync
     */
    public static boolean send(Context context, MyHttpConnection conn) {
        Debug.d(TAG, "send() is called");
        MyHttpConnection connection = conn == null ? new MyHttpConnection(context) : conn;
        SQLiteDatabase db = MyApplication.getInstance().getDatabase().myDataBase;

        Cursor cursor = db.query(ArchiveHelper.TABLE, new String[]{"_id", "PERIOD", "DATE", "ID_TOTAL_PERIOD", "SIGNATURE"},
                "SYNCHRONIZED IS NULL OR SYNCHRONIZED = ?", new String[]{"0"}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                long localId = cursor.getLong(0);
                JSONObject archive = new JSONObject();
                archive.put("local_id", localId);
                archive.put("period", cursor.getString(1));
                archive.put("date", cursor.getString(2));
                archive.put("id_total_period", cursor.getLong(3));
                archive.put("signature", cursor.getString(4));

                JSONObject response = connection.apiFulleApps(context, "POST", "/archives", archive);
                if (response == null || response.optInt("code", 0) <= 0) {
                    Debug.e(TAG, "archive " + localId + " not sent: " + response);
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put("SYNCHRONIZED", 1);
                db.update(ArchiveHelper.TABLE, values, "_id = ?", new String[]{String.valueOf(localId)});
            }
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return false;
        } finally {
            cursor.close();
        }
        return true;
    }
}
