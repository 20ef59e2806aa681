/*
 * Stores price periods in one table. insert() replaces them all from a server JSON array, and the
 * reads return PricePeriod objects either by id or as a full list sorted by name. Each row keeps
 * the complete JSON object next to the id and name, though the reads here build periods from ID
 * and NAME only.
 */
package com.evvador.database.datas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.PricePeriod;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price periods (products_prices.ID_PRICE_PERIOD points to their ID).
 */
public class PricePeriodHelper {

    private static final String TAG = "PricePeriodHelper";

    public static final String TABLE = "price_periods";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_JSON = "JSON";

    private final SQLiteDatabase myDataBase;

    public PricePeriodHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // Without IF NOT EXISTS, the CREATE fails once the table exists. That SQLException is
            // logged and the existing rows are kept.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_JSON + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Returns null when no period has this id (0 = every period).
     */
    public PricePeriod get(long id) {
        PricePeriod period = null;
        // No ORDER BY is given, so if the server sent the same id twice, the row returned is
        // whichever one SQLite yields first.
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID, COLUMN_NAME}, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst())
            period = new PricePeriod(cursor.getLong(0), cursor.getString(1));
        cursor.close();
        return period;
    }

    /**
     * Every period, by name.
     */
    public ArrayList<PricePeriod> getPeriods() {
        ArrayList<PricePeriod> list = new ArrayList<>();
        // Sorting on NAME uses SQLite's default BINARY collation, so uppercase names sort before
        // lowercase ones.
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID, COLUMN_NAME}, null, null, null, null, COLUMN_NAME);
        if (cursor.moveToFirst()) {
            do {
                list.add(new PricePeriod(cursor.getLong(0), cursor.getString(1)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Full replace, committed together.
     */
    public void insert(JSONArray periods) throws JSONException {
        myDataBase.beginTransaction();
        try {
            // The delete sits inside the transaction. A missing "id" or "name" makes getLong or
            // getString throw, which rolls everything back to the previous periods.
            myDataBase.delete(TABLE, null, null);
            for (int i = 0; i < periods.length(); i++) {
                JSONObject period = periods.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, period.getLong("id"));
                values.put(COLUMN_NAME, period.getString("name"));
                values.put(COLUMN_JSON, period.toString());
                myDataBase.insert(TABLE, null, values);
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
