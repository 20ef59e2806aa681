package com.evvador.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

/**
 * Favorite flags of the products on this device, keyed by product cloud id. ProductHelper joins
 * it as pf ON pf.ID = p.ID.
 */
public class ProductFavoriteHelper {

    private static final String TAG = "ProductFavoriteHelper";

    public static final String TABLE = "products_favorites";

    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_FAVORITE = "FAVORITE";

    private final SQLiteDatabase myDataBase;

    public ProductFavoriteHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER UNIQUE, " + COLUMN_FAVORITE + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }
}
