package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.printing.model.Justificatif;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Justificatifs (receipts per payer) printed for tickets (NF525), numbered per ticket and each
 * signed and chained to the previous one.
 */
public class JustificatifSignatureHelper {

    private static final String TAG = "JustificatifSignature";

    public static final String TABLE = "nf525_justificatifs";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_TICKET = "ID_TICKET";
    private static final String COLUMN_R_TICKET = "R_TICKET";
    private static final String COLUMN_NUMBER = "NUMBER";
    private static final String COLUMN_PEOPLE = "PEOPLE";
    private static final String COLUMN_AMOUNT = "AMOUNT";
    private static final String COLUMN_LIBELLE = "LIBELLE";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";

    private final SQLiteDatabase myDataBase;

    public JustificatifSignatureHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_TICKET + " INTEGER, " + COLUMN_R_TICKET + " TEXT, " +
                    COLUMN_NUMBER + " INTEGER, " + COLUMN_PEOPLE + " INTEGER, " + COLUMN_AMOUNT + " REAL, " + COLUMN_LIBELLE + " TEXT, " + COLUMN_DATE + " TEXT, " + COLUMN_SIGNATURE + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Records the justificatif with the next number of its ticket, which is set on it, and
     * returns the new row id (-1 on failure). The signed data are the amount in cents, the time
     * (yyyyMMddHHmmss), the ticket reference, the justificatif number, "N" for the first signature
     * or "O" after, and the previous signature.
     */
    public long insert(Context context, Justificatif justificatif) {
        String rTicket = justificatif.getTicket().getTicketReference();

        int number = 1;
        Cursor cursor = myDataBase.rawQuery(" SELECT MAX(" + COLUMN_NUMBER + ") FROM " + TABLE + " WHERE " + COLUMN_R_TICKET + " = ?", new String[]{rTicket});
        if (cursor.moveToFirst() && !cursor.isNull(0))
            number = cursor.getInt(0) + 1;
        cursor.close();
        justificatif.setNumber(number);

        String previous = null;
        cursor = myDataBase.query(TABLE, new String[]{COLUMN_SIGNATURE}, null, null, null, null, COLUMN_ID + " DESC", "1");
        if (cursor.moveToFirst())
            previous = cursor.getString(0);
        cursor.close();

        Date now = new Date();
        String data = Math.round(justificatif.getAmount() * 100) + "," + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(now) + "," +
                rTicket + "," + number + "," + (previous == null ? "N" : "O") + "," + (previous == null ? "" : previous);

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_TICKET, justificatif.getTicket().getIdTicket());
        values.put(COLUMN_R_TICKET, rTicket);
        values.put(COLUMN_NUMBER, number);
        values.put(COLUMN_PEOPLE, justificatif.getPeople());
        values.put(COLUMN_AMOUNT, justificatif.getAmount());
        values.put(COLUMN_LIBELLE, justificatif.getLibelle());
        values.put(COLUMN_DATE, new SimpleDateFormat(Tools.DEFAULT_DATE_PATTERN, Locale.getDefault()).format(now));
        values.put(COLUMN_SIGNATURE, NoteSignatureHelper.sign(data));
        return myDataBase.insert(TABLE, null, values);
    }

    /**
     * Total of the justificatifs already printed for the ticket, 0 when none.
     */
    public float getCumulForTicket(String rTicket) {
        float cumul = 0;
        Cursor cursor = myDataBase.rawQuery(" SELECT SUM(" + COLUMN_AMOUNT + ") FROM " + TABLE + " WHERE " + COLUMN_R_TICKET + " = ?", new String[]{rTicket});
        if (cursor.moveToFirst())
            cumul = cursor.getFloat(0);
        cursor.close();
        return cumul;
    }
}
