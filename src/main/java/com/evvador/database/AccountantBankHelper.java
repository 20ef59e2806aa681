/*
 * Stores the accountant banks in one table, one row per bank holding its server id, its name and
 * the whole bank object as JSON text. insert replaces the table's contents within a single
 * transaction.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banks of the accountant settings, as received from /accountant/banks.
 */
public class AccountantBankHelper {

    private static final String TAG = "AccountantBankHelper";

    public static final String TABLE = "accountant_banks";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_JSON = "JSON";

    private final SQLiteDatabase myDataBase;

    public AccountantBankHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // CREATE TABLE has no IF NOT EXISTS, so once the table exists each later construction
            // fails here; the SQLException is logged and the existing rows stay.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_JSON + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Replaces every bank with the "list" of the reply. The delete and the inserts commit
     * together, so a reply that cannot be read keeps the previous banks.
     */
    public void insert(JSONObject banks) throws JSONException {
        // A reply without "list" throws here, before the transaction starts, so nothing is
        // deleted.
        JSONArray list = banks.getJSONArray("list");
        myDataBase.beginTransaction();
        try {
            myDataBase.delete(TABLE, null, null);
            for (int i = 0; i < list.length(); i++) {
                JSONObject bank = list.getJSONObject(i);
                ContentValues values = new ContentValues();
                // getLong throws on a bank without "id", while optString stores "" for a missing
                // name.
                values.put(COLUMN_ID, bank.getLong("id"));
                values.put(COLUMN_NAME, bank.optString("name"));
                values.put(COLUMN_JSON, bank.toString());
                myDataBase.insert(TABLE, null, values);
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
