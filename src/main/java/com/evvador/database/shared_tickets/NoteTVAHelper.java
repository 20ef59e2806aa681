/*
 * Keeps the tax totals of each note in an SQLite table. insertAll writes one row for each NoteTaxe
 * of a note. getCursor reads a note's rows back as TaxeCursor records and gives each one a letter
 * code based on its position. get turns those records into NoteTaxe objects, each with a Tax
 * rebuilt from the stored id, name and rate. The country check in getCursor sets the row order,
 * and so decides which letter each tax receives.
 */
package com.evvador.database.shared_tickets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.country.Country;
import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.datas.taxes.Tax;
import com.evvador.utility.Debug;

import java.util.ArrayList;

public class NoteTVAHelper {

    public static final String TAG = "NoteTVAHelper";
    private final SQLiteDatabase myDataBase;
    public static final String TABLE = "nf_notes_tva";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_N_LINE = "N_LINE";
    private static final String COLUMN_N_DOCUMENT = "N_DOCUMENT";
    private static final String COLUMN_ID_TVA = "ID_TVA";
    private static final String COLUMN_N_TVA = "N_TVA";
    private static final String COLUMN_RATE = "RATE";
    private static final String COLUMN_TOTAL_HT = "TOTAL_HT";
    private static final String COLUMN_TOTAL_TVA = "TOTAL_TVA";
    private static final String COLUMN_TOTAL_TTC = "TOTAL_TTC";
    private static final String COLUMN_TOTAL_DISCOUNT = "TOTAL_DISCOUNT";

    private static final String[] COLUMNS = { COLUMN_ID,
            COLUMN_ID_NOTE,
            COLUMN_N_LINE,
            COLUMN_N_DOCUMENT,
            COLUMN_ID_TVA,
            COLUMN_N_TVA,
            COLUMN_RATE,
            COLUMN_TOTAL_HT,
            COLUMN_TOTAL_TVA,
            COLUMN_TOTAL_TTC,
            COLUMN_TOTAL_DISCOUNT
    };



    /**
     * initialize catches its own SQL errors, so building the helper does not throw them.
     */
    public NoteTVAHelper(_MainDatabaseHelper databaseHelper) {
        myDataBase = databaseHelper.myDataBase;
        initialize();
    }

    /**
     * Each statement is guarded separately, so an existing table on later starts does not stop the
     * index step; errors are only logged.
     */
    private void initialize() {
        try {
            myDataBase.execSQL(" CREATE TABLE nf_notes_tva (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID_NOTE INTEGER, N_LINE INTEGER, N_DOCUMENT TEXT, ID_TVA INTEGER, N_TVA TEXT, RATE REAL, TOTAL_HT REAL, TOTAL_TVA REAL, TOTAL_TTC REAL, TOTAL_DISCOUNT REAL)");
        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }
        try {
            myDataBase.execSQL(" CREATE INDEX index_note_t ON nf_notes_tva(ID_NOTE)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Inserts the taxes in list order and returns false at the first row the database rejects
     * (insert returns -1). Rows inserted before that point stay, because no transaction wraps the
     * loop. An empty list returns true.
     */
    boolean insertAll(long idNote, ArrayList<NoteTaxe> taxes) {
        for (NoteTaxe taxe : taxes) {
            long id = insert(idNote, taxe);
            if(id == -1) {
                return false;
            }
        }
        return true;
    }
    /**
     * Copies the id, name and percent of the tax's Tax into separate columns, so get can rebuild
     * the Tax from this row alone; returns the new row id, or -1 on failure.
     */
    private long insert(long idNote, NoteTaxe tva) {
        Debug.d(TAG, "insert() is called = " + tva.getTvaRate().getId());
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID_NOTE, idNote);
        cv.put(COLUMN_N_LINE, tva.getLine());
        cv.put(COLUMN_N_DOCUMENT, tva.getDocument());
        cv.put(COLUMN_ID_TVA, tva.getTvaRate().getId());
        cv.put(COLUMN_N_TVA, tva.getTvaRate().getName());
        cv.put(COLUMN_RATE, tva.getTvaRate().getPercent());
        cv.put(COLUMN_TOTAL_HT, tva.getTotalHT());
        cv.put(COLUMN_TOTAL_TVA, tva.getTotalTVA());
        cv.put(COLUMN_TOTAL_TTC, tva.getTotalTTC());
        cv.put(COLUMN_TOTAL_DISCOUNT, tva.getTotalDiscount());
        long iid = myDataBase.insert(TABLE, null, cv);
        Debug.d(TAG, "iid = " + iid);
        return iid;
    }

    public ArrayList<TaxeCursor> getCursor(long idNote) {
        // For France and its overseas territories, rows come back sorted by rate in ascending
        // order; elsewhere they are sorted by the autoincrement id, which follows insertion order.
        // For example, rates 20, 5.5 and 10 inserted in that order come out as 5.5, 10, 20 in
        // France and as 20, 5.5, 10 elsewhere.
        String orderBy = Country.Companion.isFranceAndDomTom() ? COLUMN_RATE :  COLUMN_ID;
        ArrayList<TaxeCursor> taxes = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_ID_NOTE + " = ?", new String[]{String.valueOf(idNote)},
                null, null, orderBy);
        if (cursor.moveToFirst()) {
            // i starts at 0 and goes up once at the end of each row. With the ordering above, the
            // lowest rate in France gets A and the next one B.
            int i = 0;
            do {
                TaxeCursor d = new TaxeCursor();
                d.id = cursor.getLong(0);
                d.idNote = cursor.getLong(1);
                d.nLine = cursor.getInt(2);
                // Letter code given by position in the result
                d.code = String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i));
                d.nDocument = cursor.getString(3);
                d.idTva = cursor.getLong(4);
                d.nTva = cursor.getString(5);
                d.rate = cursor.getFloat(6);
                d.totalHT = cursor.getFloat(7);
                d.totalTVA = cursor.getFloat(8);
                d.totalTTC = cursor.getFloat(9);
                d.totalDiscount = cursor.getFloat(10);
                taxes.add(d);
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return taxes;
    }

    /**
     * The NoteTaxe objects keep getCursor's order and letter codes. The row's note id is not
     * carried over, because the caller already supplied it.
     */
    public ArrayList<NoteTaxe> get(long idNote) {
        ArrayList<NoteTaxe> taxes = new ArrayList<>();
        ArrayList<TaxeCursor> cur = getCursor(idNote);
        for (TaxeCursor d : cur) {
            NoteTaxe tva = new NoteTaxe(d.id, d.nLine, d.nDocument, d.code,
                    new Tax(d.idTva, d.nTva, d.rate),
                    d.totalHT, d.totalTVA, d.totalTTC, d.totalDiscount
            );
            taxes.add(tva);
        }
        return taxes;
    }


    /**
     * Holds one table row plus the derived letter code; the amounts are read as float.
     */
    public static class TaxeCursor {
        public long id;
        public long idNote;
        public int nLine;
        public String code;
        public String nDocument;
        public long idTva;
        public String nTva;
        public float rate;
        public float totalHT, totalTVA, totalTTC;
        public float totalDiscount;
    }

}
