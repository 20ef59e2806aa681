package com.evvador.database.datas;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database.PermissionHelper;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.logs.UserLog;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Operators of the till in logs. Each one carries the profile of ProfileHelper's table, with the
 * permissions PermissionHelper's table grants that profile.
 */
public class OperatorHelper {

    private static final String TAG = "OperatorHelper";

    public static final String TABLE = _MainDatabaseHelper.LOGS;

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_FIRSTNAME = "FIRSTNAME";
    private static final String COLUMN_LASTNAME = "LASTNAME";
    private static final String COLUMN_CODE = "CODE";
    private static final String COLUMN_REFERENCE = "REFERENCE";
    private static final String COLUMN_ID_PROFILE = "ID_PROFILE";
    private static final String COLUMN_ARCHIVE = "ARCHIVE";

    /**
     * The super-admin row (UserLog's maintenance operator) is only read by id.
     */
    private static final long SUPER_ADMIN_ID = -999L;

    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_FIRSTNAME, COLUMN_LASTNAME, COLUMN_CODE, COLUMN_REFERENCE, COLUMN_ID_PROFILE};

    private final SQLiteDatabase myDataBase;

    public OperatorHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_FIRSTNAME + " TEXT, " + COLUMN_LASTNAME + " TEXT, " +
                    COLUMN_CODE + " TEXT, " + COLUMN_REFERENCE + " TEXT, " + COLUMN_ID_PROFILE + " INTEGER, " + COLUMN_ARCHIVE + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    private UserLog generate(Cursor c) {
        return new UserLog(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), getProfile(c.getLong(5)));
    }

    /**
     * The profile with its permissions; an unknown profile gives no permission.
     */
    private UserLog.Profile getProfile(long idProfile) {
        String name = null;
        Cursor cursor = myDataBase.query(ProfileHelper.TABLE, new String[]{"NAME"}, "ID = ?", new String[]{String.valueOf(idProfile)}, null, null, null);
        if (cursor.moveToFirst())
            name = cursor.getString(0);
        cursor.close();

        ArrayList<Integer> permissions = new ArrayList<>();
        cursor = myDataBase.query(PermissionHelper.TABLE, new String[]{"ID_PERMISSION"}, "ID_PROFILE = ?", new String[]{String.valueOf(idProfile)}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                permissions.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return new UserLog.Profile(idProfile, name, permissions);
    }

    /**
     * Returns null when no operator has this id; archived operators are returned too, so old
     * notes keep their operator.
     */
    public UserLog get(long id) {
        UserLog log = null;
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst())
            log = generate(cursor);
        cursor.close();
        return log;
    }

    /**
     * The active operators by name, the super-admin row left out.
     */
    public List<UserLog> get() {
        List<UserLog> list = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_ARCHIVE + " = 0 AND " + COLUMN_ID + " != ?", new String[]{String.valueOf(SUPER_ADMIN_ID)}, null, null, COLUMN_FIRSTNAME + ", " + COLUMN_LASTNAME);
        if (cursor.moveToFirst()) {
            do {
                list.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * The active operator whose badge has this reference, or null.
     */
    public UserLog getByReference(String reference) {
        UserLog log = null;
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, COLUMN_REFERENCE + " = ? AND " + COLUMN_ARCHIVE + " = 0", new String[]{reference}, null, null, null);
        if (cursor.moveToFirst())
            log = generate(cursor);
        cursor.close();
        return log;
    }

    /**
     * Whether an active operator logs in with a badge.
     */
    public boolean hasUserWithReference() {
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_ID}, COLUMN_REFERENCE + " IS NOT NULL AND " + COLUMN_REFERENCE + " != '' AND " + COLUMN_ARCHIVE + " = 0", null, null, null, null);
        boolean has = cursor.getCount() > 0;
        cursor.close();
        return has;
    }
}
