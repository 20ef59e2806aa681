/*
 * Stores the per-line tax breakdown of notes in an SQLite table. The constructor creates the table
 * and its indexes. insert writes one row per call, and getCursor reads the rows of one note line
 * back as DetailTVACursor objects. delete removes a single note's rows, and reset removes every
 * row. All methods share the database handle taken from the helper passed to the constructor.
 */
package com.evvador.database.shared_tickets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.DetailTVACursor;
import com.evvador.utility.Debug;

import java.util.ArrayList;

public class NoteDetailTVAHelper {

    private static final String TAG = "NoteDetailTVAHelper";
    private final SQLiteDatabase myDataBase;
    public static final String TABLE = "nf525_note_detail_tvas";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_LINE = "ID_LINE";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_RATE = "RATE";
    private static final String COLUMN_REPARTITION = "REPARTITION";
    private static final String COLUMN_HT_UNIT_PRICE = "UNIT_HT";
    private static final String COLUMN_TTC_UNIT_PRICE = "UNIT_TTC";
    private static final String COLUMN_HT_TOTAL_PRICE = "TOTAL_HT";
    private static final String COLUMN_TTC_TOTAL_PRICE = "TOTAL_TTC";
    private static final String COLUMN_DISCOUNT_PRICE = "DISCOUNT_PRICE";
    private static final String COLUMN_N_TVA = "N_TVA";
    private static final String COLUMN_ID_TVA = "ID_TVA";


    /**
     * getCursor reads each value by its index in this projection, so reordering the array moves
     * values into the wrong fields; for example TOTAL_TTC sits at index 8 and fills ttcTotal.
     */
    private static final String[] COLUMNS = { COLUMN_ID,
            COLUMN_ID_LINE,
            COLUMN_ID_NOTE,
            COLUMN_RATE,
            COLUMN_REPARTITION,
            COLUMN_HT_UNIT_PRICE,
            COLUMN_TTC_UNIT_PRICE,
            COLUMN_HT_TOTAL_PRICE,
            COLUMN_TTC_TOTAL_PRICE,
            COLUMN_DISCOUNT_PRICE,
            COLUMN_N_TVA,
            COLUMN_ID_TVA,
    };



    /**
     * The schema setup runs at once, so the table can be used as soon as the helper is built; SQL
     * errors are logged and not rethrown.
     */
    public NoteDetailTVAHelper(_MainDatabaseHelper databaseHelper) {
        myDataBase = databaseHelper.myDataBase;
        try {
            initialize();
        } catch (SQLException e) {
            Debug.e("nf_payments", "SQLException", e);
        }
    }

    /**
     * Each statement has its own try, so a failure in one, such as the table or an index already
     * existing on a later start, is logged and the later steps still run. The table is created
     * without ID_TVA and the ALTER adds that column, so new and older databases both end up with
     * it. On a database that already has the column, the ALTER fails and is only logged.
     */
    private void initialize() throws SQLException {
        try {
            myDataBase.execSQL(" CREATE TABLE nf525_note_detail_tvas (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID_LINE INTEGER, ID_NOTE INTEGER, RATE REAL, REPARTITION REAL, UNIT_HT REAL, UNIT_TTC REAL, TOTAL_HT REAL, DISCOUNT_PRICE REAL, N_TVA TEXT, TOTAL_TTC REAL)");
        } catch (SQLException e) {
            Debug.e(TABLE, "SQLException", e);
        }
        try {
            myDataBase.execSQL(" CREATE INDEX index_note ON nf525_note_detail_tvas(ID_NOTE)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        try {
            myDataBase.execSQL(" CREATE INDEX index_line ON nf525_note_detail_tvas(ID_LINE)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        try {
            myDataBase.execSQL(" ALTER TABLE nf525_note_detail_tvas ADD COLUMN ID_TVA INTEGER");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    public ArrayList<DetailTVACursor> getCursor(long idNote, long line) {
        ArrayList<DetailTVACursor> payments = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS,
                COLUMN_ID_NOTE + " = ? AND " + COLUMN_ID_LINE + " = ? ",
                new String[]{String.valueOf(idNote), String.valueOf(line)}, null, null, null);
        if (cursor.moveToFirst()) {

            do {
                DetailTVACursor d = new DetailTVACursor();
                d.id = cursor.getLong(0);
                d.idNote = cursor.getLong(2);
                d.idLine = cursor.getLong(1);
                d.rate = cursor.getFloat(3);
                d.repartition = cursor.getFloat(4);
                d.htUnit = cursor.getFloat(5);
                d.ttcUnit = cursor.getFloat(6);
                d.htTotal = cursor.getFloat(7);
                d.ttcTotal = cursor.getFloat(8);
                d.discountTotal = cursor.getFloat(9);
                d.nTva = cursor.getString(10);
                // Rows written before ID_TVA existed hold NULL here, which Android's cursor
                // returns as 0 from getLong.
                d.idTva = cursor.getLong(11);
                payments.add(d);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return payments;
    }

    /**
     * Deletes the rows of all notes, not just one; delete(long) is the per-note version.
     */
    public void reset() {
        myDataBase.delete(TABLE, null, null);
    }

    /**
     * The N_TVA column is filled from codeTva. The float rate and repartition are stored in REAL
     * columns, next to the double amounts.
     */
    public void insert(long idNote, long idLine, String nTva, String codeTva, float repartition, float rate, double htPrice, double ttcUnitPrice, double totalHT,
                double total, double discount, long idTva) {
        ContentValues ctv = new ContentValues();
        ctv.put(COLUMN_ID_LINE, idLine);
        ctv.put(COLUMN_ID_NOTE, idNote);
        ctv.put(COLUMN_RATE, rate);
        ctv.put(COLUMN_REPARTITION, repartition);

        ctv.put(COLUMN_HT_UNIT_PRICE, htPrice);
        ctv.put(COLUMN_TTC_UNIT_PRICE, ttcUnitPrice);
        ctv.put(COLUMN_HT_TOTAL_PRICE, totalHT);
        ctv.put(COLUMN_TTC_TOTAL_PRICE, total);
        ctv.put(COLUMN_DISCOUNT_PRICE, discount);
        ctv.put(COLUMN_N_TVA, codeTva);
        ctv.put(COLUMN_ID_TVA, idTva);

        myDataBase.insert(TABLE, null, ctv);
    }

    /**
     * Removes the detail rows of every line of the given note.
     */
    public void delete(long idNote) {
        myDataBase.delete(TABLE, COLUMN_ID_NOTE + " = ?", new String[]{String.valueOf(idNote)});
    }
}
