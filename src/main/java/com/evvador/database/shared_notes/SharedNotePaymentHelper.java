/*
 * Stores the payments attached to a note in a local SQLite table and rebuilds them as Movement
 * objects. The constructor creates the table and adds later columns, tolerating SQL errors when
 * they already exist. The public insert replaces a note's stored payments with those of a
 * NoteTicket, but rows whose payment mean id is -54 survive and are not duplicated. get reads rows
 * back newest first through generate, which depends on the exact column order of COLUMNS.
 */
package com.evvador.database.shared_notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.PaymentArrayList;

public class SharedNotePaymentHelper {

    private static final String TAG = "SharedNotePaymentHelper";
    private final _MainDatabaseHelper dbManager;
    public static final String TABLE = "waiting_notes_v1";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_VENDOR = "ID_VENDOR";
    private static final String COLUMN_ID_CLIENT = "ID_CLIENT";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_ID_ORDER = "ID_ORDER";
    private static final String COLUMN_ID_CASH_FUND = "ID_CASH_FUND";
    private static final String COLUMN_ID_PAYER = "ID_PAYER";
    private static final String COLUMN_ID_PAYMENT_MEAN = "ID_PAYMENT_MEAN";
    private static final String COLUMN_AMOUNT = "AMOUNT";
    private static final String COLUMN_TYPE = "TYPE";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";
    private static final String COLUMN_ID_BANK = "ID_BANK";
    private static final String COLUMN_ID_LOG = "ID_LOG";
    private static final String COLUMN_ID_CURRENCY = "ID_CURRENCY";
    private static final String COLUMN_COMMENT = "COMMENT";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_N_CURRENCY = "N_CURRENCY";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_QUANTITY = "QUANTITY";
    private static final String COLUMN_AMOUNT_EURO = "AMOUNT_EURO";
    private static final String COLUMN_RATE_CURRENCY = "RATE_CURRENCY";
    private static final String COLUMN_N_DOCUMENT = "N_DOCUMENT";
    private static final String COLUMN_CODE_DEVICE = "CODE_DEVICE";
    private static final String COLUMN_CODE_OPERATION = "CODE_OPERATION";
    private static final String COLUMN_TYPE_OPERATION = "TYPE_OPERATION";
    private static final String COLUMN_TYPE_TEXT = "TYPE_TEXT";
    private static final String COLUMN_PROFIT_CENTER = "PROFIT_CENTER";
    private static final String COLUMN_UUID = "UUID";
    private static final String COLUMN_TIPS = "TIPS";
    private final SQLiteDatabase database;
    /**
     * Projection used by get. generate reads the cursor by position: index 0 is QUANTITY, 1
     * ID_PAYMENT_MEAN, 2 NAME, 3 AMOUNT and so on, up to 26 UUID. Reordering or inserting entries
     * here shifts every index in generate.
     */
    private static final String[] COLUMNS = {COLUMN_QUANTITY, COLUMN_ID_PAYMENT_MEAN,
            COLUMN_NAME, COLUMN_AMOUNT, COLUMN_CODE_OPERATION, COLUMN_DATE, COLUMN_SERVICE_DATE,
            COLUMN_COMMENT, COLUMN_ID_LOG, COLUMN_ID, COLUMN_TYPE, COLUMN_ID_CURRENCY,
            COLUMN_N_CURRENCY, COLUMN_ID_BANK, COLUMN_AMOUNT_EURO, COLUMN_RATE_CURRENCY,
            COLUMN_N_DOCUMENT, COLUMN_CODE_DEVICE, COLUMN_TYPE_TEXT, COLUMN_PROFIT_CENTER,
            COLUMN_ID_NOTE, COLUMN_TYPE_OPERATION, COLUMN_ID_CLIENT , COLUMN_ID_ORDER,
            COLUMN_ID_PAYER, COLUMN_TIPS, COLUMN_UUID};

    /**
     * Needs manager.myDataBase to be open already, since initialize runs DDL on it straight away;
     * dbManager is kept for its context, which generate uses.
     */
    public SharedNotePaymentHelper(_MainDatabaseHelper manager) {
        dbManager = manager;
        database = manager.myDataBase;
        initialize();

    }

