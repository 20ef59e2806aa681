/*
 * Stores card payment receipts in a SQLite table and reads them back as CBReceipt objects. The
 * constructor builds the table from a base CREATE and then adds later columns one at a time.
 * insert saves a receipt as not synchronized, records an analytics event and a preference flag,
 * and may print the merchant and customer copies. getNotSynchronized lists pending rows, and
 * setSync marks one row as sent and stores its cloud id. Once synchronized and a month old, rows
 * can be removed by reset, while get and getAll read rows by note or by day.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.evvador.datas.payment.CBReceipt;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AnalyticsManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.velrelin.CreditCardPaymentManager;

import java.util.ArrayList;

/**
 * TABLE pour les reçus CB
 */

public class CBReceiptHelper {

    public static final String TAG = "CBReceiptHelper";
    /**
     * Owning database helper; its myDataBase and myContext are used here.
     */
    private final _MainDatabaseHelper activity;

    private final SQLiteDatabase myDataBase;

    /**
     * Package-private, so only code in this package builds it; schema setup runs on every
     * construction.
     */
    CBReceiptHelper(_MainDatabaseHelper activity) {
        this.activity = activity;
        myDataBase = activity.myDataBase;
        try {
            initialize();
        } catch (SQLException e) {
            Debug.e(TABLE, "SQLException", e);
        }
    }

    //table
    public static final String TABLE = "cb_receipt_v2";

    // Nom des colonnes
    private static final String COLUMN_ID = BaseColumns._ID;
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_DEVICE = "DEVICE";
    private static final String COLUMN_DATA_CUSTOMER = "DATA_CUSTOMER";
    private static final String COLUMN_DATA_MERCHANT = "DATA_MERCHANT";
    private static final String COLUMN_DATA_JOURNAL = "DATA_JOURNAL";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";
    private static final String COLUMN_AMOUNT = "AMOUNT";
    private static final String COLUMN_DOCUMENT = "DOCUMENT";
    /**
     * Cloud-side id column named "ID", distinct from the local BaseColumns._ID ("_id").
     */
    private static final String COLUMN_ID_CLOUD = "ID";


    // Toutes les colonnes
    private static final String[] COLUMNS = {
            COLUMN_ID,
            COLUMN_ID_NOTE,
            COLUMN_DEVICE,
            COLUMN_DATA_CUSTOMER,
            COLUMN_DATA_MERCHANT,
            COLUMN_DATA_JOURNAL,
            COLUMN_DATE,
            COLUMN_SYNCHRONIZED,
            COLUMN_ID,
            COLUMN_AMOUNT,
            COLUMN_DOCUMENT,
            COLUMN_ID_CLOUD
    };

    private void initialize(){
        Debug.d(TAG, "initialize is called");


        // The statement has no IF NOT EXISTS, so it throws once the table exists; the catch below
        // swallows that and setup goes on to the column additions.
        String query = " CREATE TABLE " + TABLE + " ( "
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + COLUMN_DEVICE + " TEXT, "
                + COLUMN_DATA_CUSTOMER + " TEXT, "
                + COLUMN_DATA_MERCHANT + " TEXT, "
                + COLUMN_ID_NOTE + " INTEGER"
                + ")";

        try {
            activity.myDataBase.execSQL(query);
        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }


        // colonnes ajoutées après la création initiale de la table
        // Each ALTER has its own try, so a column that already exists does not skip the others.
        addColumn(COLUMN_ID_CLOUD, "INTEGER DEFAULT 0");
        // Rows that existed before a column was added take that column's default value.
        addColumn(COLUMN_DOCUMENT, "TEXT DEFAULT NULL");
        addColumn(COLUMN_AMOUNT, "REAL DEFAULT 0");
        addColumn(COLUMN_DATE, "TEXT DEFAULT NULL");
        // Default 1 makes older rows count as synchronized; insert sets 0 explicitly for new rows.
        addColumn(COLUMN_SYNCHRONIZED, "INTEGER DEFAULT 1");
        addColumn(COLUMN_DATA_JOURNAL, "TEXT DEFAULT NULL");


    }

