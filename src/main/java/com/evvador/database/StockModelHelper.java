package com.evvador.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.utility.Debug;

import java.util.ArrayList;

/**
 * Local stock (used without the cloud stock option). A stock model is one inventory: its date
 * and, per product, the quantity counted and the quantity left, which each sale decreases. Only
 * the model with CURRENT = 1 is in use.
 */
public class StockModelHelper {

    private static final String TAG = "StockModelHelper";

    public static final String TABLE = "stock_models";
    public static final String TABLE_PRODUCTS = "stock_models_products";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_CURRENT = "CURRENT";

    private static final String COLUMN_P_ID_MODEL = "ID_MODEL";
    private static final String COLUMN_P_ID_PRODUCT = "ID_PRODUCT";
    private static final String COLUMN_P_QUANTITY = "QUANTITY";
    private static final String COLUMN_P_STOCK = "STOCK";

    private final SQLiteDatabase myDataBase;

    public StockModelHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_DATE + " TEXT, " + COLUMN_CURRENT + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE_PRODUCTS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_P_ID_MODEL + " INTEGER, " + COLUMN_P_ID_PRODUCT + " INTEGER, " + COLUMN_P_QUANTITY + " REAL, " + COLUMN_P_STOCK + " REAL)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Takes quantity off the product's stock in the current model: a sale of 1.5 takes 1.5 off,
     * a return (negative quantity) puts it back. A product outside the model is not counted.
     */
    public void update(long idProduct, float quantity) {
        myDataBase.execSQL(" UPDATE " + TABLE_PRODUCTS + " SET " + COLUMN_P_STOCK + " = " + COLUMN_P_STOCK + " - ? " +
                " WHERE " + COLUMN_P_ID_PRODUCT + " = ? AND " + COLUMN_P_ID_MODEL + " IN (SELECT " + COLUMN_ID + " FROM " + TABLE + " WHERE " + COLUMN_CURRENT + " = 1) ",
                new Object[]{quantity, idProduct});
    }

    public boolean hasCurrent() {
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID}, COLUMN_CURRENT + " = 1", null, null, null, null);
        boolean hasCurrent = cursor.getCount() > 0;
        cursor.close();
        return hasCurrent;
    }

    /**
     * Stock of the current model, one String[] per product ordered by rubric then name:
     * 0 name, 1 stock left, 2 product id, 3 quantity counted, 4 rubric name, 5 rubric id,
     * 6 quantity sold since the inventory, 7 minimum stock, 8 inventory date.
     * onlyMinimum keeps the products at or below their minimum; idProduct > 0 keeps that product;
     * archived products are listed only with withArchived.
     */
    public ArrayList<String[]> getCurrent(boolean onlyMinimum, long idProduct, boolean withArchived) {
        ArrayList<String[]> rows = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        String query = " SELECT p.N_PRODUCT, IFNULL(smp." + COLUMN_P_STOCK + ", 0), p.ID, IFNULL(smp." + COLUMN_P_QUANTITY + ", 0), r.N_RUBRIC, p.ID_RUBRIC, " +
                " IFNULL(smp." + COLUMN_P_QUANTITY + " - smp." + COLUMN_P_STOCK + ", 0), IFNULL(p.STOCK_MINIMUM, 0), sm." + COLUMN_DATE +
                " FROM " + TABLE + " sm, " + TABLE_PRODUCTS + " smp, products p LEFT JOIN rubrics r ON r.ID = p.ID_RUBRIC " +
                " WHERE sm." + COLUMN_CURRENT + " = 1 AND smp." + COLUMN_P_ID_MODEL + " = sm." + COLUMN_ID + " AND p.ID = smp." + COLUMN_P_ID_PRODUCT;
        if (onlyMinimum)
            query += " AND smp." + COLUMN_P_STOCK + " <= IFNULL(p.STOCK_MINIMUM, 0) ";
        if (idProduct > 0) {
            query += " AND p.ID = ? ";
            args.add(String.valueOf(idProduct));
        }
        if (!withArchived)
            query += " AND p.ARCHIVE = 0 ";
        query += " ORDER BY r.A_RUBRIC, p.N_PRODUCT ";

        Cursor cursor = myDataBase.rawQuery(query, args.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            do {
                String[] row = new String[9];
                for (int i = 0; i < 9; i++)
                    row[i] = cursor.getString(i);
                rows.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return rows;
    }
}
