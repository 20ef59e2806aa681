/*
 * Keeps a local table of time slots on the database taken from _MainDatabaseHelper. The
 * constructor creates the table, insert swaps its whole contents for the entries of a JSON array
 * inside one transaction, and get reads every row back as TimeSlot objects ordered by start hour.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.webshop.TimeSlot;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivery and pickup time slots of the orders, in time_slots.
 */
public class TimeSlotHelper {

    private static final String TAG = "TimeSlotHelper";

    public static final String TABLE = "time_slots";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_START_HOUR = "START_HOUR";
    private static final String COLUMN_END_HOUR = "END_HOUR";

    private final SQLiteDatabase myDataBase;

    public TimeSlotHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // The table has no IF NOT EXISTS, so on an existing database execSQL throws
            // SQLException, which is caught and logged and leaves the rows in place. _id is a
            // local key, separate from the slot ID that comes from the JSON.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_START_HOUR + " TEXT, " + COLUMN_END_HOUR + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Every slot, earliest start first.
     */
    public ArrayList<TimeSlot> get() {
        ArrayList<TimeSlot> list = new ArrayList<>();
        // START_HOUR is TEXT, so the order is by characters: "09:00" sorts before "10:00", but
        // "9:00" would sort after "10:00".
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_START_HOUR, COLUMN_END_HOUR}, null, null, null, null, COLUMN_START_HOUR);
        if (cursor.moveToFirst()) {
            do {
                // The indexes follow the projection above: 0 ID, 1 NAME, 2 START_HOUR, 3 END_HOUR.
                list.add(new TimeSlot(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Full replace with the slots of /time_slots, committed together.
     */
    public void insert(JSONArray slots) throws JSONException {
        myDataBase.beginTransaction();
        try {
            // The delete runs inside the transaction. If a later entry throws,
            // setTransactionSuccessful is never reached and endTransaction rolls the delete back,
            // so the previous slots stay.
            myDataBase.delete(TABLE, null, null);
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.getJSONObject(i);
                ContentValues values = new ContentValues();
                // id and name are required, because getLong and getString throw JSONException when
                // they are missing. The hours use optString, so a missing hour is stored as "".
                values.put(COLUMN_ID, slot.getLong("id"));
                values.put(COLUMN_NAME, slot.getString("name"));
                values.put(COLUMN_START_HOUR, slot.optString("start_hour"));
                values.put(COLUMN_END_HOUR, slot.optString("end_hour"));
                myDataBase.insert(TABLE, null, values);
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
