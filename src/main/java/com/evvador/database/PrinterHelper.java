/*
 * Keeps the device's printers in one SQLite table and turns its rows into MyPrinter objects.
 * insert and update share the columns built by values(); only insert also writes access,
 * activation and origin, so update leaves those three as stored. TYPES is written framed by commas
 * so that havePrinter can match a single type name with LIKE and get() can split the string back
 * into names. The constructor runs CREATE TABLE on every construction, and the SQLException SQLite
 * raises once the table exists is only logged.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.MyPrinter;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Printers set up on this device. TYPES holds the DevicePrinter.DeviceType names the printer
 * prints for, comma separated and comma framed (",Ticket,Prepare,").
 */
public class PrinterHelper {

    private static final String TAG = "PrinterHelper";

    public static final String TABLE = "printers";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_MODEL = "MODEL";
    private static final String COLUMN_ADDRESS = "ADDRESS";
    private static final String COLUMN_CONNECTION = "CONNECTION";
    private static final String COLUMN_ACCESS = "ACCESS";
    private static final String COLUMN_TYPES = "TYPES";
    private static final String COLUMN_ACTIVATED = "ACTIVATED";
    private static final String COLUMN_ORIGIN_ID = "ORIGIN_ID";
    private static final String COLUMN_ID_LOG = "ID_LOG";
    private static final String COLUMN_WIDTH = "WIDTH";
    private static final String COLUMN_COMMAND = "COMMAND";
    private static final String COLUMN_BUZZER = "BUZZER";

    /**
     * get() reads the cursor by position in this order (6 is TYPES, 7 ACTIVATED, 12 BUZZER), so
     * reordering this array breaks how MyPrinter is built there.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_MODEL, COLUMN_ADDRESS, COLUMN_CONNECTION, COLUMN_ACCESS, COLUMN_TYPES,
            COLUMN_ACTIVATED, COLUMN_ORIGIN_ID, COLUMN_ID_LOG, COLUMN_WIDTH, COLUMN_COMMAND, COLUMN_BUZZER};

    private final SQLiteDatabase myDataBase;

    public PrinterHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // The DEFAULT values apply only to columns an insert leaves out; values() always
            // supplies WIDTH, ID_LOG, COMMAND and BUZZER.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_NAME + " TEXT, " + COLUMN_MODEL + " TEXT, " +
                    COLUMN_ADDRESS + " TEXT, " + COLUMN_CONNECTION + " TEXT, " + COLUMN_ACCESS + " TEXT, " + COLUMN_TYPES + " TEXT, " + COLUMN_ACTIVATED + " INTEGER DEFAULT 1, " +
                    COLUMN_ORIGIN_ID + " INTEGER DEFAULT 0, " + COLUMN_ID_LOG + " INTEGER DEFAULT 0, " + COLUMN_WIDTH + " INTEGER DEFAULT 576, " +
                    COLUMN_COMMAND + " TEXT, " + COLUMN_BUZZER + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * The printers in the order they were added; the switched-off ones are left out with
     * onlyActivated.
     */
    public ArrayList<MyPrinter> get(boolean onlyActivated) {
        ArrayList<MyPrinter> printers = new ArrayList<>();
        // AUTOINCREMENT ids only grow, so ordering by _id gives the order in which the printers
        // were added.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, onlyActivated ? COLUMN_ACTIVATED + " = 1" : null, null, null, null, COLUMN_ID);
        if (cursor.moveToFirst()) {
            do {
                ArrayList<String> types = new ArrayList<>();
                if (!cursor.isNull(6)) {
                    // Splitting ",Ticket,Prepare," gives "", "Ticket", "Prepare", because Java's
                    // split drops trailing empty pieces, so only the leading empty piece has to be
                    // skipped.
                    for (String type : Arrays.asList(cursor.getString(6).split(","))) {
                        if (!type.isEmpty()) types.add(type);
                    }
                }
                // ACTIVATED and BUZZER hold 0 or 1 and become booleans by comparing with 1.
                printers.add(new MyPrinter(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        types, cursor.getInt(7) == 1, cursor.getLong(8), cursor.getLong(9), cursor.getInt(10), cursor.getString(11), cursor.getInt(12) == 1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return printers;
    }

    /**
     * Whether a switched-on printer prints this kind of document.
     */
    public boolean havePrinter(DevicePrinter.DeviceType type) {
        // Because the pattern includes the framing commas, a type name that is the start of a
        // longer stored name does not match it.
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID}, COLUMN_ACTIVATED + " = 1 AND " + COLUMN_TYPES + " LIKE ?", new String[]{"%," + type.name() + ",%"}, null, null, null);
        boolean have = cursor.getCount() > 0;
        cursor.close();
        return have;
    }

    /**
     * Writes the settings of the printer (the form's, or the shared printer's over its local copy)
     * over the one with this id, which keeps its access, its switch and its origin.
     */
    public void update(long id, MyPrinter printer) {
        // No check on the row count: an id that matches no row changes nothing and reports
        // nothing.
        myDataBase.update(TABLE, values(printer), COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * A new printer, with its access, its switch and its origin; returns its id.
     */
    public long insert(MyPrinter printer) {
        ContentValues values = values(printer);
        values.put(COLUMN_ACCESS, printer.getAccess());
        values.put(COLUMN_ACTIVATED, printer.isActivated() ? 1 : 0);
        values.put(COLUMN_ORIGIN_ID, printer.getOriginId());
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        return myDataBase.insert(TABLE, null, values);
    }

    /**
     * Stores the switch of the printer; false when it was already so.
     */
    public boolean setActivated(long id, boolean activated) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACTIVATED, activated ? 1 : 0);
        // The ACTIVATED != ? condition makes the update match no row when the printer already has
        // the requested state, so a count of 0 means "unchanged" (or an unknown id) and gives
        // false.
        return myDataBase.update(TABLE, values, COLUMN_ID + " = ? AND " + COLUMN_ACTIVATED + " != ?",
                new String[]{String.valueOf(id), activated ? "1" : "0"}) > 0;
    }

    private ContentValues values(MyPrinter printer) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, printer.getName());
        values.put(COLUMN_MODEL, printer.getModel());
        values.put(COLUMN_ADDRESS, printer.getAddress());
        values.put(COLUMN_CONNECTION, printer.getConnection());
        // Starting with "," and appending "Name," per type yields ",Ticket,Prepare," for those two
        // types and "," for none; the names follow the enum's declaration order.
        StringBuilder types = new StringBuilder(",");
        for (DevicePrinter.DeviceType type : DevicePrinter.DeviceType.values()) {
            if (printer.isType(type))
                types.append(type.name()).append(",");
        }
        values.put(COLUMN_TYPES, types.toString());
        values.put(COLUMN_ID_LOG, printer.idLog);
        values.put(COLUMN_WIDTH, printer.width);
        // A printer whose JSON has no "command" is stored with MyPrinter.COMMAND_ESC_POS.
        values.put(COLUMN_COMMAND, printer.getJSONObject().optString("command", MyPrinter.COMMAND_ESC_POS));
        values.put(COLUMN_BUZZER, printer.isBuzzer() ? 1 : 0);
        return values;
    }

    public void delete(long id) {
        myDataBase.delete(TABLE, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }
}