    /**
     * Failures such as adding a column that already exists are logged and swallowed, which lets
     * initialize run again without error.
     */
    private void addColumn(String column, String type) {
        try {
            myDataBase.execSQL(" ALTER TABLE "+TABLE+" ADD COLUMN "+column+" "+type+" ");
        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * SQLite's date('now','-1 month') gives a UTC YYYY-MM-DD string and DATE is compared to it as
     * text. Unsynchronized rows and rows with a NULL DATE are never removed.
     */
    public void reset() {
        Debug.d(TAG, "reset() is called");

        //on efface les reçus synchronisés datant de plus d'un mois
        int affected = myDataBase.delete(CBReceiptHelper.TABLE, "SYNCHRONIZED = 1 AND DATE <= date('now','-1 month')" , null);

        Debug.d(TAG, "affected = " + affected);

    }

    /**
     * Returns the rows still waiting to be sent; an empty table gives an empty list.
     */
    public ArrayList<CBReceipt> getNotSynchronized() {
        Debug.d(TAG, "get is called");
        ArrayList<CBReceipt> cbList = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS , COLUMN_SYNCHRONIZED + " = 0" , null, null, null, null);

        if (cursor.moveToFirst()){

            do {

                // Cursor indexes follow COLUMNS, where _id appears at both 0 and 8; a NULL DATE is
                // replaced by the current time from Tools.now().
                String date = cursor.isNull(6) ? Tools.now() : cursor.getString(6);

                // Index 8 passes the local _id, which setSync later needs. The DEVICE text goes
                // through Enum.valueOf, which throws on a name outside CBReceiptType.
                CBReceipt cbReceipt = new CBReceipt(
                        cursor.getLong(8),
                        cursor.getFloat(9),
                        cursor.getLong(1),
                        cursor.getString(10),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        CreditCardPaymentManager.CBReceiptType.valueOf(cursor.getString(2)),
                        date,
                        cursor.getLong(11)
                );

                cbList.add(cbReceipt);

            } while (cursor.moveToNext());

        }

        // The cursor is closed only after the loop ends, so an exception in the loop skips this
        // close.
        cursor.close();

        return cbList;
    }

    /**
     * SQLite's DATE() turns the stored text into YYYY-MM-DD, which is then matched with LIKE. A
     * YYYY-MM-DD argument selects that day, and DATE values SQLite can't parse give NULL and never
     * match. Results are newest first by local id.
     */
    public ArrayList<CBReceipt> getAll(String date) {
        Debug.d(TAG, "getAll is called / date = " + date);
        ArrayList<CBReceipt> cbList = new ArrayList<>();
        Cursor cursor = myDataBase.query(
                TABLE, COLUMNS ,
                " DATE(" + COLUMN_DATE + ")" + " like ?"
                , new String[]{String.valueOf(date)} , null, null, " "+COLUMN_ID + " DESC ", "");

        Debug.d(TAG, "getCount = " + cursor.getCount());

        if (cursor.moveToFirst()){

            do {

                // Unlike the other readers, a NULL DOCUMENT becomes an empty string here.
                CBReceipt cbReceipt = new CBReceipt(
                        cursor.getLong(8),
                        cursor.getFloat(9),
                        cursor.getLong(1),
                        cursor.isNull(10) ? "" : cursor.getString(10),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        CreditCardPaymentManager.CBReceiptType.valueOf(cursor.getString(2)),
                        cursor.getString(6),
                        cursor.getLong(11)
                );

                cbList.add(cbReceipt);

            } while (cursor.moveToNext());

        }

        cursor.close();
        return cbList;
    }

    /**
     * Lists every receipt attached to one note, newest first by local id.
     */
    public ArrayList<CBReceipt> get(long idNote) {
        Debug.d(TAG, "get is called");
        Debug.d(TAG, "idNote = " + idNote);
        ArrayList<CBReceipt> cbList = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS , COLUMN_ID_NOTE + " = ?" , new String[]{String.valueOf(idNote)}, null, null, " "+COLUMN_ID + " DESC ", "");

        if (cursor.moveToFirst()){

            do {

                CBReceipt cbReceipt = new CBReceipt(
                        cursor.getLong(8),
                        cursor.getFloat(9),
                        cursor.getLong(1),
                        cursor.getString(10),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        CreditCardPaymentManager.CBReceiptType.valueOf(cursor.getString(2)),
                        cursor.getString(6),
                        cursor.getLong(11)
                );

                cbList.add(cbReceipt);

            } while (cursor.moveToNext());

        }

        cursor.close();
        return cbList;
    }