    private void initialize() {
        // CREATE TABLE without IF NOT EXISTS throws SQLException once the table exists; the catch
        // only logs, so constructing the helper again does no harm.
        try {
            String note_table_query = " CREATE TABLE " + TABLE
                    + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_ID_NOTE + " INTEGER, "
                    + COLUMN_ID_PAYMENT_MEAN + " INTEGER, "
                    + COLUMN_AMOUNT + " REAL, "
                    + COLUMN_QUANTITY + " INTEGER, "
                    + COLUMN_TYPE + " INTEGER, "
                    + COLUMN_ID_BANK + " INTEGER, "
                    + COLUMN_SYNCHRONIZED + " INTEGER, "
                    + COLUMN_ID_LOG + " INTEGER, "
                    + COLUMN_ID_CURRENCY + " INTEGER, "
                    + COLUMN_COMMENT + " TEXT, "
                    + COLUMN_SERVICE_DATE + " TEXT, "
                    + COLUMN_DATE + " TEXT, "
                    + COLUMN_N_CURRENCY + " TEXT, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_CODE_OPERATION + " TEXT, "
                    + COLUMN_TYPE_OPERATION + " TEXT, "
                    + COLUMN_ID_VENDOR + " INTEGER, "
                    + COLUMN_AMOUNT_EURO + " REAL, "
                    + COLUMN_RATE_CURRENCY + " REAL, "
                    + COLUMN_N_DOCUMENT + " TEXT, "
                    + COLUMN_CODE_DEVICE + " INTEGER, "
                    + COLUMN_TYPE_TEXT + " TEXT, "
                    + COLUMN_PROFIT_CENTER + " TEXT"
                    + ")";

            database.execSQL(note_table_query);
        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }
        // Each ALTER runs in its own try, so one that fails because the column already exists
        // does not skip the rest. Append new ALTERs at the end and keep this order.
        addColumn(COLUMN_UUID, "TEXT");
        addColumn(COLUMN_TIPS, "REAL");
        addColumn(COLUMN_ID_PAYER, "INTEGER");
        addColumn(COLUMN_ID_CASH_FUND, "INTEGER");
        addColumn(COLUMN_ID_ORDER, "INTEGER");
        addColumn(COLUMN_ID_CLIENT, "INTEGER");
    }

