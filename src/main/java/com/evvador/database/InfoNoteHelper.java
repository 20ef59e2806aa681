/*
 * Keeps a local copy of note attributes and of the sale methods each one applies to, in two SQLite
 * tables on the database handle taken from _MainDatabaseHelper. insert wipes and refills both
 * tables from a JSON array in one transaction. get, getInByID and getInBySm read attributes back
 * and turn every row into an InfoNote through generate. For each row, generate runs a second
 * query, getSaleMethods, which joins the link table with sale_methods. The constructor tries to
 * create both tables each time and only logs the failure.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.InfoNote;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.SaleMethodInfoNote;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note attributes (table, people, ...) in infos_notes, and the sale methods each one is asked
 * for in infos_notes_sale_methods, with whether it is compulsory there.
 */
public class InfoNoteHelper {

    private static final String TAG = "InfoNoteHelper";

    public static final String TABLE = "infos_notes";
    public static final String TABLE_SALE_METHODS = "infos_notes_sale_methods";

    /**
     * ID is the attribute's id from the JSON, separate from the local _id row key; lookups and the
     * link table use ID, never _id.
     */
    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_IS_NUMERIC = "IS_NUMERIC";
    private static final String COLUMN_IS_AVERAGE = "IS_AVERAGE";
    private static final String COLUMN_ARCHIVE = "ARCHIVE";

    /**
     * ID_INFO_NOTE holds an attribute's ID value, not its _id, so links survive the wipe and
     * refill in insert.
     */
    private static final String COLUMN_SM_ID_INFO_NOTE = "ID_INFO_NOTE";
    private static final String COLUMN_SM_ID_SALE_METHOD = "ID_SALE_METHOD";
    private static final String COLUMN_SM_IS_COMPULSORY = "IS_COMPULSORY";

