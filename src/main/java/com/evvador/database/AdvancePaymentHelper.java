/*
 * Records client advance payments in a header table and a details table that links each header row
 * to rows of nf_payments. The constructor creates both tables and adds later columns one by one so
 * an existing column is tolerated. insert writes the header, one detail row per payment movement
 * and a tracing event. get totals the payments of a service date per payment mean by joining the
 * three tables.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;

public class AdvancePaymentHelper {
    public static String TAG = "AdvancePaymentHelper";
    /**
     * advance_payments holds one row per advance payment; advance_payments_details holds one row
     * per payment tied to it.
     */
    private static final String TABLE = "advance_payments", TABLE_P = "advance_payments_details";
    private static final String COLUMN_ID = "_id", COLUMN_ID_CLIENT = "ID_CLIENT", COLUMN_DATE = "DATE", COLUMN_SERVICE_DATE = "SERVICE_DATE", COLUMN_CANCELLED
            = "CANCELLED", COLUMN_ID_CANCELLED = "ID_CANCELLED",
            COLUMN_OLD_CREDIT = "OLD_CREDIT", COLUMN_VALUE = "VALUE", COLUMN_COMMENT = "COMMENT", COLUMN_SYNCHRONIZED = "SYNCHRONIZED", COLUMN_UUID = "UUID", COLUMN_CLOUD_ID = "CLOUD_ID";
    private static final String COLUMN_P_ID = "_id", COLUMN_P_ID_CLIENT = "ID_CLIENT", COLUMN_P_ID_CREDIT_HISTORY = "ID_CREDIT_HISTORY", COLUMN_P_ID_PAYMENT = "ID_PAYMENT";
    private final SQLiteDatabase myDataBase;

    AdvancePaymentHelper(_MainDatabaseHelper _mainDatabaseHelper) {
        myDataBase = _mainDatabaseHelper.myDataBase;
        try {
            // Both CREATE statements throw once their table exists; each has its own catch, so a
            // present header table does not stop the details table from being created.
            myDataBase.execSQL("CREATE TABLE " + TABLE +
                    " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_CLIENT + " INTEGER, " + COLUMN_CANCELLED + " INTEGER, " + COLUMN_ID_CANCELLED + " INTEGER, " + COLUMN_VALUE + " REAL, " + COLUMN_DATE + " TEXT, " + COLUMN_OLD_CREDIT + " REAL, " + COLUMN_COMMENT + " TEXT, " + COLUMN_SYNCHRONIZED + " INTEGER)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException : " + e.getMessage());
        }
        try {
            myDataBase.execSQL("CREATE TABLE " + TABLE_P + " (" + COLUMN_P_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_P_ID_CLIENT + " INTEGER, " + COLUMN_P_ID_CREDIT_HISTORY + " INTEGER, " + COLUMN_P_ID_PAYMENT + " INTEGER" + ")");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException : " + e.getMessage());
        }

        // Each ALTER has its own try, so a column that already exists does not skip the others.
        addColumn(COLUMN_UUID, "TEXT");
        addColumn(COLUMN_SERVICE_DATE, "TEXT");
        addColumn(COLUMN_CLOUD_ID, "INTEGER");
    }

    /**
     * Only alters the header table; a column that already exists raises SQLException, which is
     * logged.
     */
    private void addColumn(String column, String type) {
        try {
            myDataBase.execSQL(" ALTER TABLE "+ TABLE +" ADD COLUMN "+column+" "+type+" ");
        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * serviceDate is compared with DATE(SERVICE_DATE), so it must match SQLite's date-only form.
     * Rows are grouped by payment mean, and the sum weights amount by quantity: 2 × 5.0 plus 1 ×
     * 3.0 gives 13.0.
     */
    public ArrayList<Movement> get(String serviceDate) {
        ArrayList<Movement> movementsList = new ArrayList<>();
        String query = " SELECT p.QUANTITY, p.ID_PAYMENT_MEAN, p.NAME, p.DATE, SUM(p.AMOUNT * p.QUANTITY), p.SERVICE_DATE  FROM "+TABLE+ " ap, "+TABLE_P+" app, nf_payments p " +
                " WHERE p._id = app."+COLUMN_P_ID_PAYMENT+" AND app."+COLUMN_P_ID_CREDIT_HISTORY+" = ap."+COLUMN_ID+" AND DATE(ap."+COLUMN_SERVICE_DATE+") = ?  GROUP BY p.ID_PAYMENT_MEAN ";
        Cursor c = myDataBase.rawQuery(query, new String[]{String.valueOf(serviceDate)});
        if (c.moveToFirst()) {
            do {
                // QUANTITY, NAME, DATE and SERVICE_DATE are not aggregated, so within a group they
                // come from one of its rows.
                PaymentMean paymentMean = new PaymentMean(c.getLong(1), c.getString(2), false);
                // Column 4 (the grouped sum) becomes the amount, column 3 the date and column 5
                // the service date.
                movementsList.add(new Movement(1, 1, paymentMean, c.getFloat(4), c.getString(3), c.getString(5), "", -99L, null));
            } while (c.moveToNext());
        }
        c.close();
        return movementsList;
    }

    /**
     * Links one nf_payments row to an advance-payment header; a failed insert is only logged.
     */
    private void insert(long id, long idClient, long movement) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_P_ID_CLIENT, idClient);
        values.put(COLUMN_P_ID_CREDIT_HISTORY, id);
        values.put(COLUMN_P_ID_PAYMENT, movement);
        long result = myDataBase.insert(TABLE_P, null, values);
        if (result <= 0) {
            Debug.e(TAG, "ERROR : insert is called / id = " + id + " / movement = " + movement);
        }
    }

    /**
     * Stores the header with SYNCHRONIZED set to 1, then one detail row per movement keyed by the
     * header id. Returns the row id, or -1 when the header insert fails.
     */
    public long insert(final Context context, final AdvancePayment advancePayment) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID_CLIENT, advancePayment.getIdClient());
        contentValues.put(COLUMN_DATE, advancePayment.getDate());
        contentValues.put(COLUMN_SERVICE_DATE, advancePayment.getServiceDate());
        contentValues.put(COLUMN_VALUE, advancePayment.getAmount());
        contentValues.put(COLUMN_ID_CANCELLED, advancePayment.getIdCancelled());
        contentValues.put(COLUMN_SYNCHRONIZED, 1);
        contentValues.put(COLUMN_CLOUD_ID, advancePayment.getIdCloud());
        contentValues.put(COLUMN_UUID, advancePayment.getUuid());
        long id = myDataBase.insert(TABLE, null, contentValues);
        // Each movement's id is stored as ID_PAYMENT, which get later joins to nf_payments._id.
        for (Movement movement : advancePayment.getPayments()) {
            insert(id, advancePayment.getIdClient(), movement.getId());
        }
        // The tracing event, carrying only the UUID, is written only when the header row was
        // stored.
        if (id > 0) {
            HashMap<String, String> account = new HashMap<>();
            account.put("data_1", advancePayment.getUuid());
            MyApplication.getInstance().getTracing().addCustomOperation(context, CustomEvents.ADD_ADVANCE_PAYMENT, TracingDatabaseManager.getJsonLine(context, CustomEvents.ADD_ADVANCE_PAYMENT, account).toString());
        } else {
            Debug.e(TAG, "ERROR : insert is called / id = " + advancePayment.getId());
        }
        // Writes the row id back so the caller's AdvancePayment carries it; this is -1 after a
        // failed insert.
        advancePayment.setId(id);
        return id;
    }
}
