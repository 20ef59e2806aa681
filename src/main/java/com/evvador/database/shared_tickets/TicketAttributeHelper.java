/*
 * Saves the attribute values of a closed ticket as one row per value, and folds them back into
 * InfoNote objects when the ticket is read. Reading joins infos_notes for each attribute's name
 * and flags, and infos_notes_sale_methods for whether the attribute is compulsory under the
 * ticket's sale method. TicketHelper writes through insert() while closing a note and reads
 * through get() when rebuilding it.
 */
package com.evvador.database.shared_tickets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.InfoNote;
import com.evvador.datas.SaleMethodInfoNote;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Attribute values (table, people, ...) of the closed tickets, one row per value, as
 * waiting_notes_infos_v5 holds them for open notes.
 */
public class TicketAttributeHelper {

    private static final String TAG = "TicketAttributeHelper";

    public static final String TABLE = "note_details_infos";

    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_ID_INFO_NOTE = "ID_INFO_NOTE";
    private static final String COLUMN_VALUE = "VALUE";

    private final SQLiteDatabase myDataBase;

    public TicketAttributeHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_NOTE + " INTEGER, " + COLUMN_ID_INFO_NOTE + " INTEGER, " + COLUMN_VALUE + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        // The index is created in its own try, so an already existing table does not stop it. When
        // the index exists too, that error is only logged. The index serves the ID_NOTE lookup of
        // get().
        try {
            myDataBase.execSQL(" CREATE INDEX index_note_i ON " + TABLE + "(" + COLUMN_ID_NOTE + ")");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * One row per value of each attribute of the ticket.
     */
    void insert(long idTicket, List<InfoNote> infoNotes) {
        // A null list writes nothing. An attribute with no values writes no row, so get() will not
        // return it.
        if (infoNotes == null) return;
        for (InfoNote infoNote : infoNotes) {
            for (String value : infoNote.getValues()) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID_NOTE, idTicket);
                values.put(COLUMN_ID_INFO_NOTE, infoNote.getId());
                values.put(COLUMN_VALUE, value);
                myDataBase.insert(TABLE, null, values);
            }
        }
    }

    /**
     * The attributes of the ticket, the rows of one attribute folded into one InfoNote with its
     * values in order. An attribute no longer in infos_notes is dropped.
     */
    ArrayList<InfoNote> get(long idTicket, long idSaleMethod) {
        ArrayList<InfoNote> infos = new ArrayList<>();
        // The LEFT JOIN keeps an attribute that has no link to this sale method. In that case
        // IS_COMPULSORY is NULL and setRequired is not called.
        String query = " SELECT nd." + COLUMN_ID_INFO_NOTE + ", inf.NAME, inf.IS_NUMERIC, inf.IS_AVERAGE, inf.ARCHIVE, nd." + COLUMN_VALUE + ", ifsm.IS_COMPULSORY " +
                " FROM " + TABLE + " nd, infos_notes inf " +
                " LEFT JOIN infos_notes_sale_methods ifsm ON inf.ID = ifsm.ID_INFO_NOTE AND ifsm.ID_SALE_METHOD = ? " +
                " WHERE inf.ID = nd." + COLUMN_ID_INFO_NOTE + " AND nd." + COLUMN_ID_NOTE + " = ? ORDER BY nd._id";
        Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(idSaleMethod), String.valueOf(idTicket)});
        if (cursor.moveToFirst()) {
            do {
                // Rows with a NULL or empty value are skipped. Inside a do-while, continue still
                // runs moveToNext(), so the cursor advances.
                if (cursor.isNull(5) || cursor.getString(5).isEmpty()) continue;
                InfoNote info = null;
                // Example: rows (attribute 2, "12"), (2, "14") and (3, "4") give two InfoNotes.
                // Attribute 2 holds "12" then "14", and attribute 3 holds "4". The search is
                // linear over the InfoNotes already built.
                for (InfoNote item : infos) {
                    if (item.getId() == cursor.getLong(0)) {
                        info = item;
                        break;
                    }
                }
                if (info == null) {
                    info = new InfoNote(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1, cursor.getInt(3) == 1, cursor.getInt(4) == 1, new ArrayList<SaleMethodInfoNote>());
                    if (!cursor.isNull(6))
                        info.setRequired(cursor.getInt(6) == 1);
                    infos.add(info);
                }
                info.addValue(cursor.getString(5));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return infos;
    }
}