    /**
     * generate reads these columns by position 0 to 4, so changing this order breaks every reader;
     * getInBySm's SELECT keeps the same order by hand.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_IS_NUMERIC, COLUMN_IS_AVERAGE, COLUMN_ARCHIVE};

    private final Context context;
    private final SQLiteDatabase myDataBase;

    public InfoNoteHelper(Context context, _MainDatabaseHelper base) {
        this.context = context;
        this.myDataBase = base.myDataBase;
        try {
            // Without IF NOT EXISTS this throws on every construction once the table exists; the
            // error is only logged, so a column added here never reaches an existing table.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_IS_NUMERIC + " INTEGER, " + COLUMN_IS_AVERAGE + " INTEGER, " + COLUMN_ARCHIVE + " INTEGER)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        try {
            // Same pattern as above: after the first run the CREATE fails and is logged.
            myDataBase.execSQL(" CREATE TABLE " + TABLE_SALE_METHODS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_SM_ID_INFO_NOTE + " INTEGER, " + COLUMN_SM_ID_SALE_METHOD + " INTEGER, " + COLUMN_SM_IS_COMPULSORY + " INTEGER)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Full replace of the attributes and of their sale methods ("sale_methods":
     * [{id_sale_method, is_compulsory}]), committed together.
     */
    public void insert(JSONArray infoNotes) throws JSONException {
        // If any JSON read below throws, setTransactionSuccessful is skipped, endTransaction rolls
        // back, the previous rows stay and the JSONException reaches the caller.
        myDataBase.beginTransaction();
        try {
            // Both tables are cleared so that no link row of an attribute missing from the new
            // array is left behind.
            myDataBase.delete(TABLE, null, null);
            myDataBase.delete(TABLE_SALE_METHODS, null, null);
            for (int i = 0; i < infoNotes.length(); i++) {
                JSONObject object = infoNotes.getJSONObject(i);
                // The InfoNote fills the attribute columns, while the raw object is still read
                // below for its sale_methods array.
                InfoNote infoNote = new InfoNote(object);

                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, infoNote.getId());
                values.put(COLUMN_NAME, infoNote.getName());
                // Booleans are stored as 1 or 0, and the readers treat only 1 as true.
                values.put(COLUMN_IS_NUMERIC, infoNote.isNumeric() ? 1 : 0);
                values.put(COLUMN_IS_AVERAGE, infoNote.isAverage() ? 1 : 0);
                values.put(COLUMN_ARCHIVE, infoNote.isArchived() ? 1 : 0);
                myDataBase.insert(TABLE, null, values);

                // optJSONArray gives null when the key is absent or not an array; the attribute is
                // then kept with no sale method links.
                JSONArray saleMethods = object.optJSONArray("sale_methods");
                if (saleMethods == null) continue;
                for (int j = 0; j < saleMethods.length(); j++) {
                    JSONObject saleMethod = saleMethods.getJSONObject(j);
                    ContentValues sm = new ContentValues();
                    sm.put(COLUMN_SM_ID_INFO_NOTE, infoNote.getId());
                    // A missing id_sale_method makes getLong throw and rolls back the whole
                    // replace; a missing is_compulsory is stored as 0.
                    sm.put(COLUMN_SM_ID_SALE_METHOD, saleMethod.getLong("id_sale_method"));
                    sm.put(COLUMN_SM_IS_COMPULSORY, saleMethod.optInt("is_compulsory", 0));
                    myDataBase.insert(TABLE_SALE_METHODS, null, sm);
                }
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }

    /**
     * archived is matched exactly unless it is -1, which returns every attribute. Sorted by name.
     */
    public List<InfoNote> get(int archived) {
        // With where and args left null, the query has no filter and returns every attribute.
        String where = null;
        String[] args = null;
        // For example, get(0) binds "0" and returns only unarchived attributes, while get(-1)
        // skips the filter.
        if (archived != -1) {
            where = COLUMN_ARCHIVE + " = ?";
            args = new String[]{String.valueOf(archived)};
        }
        List<InfoNote> list = new ArrayList<>();
        // Each returned row costs one extra query in generate, so N attributes run N+1 queries.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, where, args, null, null, COLUMN_NAME);
        if (cursor.moveToFirst()) {
            do {
                list.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Returns null when no attribute has this id.
     */
    public InfoNote getInByID(long id) {
        InfoNote infoNote = null;
        // If several rows share the same ID, the attribute comes from the first row the query
        // returns.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst())
            infoNote = generate(cursor);
        cursor.close();
        return infoNote;
    }

    /**
     * The unarchived attributes asked for the sale method, each marked required when it is
     * compulsory there.
     */
    public List<InfoNote> getInBySm(long idSaleMethod) {
        List<InfoNote> list = new ArrayList<>();
        // This is an inner join, so only attributes with a link row for this sale method are
        // returned. Columns 0 to 4 match what generate reads, and IS_COMPULSORY is added at
        // position 5.
        String query = " SELECT i." + COLUMN_ID + ", i." + COLUMN_NAME + ", i." + COLUMN_IS_NUMERIC + ", i." + COLUMN_IS_AVERAGE + ", i." + COLUMN_ARCHIVE + ", ism." + COLUMN_SM_IS_COMPULSORY +
                " FROM " + TABLE + " i, " + TABLE_SALE_METHODS + " ism " +
                " WHERE ism." + COLUMN_SM_ID_INFO_NOTE + " = i." + COLUMN_ID + " AND ism." + COLUMN_SM_ID_SALE_METHOD + " = ? AND i." + COLUMN_ARCHIVE + " = 0 " +
                " ORDER BY i." + COLUMN_NAME;
        Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(idSaleMethod)});
        if (cursor.moveToFirst()) {
            do {
                InfoNote infoNote = generate(cursor);
                // Only a stored 1 marks the attribute as required; 0 or any other value leaves it
                // not required.
                infoNote.setRequired(cursor.getInt(5) == 1);
                list.add(infoNote);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Reads ID, NAME, IS_NUMERIC, IS_AVERAGE and ARCHIVE at positions 0 to 4, and loads the sale
     * methods the attribute is asked for.
     */
    private InfoNote generate(Cursor cursor) {
        // Column 0 is used twice: as the attribute id and as the key for loading its sale methods.
        return new InfoNote(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1, cursor.getInt(3) == 1, cursor.getInt(4) == 1, getSaleMethods(cursor.getLong(0)));
    }

    private ArrayList<SaleMethodInfoNote> getSaleMethods(long idInfoNote) {
        ArrayList<SaleMethodInfoNote> saleMethods = new ArrayList<>();
        // The LEFT JOIN keeps link rows whose sale method has no row in sale_methods; for those
        // rows sm.NAME is NULL and the SaleMethod gets a null name.
        String query = " SELECT ism." + COLUMN_SM_ID_SALE_METHOD + ", sm.NAME, ism." + COLUMN_SM_IS_COMPULSORY +
                " FROM " + TABLE_SALE_METHODS + " ism LEFT JOIN sale_methods sm ON sm.ID = ism." + COLUMN_SM_ID_SALE_METHOD +
                " WHERE ism." + COLUMN_SM_ID_INFO_NOTE + " = ?";
        Cursor cursor = myDataBase.rawQuery(query, new String[]{String.valueOf(idInfoNote)});
        if (cursor.moveToFirst()) {
            do {
                // Every entry is built with true as its first argument, and is_compulsory is true
                // only when it equals 1.
                saleMethods.add(new SaleMethodInfoNote(true, new SaleMethod(cursor.getLong(0), cursor.getString(1)), cursor.getInt(2) == 1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return saleMethods;
    }
}
