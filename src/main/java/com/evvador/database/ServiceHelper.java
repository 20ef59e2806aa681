package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.Service;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Services (opening to closing of the till) in services. A row written or changed is
 * SYNCHRONIZED = 0 until the server accepted it.
 */
public class ServiceHelper {

    private static final String TAG = "ServiceHelper";

    public static final String TABLE = "services";

    static final String COLUMN_ID = "_id";
    static final String COLUMN_NUMBER = "NUMBER";
    static final String COLUMN_DATE = "DATE";
    static final String COLUMN_DATE_OPENED = "DATE_OPENED";
    static final String COLUMN_DATE_CLOSED = "DATE_CLOSED";
    static final String COLUMN_OPENED = "OPENED";
    static final String COLUMN_END_OF_DAY = "END_OF_DAY";
    static final String COLUMN_CASH_FLOW_END = "CASH_FLOW_END";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";

    /**
     * generate() reads these by position.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_NUMBER, COLUMN_DATE, COLUMN_DATE_OPENED, COLUMN_DATE_CLOSED, COLUMN_OPENED, COLUMN_END_OF_DAY, COLUMN_CASH_FLOW_END};

    private final SQLiteDatabase myDataBase;

    public ServiceHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_NUMBER + " INTEGER, " + COLUMN_DATE + " TEXT, " +
                    COLUMN_DATE_OPENED + " TEXT, " + COLUMN_DATE_CLOSED + " TEXT, " + COLUMN_OPENED + " INTEGER, " + COLUMN_END_OF_DAY + " INTEGER DEFAULT 0, " +
                    COLUMN_CASH_FLOW_END + " REAL DEFAULT 0, " + COLUMN_SYNCHRONIZED + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    private Service generate(Cursor c) {
        return new Service(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5) == 1, c.getInt(6) == 1, c.getDouble(7));
    }

    private Service getFirst(String where, String[] args, String orderBy) {
        Service service = null;
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, where, args, null, null, orderBy, "1");
        if (cursor.moveToFirst())
            service = generate(cursor);
        cursor.close();
        return service;
    }

    /**
     * Returns null when no service has this id.
     */
    public Service get(long id) {
        return getFirst(COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null);
    }

    /**
     * The newest service still opened, or null when the till is closed. withClosed takes the
     * newest service whatever its state.
     */
    public Service getLastOpenedService(boolean withClosed) {
        return getFirst(withClosed ? null : COLUMN_OPENED + " = 1", null, COLUMN_ID + " DESC");
    }

    /**
     * The first service opened on that service date (yyyy-MM-dd), or null.
     */
    public Service getDateOpenedOfADay(String date) {
        return getFirst(COLUMN_DATE + " = ?", new String[]{date}, COLUMN_DATE_OPENED + ", " + COLUMN_ID);
    }

    /**
     * The services created or changed since their last sending, oldest first.
     */
    public ArrayList<Service> getNotSync() {
        ArrayList<Service> list = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_SYNCHRONIZED + " = 0", null, null, null, COLUMN_ID);
        if (cursor.moveToFirst()) {
            do {
                list.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void updateSynchronized(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SYNCHRONIZED, 1);
        myDataBase.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * A service with an id is rewritten and its id returned (-1 when no row has it); one without
     * (id <= 0) is added and its new row id returned. Either way it is to be sent again.
     */
    public long insert(Service service) {
        // The closing fields have no getter: they are read from the form sent to the server.
        JSONObject json = service.toJSON();
        ContentValues values = new ContentValues();
        values.put(COLUMN_NUMBER, service.getNumber());
        values.put(COLUMN_DATE, service.getDate());
        values.put(COLUMN_DATE_OPENED, service.getDateOpened());
        values.put(COLUMN_DATE_CLOSED, json.isNull("date_closed") ? null : json.optString("date_closed"));
        values.put(COLUMN_OPENED, service.isOpened() ? 1 : 0);
        values.put(COLUMN_END_OF_DAY, json.optInt("end_of_day", 0));
        values.put(COLUMN_CASH_FLOW_END, json.optDouble("cashflow_end", 0));
        values.put(COLUMN_SYNCHRONIZED, 0);

        if (service.getId() > 0) {
            int updated = myDataBase.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(service.getId())});
            return updated > 0 ? service.getId() : -1;
        }
        return myDataBase.insert(TABLE, null, values);
    }
}
