/*
 * Creates the operator profiles table, with an auto-increment _id, the server ID, a NAME and an
 * ARCHIVE flag defaulting to 0; nothing is read or written here.
 */
package com.evvador.database.datas;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.utility.Debug;

/**
 * Operator profiles. The permissions of a profile are in the permissions table.
 */
public class ProfileHelper {

    private static final String TAG = "ProfileHelper";

    public static final String TABLE = "profiles";

    private final SQLiteDatabase myDataBase;

    public ProfileHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // If the table already exists, the CREATE throws and only the log records it.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, NAME TEXT, ARCHIVE INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }
}
