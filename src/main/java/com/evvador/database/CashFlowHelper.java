/*
 * Persists till movements as rows of nf_payments and turns them back into Movement objects.
 * insert() flattens a Movement together with the merchant currency and the device code from the
 * preferences. generate() rebuilds a Movement from the COLUMNS projection, relying on its fixed
 * positions. It is shared by get(), which lists a ticket's payments, and sync(), which replays the
 * unsynchronised rows to the server. The SYNCHRONIZED flag links them: insert() sets it, and
 * sync() flips it to 1 row by row as the server accepts each movement.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.http.MyHttpConnection;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.PaymentArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every money movement of the till in nf_payments: the payments of closed tickets (ID_NOTE is
 * the ticket id) and the movements outside tickets (ID_NOTE = -99: cash deposits and
 * withdrawals, advance payments, order payments). SYNCHRONIZED = 0 marks a movement the server
 * does not know yet; sync() sends those.
 */
public class CashFlowHelper {

    private static final String TAG = "CashFlowHelper";

    public static final String TABLE = "nf_payments";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_ID_PAYMENT_MEAN = "ID_PAYMENT_MEAN";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_AMOUNT = "AMOUNT";
    private static final String COLUMN_QUANTITY = "QUANTITY";
    private static final String COLUMN_TYPE = "TYPE";
    private static final String COLUMN_TYPE_TEXT = "TYPE_TEXT";
    private static final String COLUMN_ID_BANK = "ID_BANK";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";
    private static final String COLUMN_ID_LOG = "ID_LOG";
    private static final String COLUMN_ID_VENDOR = "ID_VENDOR";
    private static final String COLUMN_ID_CURRENCY = "ID_CURRENCY";
    private static final String COLUMN_N_CURRENCY = "N_CURRENCY";
    private static final String COLUMN_RATE_CURRENCY = "RATE_CURRENCY";
    private static final String COLUMN_AMOUNT_EURO = "AMOUNT_EURO";
    private static final String COLUMN_COMMENT = "COMMENT";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_CODE_OPERATION = "CODE_OPERATION";
    private static final String COLUMN_N_DOCUMENT = "N_DOCUMENT";
    private static final String COLUMN_CODE_DEVICE = "CODE_DEVICE";
    private static final String COLUMN_UUID = "UUID";
    private static final String COLUMN_TIPS = "TIPS";
    private static final String COLUMN_ID_PAYER = "ID_PAYER";
    private static final String COLUMN_ID_ORDER = "ID_ORDER";
    private static final String COLUMN_ID_CLIENT = "ID_CLIENT";

    /**
     * generate() reads these by position.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_ID_PAYMENT_MEAN, COLUMN_NAME, COLUMN_AMOUNT, COLUMN_QUANTITY,
            COLUMN_CODE_OPERATION, COLUMN_DATE, COLUMN_SERVICE_DATE, COLUMN_COMMENT, COLUMN_ID_LOG, COLUMN_UUID,
            COLUMN_TYPE, COLUMN_RATE_CURRENCY, COLUMN_N_DOCUMENT, COLUMN_CODE_DEVICE, COLUMN_TIPS, COLUMN_ID_PAYER,
            COLUMN_ID_ORDER, COLUMN_ID_CLIENT, COLUMN_ID_CURRENCY, COLUMN_N_CURRENCY, COLUMN_ID_BANK};

    /**
     * The database helper is kept for its myContext, which generate() needs to look up built-in
     * payment means and sync() passes to the HTTP call.
     */
    private final _MainDatabaseHelper activity;
    private final SQLiteDatabase myDataBase;

