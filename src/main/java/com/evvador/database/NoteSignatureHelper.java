package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.evvador.datas.NoteTicket;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Signatures of the printed notes (NF525): each print of a note is recorded with a signature
 * chained to the previous one, so a removed or altered row breaks the chain.
 */
public class NoteSignatureHelper {

    private static final String TAG = "NoteSignatureHelper";

    public static final String TABLE = "nf525_notes_signatures";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_R_NOTE = "R_NOTE";
    private static final String COLUMN_NB_PRINT = "NB_PRINT";
    private static final String COLUMN_TOTAL = "TOTAL";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";

    private final Context context;
    private final SQLiteDatabase myDataBase;

    public NoteSignatureHelper(Context context, _MainDatabaseHelper base) {
        this.context = context;
        this.myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_NOTE + " INTEGER, " + COLUMN_R_NOTE + " TEXT, " +
                    COLUMN_NB_PRINT + " INTEGER, " + COLUMN_TOTAL + " REAL, " + COLUMN_DATE + " TEXT, " + COLUMN_SIGNATURE + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Records this print of the note and returns its signature. The signed data are the total in
     * cents, the print time (yyyyMMddHHmmss), the note reference, the print count, the document
     * type, "N" for the first signature of the chain or "O" after, and the previous signature.
     */
    public String insert(Context context, NoteTicket note) {
        String previous = null;
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_SIGNATURE}, null, null, null, null, COLUMN_ID + " DESC", "1");
        if (cursor.moveToFirst())
            previous = cursor.getString(0);
        cursor.close();

        Date now = new Date();
        float total = note.getDynamicTotalTTC();
        String data = Math.round(total * 100) + "," +
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(now) + "," +
                note.getrNote() + "," +
                note.getNbPrintN() + "," +
                note.getTypeDocument() + "," +
                (previous == null ? "N" : "O") + "," +
                (previous == null ? "" : previous);
        String signature = sign(data);

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_NOTE, note.getIdNote());
        values.put(COLUMN_R_NOTE, note.getrNote());
        values.put(COLUMN_NB_PRINT, note.getNbPrintN());
        values.put(COLUMN_TOTAL, total);
        values.put(COLUMN_DATE, new SimpleDateFormat(Tools.DEFAULT_DATE_PATTERN, Locale.getDefault()).format(now));
        values.put(COLUMN_SIGNATURE, signature);
        myDataBase.insert(TABLE, null, values);
        return signature;
    }

    /**
     * SHA-256 of the data in URL-safe base64 without padding (43 characters).
     */
    static String sign(String data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Debug.e(TAG, "NoSuchAlgorithmException " + e.getMessage());
            return "";
        }
    }
}
