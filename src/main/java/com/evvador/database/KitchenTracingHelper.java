package com.evvador.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

/**
 * Trace of the lines sent to the kitchen: note, line, kitchen level and date of each sending.
 */
public class KitchenTracingHelper {

    private static final String TAG = "KitchenTracingHelper";

    public static final String TABLE = "kitchen_tracing";

    private final SQLiteDatabase myDataBase;

    public KitchenTracingHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID_NOTE INTEGER, R_NOTE TEXT, UUID TEXT, ID_KITCHEN_LEVEL INTEGER, ID_LOG INTEGER, DATE TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }
}
