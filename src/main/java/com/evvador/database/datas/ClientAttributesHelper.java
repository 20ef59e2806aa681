/*
 * Stores the client attribute definitions that arrive as a JSON array. The constructor creates the
 * table, and insert replaces its whole contents, keeping for each entry its id, name, type and the
 * complete JSON object.
 */
package com.evvador.database.datas;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.utility.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom attributes a client can carry (their values are in clients_attributes_values).
 */
public class ClientAttributesHelper {

    private static final String TAG = "ClientAttributesHelper";

    public static final String TABLE = "clients_attributes";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_TYPE = "TYPE";
    private static final String COLUMN_JSON = "JSON";

    private final SQLiteDatabase myDataBase;

    public ClientAttributesHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // If the table already exists, execSQL throws SQLException, which is logged, and the
            // existing rows are kept.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_TYPE + " TEXT, " + COLUMN_JSON + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Full replace: the delete and the inserts commit together, so an entry that cannot be read
     * keeps the previous attributes and the JSONException reaches the caller.
     */
    public void insert(JSONArray attributes) throws JSONException {
        myDataBase.beginTransaction();
        try {
            // An empty array commits an empty table, because the delete still goes through and
            // nothing is inserted.
            myDataBase.delete(TABLE, null, null);
            for (int i = 0; i < attributes.length(); i++) {
                JSONObject attribute = attributes.getJSONObject(i);
                ContentValues values = new ContentValues();
                // A missing id makes getLong throw, which rolls everything back. A missing name or
                // type is stored as "" through optString.
                values.put(COLUMN_ID, attribute.getLong("id"));
                values.put(COLUMN_NAME, attribute.optString("name"));
                values.put(COLUMN_TYPE, attribute.optString("type"));
                // The whole object is kept as text, so fields that have no column of their own are
                // not lost.
                values.put(COLUMN_JSON, attribute.toString());
                myDataBase.insert(TABLE, null, values);
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
