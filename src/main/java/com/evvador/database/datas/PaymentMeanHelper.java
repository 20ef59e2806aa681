/*
 * Keeps the merchant's payment means in one SQLite table. insert() empties the table and refills
 * it from a JSON array, and get() reads the rows back as PaymentMean objects. The preset amounts
 * are stored as a JSON array string in PRESET_VALUES and parsed back into floats on each read.
 * Both methods use the SQLiteDatabase taken from _MainDatabaseHelper, so they share its connection
 * and its transactions.
 */
package com.evvador.database.datas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The merchant's own payment means (positive ids) from /payment_means. The built-in means
 * (negative ids) come from MovementConstant.
 */
public class PaymentMeanHelper {

    private static final String TAG = "PaymentMeanHelper";

    public static final String TABLE = "payment_means";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_CONVERSION = "CONVERSION";
    private static final String COLUMN_TRIGGER_CASH_DRAWER = "TRIGGER_CASH_DRAWER";
    private static final String COLUMN_VALUES = "PRESET_VALUES";
    private static final String COLUMN_ARCHIVE = "ARCHIVE";

    private final SQLiteDatabase myDataBase;

    public PaymentMeanHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // CREATE TABLE has no IF NOT EXISTS, so every construction after the first throws an
            // SQLException; it is only logged, and the table and its rows are kept. CONVERSION
            // defaults to 1, which matches the fallback used by insert().
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_CONVERSION + " REAL DEFAULT 1, " +
                    COLUMN_TRIGGER_CASH_DRAWER + " INTEGER DEFAULT 0, " + COLUMN_VALUES + " TEXT, " + COLUMN_ARCHIVE + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * The means in server order; archived ones are left out when onlyActive is set.
     */
    public ArrayList<PaymentMean> get(boolean onlyActive) {
        ArrayList<PaymentMean> list = new ArrayList<>();
        // Ordering by _id returns the rows in the order insert() wrote them. Since each insert()
        // empties the table first, that is the order of the server array.
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_CONVERSION, COLUMN_TRIGGER_CASH_DRAWER, COLUMN_VALUES},
                onlyActive ? COLUMN_ARCHIVE + " = 0" : null, null, null, null, "_id");
        if (cursor.moveToFirst()) {
            do {
                // Indexes follow the projection above: 0 ID, 1 NAME, 2 CONVERSION, 3
                // TRIGGER_CASH_DRAWER, 4 PRESET_VALUES. Only a stored 1 turns the cash drawer flag
                // on; 0 or any other number reads false.
                PaymentMean paymentMean = new PaymentMean(cursor.getLong(0), cursor.getString(1), cursor.getInt(3) == 1);
                paymentMean.setConversion(cursor.getFloat(2));
                ArrayList<Float> values = new ArrayList<>();
                if (!cursor.isNull(4)) {
                    try {
                        // A stored "[5,10,20]" gives the presets 5.0, 10.0 and 20.0. On malformed
                        // text, the values parsed before the error are kept and the rest are
                        // dropped. A NULL column gives an empty list, never null.
                        JSONArray array = new JSONArray(cursor.getString(4));
                        for (int i = 0; i < array.length(); i++)
                            values.add((float) array.getDouble(i));
                    } catch (JSONException e) {
                        Debug.e(TAG, "JSONException " + e.getMessage());
                    }
                }
                paymentMean.setValues(values);
                list.add(paymentMean);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Full replace, committed together. "rate_currency" is the value of one unit of the mean in
     * the account currency (1 when absent), "values" the preset amounts.
     */
    public void insert(JSONArray paymentMeans) throws JSONException {
        myDataBase.beginTransaction();
        try {
            // The delete runs inside the transaction. A JSONException from a bad entry therefore
            // rolls back the delete together with any inserts already made, and the old means stay
            // in place.
            myDataBase.delete(TABLE, null, null);
            for (int i = 0; i < paymentMeans.length(); i++) {
                JSONObject pm = paymentMeans.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, pm.getLong("id"));
                values.put(COLUMN_NAME, pm.getString("name"));
                values.put(COLUMN_CONVERSION, pm.optDouble("rate_currency", 1));
                values.put(COLUMN_TRIGGER_CASH_DRAWER, pm.optInt("cash_drawer", 0));
                // optJSONArray yields null when "values" is absent or is not an array. The column
                // is then NULL, and get() returns an empty preset list for that mean.
                JSONArray presets = pm.optJSONArray("values");
                values.put(COLUMN_VALUES, presets != null ? presets.toString() : null);
                values.put(COLUMN_ARCHIVE, pm.optInt("archive", 0));
                myDataBase.insert(TABLE, null, values);
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
