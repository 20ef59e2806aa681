/*
 * Stores the payers of split bills. Each row is tied to a note or a ticket through one of two id
 * columns. The public methods only choose which column to use and pass the work to the private get
 * and insert, which share one query and one row layout. The constructor tries to create the table
 * each time and logs the failure once it exists.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.payment.Payer;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Payers of a note split in parts. A row belongs either to an open note (ID_NOTE) or to a
 * closed ticket (ID_TICKET), since both number their rows on their own.
 */
public class PayerHelper {

    private static final String TAG = "PayerHelper";

    public static final String TABLE = "payers";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_ID_TICKET = "ID_TICKET";
    private static final String COLUMN_N_PAYER = "N_PAYER";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_N_PARTS = "N_PARTS";
    private static final String COLUMN_TOTAL_TO_PAY = "TOTAL_TO_PAY";

    /**
     * get passes these positions, in this order, to the Payer constructor.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_N_PAYER, COLUMN_NAME, COLUMN_N_PARTS, COLUMN_TOTAL_TO_PAY};

    private final SQLiteDatabase myDataBase;

    public PayerHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_NOTE + " INTEGER, " + COLUMN_ID_TICKET + " INTEGER, " +
                    COLUMN_N_PAYER + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_N_PARTS + " INTEGER, " + COLUMN_TOTAL_TO_PAY + " REAL)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * column is concatenated into the WHERE clause and is only ever given COLUMN_ID_NOTE or
     * COLUMN_ID_TICKET from within this class.
     */
    private List<Payer> get(String column, long id) {
        List<Payer> payers = new ArrayList<>();
        // Results are sorted by payer number, so they follow the order of the payers' numbers.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, column + " = ?", new String[]{String.valueOf(id)}, null, null, COLUMN_N_PAYER);
        if (cursor.moveToFirst()) {
            do {
                payers.add(new Payer(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getFloat(4)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return payers;
    }

    private long insert(String column, long id, Payer payer) {
        ContentValues values = new ContentValues();
        // Only the chosen id column is filled and the other stays NULL, so a row is found either
        // by note or by ticket, never by both.
        values.put(column, id);
        values.put(COLUMN_N_PAYER, payer.getNumberPayer());
        values.put(COLUMN_NAME, payer.getName());
        // N_PARTS holds the number of parts this payer covers, taken from getNumberPayerInCharge.
        values.put(COLUMN_N_PARTS, payer.getNumberPayerInCharge());
        values.put(COLUMN_TOTAL_TO_PAY, payer.getTotalToPay());
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return myDataBase.insert(TABLE, null, values);
    }

    /**
     * The payers of an open note by number; empty when the note is not split.
     */
    public List<Payer> getByNote(long idNote) {
        return get(COLUMN_ID_NOTE, idNote);
    }

    public void delete(long idNote) {
        // Only rows tied to the note are deleted; ticket rows with the same number are kept.
        myDataBase.delete(TABLE, COLUMN_ID_NOTE + " = ?", new String[]{String.valueOf(idNote)});
    }

    /**
     * Returns the new row id, or -1.
     */
    public long insert(long idNote, Payer payer) {
        return insert(COLUMN_ID_NOTE, idNote, payer);
    }

    public List<Payer> getByTicket(long idTicket) {
        return get(COLUMN_ID_TICKET, idTicket);
    }

    public long insertForTicket(long idTicket, Payer payer) {
        // Same as insert(long, Payer), but fills ID_TICKET.
        return insert(COLUMN_ID_TICKET, idTicket, payer);
    }
}
