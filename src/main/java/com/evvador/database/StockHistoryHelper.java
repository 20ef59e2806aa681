package com.evvador.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.utility.Debug;

import java.util.ArrayList;

/**
 * Quantities held by the open notes, one row per note line and attribute line, so that the
 * shared stock can count what is already ordered. A note's rows are rewritten on every save and
 * dropped when the note is deleted or closed.
 */
public class StockHistoryHelper {

    private static final String TAG = "StockHistoryHelper";

    public static final String TABLE = "stock_history_v5";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_ID_PRODUCT = "ID_PRODUCT";
    private static final String COLUMN_QUANTITY = "QUANTITY";
    private static final String COLUMN_UUID = "UUID";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";

    private final SQLiteDatabase myDataBase;

    public StockHistoryHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_NOTE + " INTEGER, " + COLUMN_ID_PRODUCT + " INTEGER, " + COLUMN_QUANTITY + " REAL, " + COLUMN_UUID + " TEXT, " + COLUMN_DATE + " TEXT, " + COLUMN_SYNCHRONIZED + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Replaces the rows of the note with its current lines. The quantity of a line is quantity ×
     * decimal quantity, for example 3 × 0.5 = 1.5; an attribute line counts its quantity times the
     * quantity of its parent line.
     */
    public void insertNoteDetails(long idNote, NoteTicket noteTicket) {
        removeNote(idNote);
        insertDetails(idNote, noteTicket.getDate(), noteTicket.getDetails(), 1);
    }

    private void insertDetails(long idNote, String date, ArrayList<OrderDetail> details, float factor) {
        if (details == null) return;
        for (OrderDetail detail : details) {
            float quantity = detail.getQuantity() * detail.getQuantityDecimal() * factor;
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID_NOTE, idNote);
            values.put(COLUMN_ID_PRODUCT, detail.getOrderable().getId());
            values.put(COLUMN_QUANTITY, quantity);
            values.put(COLUMN_UUID, detail.getUuid());
            values.put(COLUMN_DATE, date);
            values.put(COLUMN_SYNCHRONIZED, 0);
            myDataBase.insert(TABLE, null, values);
            insertDetails(idNote, date, detail.getAttributes(), detail.getQuantity() * factor);
        }
    }

    public void removeNote(long idNote) {
        myDataBase.delete(TABLE, COLUMN_ID_NOTE + " = ?", new String[]{String.valueOf(idNote)});
    }

    /**
     * Drops the rows of notes that no longer exist in the open-note table.
     */
    public void reset() {
        Debug.d(TAG, "reset() is called");
        myDataBase.execSQL(" DELETE FROM " + TABLE + " WHERE " + COLUMN_ID_NOTE + " NOT IN (SELECT _id FROM waiting_notes_v5 WHERE ID_TICKET IS NULL AND DELETED IS NULL) ");
    }
}
