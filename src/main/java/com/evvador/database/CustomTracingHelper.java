package com.evvador.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

/**
 * Copy in the main database of the app's own trace events (CustomEvents), kept until an audited
 * reset purges them.
 */
public class CustomTracingHelper {

    private static final String TAG = "CustomTracingHelper";

    public static final String TABLE = "custom_tracing";

    private static final String COLUMN_DATE = "DATE";

    private final SQLiteDatabase myDataBase;

    public CustomTracingHelper(SQLiteDatabase database) {
        myDataBase = database;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, CODE INTEGER, " + COLUMN_DATE + " TEXT, ID_LOG INTEGER, LINE TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Deletes the events dated up to dateFin included (compared as text, so dateFin takes the
     * stored form yyyy-MM-dd HH:mm:ss or a prefix of it, e.g. '2023-07-31' stops at the start of
     * that day).
     */
    public void reset(String dateFin) {
        int deleted = myDataBase.delete(TABLE, COLUMN_DATE + " <= ?", new String[]{dateFin});
        Debug.d(TAG, "reset() deleted = " + deleted);
    }
}
