package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.R;
import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The point of sale this device belongs to, kept as the JSON of the last /points_of_sale reply:
 * the point of sale fields, its "country" and this "device".
 */
public class PointOfSaleHelper {

    private static final String TAG = "PointOfSaleHelper";

    public static final String TABLE = "point_of_sale";

    private static final String COLUMN_JSON = "JSON";

    private final _MainDatabaseHelper activity;
    private final SQLiteDatabase myDataBase;

    public PointOfSaleHelper(_MainDatabaseHelper base) {
        activity = base;
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_JSON + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Replaces the stored point of sale; the delete and the insert commit together.
     */
    public void insert(JSONObject pointOfSale) {
        myDataBase.beginTransaction();
        try {
            myDataBase.delete(TABLE, null, null);
            ContentValues values = new ContentValues();
            values.put(COLUMN_JSON, pointOfSale.toString());
            myDataBase.insert(TABLE, null, values);
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }

    /**
     * The stored reply, or null before the first synchronization or when it cannot be read.
     */
    public JSONObject get() {
        JSONObject pointOfSale = null;
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_JSON}, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            try {
                pointOfSale = new JSONObject(cursor.getString(0));
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        }
        cursor.close();
        return pointOfSale;
    }

    /**
     * This device as the server knows it (name, messaging topics...), or null.
     */
    public JSONObject getDevice() {
        JSONObject pointOfSale = get();
        return pointOfSale != null ? pointOfSale.optJSONObject("device") : null;
    }

    private JSONObject getCountry() {
        JSONObject pointOfSale = get();
        return pointOfSale != null ? pointOfSale.optJSONObject("country") : null;
    }

    /**
     * What the taxes are called in the point of sale's country ("VAT" when unknown).
     */
    public String getCountryTaxName() {
        JSONObject country = getCountry();
        if (country != null && !country.isNull("tax_name") && !country.optString("tax_name").isEmpty())
            return country.optString("tax_name");
        return activity.myContext.getString(R.string.helpers_default_tax_name);
    }

    /**
     * The tax rate applied to processing fees in the country, or -1 when there is none.
     */
    public float getCountryTaxProcessingFees() {
        JSONObject country = getCountry();
        if (country == null || country.isNull("tax_processing_fees"))
            return -1;
        return (float) country.optDouble("tax_processing_fees", -1);
    }
}
