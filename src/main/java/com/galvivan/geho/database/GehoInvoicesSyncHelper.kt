package com.galvivan.geho.database

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.evvador.database._MainDatabaseHelper
import com.evvador.database.shared_tickets.TicketHelper
import com.evvador.datas.NoteTicket
import com.evvador.utility.Debug
import com.galvivan.geho.data.GehoSync

/**
 * Which closed tickets were sent to the GEHO hotel software, one row per ticket with the last
 * exchange. A ticket without an accepted row is still to be sent.
 */
class GehoInvoicesSyncHelper(val ctx: Context, val activity: _MainDatabaseHelper) {

    private val myDataBase: SQLiteDatabase = activity.myDataBase

    companion object {
        private const val TAG = "GehoInvoicesSyncHelper"

        const val TABLE = "geho_invoices_sync"

        private const val COLUMN_ID_TICKET = "id_ticket"
        private const val COLUMN_ID_NOTE = "id_note"
        private const val COLUMN_REQUEST = "request"
        private const val COLUMN_RESPONSE = "response"
        private const val COLUMN_SYNCHRONISED = "synchronised"
        private const val COLUMN_ORIGIN = "origin"
        private const val COLUMN_DATE = "date"
    }

    init {
        try {
            myDataBase.execSQL(" CREATE TABLE $TABLE ( id INTEGER PRIMARY KEY AUTOINCREMENT, $COLUMN_ID_TICKET INTEGER, $COLUMN_ID_NOTE INTEGER, " +
                    "$COLUMN_REQUEST TEXT, $COLUMN_RESPONSE TEXT, $COLUMN_SYNCHRONISED INTEGER DEFAULT 0, $COLUMN_ORIGIN TEXT, $COLUMN_DATE TEXT)")
        } catch (throwable: SQLException) {
            Debug.e(TAG, "SQLException", throwable)
        }
    }

    /**
     * The closed tickets not yet accepted by the hotel, oldest first. Tickets that cannot be
     * read back are left out.
     */
    val listInvoiceToSync: List<NoteTicket>
        get() {
            val tickets = ArrayList<NoteTicket>()
            val cursor = myDataBase.rawQuery(
                " SELECT _id FROM ${TicketHelper.TABLE} WHERE LEVEL >= ? AND _id NOT IN " +
                        " (SELECT $COLUMN_ID_TICKET FROM $TABLE WHERE $COLUMN_SYNCHRONISED = 1) ORDER BY _id ",
                arrayOf(NoteTicket.CLOSED.toString())
            )
            if (cursor.moveToFirst()) {
                do {
                    activity.noteHelper.get(cursor.getLong(0))?.let { tickets.add(it) }
                } while (cursor.moveToNext())
            }
            cursor.close()
            return tickets
        }

    /**
     * Records the exchange for the ticket, replacing the previous one.
     */
    fun updateTicketSynchronised(idTicket: Long, sync: GehoSync) {
        val values = ContentValues()
        values.put(COLUMN_ID_TICKET, idTicket)
        values.put(COLUMN_ID_NOTE, sync.idNote)
        values.put(COLUMN_REQUEST, sync.request)
        values.put(COLUMN_RESPONSE, sync.response)
        values.put(COLUMN_SYNCHRONISED, sync.synchronised)
        values.put(COLUMN_ORIGIN, sync.origin)
        values.put(COLUMN_DATE, sync.date)
        if (myDataBase.update(TABLE, values, "$COLUMN_ID_TICKET = ?", arrayOf(idTicket.toString())) == 0)
            myDataBase.insert(TABLE, null, values)
    }
}
