/*
 * Only creates the table of client attribute values, on a database passed in directly, and has no
 * read or write methods.
 */
package com.evvador.database.datas;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

/**
 * Values of the custom client attributes, one row per client (cloud id) and attribute.
 */
public class ClientAttributesValuesHelper {

    private static final String TAG = "ClientAttrValuesHelper";

    public static final String TABLE = "clients_attributes_values";

    private final SQLiteDatabase myDataBase;

    public ClientAttributesValuesHelper(SQLiteDatabase database) {
        myDataBase = database;
        try {
            // An existing table makes execSQL throw. The exception is caught and logged, and the
            // rows are kept.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID_CLIENT INTEGER, ID_ATTRIBUTE INTEGER, VALUE TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }
}
