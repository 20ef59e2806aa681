/*
 * Keeps tax groupings in the tva_codes table and rebuilds them with their Tax objects, which are
 * resolved through tvaRateHelper on the shared _MainDatabaseHelper. A refresh with insert first
 * marks every row as deleted (ARCHIVE = 2), then updates or inserts each incoming grouping, so
 * groupings that are no longer sent stay as deleted rows. get(id) ignores the archive state, and
 * get() returns only active groupings.
 */
package com.evvador.database.datas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.taxes.Tax;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxGroupingSQLHelper {

    private static final String TAG = "TaxGroupingSQLHelper";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "N_TVA_CODE";
    private static final String COLUMN_TAX_1 = "ID_TVA1";
    private static final String COLUMN_TAX_2 = "ID_TVA2";
    private static final String COLUMN_PERCENT_1 = "P_TVA1";
    private static final String COLUMN_PERCENT_2 = "P_TVA2";
    private static final String COLUMN_ARCHIVE = "ARCHIVE";
    private static final String COLUMN_TAX_ADDITIONAL = "ID_TAX_ADDITIONAL";

    /**
     * Order matches the cursor indexes read by generate: 0 ID, 1 name, 2 and 3 rate ids, 4 and 5
     * percents, 6 archive, 7 additional tax.
     */
    private static final String[] COLUMNS = { COLUMN_ID, COLUMN_NAME, COLUMN_TAX_1, COLUMN_TAX_2, COLUMN_PERCENT_1, COLUMN_PERCENT_2, COLUMN_ARCHIVE, COLUMN_TAX_ADDITIONAL };

    private final SQLiteDatabase myDataBase;
    /**
     * Provides tvaRateHelper, so the tax rates must be loaded for generate to find the Tax
     * objects.
     */
    private final _MainDatabaseHelper activity;

    public TaxGroupingSQLHelper(_MainDatabaseHelper activity) {
        this.myDataBase = activity.myDataBase;
        this.activity = activity;
        initialize();
    }

    private void initialize( )
    {
        try {
            myDataBase.execSQL(" CREATE TABLE tva_codes (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, N_TVA_CODE TEXT, P_TVA1 REAL, P_TVA2 REAL, ID_TVA1 INTEGER, ID_TVA2 INTEGER, ARCHIVE INTEGER)");
        } catch (SQLException exception) {
            Debug.e("_MainDatabaseHelper", "SQLException", exception);
        }
        try {
            // Added separately with DEFAULT 0, so rows created before this column existed read as
            // additional tax id 0.
            myDataBase.execSQL(" ALTER TABLE tva_codes ADD COLUMN ID_TAX_ADDITIONAL INTEGER DEFAULT 0 ");
        } catch (SQLException exception) {
            Debug.e("_MainDatabaseHelper", "SQLException", exception);
        }
    }

    /**
     * Each of the three tax ids is looked up on its own; an id with no rate row gives a null Tax,
     * which is passed on as it is.
     */
    private TaxGrouping generate(Cursor cursor) {
        Tax tax1 = activity.tvaRateHelper.get(cursor.getLong(2));
        Tax tax2 = activity.tvaRateHelper.get(cursor.getLong(3));
        Tax taxAdditional = activity.tvaRateHelper.get(cursor.getLong(7));

        // The archived flag is true only for ARCHIVE = 1, so a row marked deleted (2) reads as not
        // archived.
        TaxGrouping taxGrouping = new TaxGrouping(cursor.getLong(0), cursor.getString(1), tax1, tax2, taxAdditional, cursor.getFloat(4), cursor.getFloat(5), cursor.getInt(6) == 1);
        return taxGrouping;
    }

    /**
     * No archive filter, so groupings marked deleted by a refresh can still be resolved by id, for
     * example by RubricHelper when it builds rubrics. Returns null when the id is absent.
     */
    public TaxGrouping get(long id) {
        Cursor cursor = myDataBase.query(
                "tva_codes",
                    COLUMNS,
                    COLUMN_ID+" = ?",
                    new String[]{String.valueOf( id )},
                    null,
                    null,
                null);
        TaxGrouping taxGrouping = null;
        if (cursor.moveToFirst()) {
            taxGrouping = generate(cursor);
        }
        cursor.close();
        return taxGrouping;
    }

    /**
     * Returns only groupings with ARCHIVE = 0, sorted by name.
     */
    public List<TaxGrouping> get() {
        List<TaxGrouping> taxGroupings = new ArrayList<>();
        Cursor cursor = myDataBase.query(
                "tva_codes",
                COLUMNS,
                COLUMN_ARCHIVE + " = ?",
                new String[]{String.valueOf(0)},
                null,
                null,
                COLUMN_NAME);

        if (cursor.moveToFirst()) {
            do {
                taxGroupings.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return taxGroupings;
    }

    /**
     * Returns false at the first insert that fails, leaving the remaining entries unprocessed. The
     * other rows stay marked deleted unless an earlier entry already updated them.
     */
    public boolean insert(JSONArray array) throws JSONException {
        Debug.d(TAG, "insert = " + array.length());
        ContentValues values;
        // Must come before the loop: every grouping the array updates gets its ARCHIVE value back
        // from the incoming data, and every other grouping stays at 2.
        clear();
        for (int i = 0; i < array.length(); i++) {
            TaxGrouping taxGrouping = new TaxGrouping(new JSONObject(array.get(i).toString()));
            values = new ContentValues();
            values.put(COLUMN_ID, taxGrouping.getId());
            values.put(COLUMN_NAME, taxGrouping.getName());
            values.put(COLUMN_TAX_1, taxGrouping.getIdTva1());
            values.put(COLUMN_TAX_2, taxGrouping.getIdTva2());
            values.put(COLUMN_TAX_ADDITIONAL, taxGrouping.getIdTaxAdditional());
            values.put(COLUMN_PERCENT_1, taxGrouping.getPercentTva1());
            values.put(COLUMN_PERCENT_2, taxGrouping.getPercentTva2());
            values.put(COLUMN_ARCHIVE, taxGrouping.getArchived());
            // Update the existing row, otherwise insert a new one
            int idUpdated = myDataBase.update("tva_codes", values,COLUMN_ID+" = ?", new String[]{String.valueOf(taxGrouping.getId())});
            // An update count of 0 means no row has this ID yet.
            if( idUpdated == 0 ) {
                long idInserted = myDataBase.insert("tva_codes", null, values);
                if (idInserted == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    // Marks every tax grouping as deleted (ARCHIVE = 2) before a refresh
    private void clear() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ARCHIVE, 2);
        myDataBase.update("tva_codes", values, null, null);
    }

}
