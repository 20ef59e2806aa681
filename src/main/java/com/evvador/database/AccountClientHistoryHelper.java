/*
 * Stores the history of client credit-account operations, one row per change, each linked to an
 * associated document or payment id. The constructor creates the table, adds the SIGNATURE column
 * and, on that first upgrade only, rewrites client ids. insert records an operation with the
 * client's credit before it and writes a tracing event on success. getCursor and get read back the
 * first row for an associated id.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.NoteTicket;
import com.evvador.datas.payment.CreditHistory;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.HashMap;

public class AccountClientHistoryHelper {

    public static String TAG = "AccountClHistoryHelper";

    public static final String TABLE = "account_client_history";
    private static final String COLUMN_ID = "_id",
            // ID du client
            COLUMN_ID_CLIENT = "ID_CLIENT",
            // date à laquelle l'opération a été éffectuée
            COLUMN_DATE = "DATE",
            // Credit de départ avant cette opération
            COLUMN_OLD_CREDIT = "OLD_CREDIT",
            // Valeur de l'opération
            COLUMN_VALUE = "VALUE",
            // ID de l'action, soit de la commande, soit du payement ou autre
            COLUMN_ASSOCIED_ID = "ASSOCIED_ID",
            COLUMN_SIGNATURE = "SIGNATURE",
            COLUMN_N_DOCUMENT = "N_DOCUMENT";
    private final SQLiteDatabase myDataBase;
    /**
     * Main database helper; only its context is used here, as the context for the tracing call.
     */
    private final _MainDatabaseHelper activity;

    AccountClientHistoryHelper(_MainDatabaseHelper activity) {
        this.activity = activity;
        this.myDataBase =  activity.myDataBase;

        try {
            // Throws SQLException once the table exists; the catch makes repeated construction
            // harmless.
            myDataBase.execSQL("CREATE TABLE " + TABLE +
                    " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_CLIENT + " INTEGER, " + COLUMN_VALUE + " REAL, " + COLUMN_DATE + " TEXT, " + COLUMN_OLD_CREDIT + " REAL, " + COLUMN_N_DOCUMENT + " TEXT, " + COLUMN_ASSOCIED_ID + " INTEGER)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException " + e.getMessage());
        }
        try {
            // Succeeds only while SIGNATURE is missing. Afterwards the ALTER throws and the UPDATE
            // below is skipped, so the client-id rewrite runs once per database.
            myDataBase.execSQL(" ALTER TABLE "+ TABLE +" ADD COLUMN "+COLUMN_SIGNATURE+" TEXT ");
            Debug.d("_MainDatabaseHelper", "UPDATE TABLE ID_CLIENT");
            // Replaces each stored ID_CLIENT, read as a clients._id, with that client's ID column;
            // rows with no matching client get NULL from the scalar subquery.
            myDataBase.execSQL(" UPDATE "+ TABLE +" SET "+COLUMN_ID_CLIENT+" = (SELECT c.ID from clients c WHERE c._id = "+COLUMN_ID_CLIENT+") ");
        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Returns only the first matching row, or null when none matches; the cursor.get* indexes
     * follow the order of colonnes, not the table layout.
     */
    public ClientAccountCursor getCursor(final long associedId) {
        ClientAccountCursor clientAccount = null;
        String[] colonnes = new String[]{COLUMN_ID, COLUMN_ID_CLIENT, COLUMN_DATE, COLUMN_ASSOCIED_ID, COLUMN_OLD_CREDIT, COLUMN_VALUE, COLUMN_N_DOCUMENT};
        Cursor cursor = myDataBase.query(TABLE, colonnes, COLUMN_ASSOCIED_ID + " = ?", new String[]{String.valueOf(associedId)}, null, null, null);
        if (cursor.moveToFirst()) {
            clientAccount = new ClientAccountCursor();
            clientAccount.id = cursor.getLong(0);
            clientAccount.idClient = cursor.getLong(1);
            clientAccount.idNote = cursor.getLong(3);
            clientAccount.date = cursor.getString(2);
            clientAccount.nDocument = cursor.getString(6);
            clientAccount.oldCredit = cursor.getFloat(4);
            // The balance after the operation is derived rather than stored: OLD_CREDIT 20.0 plus
            // VALUE -5.0 gives newCredit 15.0.
            clientAccount.newCredit = cursor.getFloat(4) + cursor.getFloat(5);
            clientAccount.amount = cursor.getFloat(5);
        }
        cursor.close();
        return clientAccount;
    }

    public CreditHistory get(final long associedId) {
        ClientAccountCursor cursor = getCursor(associedId);
        // Null passes through when no row matches the associated id.
        return cursor != null ? new CreditHistory(cursor.id, cursor.oldCredit, cursor.amount) : null;
    }

    /**
     * Stores the client's current total credit as OLD_CREDIT, so it must be called before that
     * total reflects this amount. Returns the new row id, or -1 when the insert fails.
     */
    public long insert(float amount, long id, NoteTicket ticket) {
        Debug.d(TAG, "insert is called");
        Debug.d(TAG, "id = " + id);
        Debug.d(TAG, "amount = " + amount);
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_CLIENT, ticket.getClient().getId());
        values.put(COLUMN_DATE, ticket.getDate());
        values.put(COLUMN_ASSOCIED_ID, id);
        values.put(COLUMN_OLD_CREDIT, ticket.getClient().getTotalCreditAmount());
        values.put(COLUMN_VALUE, amount);
        values.put(COLUMN_N_DOCUMENT, ticket.getTicketReference());
        long insert = myDataBase.insert(TABLE, null, values);
        // The tracing event is written only for a stored row, and its data_4 carries the new row
        // id.
        if (insert > 0) {
            HashMap<String, String> d = new HashMap<>();
            d.put("data_1", ticket.getClient().toString());
            d.put("data_2", ticket.getInvoiceReference());
            d.put("data_3", String.valueOf(amount));
            d.put("data_4", String.valueOf(insert));
            d.put("data_5", String.valueOf(ticket.getClient().getId()));
            MyApplication.getInstance().getTracing().addCustomOperation(activity.myContext, CustomEvents.ACCOUNT_CLIENT, TracingDatabaseManager.getJsonLine(activity.myContext, CustomEvents.ACCOUNT_CLIENT, d).toString());
        }
        return insert;
    }

    /**
     * Plain holder filled by getCursor; newCredit is computed there, not read from a column.
     */
    public static class ClientAccountCursor {
        public long id;
        public long idClient;
        public String date;
        public long idNote;
        public String nDocument;
        public float newCredit;
        public float oldCredit;
        public float amount;
    }
}
