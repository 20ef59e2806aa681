package com.evvador.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

/**
 * Favorite flags of the rubrics on this device, keyed by rubric cloud id. RubricHelper joins it
 * as rf ON r.ID = rf.ID.
 */
public class RubricFavoriteHelper {

    private static final String TAG = "RubricFavoriteHelper";

    public static final String TABLE = "rubrics_favorites";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_FAVORITE = "FAVORITE";

    private final SQLiteDatabase myDataBase;

    public RubricFavoriteHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER UNIQUE, " + COLUMN_FAVORITE + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Sets the rubric's favorite flag, adding its row when it has none. Returns false only when
     * nothing could be written.
     */
    public boolean favorite(long idRubric, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FAVORITE, favorite ? 1 : 0);
        if (myDataBase.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(idRubric)}) > 0)
            return true;
        values.put(COLUMN_ID, idRubric);
        return myDataBase.insert(TABLE, null, values) > 0;
    }
}
