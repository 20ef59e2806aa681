/*
 * Stores the order levels received as JSON and lists them. insert clears the table and reinserts
 * every level in one transaction. get(int) reads the levels back, optionally filtered on the
 * ACTIVE flag. The constructor tries to create the table on each run and logs the SQLException
 * once it exists.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.webshop.OrderLevel;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Levels (states) an order goes through, in order_levels.
 */
public class OrderLevelHelper {

    private static final String TAG = "OrderLevelHelper";

    public static final String TABLE = "order_levels";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_COLOR = "COLOR";
    private static final String COLUMN_ACTIVE = "ACTIVE";

    private final SQLiteDatabase myDataBase;

    public OrderLevelHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // ACTIVE defaults to 1, but insert always writes a value for it explicitly.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_COLOR + " TEXT, " + COLUMN_ACTIVE + " INTEGER DEFAULT 1)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * active is matched exactly (1 levels in use, 0 disabled); -99 returns every level. The list
     * keeps the server order.
     */
    public ArrayList<OrderLevel> get(int active) {
        String where = null;
        String[] args = null;
        // Any value other than -99 is used as a filter; for example, get(1) binds "1".
        if (active != -99) {
            where = COLUMN_ACTIVE + " = ?";
            args = new String[]{String.valueOf(active)};
        }
        ArrayList<OrderLevel> list = new ArrayList<>();
        // Ordering by the AUTOINCREMENT _id returns rows in their insertion order, which is the
        // JSON array order. ACTIVE is not read back into OrderLevel.
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_COLOR}, where, args, null, null, "_id");
        if (cursor.moveToFirst()) {
            do {
                list.add(new OrderLevel(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Full replace, committed together.
     */
    public void insert(JSONArray levels) throws JSONException {
        myDataBase.beginTransaction();
        try {
            myDataBase.delete(TABLE, null, null);
            for (int i = 0; i < levels.length(); i++) {
                JSONObject level = levels.getJSONObject(i);
                ContentValues values = new ContentValues();
                // A missing id or name throws, which rolls back the replace and keeps the old
                // levels.
                values.put(COLUMN_ID, level.getLong("id"));
                values.put(COLUMN_NAME, level.getString("name"));
                values.put(COLUMN_COLOR, level.optString("color"));
                // A level sent without active is stored as 1, so get(1) returns it.
                values.put(COLUMN_ACTIVE, level.optInt("active", 1));
                myDataBase.insert(TABLE, null, values);
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