    /**
     * Looks the row up by local _id. It returns true when a row was updated and false for an
     * unknown id. The row then leaves getNotSynchronized and becomes eligible for reset.
     */
    public boolean setSync(long id, long documentID) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_SYNCHRONIZED, 1);
        values.put(COLUMN_ID_CLOUD, documentID);

        return myDataBase.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public long insert(CBReceipt receipt, boolean toSend) {
        Debug.d(TAG, "insert is called");

        // The analytics event and the HAS_CB_RECEIPT flag are recorded before the insert, whatever
        // its outcome.
        AnalyticsManager.INSTANCE.addCustomAnalytic(activity.myContext, receipt.getType().toString(), "cb_receipt");
        LocalPreferenceManager.getInstance(activity.myContext).putBoolean(LocalPreferenceConstant.HAS_CB_RECEIPT, true);

        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_NOTE, receipt.getIdNote());
        values.put(COLUMN_DOCUMENT, receipt.getDocument());
        values.put(COLUMN_DEVICE, receipt.getType().toString());
        values.put(COLUMN_DATA_CUSTOMER, receipt.getDataCustomer());
        values.put(COLUMN_DATA_MERCHANT, receipt.getDataMerchant());
        values.put(COLUMN_DATA_JOURNAL, receipt.getDataJournal());
        values.put(COLUMN_AMOUNT, receipt.getAmount());
        values.put(COLUMN_DATE, receipt.getDate());
        // New rows start unsynchronized so getNotSynchronized returns them until setSync is
        // called.
        values.put(COLUMN_SYNCHRONIZED, 0);

        // SQLiteDatabase.insert returns -1 on failure; printing below still runs in that case.
        final long id = myDataBase.insert(TABLE, null, values);

        // Errors from preferences or the print service, including isEmpty on a null data string,
        // are caught so the row id is still returned.
        try {

            // Reads the merchant-copy setting from PRINT_CB_RECEIPT_MERCHANT, which counts as on
            // when unset.
            final boolean NHF = LocalPreferenceManager.getInstance(activity.myContext).getBoolean(LocalPreferenceConstant.PRINT_CB_RECEIPT_MERCHANT, true);

            // A copy prints only when toSend is true, its text is non-empty and the matching
            // setting is on; the customer copy below uses the same rule.
            if(toSend && !receipt.getDataMerchant().isEmpty() && NHF)
                MyApplication.getInstance().getPrintService().launchCBReceipt(receipt.getDataMerchant());

            final boolean PCF = LocalPreferenceManager.getInstance(activity.myContext).getBoolean(LocalPreferenceConstant.PRINT_CB_RECEIPT_CLIENT, true);
            if(toSend && !receipt.getDataCustomer().isEmpty() && PCF)
                MyApplication.getInstance().getPrintService().launchCBReceipt(receipt.getDataCustomer());

        }catch (Exception e) {
            // Errors are logged at debug level only and never reach the caller.
            Debug.d(TAG, "Exception " + e.getMessage());
        }

        // Returns the new local row id, which setSync expects, or -1 when the insert failed.
        return id;

    }

}
