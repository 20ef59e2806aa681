/*
 * Records each closed service as one row and hands the rows not yet sent to the synchronization.
 * insert takes the service's id, date and number from its getters and the closing fields from its
 * toJSON() form, and stores the per-payment-mean totals computed from CashFlowHelper's table at
 * that moment, so later cash flow rows do not change a recorded closing. get() returns the unsent
 * rows as JSON objects carrying their local "id", which updateSynchronized expects afterwards to
 * mark one row as sent.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.Service;
import com.evvador.utility.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cash flow of each closed service, sent to /period_cashflow: the cash counted at closing
 * and the total of every payment mean over the service date, as they stood at closing.
 */
public class ServiceCashflowHelper {

    private static final String TAG = "ServiceCashflowHelper";

    public static final String TABLE = "services_cashflows";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_SERVICE = "ID_SERVICE";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";
    private static final String COLUMN_NUMBER = "NUMBER";
    private static final String COLUMN_DATE_CLOSED = "DATE_CLOSED";
    private static final String COLUMN_END_OF_DAY = "END_OF_DAY";
    private static final String COLUMN_CASH_FLOW_END = "CASH_FLOW_END";
    private static final String COLUMN_PAYMENTS = "PAYMENTS";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";

    private final SQLiteDatabase myDataBase;

    public ServiceCashflowHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // The table already exists after the first run, so the SQLException from this
            // statement is only logged.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_SERVICE + " INTEGER, " + COLUMN_SERVICE_DATE + " TEXT, " +
                    COLUMN_NUMBER + " INTEGER, " + COLUMN_DATE_CLOSED + " TEXT, " + COLUMN_END_OF_DAY + " INTEGER, " + COLUMN_CASH_FLOW_END + " REAL, " +
                    COLUMN_PAYMENTS + " TEXT, " + COLUMN_SYNCHRONIZED + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Records the closing of the service; returns the new row id, or -1.
     */
    public long insert(Service service) {
        JSONObject json = service.toJSON();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_SERVICE, service.getId());
        values.put(COLUMN_SERVICE_DATE, service.getDate());
        values.put(COLUMN_NUMBER, service.getNumber());
        // Checking isNull first stores SQL NULL; optString on a JSON null would give the text
        // "null" instead.
        values.put(COLUMN_DATE_CLOSED, json.isNull("date_closed") ? null : json.optString("date_closed"));
        // A missing end_of_day or cashflow_end is stored as 0.
        values.put(COLUMN_END_OF_DAY, json.optInt("end_of_day", 0));
        values.put(COLUMN_CASH_FLOW_END, json.optDouble("cashflow_end", 0));
        // The totals are taken at insert time for the service date and kept as JSON text.
        values.put(COLUMN_PAYMENTS, getPayments(service.getDate()).toString());
        values.put(COLUMN_SYNCHRONIZED, 0);
        return myDataBase.insert(TABLE, null, values);
    }

    /**
     * [{id_payment_mean, name, total}] over the payments of the service date.
     */
    private JSONArray getPayments(String serviceDate) {
        JSONArray payments = new JSONArray();
        // Each cash flow row adds AMOUNT × QUANTITY to its payment mean, e.g. 10.00 × 3 plus 5.50
        // × -1 gives 24.5 after rounding to two decimals; NAME is not aggregated, so SQLite takes
        // it from one row of the group.
        Cursor cursor = myDataBase.rawQuery(" SELECT ID_PAYMENT_MEAN, NAME, ROUND(SUM(AMOUNT * QUANTITY), 2) FROM " + CashFlowHelper.TABLE +
                " WHERE SERVICE_DATE = ? GROUP BY ID_PAYMENT_MEAN ", new String[]{serviceDate});
        if (cursor.moveToFirst()) {
            do {
                // A total that JSONObject rejects is logged and left out while the other payment
                // means are kept.
                try {
                    JSONObject payment = new JSONObject();
                    payment.put("id_payment_mean", cursor.getLong(0));
                    payment.put("name", cursor.getString(1));
                    payment.put("total", cursor.getDouble(2));
                    payments.put(payment);
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return payments;
    }

    /**
     * The closings not sent yet, oldest first, each with its local "id".
     */
    public JSONArray get() {
        JSONArray array = new JSONArray();
        // Ordering by _id returns the oldest closings first.
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID, COLUMN_ID_SERVICE, COLUMN_SERVICE_DATE, COLUMN_NUMBER, COLUMN_DATE_CLOSED, COLUMN_END_OF_DAY, COLUMN_CASH_FLOW_END, COLUMN_PAYMENTS},
                COLUMN_SYNCHRONIZED + " = 0", null, null, null, COLUMN_ID);
        if (cursor.moveToFirst()) {
            do {
                try {
                    JSONObject object = new JSONObject();
                    object.put("id", cursor.getLong(0));
                    object.put("id_service", cursor.getLong(1));
                    object.put("service_date", cursor.getString(2));
                    object.put("number", cursor.getInt(3));
                    // A NULL DATE_CLOSED comes back as null, and put with a null value leaves
                    // "date_closed" out of the object.
                    object.put("date_closed", cursor.getString(4));
                    object.put("end_of_day", cursor.getInt(5));
                    object.put("cashflow_end", cursor.getDouble(6));
                    // A NULL PAYMENTS becomes an empty array; stored text that is not a JSON array
                    // throws, and the whole closing is logged and skipped.
                    object.put("payments", cursor.isNull(7) ? new JSONArray() : new JSONArray(cursor.getString(7)));
                    array.put(object);
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return array;
    }

    /**
     * Only a SYNCHRONIZED = 0 row is returned by get(), so setting 1 here keeps the row from being
     * sent again; id is the local _id from the "id" field.
     */
    public void updateSynchronized(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SYNCHRONIZED, 1);
        myDataBase.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }
}
