/*
 * Creates the permissions table, which links profile ids to permission numbers. The constructor
 * attempts CREATE TABLE on each run and logs the SQLException raised once the table exists.
 */
package com.evvador.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

/**
 * Permissions granted to each operator profile, one row per profile and permission number.
 */
public class PermissionHelper {

    private static final String TAG = "PermissionHelper";

    public static final String TABLE = "permissions";

    private final SQLiteDatabase myDataBase;

    public PermissionHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID_PROFILE INTEGER, ID_PERMISSION INTEGER)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }
}
