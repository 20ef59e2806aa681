package com.evvador.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.TotalPeriod;
import com.evvador.utility.Debug;

/**
 * Fiscal archives (NF525) of closed periods. PERIOD reads 'D-', 'M-' or 'Y-' followed by the
 * period date, for example 'M-2023-07'; SYNCHRONIZED = 1 once the archive reached the server.
 */
public class ArchiveHelper {

    private static final String TAG = "ArchiveHelper";

    public static final String TABLE = "nf525_fisc_archives";

    private final SQLiteDatabase myDataBase;

    public ArchiveHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, PERIOD TEXT, DATE TEXT, ID_TOTAL_PERIOD INTEGER, SIGNATURE TEXT, SYNCHRONIZED INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Writes the archive of a stored total: its period, date, id and signature. Returns the archive's id.
     */
    public long insert(TotalPeriod total) {
        ContentValues values = new ContentValues();
        values.put("PERIOD", total.getPeriod());
        values.put("DATE", total.getDate());
        values.put("ID_TOTAL_PERIOD", total.getId());
        values.put("SIGNATURE", total.getSignature());
        return myDataBase.insert(TABLE, null, values);
    }
}
