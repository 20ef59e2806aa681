/*
 * Stores, per closed ticket, one JSON snapshot of the customer information, written with a Gson
 * that handles only fields marked @Expose. TicketHelper calls insert() while closing a note,
 * inside its transaction, and calls get() when rebuilding a ticket.
 */
package com.evvador.database.shared_tickets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.NoteTicket;
import com.evvador.utility.Debug;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The customer identity of an invoiced ticket, frozen when the invoice was made, kept as the
 * JSON of its NoteClientInformation.
 */
public class NoteClientHelper {

    private static final String TAG = "NoteClientHelper";

    public static final String TABLE = "notes_clients_informations";

    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_JSON = "JSON";

    private final SQLiteDatabase myDataBase;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public NoteClientHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_NOTE + " INTEGER, " + COLUMN_JSON + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Replaces the information of the ticket.
     */
    void insert(long idTicket, NoteTicket.NoteClientInformation information) {
        // Deleting first keeps at most one row per ticket when this is called again for the same
        // id. There is no transaction here; the caller's transaction, if one is open, covers both
        // statements.
        myDataBase.delete(TABLE, COLUMN_ID_NOTE + " = ?", new String[]{String.valueOf(idTicket)});
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_NOTE, idTicket);
        values.put(COLUMN_JSON, gson.toJson(information));
        myDataBase.insert(TABLE, null, values);
    }

    /**
     * The information of the ticket, or null when it was not invoiced.
     */
    NoteTicket.NoteClientInformation get(long idTicket) {
        NoteTicket.NoteClientInformation information = null;
        // Ordering by _id DESC with a limit of 1 picks the newest row if several exist for the
        // ticket.
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_JSON}, COLUMN_ID_NOTE + " = ?", new String[]{String.valueOf(idTicket)}, null, null, "_id DESC", "1");
        if (cursor.moveToFirst()) {
            try {
                information = gson.fromJson(cursor.getString(0), NoteTicket.NoteClientInformation.class);
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
        }
        cursor.close();
        return information;
    }
}
