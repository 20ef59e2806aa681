/*
 * Stores PmsBooking objects as JSON text in a SQLite table keyed by note id, using the connection
 * owned by the passed _MainDatabaseHelper. The constructor creates the table, insert either adds a
 * row or rewrites an existing one, getHotelInvoice reads one booking back for a note, and delete
 * drops every row of a note. Serialization in both directions goes through Gson limited to @Expose
 * fields, so fields without that annotation are neither stored nor restored.
 */
package com.galvivan.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.evvador.database._MainDatabaseHelper
import com.evvador.utility.Debug
import com.google.gson.GsonBuilder
import com.galvivan.PmsBooking

class WaitingNotePmsBookingsHelper(val ctx: Context, val activity: _MainDatabaseHelper) {

    private val myDataBase: SQLiteDatabase = activity.myDataBase

    private enum class COLUMN(val columnName: String, val type: String) {
        ID("id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
        JSON("json", "TEXT"),
        ID_NOTE("id_note", "INTEGER")
    }

    companion object {
        private val TAG = "WaitingNotePmsBookingsHelper"

        val TABLE = "waiting_notes_pms_bookings"
    }


    init {
        try {
            var attr = ""
            // Builds "id INTEGER PRIMARY KEY AUTOINCREMENT,json TEXT,id_note INTEGER" in enum
            // order; the trailing comma is stripped below.
            for (column in COLUMN.values()) {
                attr += column.columnName + " " + column.type + ","
            }
            attr = attr.removeSuffix(",")
            val CREATE_TABLE = " CREATE TABLE  $TABLE  ( $attr)"
            Debug.e(TAG, CREATE_TABLE)
            // With no IF NOT EXISTS, every construction after the first fails here because the
            // table exists; the SQLException is caught and only logged.
            myDataBase.execSQL(CREATE_TABLE)

        } catch (throwable: SQLException) {
            val error = "SQLException"
            Debug.e(TAG, error, throwable)
        }
    }

    fun insert(idNote: Long, pmsBooking: PmsBooking) : Long {
        Debug.d(TAG, "insert() is called $pmsBooking")
        var idHotelInvoice = -1L

        // A positive id marks a booking already stored: its row, matched on id, gets the new JSON,
        // idNote is not written, and the booking's own id is returned.
        if (pmsBooking.id > 0) {
            idHotelInvoice = pmsBooking.id
            update(pmsBooking)
        } else {
            val content = ContentValues()

            val json = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(pmsBooking).asJsonObject

            content.put(COLUMN.ID_NOTE.columnName, idNote)
            content.put(COLUMN.JSON.columnName, json.toString())

            // Returns the new autoincrement row id, or -1 if the insert fails.
            idHotelInvoice = myDataBase.insert(TABLE, null, content)
        }

        return idHotelInvoice
    }

    fun getHotelInvoice(noteTicketId: Long) : PmsBooking? {

        val hotelInvoice: PmsBooking?
        val COLUMNS = (0 until 1).map {
            "it = $it"
        }.toTypedArray()
        // The one-element projection is filled with the json column, so column 0 of the cursor is
        // the JSON text that generate reads.
        COLUMNS[0] = COLUMN.JSON.columnName

        val whereClause = "${COLUMN.ID_NOTE.columnName} = ?"
        val whereArgs = arrayOf(noteTicketId.toString())
        val c = myDataBase.query(
            TABLE, //Table to query
            COLUMNS, //columns to return
            whereClause, //columns for the WHERE clause
            whereArgs, //The values for the WHERE clause
            null, //group the rows
            null, //filter by row groups
            COLUMN.ID.columnName, //The sort order
            null
        )

        // Rows are sorted by id ascending, so when a note has several rows the earliest inserted
        // is returned.
        hotelInvoice = if (c.moveToFirst()) {
            generate(c)
        } else {
            null
        }
        c.close()

        return hotelInvoice
    }

    /**
     * Returns null when the JSON is SQL NULL or Gson throws while parsing; errors are logged, not
     * rethrown.
     */
    private fun generate(c: Cursor): PmsBooking? {
        var hotelInvoice: PmsBooking? = null

        if (!c.isNull(0)) {
            try {
                hotelInvoice = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(c.getString(0), PmsBooking::class.java)
            } catch (e : Exception) {
                Debug.e(TAG, "Exception $e")
            }
        }

        return hotelInvoice
    }

    private fun update(pmsBooking: PmsBooking): Boolean {
        // 1. get reference to writable DB
        val db = myDataBase

        val json = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(pmsBooking).asJsonObject
        Debug.d(TAG, "update() is called $pmsBooking")

        // 2. create ContentValues to add key "column"/value
        val values = ContentValues()
        values.put(COLUMN.JSON.columnName, json.toString())

        // 3. updating row
        val i = db.update(TABLE,
            values,
            COLUMN.ID.columnName + " = ?",
            arrayOf(pmsBooking.id.toString())
        )
        // True when at least one row had an id equal to pmsBooking.id.
        return i > 0
    }

    fun delete(idNote: Long): Boolean {

        var result = false

        // Removes every row of the note, not just the first; returns false when none matched.
        val i = myDataBase.delete(TABLE, COLUMN.ID_NOTE.columnName + " = ?", arrayOf(idNote.toString()))

        if (i > 0) result = true

        return result
    }

}
