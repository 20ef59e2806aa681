/*
 * Stores per-note tax summaries in a local SQLite table indexed by note id and reads them back.
 * Construction creates the table and the index, logging errors when they already exist. insertAll
 * writes a note's NoteTaxe list row by row. getCursor reads the rows into TaxeCursor records and
 * gives each a letter code by its position in the chosen sort order, and get turns those records
 * into NoteTaxe objects.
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

public class AdditionalTaxHelper {

    public static final String TAG = "AdditionalTaxHelper";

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

    public static final String TABLE = "tickets_additional_taxes";

    /**
     * Projection read by position in getCursor: 0 _id, 1 ID_NOTE, 2 N_LINE, 3 N_DOCUMENT, 4
     * ID_TVA, 5 N_TVA, 6 RATE and 7 to 10 the totals.
     */
    private static final String[] COLUMNS = {
            COLUMN_ID, COLUMN_ID_NOTE,
            COLUMN_N_LINE, COLUMN_N_DOCUMENT,
            COLUMN_ID_TVA, COLUMN_N_TVA, COLUMN_RATE,
            COLUMN_TOTAL_HT, COLUMN_TOTAL_TVA, COLUMN_TOTAL_TTC, COLUMN_TOTAL_DISCOUNT};

    private final SQLiteDatabase myDataBase;

    public AdditionalTaxHelper(_MainDatabaseHelper dbManager) {
        myDataBase = dbManager.myDataBase;
        initialize();
    }

    private void initialize() {
        // Table and index are created in separate try blocks, so an existing table does not stop
        // the index from being created, and neither failure escapes the constructor.
        try {
            String note_table_query = " CREATE TABLE " + AdditionalTaxHelper.TABLE
                    + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_ID_NOTE + " INTEGER, "
                    + COLUMN_N_LINE + " INTEGER, "
                    + COLUMN_N_DOCUMENT + " TEXT, "
                    + COLUMN_ID_TVA + " INTEGER, "
                    + COLUMN_N_TVA + " TEXT, "
                    + COLUMN_RATE + " REAL, "
                    + COLUMN_TOTAL_HT + " REAL, "
                    + COLUMN_TOTAL_TVA + " REAL, "
                    + COLUMN_TOTAL_TTC + " REAL, "
                    + COLUMN_TOTAL_DISCOUNT + " REAL"
                    + ")";

            myDataBase.execSQL(note_table_query);
        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }
        try {
            String idx_query = " CREATE INDEX index_note_t ON " + AdditionalTaxHelper.TABLE + "("+COLUMN_ID_NOTE+")";

            myDataBase.execSQL(idx_query);
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * A null list counts as success. Otherwise rows are inserted in list order and the first -1
     * returns false, leaving the rows already written in place.
     */
    boolean insertAll(long idNote, ArrayList<NoteTaxe> NoteTaxes) {
        if (NoteTaxes != null){
            for (NoteTaxe NoteTaxe : NoteTaxes) {
                if (insert(idNote, NoteTaxe) == -1){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps one NoteTaxe and its tax rate onto a row of idNote and returns the new row id, or -1 on
     * failure.
     */
    private long insert(final long idNote, final NoteTaxe noteTaxe) {
        Debug.d(TAG, "insert() is called = " + noteTaxe.getTvaRate().getId());

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_NOTE, idNote);
        values.put(COLUMN_N_LINE, noteTaxe.getLine());
        values.put(COLUMN_N_DOCUMENT, noteTaxe.getDocument());
        values.put(COLUMN_ID_TVA, noteTaxe.getTvaRate().getId());
        values.put(COLUMN_N_TVA, noteTaxe.getTvaRate().getName());
        values.put(COLUMN_RATE, noteTaxe.getTvaRate().getPercent());
        values.put(COLUMN_TOTAL_HT, noteTaxe.getTotalHT());
        values.put(COLUMN_TOTAL_TVA, noteTaxe.getTotalTVA());
        values.put(COLUMN_TOTAL_TTC, noteTaxe.getTotalTTC());
        values.put(COLUMN_TOTAL_DISCOUNT, noteTaxe.getTotalDiscount());

        long iid = myDataBase.insert(TABLE, null,
                values);
        Debug.d(TAG, "iid = " + iid);
        return iid;
    }

    /**
     * Plain record of one row. Its code field is not stored in the table but derived in getCursor.
     */
    public static class TaxeCursor{

        public long id;
        public long idNote;
        public int nLine;
        public String code;
        public String nDocument;
        public long idTva;
        public String nTva;
        public float rate;
        public float totalHT;
        public float totalTVA;
        public float totalTTC;
        public float totalDiscount;
    }

    /**
     * Rows are sorted by _id, or by RATE ascending when Country reports France and overseas
     * territories.
     */
    public ArrayList<TaxeCursor> getCursor(long idNote) {
        String orderBy = COLUMN_ID;
        if (Country.Companion.isFranceAndDomTom())
            orderBy = COLUMN_RATE;
        ArrayList<TaxeCursor> taxes = new ArrayList<TaxeCursor>();
        Cursor cursor = myDataBase.query(AdditionalTaxHelper.TABLE, COLUMNS,
                COLUMN_ID_NOTE + " = ?",
                new String[]{String.valueOf(idNote)}, null, null,
                orderBy);

        if (cursor.moveToFirst()) {
            // Each row gets the next letter as its code, so codes follow the sort order. With
            // rates 20, 5.5 and 10 under RATE ordering, 5.5 is A, 10 is B and 20 is C. Codes cover
            // at most 26 rows; a 27th would make charAt throw.
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            int i = 0;
            do {
                TaxeCursor noteTaxe = new TaxeCursor();
                noteTaxe.id = cursor.getLong(0);
                noteTaxe.idNote = cursor.getLong(1);
                noteTaxe.nLine = cursor.getInt(2);
                noteTaxe.code = String.valueOf(alphabet.charAt(i));
                noteTaxe.nDocument = cursor.getString(3);
                noteTaxe.idTva = cursor.getLong(4);
                noteTaxe.nTva = cursor.getString(5);
                noteTaxe.rate = cursor.getFloat(6);
                noteTaxe.totalHT = cursor.getFloat(7);
                noteTaxe.totalTVA = cursor.getFloat(8);
                noteTaxe.totalTTC = cursor.getFloat(9);
                noteTaxe.totalDiscount = cursor.getFloat(10);

                taxes.add(noteTaxe);
                i = i + 1;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return taxes;
    }

    /**
     * Same rows and order as getCursor. Each row is wrapped as a NoteTaxe with a Tax built from
     * the stored id, name and rate, and it carries the derived letter code.
     */
    public ArrayList<NoteTaxe> get(long idNote){
        ArrayList<NoteTaxe> taxes = new ArrayList<>();
        for(TaxeCursor c : getCursor(idNote)){
            taxes.add(new NoteTaxe(c.id, c.nLine, c.nDocument, c.code,
                    new Tax(c.idTva, c.nTva, c.rate),
                    c.totalHT, c.totalTVA, c.totalTTC, c.totalDiscount));
        }
        return taxes;
    }
}
