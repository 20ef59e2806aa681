/*
 * Records each reprint of a document in the duplicatas table, with a signature chained to the
 * previous reprint's. insert() first reads the latest stored signature, then builds the text to
 * sign from the PrintHistory and that signature. It signs the text through NoteSignatureHelper and
 * then stores the row, so each signature depends on the one before it.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.PrintHistory;
import com.evvador.utility.Debug;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reprints (duplicates) of the documents (NF525), each signed and chained to the previous one.
 */
public class DuplicataHelper {

    private static final String TAG = "DuplicataHelper";

    public static final String TABLE = "duplicatas";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_IDENTIFICATION = "IDENTIFICATION";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";
    private static final String COLUMN_NB_PRINT = "NB_PRINT";
    private static final String COLUMN_N_LINES = "N_LINES";
    private static final String COLUMN_OPERATOR = "OPERATOR";
    private static final String COLUMN_TYPE_DOCUMENT = "TYPE_DOCUMENT";
    private static final String COLUMN_LABEL = "LABEL";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_SOFTWARE_VERSION = "SOFTWARE_VERSION";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";

    private final SQLiteDatabase myDataBase;

    public DuplicataHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // The table is created on each construction; an existing table throws an SQLException
            // that is logged and ignored.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_NOTE + " INTEGER, " + COLUMN_IDENTIFICATION + " TEXT, " +
                    COLUMN_SERVICE_DATE + " TEXT, " + COLUMN_NB_PRINT + " INTEGER, " + COLUMN_N_LINES + " INTEGER, " + COLUMN_OPERATOR + " TEXT, " + COLUMN_TYPE_DOCUMENT + " TEXT, " +
                    COLUMN_LABEL + " TEXT, " + COLUMN_DATE + " TEXT, " + COLUMN_SOFTWARE_VERSION + " TEXT, " + COLUMN_SIGNATURE + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Records the reprint, sets its signature on it and returns the new row id (-1 on failure).
     * The signed data are the document number, its type, the print count, the operator, the
     * reprint time (yyyyMMddHHmmss), "N" for the first signature or "O" after, and the previous
     * signature.
     */
    public long insert(PrintHistory duplicata) {
        // The previous signature is read before the new row exists; reading it after the insert
        // would chain the reprint to itself. The highest _id is the latest inserted reprint,
        // whatever document it belongs to.
        String previous = null;
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_SIGNATURE}, null, null, null, null, COLUMN_ID + " DESC", "1");
        if (cursor.moveToFirst())
            previous = cursor.getString(0);
        cursor.close();

        // Fields are joined by commas. With an empty table the text ends in ",N," with nothing
        // after it; later it ends in ",O," followed by the previous signature.
        String data = duplicata.getIdentification() + "," + duplicata.getTypeDocument() + "," + duplicata.getNbPrint() + "," + duplicata.getOperator() + "," +
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(duplicata.getDate()) + "," +
                (previous == null ? "N" : "O") + "," + (previous == null ? "" : previous);
        // The signature is set on the passed object as well as stored, so the caller's
        // PrintHistory holds it after the call.
        duplicata.setSignature(NoteSignatureHelper.sign(data));

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_NOTE, duplicata.getIdDocument());
        values.put(COLUMN_IDENTIFICATION, duplicata.getIdentification());
        values.put(COLUMN_SERVICE_DATE, duplicata.getServiceDate());
        values.put(COLUMN_NB_PRINT, duplicata.getNbPrint());
        values.put(COLUMN_N_LINES, duplicata.getNLines());
        values.put(COLUMN_OPERATOR, duplicata.getOperator());
        values.put(COLUMN_TYPE_DOCUMENT, duplicata.getTypeDocument());
        values.put(COLUMN_LABEL, duplicata.getLabel());
        // DATE is stored as yyyy-MM-dd HH:mm:ss while the signed text uses yyyyMMddHHmmss;
        // Locale.ROOT keeps both formats independent of the device locale.
        values.put(COLUMN_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(duplicata.getDate()));
        values.put(COLUMN_SOFTWARE_VERSION, duplicata.getSoftwareVersion());
        values.put(COLUMN_SIGNATURE, duplicata.getSignature());
        // Returns the new _id, or -1 when the insert fails; the signature has already been set on
        // duplicata either way.
        return myDataBase.insert(TABLE, null, values);
    }
}
