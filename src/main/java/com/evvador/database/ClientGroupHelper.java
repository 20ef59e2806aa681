/*
 * Stores client groups with their server ID, name, discount and archive flag, and reads them back
 * as Group objects through generate(), whose positions follow COLUMNS. Lookup by id never returns
 * null, and the list leaves out archived groups unless asked for them.
 */
package com.evvador.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.clients.Group;
import com.evvador.utility.Debug;

import java.util.ArrayList;

/**
 * Client groups (clients.ID_GROUP points to their ID).
 */
public class ClientGroupHelper {

    private static final String TAG = "ClientGroupHelper";

    public static final String TABLE = "clients_groups";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_DISCOUNT = "DISCOUNT";
    private static final String COLUMN_ARCHIVE = "ARCHIVE";

    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_DISCOUNT, COLUMN_ARCHIVE};

    private final SQLiteDatabase myDataBase;

    public ClientGroupHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // DISCOUNT and ARCHIVE default to 0, so a row inserted without them counts as no
            // discount and not archived; an existing table makes the CREATE throw, which is
            // logged.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_DISCOUNT + " INTEGER DEFAULT 0, " + COLUMN_ARCHIVE + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    private Group generate(Cursor c) {
        return new Group(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3));
    }

    /**
     * Without withGroup, or when the group is not stored, only the id is known (no name, no
     * discount), as in a client read from JSON.
     */
    public Group get(long id, boolean withGroup) {
        Group group = null;
        if (withGroup) {
            Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToFirst())
                group = generate(cursor);
            cursor.close();
        }
        // The fallback Group carries only the id, with a null name and 0 for discount and archive,
        // so callers need no null check.
        return group != null ? group : new Group(id, null, 0, 0);
    }

    /**
     * The groups by name; archived ones only with archived.
     */
    public ArrayList<Group> get(boolean archived) {
        ArrayList<Group> list = new ArrayList<>();
        // With archived true the selection is null and every group is returned; rows are sorted by
        // NAME as SQLite compares text.
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, archived ? null : COLUMN_ARCHIVE + " = 0", null, null, null, COLUMN_NAME);
        if (cursor.moveToFirst()) {
            do {
                list.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }
}