    /**
     * Adds one column to TABLE, logging instead of throwing when the ALTER fails, for example when
     * the column is already present.
     */
    private void addColumn(String column, String type) {
        try {
            database.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + column + " " + type);
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException " + e.getMessage());
        }
    }

    /**
     * Returns every row of the note, highest _id first. A note with no rows yields an empty list,
     * and the cursor is closed before returning.
     */
    public PaymentArrayList get(long idNote) {
        Cursor cursor = database.query(TABLE, COLUMNS,
                COLUMN_ID_NOTE + " = ?",
                new String[]{String.valueOf(idNote)}, null, null,
                COLUMN_ID + " DESC");

        PaymentArrayList payments = new PaymentArrayList();
        if (cursor.moveToFirst()) {
            do {
                Movement m = generate(cursor);
                payments.add(m);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return payments;
    }

    /**
     * Builds a Movement from one row of the COLUMNS projection, reading every value by position.
     */
    private Movement generate(Cursor c) {
        PaymentMean pm;
        // A positive payment mean id is rebuilt from the stored id and name. Zero or negative ids
        // are looked up among the static means through the helper's context.
        if (c.getLong(1) > 0)
            pm = new PaymentMean(c.getLong(1), c.getString(2));
        else
            pm = MovementConstant.getStaticPaymentMean(dbManager.myContext, c.getLong(1));
        // Arguments by position: 4 CODE_OPERATION read as an int, 0 quantity, a clone of the
        // payment mean, 3 amount, 5 date, 6 service date, 7 comment, 8 log and 26 UUID.
        Movement m = new Movement(
                c.getInt(4),
                c.getInt(0),
                pm.clone(),
                c.getFloat(3),
                c.getString(5),
                c.getString(6),
                c.getString(7),
                c.getLong(8),
                c.getString(26)
        );
        // The stored name overrides whatever name the static lookup gave.
        m.getPaymentMean().setName(c.getString(2));
        // A NULL RATE_CURRENCY becomes a conversion of 1 rather than the 0 that getFloat returns
        // for NULL.
        float rateCurrency = 1;
        if (!c.isNull(15)) rateCurrency = c.getFloat(15);
        m.getPaymentMean().setConversion(rateCurrency);
        m.setId(c.getLong(9));
        m.setType(c.getInt(10));
        m.setIdCurrency(c.getInt(11));
        m.setnCurrency(c.getString(12));
        m.setBank(c.getInt(13));
        m.setDocument(c.getString(16));
        m.setCodeDevice(c.getInt(17));
        m.setProfitCenter(c.getString(19));
        m.setCodeOperation(c.getString(21));
        m.setClient(c.getInt(22));
        // NULL ID_ORDER and TIPS read as 0, which matches the private insert: it leaves ID_ORDER
        // unset when that value is not positive.
        long idOrder = c.getLong(23);
        m.setIdOrder(idOrder);
        m.setTips(c.getFloat(25));
        // ID_PAYER is only written when positive, so NULL reads as 0 and the movement's payer is
        // left untouched.
        int nPayer = c.getInt(24);
        if (nPayer > 0)
            m.setnPayer(nPayer);
        return m;
    }

    /**
     * Writes one movement as a row of idNote and returns the new row id, or -1 when
     * SQLiteDatabase.insert fails.
     */
    private long insert(Context context, long idNote, final Movement m) {
        Debug.d(TAG, "insert() is called / id = " + m.getPaymentMean().getName());

        ContentValues values = new ContentValues();
        if (m.getIdOrder() > 0)
            values.put(COLUMN_ID_ORDER, m.getIdOrder());
        values.put(COLUMN_ID_NOTE, idNote);
        values.put(COLUMN_N_DOCUMENT, m.getDocument());
        values.put(COLUMN_TYPE, m.getType());
        values.put(COLUMN_TYPE_TEXT, m.getTypeText());
        values.put(COLUMN_ID_PAYMENT_MEAN, m.getPaymentMean().getId());
        values.put(COLUMN_RATE_CURRENCY, m.getPaymentMean().getConversion());
        values.put(COLUMN_NAME, m.getPaymentMean().getName());
        values.put(COLUMN_AMOUNT_EURO, m.getAmount());
        values.put(COLUMN_QUANTITY, m.getQuantity());
        values.put(COLUMN_ID_CLIENT, m.getClient());

        // Currency id and symbol come from the merchant account's current currency, not from the
        // movement, so rows inserted together share it.
        values.put(COLUMN_ID_CURRENCY, MerchantAccount.Companion.getInstance().getCurrency().getId());
        values.put(COLUMN_N_CURRENCY, MerchantAccount.Companion.getInstance().getCurrency().getSymbol());

        // AMOUNT and AMOUNT_EURO receive the same value.
        values.put(COLUMN_AMOUNT, m.getAmount());
        values.put(COLUMN_ID_LOG, m.getLog());
        values.put(COLUMN_DATE, m.getDate());
        values.put(COLUMN_UUID, m.getUuid());
        values.put(COLUMN_SERVICE_DATE, m.getServiceDate());

        // The device code comes from local preferences and defaults to 1 when the key is unset.
        values.put(COLUMN_CODE_DEVICE,
                LocalPreferenceManager
                        .getInstance(context)
                        .getInteger(LocalPreferenceConstant.prefix, 1));

        // ID_VENDOR gets the same log id as ID_LOG.
        values.put(COLUMN_ID_VENDOR, m.getLog());
        values.put(COLUMN_CODE_OPERATION, m.getAction());
        values.put(COLUMN_COMMENT, m.getComment());

        values.put(COLUMN_TIPS, m.getTips());
        if (m.getnPayer() > 0)
            values.put(COLUMN_ID_PAYER, m.getnPayer());

        return database.insert(TABLE, null,
                values);
    }

    /**
     * Replaces the stored payments of idNote with those of note, returning false as soon as one
     * row fails to insert.
     */
    public boolean insert(Context context, long idNote, NoteTicket note) {
        Debug.d(TAG, "insert() is called / id = " + idNote);
        // Read before the delete so that the UUIDs of the current rows, including the -54 rows
        // that stay, can be checked below.
        PaymentArrayList existingPayments = get(idNote);
        // Clean existing note payments, keeping those with payment mean -54
        database.delete(SharedNotePaymentHelper.TABLE,
                SharedNotePaymentHelper.COLUMN_ID_NOTE + " = ? AND " + SharedNotePaymentHelper.COLUMN_ID_PAYMENT_MEAN + " != ?",
                new String[]{String.valueOf(idNote), String.valueOf(-54L)});
        // Example: the stored rows are A (mean 3) and B (mean -54, UUID u1), and the note holds C
        // (mean 3), B (-54, u1) and D (-54, u2). The delete removes A and keeps B. C is inserted,
        // B is skipped because u1 exists, and D is inserted, leaving B, C and D.
        for (Movement m : note.getPayments()) {
            if (m.getPaymentMean().getId() == -54L && existingPayments.issetUUID(m.getUuid()))
                continue;
            // On failure this method returns without undoing the delete or the earlier inserts.
            if (insert(context, idNote, m) < 0)
                return false;

        }
        return true;
    }
}
