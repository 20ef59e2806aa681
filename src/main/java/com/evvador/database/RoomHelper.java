package com.evvador.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

/**
 * Rooms of the room plan, one row per room with its layout kept as JSON.
 */
public class RoomHelper {

    private static final String TAG = "RoomHelper";

    public static final String TABLE = "rooms";

    private final SQLiteDatabase myDataBase;

    public RoomHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, NAME TEXT, ID_SALE_METHOD INTEGER, JSON TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }
}
