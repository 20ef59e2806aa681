/*
 * Keeps a single JSON settings object in the asset_settings table: the constructor makes sure the
 * table exists, and insert() swaps the stored row for a new one.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

import org.json.JSONObject;

/**
 * Settings of the assets (credit notes), kept as one JSON text row.
 */
public class AssetSettingHelper {

    private static final String TAG = "AssetSettingHelper";

    public static final String TABLE = "asset_settings";

    private static final String COLUMN_JSON = "JSON";

    private final SQLiteDatabase myDataBase;

    public AssetSettingHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        // CREATE TABLE has no IF NOT EXISTS, so on later starts it throws SQLException, which is
        // only logged and leaves the existing table and its row in place.
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_JSON + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Replaces the stored settings; the delete and the insert commit together.
     */
    public void insert(JSONObject settings) {
        myDataBase.beginTransaction();
        try {
            // Emptying the table first keeps at most one row; if settings is null, the exception
            // skips setTransactionSuccessful and the delete is rolled back.
            myDataBase.delete(TABLE, null, null);
            ContentValues values = new ContentValues();
            values.put(COLUMN_JSON, settings.toString());
            myDataBase.insert(TABLE, null, values);
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
