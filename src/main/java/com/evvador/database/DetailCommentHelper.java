/*
 * Creates the detail_comments table of predefined line comments; the helper holds only the
 * database and has no reading or writing methods of its own.
 */
package com.evvador.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

/**
 * Predefined comments that can be put on a note line.
 */
public class DetailCommentHelper {

    private static final String TAG = "DetailCommentHelper";

    public static final String TABLE = "detail_comments";

    private final SQLiteDatabase myDataBase;

    public DetailCommentHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // An existing table makes this throw; the exception is logged and construction goes
            // on.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, NAME TEXT, ID_RUBRIC INTEGER, ARCHIVE INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }
}
