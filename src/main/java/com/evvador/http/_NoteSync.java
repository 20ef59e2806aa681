/*
 * Checks the merchant account's options, then posts up to two snapshots over one shared
 * connection. The stock history table goes out whenever either option is on, and the open shared
 * notes go out only with the shared-note option. Each part reads its rows, sends them with the
 * point-of-sale id, and marks what it sent once the reply is accepted. The static synchronized
 * send keeps two calls from interleaving.
 */
package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.evvador.R;
import com.evvador.database.StockHistoryHelper;
import com.evvador.database.shared_notes.SharedNoteHelper;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends this point of sale's open notes to the back office, as whole snapshots that replace the
 * previous ones (notes deleted here simply leave the lists):
 * - stock or shared-note option: the quantities held by the open notes, POST /stock_history;
 * - shared-note option: the open notes themselves, POST /notes.
 */
public class _NoteSync {

    public static String TAG = "_NoteSync";

    /**
     * @return false when a part was not accepted (no reply or code 0 or below)
     */
    public static synchronized boolean send(Context context, Handler handler) {
        Debug.d(TAG, "send() is called");
        MerchantAccount account = MerchantAccount.Companion.getInstance();
        boolean sharedNotes = account.hasSharedNoteOption();
        // With neither option there is nothing to send, and the call succeeds with no request and
        // no progress message.
        if (!account.hasStockOption() && !sharedNotes)
            return true;

        if (handler != null)
            handler.sendMessage(handler.obtainMessage(11, R.string.http_synchronize_notes));

        MyHttpConnection connection = new MyHttpConnection(context);
        boolean result = sendStockHistory(context, connection);
        // Unlike &&, &= always evaluates sendNotes, so a stock failure does not hold back the
        // notes; the result is true only when both parts succeed.
        if (sharedNotes)
            result &= sendNotes(context, connection);
        return result;
    }

    /**
     * Falls back to 0 when no point-of-sale infos are loaded.
     */
    private static long getPointOfSaleId() {
        return MyApplication.getPointOfSaleInfos() != null ? MyApplication.getPointOfSaleInfos().getId() : 0;
    }

    private static boolean sendStockHistory(Context context, MyHttpConnection connection) {
        SQLiteDatabase db = MyApplication.getInstance().getDatabase().myDataBase;
        JSONArray list = new JSONArray();
        long lastId = 0;
        // There is no filter, so every row is sent, flagged or not, because each post is a whole
        // snapshot.
        Cursor cursor = db.query(StockHistoryHelper.TABLE, new String[]{"_id", "ID_NOTE", "ID_PRODUCT", "QUANTITY", "UUID", "DATE"},
                null, null, null, null, "_id");
        JSONObject params = new JSONObject();
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("id_note", cursor.getLong(1));
                row.put("id_product", cursor.getLong(2));
                row.put("quantity", cursor.getDouble(3));
                row.put("uuid", cursor.getString(4));
                row.put("date", cursor.getString(5));
                list.put(row);
                // Since rows come in _id order, lastId ends as the highest id read; it stays 0 on
                // an empty table, which is still posted with an empty list.
                lastId = cursor.getLong(0);
            }
            params.put("id_point_of_sale", getPointOfSaleId());
            params.put("list", list);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return false;
        } finally {
            cursor.close();
        }

        JSONObject response = connection.apiFulleApps(context, "POST", "/stock_history", params);
        if (response == null || response.optInt("code", 0) <= 0) {
            Debug.e(TAG, "stock history not sent: " + response);
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("SYNCHRONIZED", 1);
        // For example, reading rows 1 to 40 gives "_id <= 40". Rows inserted after the query get
        // higher ids and stay unflagged. With lastId 0 nothing matches.
        db.update(StockHistoryHelper.TABLE, values, "_id <= ?", new String[]{String.valueOf(lastId)});
        return true;
    }

    private static boolean sendNotes(Context context, MyHttpConnection connection) {
        SharedNoteHelper helper = MyApplication.getInstance().getDatabase().sharedNoteHelper;
        ArrayList<NoteTicket> notes = new ArrayList<>();
        Cursor cursor = MyApplication.getInstance().getDatabase().myDataBase.query(SharedNoteHelper.MAIN_TABLE, new String[]{"_id"},
                "ID_TICKET IS NULL AND DELETED IS NULL", null, null, null, "_id");
        JSONObject params = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            while (cursor.moveToNext()) {
                NoteTicket note = helper.get(cursor.getLong(0));
                // An id the helper cannot load is left out of the list and therefore never marked
                // sent.
                if (note == null)
                    continue;
                list.put(note.toJSON(context));
                notes.add(note);
            }
            params.put("id_point_of_sale", getPointOfSaleId());
            params.put("list", list);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
            return false;
        } finally {
            cursor.close();
        }

        JSONObject response = connection.apiFulleApps(context, "POST", "/notes", params);
        if (response == null || response.optInt("code", 0) <= 0) {
            Debug.e(TAG, "notes not sent: " + response);
            return false;
        }
        // Only the notes placed in the posted list are marked, and only after the server accepted
        // them.
        for (NoteTicket note : notes)
            helper.setSended(note, 1);
        return true;
    }
}
