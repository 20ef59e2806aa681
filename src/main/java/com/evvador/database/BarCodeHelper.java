/*
 * Stores product barcodes and the variation options each one selects, and reads them back as
 * ProductBarcode objects. Rows carry the server id in ID next to the local _id, and
 * barcodes_variations points at that server id through ID_BARCODE. So insertAll() writes both
 * tables from the same JSON id, and generate() looks variations up with column 0. Reads go through
 * get() for a product or getProduct() for a scanned reference; both remove() methods delete
 * variations before barcodes.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.ProductBarcode;
import com.evvador.datas.ProductBarcodeVariation;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Barcodes of the products. A barcode may stand for a variation of its product: the options it
 * selects are rows of barcodes_variations.
 */
public class BarCodeHelper {

    private static final String TAG = "BarCodeHelper";

    public static final String TABLE = "barcodes";
    public static final String TABLE_VARIATIONS = "barcodes_variations";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_REFERENCE = "REFERENCE";
    private static final String COLUMN_ID_PRODUCT = "ID_PRODUCT";

    private static final String COLUMN_V_ID_BARCODE = "ID_BARCODE";
    private static final String COLUMN_V_ID_CATEGORY = "ID_CATEGORY";
    private static final String COLUMN_V_ID_OPTION = "ID_OPTION";

    private final SQLiteDatabase myDataBase;

    public BarCodeHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // Each table's CREATE runs in its own try, so a table that already exists throws, is
            // logged, and does not stop the statements that follow.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_REFERENCE + " TEXT, " + COLUMN_ID_PRODUCT + " INTEGER)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE_VARIATIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_V_ID_BARCODE + " INTEGER, " + COLUMN_V_ID_CATEGORY + " INTEGER, " + COLUMN_V_ID_OPTION + " INTEGER)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        // Both indexes share one try: if the first CREATE INDEX throws, the second is not run in
        // that call. They serve getProduct() and the product filter of get() and remove().
        try {
            myDataBase.execSQL(" CREATE INDEX index_barcode_reference ON " + TABLE + "(" + COLUMN_REFERENCE + ")");
            myDataBase.execSQL(" CREATE INDEX index_barcode_product ON " + TABLE + "(" + COLUMN_ID_PRODUCT + ")");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    private ProductBarcode generate(Cursor c) {
        // Column positions follow the projection ID, REFERENCE, ID_PRODUCT; column 0 is the server
        // id, which is the key that variation rows store.
        return new ProductBarcode(c.getString(1), c.getLong(2), getVariations(c.getLong(0)));
    }

    private ArrayList<ProductBarcodeVariation> getVariations(long idBarcode) {
        ArrayList<ProductBarcodeVariation> variations = new ArrayList<>();
        // Ordering by _id returns the options in the order insertAll() wrote them from the JSON
        // array; a barcode with no rows gives an empty list, not null.
        Cursor cursor = myDataBase.query(TABLE_VARIATIONS, new String[]{COLUMN_V_ID_CATEGORY, COLUMN_V_ID_OPTION}, COLUMN_V_ID_BARCODE + " = ?", new String[]{String.valueOf(idBarcode)}, null, null, "_id");
        if (cursor.moveToFirst()) {
            do {
                variations.add(new ProductBarcodeVariation(cursor.getLong(0), cursor.getLong(1)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return variations;
    }

    /**
     * The barcodes of the product, in insertion order.
     */
    public ArrayList<ProductBarcode> get(long idProduct) {
        ArrayList<ProductBarcode> list = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID, COLUMN_REFERENCE, COLUMN_ID_PRODUCT}, COLUMN_ID_PRODUCT + " = ?", new String[]{String.valueOf(idProduct)}, null, null, "_id");
        if (cursor.moveToFirst()) {
            do {
                list.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * The barcode with this reference and the product it belongs to, or null when it is unknown.
     */
    public ProductBarcode getProduct(String reference) {
        ProductBarcode barcode = null;
        // The "1" limit with _id order returns the earliest stored row when a reference was
        // inserted more than once.
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID, COLUMN_REFERENCE, COLUMN_ID_PRODUCT}, COLUMN_REFERENCE + " = ?", new String[]{reference}, null, null, "_id", "1");
        if (cursor.moveToFirst())
            barcode = generate(cursor);
        cursor.close();
        return barcode;
    }

    /**
     * Removes the barcodes of a product and their variations.
     */
    public void remove(long idProduct) {
        String[] args = new String[]{String.valueOf(idProduct)};
        // Variations go first because the subquery finds them through the product's barcode rows;
        // deleting the barcodes first would leave their variation rows behind.
        myDataBase.delete(TABLE_VARIATIONS, COLUMN_V_ID_BARCODE + " IN (SELECT " + COLUMN_ID + " FROM " + TABLE + " WHERE " + COLUMN_ID_PRODUCT + " = ?)", args);
        myDataBase.delete(TABLE, COLUMN_ID_PRODUCT + " = ?", args);
    }

    public void remove() {
        // An unconditional delete of both tables; variations are still cleared first, as in
        // remove(idProduct).
        myDataBase.delete(TABLE_VARIATIONS, null, null);
        myDataBase.delete(TABLE, null, null);
    }

    /**
     * Adds barcodes {id, barcode, id_product, variations: [{id_category, id_option}]}. All of them
     * are written in one transaction; an entry that cannot be read writes none.
     */
    public void insertAll(JSONArray barcodes) throws JSONException {
        myDataBase.beginTransaction();
        try {
            // A missing or mistyped field makes getJSONObject, getLong or getString throw
            // JSONException, which leaves the loop before setTransactionSuccessful, so
            // endTransaction rolls back every row written in this call.
            for (int i = 0; i < barcodes.length(); i++) {
                JSONObject barcode = barcodes.getJSONObject(i);
                long id = barcode.getLong("id");
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, id);
                values.put(COLUMN_REFERENCE, barcode.getString("barcode"));
                values.put(COLUMN_ID_PRODUCT, barcode.getLong("id_product"));
                myDataBase.insert(TABLE, null, values);

                // optJSONArray gives null when "variations" is absent, so such a barcode is stored
                // without options; an empty array stores none either.
                JSONArray variations = barcode.optJSONArray("variations");
                if (variations == null) continue;
                for (int j = 0; j < variations.length(); j++) {
                    JSONObject variation = variations.getJSONObject(j);
                    ContentValues v = new ContentValues();
                    // The variation is tied to the JSON id stored in ID, not to the local _id that
                    // the insert returns.
                    v.put(COLUMN_V_ID_BARCODE, id);
                    v.put(COLUMN_V_ID_CATEGORY, variation.getLong("id_category"));
                    v.put(COLUMN_V_ID_OPTION, variation.getLong("id_option"));
                    myDataBase.insert(TABLE_VARIATIONS, null, v);
                }
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
