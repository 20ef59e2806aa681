/*
 * Stores tax rates in the tva_rates table and reads them back as Tax objects, by id, by rate or
 * all at once. insert replaces the table contents, and TaxGroupingSQLHelper relies on get(id) to
 * attach rates to tax groupings.
 */
package com.evvador.database.datas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.taxes.Tax;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvaRateHelper {

    private static final String TABLE = "tva_rates";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "N_TVA_RATE";
    private static final String COLUMN_RATE = "P_TVA_RATE";

    /**
     * Order matches generate's indexes: 0 id, 1 name, 2 rate.
     */
    private static String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_RATE };

    private SQLiteDatabase myDataBase;

    public TvaRateHelper(SQLiteDatabase database) {
        this.myDataBase = database;
        initialize();
    }

    private void initialize() {
        try {
            // Fails with a logged SQLException when the table already exists, so construction can
            // be repeated.
            myDataBase.execSQL("CREATE TABLE tva_rates (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, N_TVA_RATE TEXT, P_TVA_RATE REAL)");
        } catch (SQLException exception) {
            Debug.e("_MainDatabaseHelper", "SQLException", exception);
        }
    }

    /**
     * Full replace: the table is emptied first. A JSONException is logged and ends the loop,
     * keeping the rates inserted before it.
     */
    public void insert(JSONArray tva_rates) {
        myDataBase.delete(TABLE, null, null);
        try {
            for (int i = 0; i < tva_rates.length(); i++) {
                JSONObject entry = new JSONObject(tva_rates.get(i).toString());
                Tax tax = new Tax(entry);
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, tax.getId());
                values.put(COLUMN_NAME, tax.getName());
                // The rate is bound as the text of String.valueOf, for example 5.5f gives "5.5";
                // getByRate builds its argument the same way.
                values.put(COLUMN_RATE, String.valueOf(tax.getPercent()));
                myDataBase.insert(TABLE, null, values);
            }
        } catch (JSONException exception) {
            Debug.e("_MainDatabaseHelper", "JSONException", exception);
        }
    }

    private Tax generate(Cursor cursor) {
        // The rate column is read back as a float.
        return new Tax(cursor.getLong(0), cursor.getString(1), cursor.getFloat(2));
    }

    /**
     * Returns every stored rate, in no requested order, or an empty list.
     */
    public List<Tax> get() {
        List<Tax> n = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                n.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return n;
    }

    /**
     * Returns null when no rate has this id.
     */
    public Tax get(long id_tax_rate) {
        Cursor cursor = myDataBase.query(
                TABLE,
                COLUMNS,
                COLUMN_ID + " = ?",
                new String[]{String.valueOf(id_tax_rate)},
                null,
                null,
                null
        );

        Tax tax = null;
        if (cursor.moveToFirst()) {
            tax = generate(cursor);
        }

        cursor.close();
        return tax;
    }

    /**
     * Returns the first row whose stored rate matches the argument, or null when none does.
     */
    public Tax getByRate(float rate) {
        Cursor cursor = myDataBase.query(
                TABLE,
                COLUMNS,
                COLUMN_RATE + " = ?",
                new String[] {
                        String.valueOf(rate)
                },
                null,
                null,
                null
        );

        Tax tax = null;
        if (cursor.moveToFirst()) {
            tax = generate(cursor);
        }

        cursor.close();
        return tax;
    }

}
