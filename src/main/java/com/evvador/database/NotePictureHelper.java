package com.evvador.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvador.utility.Debug;

/**
 * Pictures taken for a note (for example of the table or of an order slip), stored as image
 * bytes.
 */
public class NotePictureHelper {

    private static final String TAG = "NotePictureHelper";

    public static final String TABLE = "notes_pictures";

    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_PICTURE = "PICTURE";
    private static final String COLUMN_DATE = "DATE";

    private final Context context;
    private final SQLiteDatabase myDataBase;

    public NotePictureHelper(Context context, _MainDatabaseHelper base) {
        this.context = context;
        this.myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_NOTE + " INTEGER, " + COLUMN_PICTURE + " BLOB, " + COLUMN_DATE + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * The latest picture of the note, or null when it has none or it cannot be decoded.
     */
    public Bitmap get(long idNote) {
        Bitmap picture = null;
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_PICTURE}, COLUMN_ID_NOTE + " = ?", new String[]{String.valueOf(idNote)}, null, null, "_id DESC", "1");
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            byte[] bytes = cursor.getBlob(0);
            picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        cursor.close();
        return picture;
    }
}
