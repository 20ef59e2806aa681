/*
 * Keeps custom filters in a SQLite table on the shared database of _MainDatabaseHelper and turns
 * rows back into CustomFilter objects. Building the helper runs the CREATE TABLE statement at
 * once. Writes come in as JSON objects: insertAll clears the table and sends each element through
 * insertOrUpdate, which calls getByID to choose between insert and update. Reads go through query
 * and then generate, which maps cursor columns by position, so the order of COLUMNS and the
 * indexes in generate must stay in step.
 */
package com.evvador.database

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.evvador.datas.CustomFilter
import com.evvador.utility.Debug
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CustomFilterHelper(activity: _MainDatabaseHelper) {

    private val myDataBase: SQLiteDatabase = activity.myDataBase

    init {
        initialize()
    }

    private fun initialize() {
        try {
            // The statement has no IF NOT EXISTS, so when the table already exists SQLite throws
            // SQLException. The catch below logs it and leaves the existing rows as they are.
            myDataBase.execSQL(
                    "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "" + COLUMN_ID + " INTEGER, "
                            + "" + COLUMN_TYPE + " INTEGER, "
                            + "" + COLUMN_NAME + " TEXT, "
                            + "" + COLUMN_COLOR + " TEXT, "
                            + COLUMN_JSON + " TEXT" +
                            ")"
            )
        } catch (e: SQLException) {
            Debug.e("_MainDatabaseHelper", "SQLException", e)
        }
    }


    fun insertAll(jsonArray: JSONArray) {
        // Zero is not above zero, so this takes the branch of delete that empties the whole table
        // before the new rows go in.
        delete(0)
        try {
            for (i in 0 until jsonArray.length()) {
                // Each element is turned into text and parsed again. The first element that is not
                // an object throws JSONException and ends the loop, so the table keeps only the
                // rows written before it.
                val jsonObject = JSONObject(jsonArray.get(i).toString())
                insertOrUpdate(jsonObject)
            }
        } catch (e: JSONException) {
            Debug.e(TAG, "JSONException : " + e.message)
        }

    }

    fun delete(id: Long) {
        // A positive id deletes only the rows whose ID column matches it. Zero or a negative id
        // deletes every row.
        if (id > 0) {
            myDataBase.delete(
                    TABLE,
                    "$COLUMN_ID = $id",
                    null
            )
        } else {
            myDataBase.delete(
                    TABLE,
                    null,
                    null
            )
        }
    }

    /**
     * Save an item
     * @param customFilter CustomFilter to save
     */
    fun insertOrUpdate(customFilter: JSONObject) {
        Debug.d(TAG, "insert() is called")
        val content = ContentValues()
        // Each getter throws JSONException when its key is missing or has the wrong type. This
        // method does not catch it, so the caller gets the exception, and insertAll stops on it.
        content.put(COLUMN_ID, customFilter.getLong("id"))
        content.put(
                COLUMN_NAME,
                customFilter.getString("name")
        )
        content.put(
                COLUMN_COLOR,
                customFilter.getString("color")
        )
        content.put(
                COLUMN_TYPE,
                customFilter.getInt("type")
        )
        content.put(
                COLUMN_JSON,
                customFilter.getJSONObject("json").toString()
        )
        // search if an obj with same id exist
        if (getByID(customFilter.getLong("id")) == null) {
            Debug.d(TAG, "insert")
            // insert
            myDataBase.insert(TABLE, null, content)
        } else {
            Debug.d(TAG, "update")
            // update
            myDataBase.update(
                    TABLE,
                    content,
                    "$COLUMN_ID = " + customFilter.getLong("id"),
                    null
            )
        }
    }


    /**
     * Generate a custom filter object with cursor
     * @param c a filters item
     * @return a custom filter
     */
    private fun generate(c: Cursor): CustomFilter {
        // The indexes follow COLUMNS: 0 ID, 1 NAME, 2 COLOR, 3 TYPE, 4 JSON.
        val id = c.getInt(0)
        val name = c.getString(1)
        val color = c.getString(2)
        val type = c.getInt(3)
        val json = c.getString(4)

        // Text that is not valid JSON throws here. Both callers catch the exception and skip that
        // row.
        val obj = JSONObject(json)

        return CustomFilter(id, name, color, type, obj)
    }


    /**
     * Get a custom filter by his id
     * @param id custom filter id
     * @return null if not available or a custom filter
     */
    fun getByID(id: Long): CustomFilter? {

        var obj: CustomFilter? = null
        val c = myDataBase.query(
                TABLE,
                COLUMNS,
                "$COLUMN_ID = ? ",
                arrayOf(id.toString()),
                null,
                null,
                "$COLUMN_NAME"

        )

        // The loop visits every matching row in NAME order, so obj ends as the last row that
        // generated without error. It stays null when there is no match or every row fails.
        if (c.moveToFirst()) {
            do {
                try {
                    obj = generate(c)
                } catch (e: Exception) {
                    Debug.e(TAG, "Exception " + e.message)
                }

            } while (c.moveToNext())
        }
        c.close()

        return obj
    }

    /**
     * Get custom filter by type
     * @param type int
     * @return an array list of custom filter by type
     */
    operator fun get(type: Int): ArrayList<CustomFilter> {
        val objs = ArrayList<CustomFilter>()

        val c = myDataBase.query(
                TABLE,
                COLUMNS,
                "$COLUMN_TYPE = ? ",
                arrayOf(type.toString()),
                null,
                null,
                "$COLUMN_NAME"
        )

        // The result is sorted by NAME. Rows that fail to generate are logged and left out, and
        // when nothing matches the list is empty.
        if (c.moveToFirst()) {
            do {
                try {

                    val obj = generate(c)
                    objs.add(obj)

                } catch (e: Exception) {
                    Debug.e(TAG, "Exception " + e.message)
                }

            } while (c.moveToNext())
        }
        c.close()

        return objs
    }

    companion object {// table name
        private const val TABLE = "custom_filters_V1"
        // Table columns names
        private const val COLUMN_ID = "ID"
        private const val COLUMN_COLOR = "COLOR"
        private const val COLUMN_NAME = "NAME"
        private const val COLUMN_JSON = "JSON"
        private const val COLUMN_TYPE = "TYPE"

        // Selections
        private val COLUMNS = arrayOf(COLUMN_ID, COLUMN_NAME, COLUMN_COLOR, COLUMN_TYPE, COLUMN_JSON)

        // log tag
        const val TAG = "CustomFilterHelper"
    }
}