    public CashFlowHelper(_MainDatabaseHelper base) {
        activity = base;
        myDataBase = base.myDataBase;
        try {
            // The table is created on every construction; when it already exists the SQLException
            // is logged and the stored rows stay.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_NOTE + " INTEGER, " + COLUMN_ID_PAYMENT_MEAN + " INTEGER, " +
                    COLUMN_NAME + " TEXT, " + COLUMN_AMOUNT + " REAL, " + COLUMN_QUANTITY + " INTEGER, " + COLUMN_TYPE + " INTEGER, " + COLUMN_TYPE_TEXT + " TEXT, " +
                    COLUMN_ID_BANK + " INTEGER, " + COLUMN_SYNCHRONIZED + " INTEGER, " + COLUMN_ID_LOG + " INTEGER, " + COLUMN_ID_VENDOR + " INTEGER, " +
                    COLUMN_ID_CURRENCY + " INTEGER, " + COLUMN_N_CURRENCY + " TEXT, " + COLUMN_RATE_CURRENCY + " REAL, " + COLUMN_AMOUNT_EURO + " REAL, " +
                    COLUMN_COMMENT + " TEXT, " + COLUMN_SERVICE_DATE + " TEXT, " + COLUMN_DATE + " TEXT, " + COLUMN_CODE_OPERATION + " TEXT, " +
                    COLUMN_N_DOCUMENT + " TEXT, " + COLUMN_CODE_DEVICE + " INTEGER, " + COLUMN_UUID + " TEXT, " + COLUMN_TIPS + " REAL, " +
                    COLUMN_ID_PAYER + " INTEGER, " + COLUMN_ID_ORDER + " INTEGER, " + COLUMN_ID_CLIENT + " INTEGER)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        try {
            // Index on ID_NOTE for get(), which selects a ticket's payments by that column.
            myDataBase.execSQL(" CREATE INDEX index_payment_note ON " + TABLE + "(" + COLUMN_ID_NOTE + ")");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Writes one movement and returns its row id, or -1 when the insert fails. idNote is the
     * ticket id, or -99 for a movement outside any ticket. synchronised tells that the server
     * already has the movement (it went with a ticket, an order or an advance payment), so sync()
     * never sends it.
     */
    public long insert(Context context, long idNote, Movement m, boolean synchronised) {
        Debug.d(TAG, "insert() is called / idNote = " + idNote + " / " + m.getPaymentMean().getName());
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_NOTE, idNote);
        values.put(COLUMN_ID_PAYMENT_MEAN, m.getPaymentMean().getId());
        values.put(COLUMN_NAME, m.getPaymentMean().getName());
        values.put(COLUMN_AMOUNT, m.getAmount());
        values.put(COLUMN_QUANTITY, m.getQuantity());
        values.put(COLUMN_TYPE, m.getType());
        values.put(COLUMN_TYPE_TEXT, m.getTypeText());
        // A value of 1 keeps the row out of sync(), whose query selects only SYNCHRONIZED = 0.
        values.put(COLUMN_SYNCHRONIZED, synchronised ? 1 : 0);
        values.put(COLUMN_ID_LOG, m.getLog());
        values.put(COLUMN_ID_VENDOR, m.getLog());
        // Currency id and symbol are taken from the merchant account at the moment the row is
        // written.
        values.put(COLUMN_ID_CURRENCY, MerchantAccount.Companion.getInstance().getCurrency().getId());
        values.put(COLUMN_N_CURRENCY, MerchantAccount.Companion.getInstance().getCurrency().getSymbol());
        values.put(COLUMN_RATE_CURRENCY, m.getPaymentMean().getConversion());
        values.put(COLUMN_AMOUNT_EURO, m.getAmount());
        values.put(COLUMN_COMMENT, m.getComment());
        values.put(COLUMN_SERVICE_DATE, m.getServiceDate());
        values.put(COLUMN_DATE, m.getDate());
        values.put(COLUMN_CODE_OPERATION, m.getAction());
        values.put(COLUMN_N_DOCUMENT, m.getDocument());
        // The device code comes from the preferences, with 1 when unset; sync() sends this stored
        // value as code_device.
        values.put(COLUMN_CODE_DEVICE, LocalPreferenceManager.getInstance(context).getInteger(LocalPreferenceConstant.prefix, 1));
        values.put(COLUMN_UUID, m.getUuid());
        values.put(COLUMN_TIPS, m.getTips());
        // Payer and order are written only when positive, so otherwise those columns stay NULL.
        if (m.getnPayer() > 0)
            values.put(COLUMN_ID_PAYER, m.getnPayer());
        if (m.getIdOrder() > 0)
            values.put(COLUMN_ID_ORDER, m.getIdOrder());
        values.put(COLUMN_ID_CLIENT, m.getClient());
        // SQLiteDatabase.insert returns the new _id, which sync() later sends as local_id, or -1
        // on error.
        return myDataBase.insert(TABLE, null, values);
    }

    /**
     * Reads a row of the COLUMNS projection; the index comments below refer to that order, e.g. 3
     * AMOUNT, 4 QUANTITY, 12 RATE_CURRENCY, 14 CODE_DEVICE.
     */
    private Movement generate(Cursor c) {
        PaymentMean pm;
        // As for open notes: the merchant's means are rebuilt from the stored id and name, the
        // built-in ones (id <= 0) through MovementConstant.
        if (c.getLong(1) > 0)
            pm = new PaymentMean(c.getLong(1), c.getString(2));
        else {
            // The built-in mean is cloned so that the stored name, and any stored rate below, are
            // set on a copy rather than on the object MovementConstant returns.
            pm = MovementConstant.getStaticPaymentMean(activity.myContext, c.getLong(1)).clone();
            pm.setName(c.getString(2));
        }
        // A NULL rate leaves the conversion the payment mean already had.
        if (!c.isNull(12))
            pm.setConversion(c.getFloat(12));
        // Constructor arguments by position: 5 CODE_OPERATION, 4 QUANTITY, the mean, 3 AMOUNT, 6
        // DATE, 7 SERVICE_DATE, 8 COMMENT, 9 ID_LOG, 10 UUID.
        Movement m = new Movement(c.getInt(5), c.getInt(4), pm, c.getFloat(3), c.getString(6), c.getString(7), c.getString(8), c.getLong(9), c.getString(10));
        m.setId(c.getLong(0));
        m.setType(c.getInt(11));
        m.setDocument(c.getString(13));
        m.setCodeDevice(c.getInt(14));
        m.setTips(c.getFloat(15));
        // A NULL ID_PAYER reads as 0 from the cursor and is skipped, matching insert(), which
        // writes the payer only when positive.
        if (c.getInt(16) > 0)
            m.setnPayer(c.getInt(16));
        // ID_ORDER is set even when NULL, so it reads back as 0.
        m.setIdOrder(c.getLong(17));
        m.setClient(c.getInt(18));
        m.setIdCurrency(c.getInt(19));
        m.setnCurrency(c.getString(20));
        m.setBank(c.getInt(21));
        return m;
    }

    /**
     * The payments of a ticket, in the order they were written.
     */
    public PaymentArrayList get(long idNote) {
        PaymentArrayList payments = new PaymentArrayList();
        // Ordering by the autoincrement _id gives write order; a ticket with no payments gives an
        // empty list.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_ID_NOTE + " = ?", new String[]{String.valueOf(idNote)}, null, null, COLUMN_ID);
        if (cursor.moveToFirst()) {
            do {
                payments.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return payments;
    }

    /**
     * Sends the movements the server does not know yet to /payments, oldest first, and marks
     * each accepted one. Stops at the first refusal or failure; returns true when all went.
     */
    public boolean sync(MyHttpConnection connection) {
        // Selects every unsent movement in _id order, so the oldest is sent first and a failed one
        // holds back the newer ones until the next call.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_SYNCHRONIZED + " = 0", null, null, null, COLUMN_ID);
        boolean success = true;
        if (cursor.moveToFirst()) {
            do {
                Movement m = generate(cursor);
                try {
                    // local_id is the row's _id and code_device is the stored column 14; both are
                    // added to what toJSON() builds.
                    JSONObject params = m.toJSON();
                    params.put("local_id", m.getId());
                    params.put("code_device", cursor.getInt(14));
                    JSONObject response = connection.apiFulleApps(activity.myContext, "POST", "/payments", params);
                    // A null response or a code of 0 or less counts as refused. Example: rows 5, 6
                    // and 7 are pending and 6 is refused. Row 5 is marked 1, the loop breaks, 6
                    // and 7 stay 0, and false is returned; the next call starts again at 6.
                    if (response == null || response.getInt("code") <= 0) {
                        success = false;
                        break;
                    }
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_SYNCHRONIZED, 1);
                    // Each row is marked right after its own acceptance, so a later failure does
                    // not cause already accepted movements to be sent again.
                    myDataBase.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(m.getId())});
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                    success = false;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // With no pending rows the loop never runs and true is returned.
        return success;
    }
}
