/*
 * Mirrors the server's sale methods in one table. insert() replaces them all from a JSON array
 * inside a transaction. Every read builds SaleMethod objects through generate(), which takes its
 * values by position from the COLUMNS projection. The billing, order and closing-day flags are not
 * passed into SaleMethod; getEnabledInBilling() and getEnabledInOrder() use them only to filter,
 * and both always exclude archived rows. hasSmKeyboard() and hasSmKitchLevel() answer by counting
 * matching active rows.
 */
package com.evvador.database.datas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.SaleMethod;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sale methods in sale_methods. ENABLE_BILLING marks those offered at the till, ENABLE_ORDER
 * those offered for orders, ENABLE_CLOSING_DAY those whose open notes do not block closing the
 * service.
 */
public class SaleMethodHelper {

    private static final String TAG = "SaleMethodHelper";

    public static final String TABLE = _MainDatabaseHelper.SALE_METHODS;

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_COLOR = "COLOR";
    private static final String COLUMN_ID_KEYBOARD_INFO = "ID_KEYBOARD_INFO";
    private static final String COLUMN_KITCHEN_LEVEL = "KITCHEN_LEVEL";
    private static final String COLUMN_ENABLE_DELIVERY = "ENABLE_DELIVERY";
    private static final String COLUMN_ENABLE_CLOSING_DAY = "ENABLE_CLOSING_DAY";
    private static final String COLUMN_ENABLE_BILLING = "ENABLE_BILLING";
    private static final String COLUMN_ENABLE_ORDER = "ENABLE_ORDER";
    private static final String COLUMN_ARCHIVE = "ARCHIVE";

    /**
     * generate() reads these by position.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_COLOR, COLUMN_ID_KEYBOARD_INFO, COLUMN_KITCHEN_LEVEL, COLUMN_ENABLE_DELIVERY, COLUMN_ARCHIVE};

    private final SQLiteDatabase myDataBase;

    public SaleMethodHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // The column defaults match the fallbacks of insert(): billing on, and every other
            // flag and level at 0. On a second construction the CREATE throws, and the
            // SQLException is only logged.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_COLOR + " TEXT, " +
                    COLUMN_ID_KEYBOARD_INFO + " INTEGER DEFAULT 0, " + COLUMN_KITCHEN_LEVEL + " INTEGER DEFAULT 0, " + COLUMN_ENABLE_DELIVERY + " INTEGER DEFAULT 0, " +
                    COLUMN_ENABLE_CLOSING_DAY + " INTEGER DEFAULT 0, " + COLUMN_ENABLE_BILLING + " INTEGER DEFAULT 1, " + COLUMN_ENABLE_ORDER + " INTEGER DEFAULT 0, " + COLUMN_ARCHIVE + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Positions are 0 ID, 1 NAME, 2 COLOR, 3 ID_KEYBOARD_INFO, 4 KITCHEN_LEVEL, 5 ENABLE_DELIVERY
     * and 6 ARCHIVE. Both flags are true only for a stored 1.
     */
    private SaleMethod generate(Cursor c) {
        return new SaleMethod(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4), c.getInt(5) == 1, c.getInt(6) == 1);
    }

    private List<SaleMethod> getList(String where, String[] args) {
        List<SaleMethod> list = new ArrayList<>();
        // Ordering by _id keeps the order of the array given to the last insert().
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, where, args, null, null, "_id");
        if (cursor.moveToFirst()) {
            do {
                list.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Returns null when no sale method has this id; archived ones are returned too.
     */
    public SaleMethod get(long id) {
        SaleMethod saleMethod = null;
        // The id is bound as a string argument. Because ID has INTEGER affinity, SQLite still
        // compares it as a number.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst())
            saleMethod = generate(cursor);
        cursor.close();
        return saleMethod;
    }

    /**
     * archived is matched exactly (0 active, 1 archived), -1 returns them all.
     */
    public List<SaleMethod> getAll(int archived) {
        // Any value other than -1 is bound as given. A value such as 2 therefore returns only rows
        // that hold that exact ARCHIVE value.
        if (archived == -1)
            return getList(null, null);
        return getList(COLUMN_ARCHIVE + " = ?", new String[]{String.valueOf(archived)});
    }

    public List<SaleMethod> getEnabledInBilling() {
        // Both parts of the filter are literals, so no arguments are bound. A method that is
        // billing-enabled but archived is left out.
        return getList(COLUMN_ARCHIVE + " = 0 AND " + COLUMN_ENABLE_BILLING + " = 1", null);
    }

    public List<SaleMethod> getEnabledInOrder() {
        return getList(COLUMN_ARCHIVE + " = 0 AND " + COLUMN_ENABLE_ORDER + " = 1", null);
    }

    /**
     * Whether an active sale method types a note attribute on the home keypad.
     */
    public boolean hasSmKeyboard() {
        // ID_KEYBOARD_INFO holds the server's "id_keyboard_attribute". A value of 0, the default
        // when the key is absent, counts as no keypad attribute.
        return count(COLUMN_ARCHIVE + " = 0 AND " + COLUMN_ID_KEYBOARD_INFO + " > 0") > 0;
    }

    /**
     * Whether an active sale method sends its notes to the kitchen level by level.
     */
    public boolean hasSmKitchLevel() {
        return count(COLUMN_ARCHIVE + " = 0 AND " + COLUMN_KITCHEN_LEVEL + " = 2") > 0;
    }

    /**
     * Counts by reading the matching rows and taking the cursor size rather than running COUNT(*);
     * the result is the same.
     */
    private int count(String where) {
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID}, where, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Full replace, committed together: an entry that cannot be read keeps the previous sale
     * methods and the JSONException reaches the caller.
     */
    public void insert(JSONArray saleMethods) throws JSONException {
        myDataBase.beginTransaction();
        try {
            myDataBase.delete(TABLE, null, null);
            for (int i = 0; i < saleMethods.length(); i++) {
                JSONObject sm = saleMethods.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, sm.getLong("id"));
                values.put(COLUMN_NAME, sm.getString("name"));
                // isNull is true both for a missing key and for a JSON null, so either case stores
                // SQL NULL instead of a text value.
                values.put(COLUMN_COLOR, sm.isNull("color") ? null : sm.optString("color"));
                values.put(COLUMN_ID_KEYBOARD_INFO, sm.optLong("id_keyboard_attribute", 0));
                values.put(COLUMN_KITCHEN_LEVEL, sm.optInt("kitchen_level", 0));
                values.put(COLUMN_ENABLE_DELIVERY, sm.optInt("enable_delivery", 0));
                values.put(COLUMN_ENABLE_CLOSING_DAY, sm.optInt("enable_closing_day", 0));
                // Billing falls back to 1 when the key is absent, so a sale method is offered at
                // the till unless the server sends 0.
                values.put(COLUMN_ENABLE_BILLING, sm.optInt("enable_billing", 1));
                values.put(COLUMN_ENABLE_ORDER, sm.optInt("enable_order", 0));
                values.put(COLUMN_ARCHIVE, sm.optInt("archive", 0));
                myDataBase.insert(TABLE, null, values);
            }
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
