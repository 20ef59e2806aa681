package com.evvador.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * What was sent to the kitchen display screens for each note. Removing a note replaces its rows
 * with one REMOVE row that the kitchen display sync sends so the screens drop the note.
 */
public class KitchenDisplayHistoryHelper {

    private static final String TAG = "KitchenDisplayHistory";

    public static final String TABLE = "kitchen_history_v5";

    public static final String ACTION_REMOVE = "REMOVE";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_R_NOTE = "R_NOTE";
    private static final String COLUMN_ACTION = "ACTION";
    private static final String COLUMN_JSON = "JSON";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";

    private final SQLiteDatabase myDataBase;

    public KitchenDisplayHistoryHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_NOTE + " INTEGER, " + COLUMN_R_NOTE + " TEXT, " + COLUMN_ACTION + " TEXT, " + COLUMN_JSON + " TEXT, " + COLUMN_DATE + " TEXT, " + COLUMN_SYNCHRONIZED + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    public void removeNote(long idNote, String rNote) {
        myDataBase.beginTransaction();
        try {
            myDataBase.delete(TABLE, COLUMN_ID_NOTE + " = ?", new String[]{String.valueOf(idNote)});
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID_NOTE, idNote);
            values.put(COLUMN_R_NOTE, rNote);
            values.put(COLUMN_ACTION, ACTION_REMOVE);
            values.put(COLUMN_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            values.put(COLUMN_SYNCHRONIZED, 0);
            myDataBase.insert(TABLE, null, values);
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }

    /**
     * Deletes the rows already sent and older than a day, and those of notes gone from the
     * open-note table, except REMOVE rows not yet sent.
     */
    public void reset() {
        Debug.d(TAG, "reset() is called");
        myDataBase.delete(TABLE, COLUMN_SYNCHRONIZED + " = 1 AND " + COLUMN_DATE + " <= datetime('now','localtime','-1 day')", null);
        myDataBase.execSQL(" DELETE FROM " + TABLE + " WHERE " + COLUMN_ID_NOTE + " NOT IN (SELECT _id FROM waiting_notes_v5) AND NOT (" + COLUMN_ACTION + " IS '" + ACTION_REMOVE + "' AND " + COLUMN_SYNCHRONIZED + " IS 0) ");
    }
}
