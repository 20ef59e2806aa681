/*
 * Stores the kitchen levels received as JSON and reads them back. insert wipes and refills the
 * table in one transaction. get() lists every level, and get(long) looks one up by ID; both turn
 * rows into KitchenLevel objects through generate, which depends on the order of COLUMNS. The
 * constructor tries to create the table each time and logs the failure once it exists.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.KitchenLevel;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kitchen sending levels in kitchen_levels_v2, listed by POSITION.
 */
public class KitchenLevelHelper {

    private static final String TAG = "KitchenLevelHelper";

    public static final String TABLE = "kitchen_levels_v2";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_COLOR = "COLOR";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_POSITION = "POSITION";

    /**
     * generate reads these columns by position, so this order must stay in step with it.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_COLOR, COLUMN_NAME, COLUMN_POSITION};

    private final SQLiteDatabase myDataBase;

    public KitchenLevelHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // When the table already exists this CREATE throws; the error is logged and the table
            // is left as it is.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_COLOR + " TEXT, " + COLUMN_NAME + " TEXT, " + COLUMN_POSITION + " INTEGER)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    private KitchenLevel generate(Cursor c) {
        // Positions 0 to 3 follow COLUMNS: ID, COLOR, NAME, POSITION.
        return new KitchenLevel(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3));
    }

    public ArrayList<KitchenLevel> get() {
        ArrayList<KitchenLevel> list = new ArrayList<>();
        // Levels with the same POSITION are ordered by ID, so their order stays the same from one
        // call to the next.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, null, null, null, null, COLUMN_POSITION + ", " + COLUMN_ID);
        if (cursor.moveToFirst()) {
            do {
                list.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Returns null when no level has this id, which is the case of 0 (no level).
     */
    public KitchenLevel get(long id) {
        KitchenLevel level = null;
        // If ID is duplicated, the level comes from the first row the query returns.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst())
            level = generate(cursor);
        cursor.close();
        return level;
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
                values.put(COLUMN_ID, level.getLong("id"));
                // optString gives an empty string when color is absent.
                values.put(COLUMN_COLOR, level.optString("color"));
                // A missing name makes getString throw; the transaction then rolls back and the
                // previous levels are kept.
                values.put(COLUMN_NAME, level.getString("name"));
                // A level with no position takes its array index; for example, the third entry
                // gets 2.
                values.put(COLUMN_POSITION, level.optInt("position", i));
                myDataBase.insert(TABLE, null, values);
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
