package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.TotalPeriod;
import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.datas.taxes.Tax;
import com.evvador.utility.Debug;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Signed totals of the closed periods (NF525: day, month, year) with their tax breakdown, in
 * nf525_total_periods and nf525_total_periods_taxes. SYNCHRONIZED = 1 once the server accepted
 * the total.
 */
public class TotalPeriodHelper {

    private static final String TAG = "TotalPeriodHelper";

    public static final String TABLE = "nf525_total_periods";
    public static final String TABLE_TAXES = "nf525_total_periods_taxes";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_CODE_EVENT = "CODE_EVENT";
    private static final String COLUMN_PERIOD = "PERIOD";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_COUNT = "COUNT";
    private static final String COLUMN_TOTAL_TTC = "TOTAL_TTC";
    private static final String COLUMN_TOTAL_HT = "TOTAL_HT";
    private static final String COLUMN_TOTAL_ABSOLUTE = "TOTAL_ABSOLUTE";
    private static final String COLUMN_CUMUL_TOTAL = "CUMUL_TOTAL";
    private static final String COLUMN_CUMUL_TOTAL_PERPETUAL = "CUMUL_TOTAL_PERPETUAL";
    private static final String COLUMN_ID_ARCHIVE = "ID_ARCHIVE";
    private static final String COLUMN_DATE_PERIOD = "DATE_PERIOD";
    private static final String COLUMN_SIGNATURE = "SIGNATURE";
    private static final String COLUMN_FIRST_SIGNATURE = "FIRST_SIGNATURE";
    private static final String COLUMN_LAST_SIGNATURE = "LAST_SIGNATURE";
    private static final String COLUMN_SYNCHRONIZED = "SYNCHRONIZED";

    private static final String COLUMN_T_ID_TOTAL_PERIOD = "ID_TOTAL_PERIOD";

    /**
     * generate() reads these by position.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_CODE_EVENT, COLUMN_PERIOD, COLUMN_DATE, COLUMN_COUNT, COLUMN_TOTAL_TTC, COLUMN_TOTAL_HT,
            COLUMN_TOTAL_ABSOLUTE, COLUMN_CUMUL_TOTAL, COLUMN_CUMUL_TOTAL_PERPETUAL, COLUMN_ID_ARCHIVE, COLUMN_DATE_PERIOD, COLUMN_SIGNATURE,
            COLUMN_FIRST_SIGNATURE, COLUMN_LAST_SIGNATURE};

    private final SQLiteDatabase myDataBase;

    public TotalPeriodHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_CODE_EVENT + " INTEGER, " + COLUMN_PERIOD + " TEXT, " +
                    COLUMN_DATE + " TEXT, " + COLUMN_COUNT + " INTEGER, " + COLUMN_TOTAL_TTC + " REAL, " + COLUMN_TOTAL_HT + " REAL, " + COLUMN_TOTAL_ABSOLUTE + " REAL, " +
                    COLUMN_CUMUL_TOTAL + " REAL, " + COLUMN_CUMUL_TOTAL_PERPETUAL + " REAL, " + COLUMN_ID_ARCHIVE + " INTEGER DEFAULT -1, " + COLUMN_DATE_PERIOD + " TEXT, " +
                    COLUMN_SIGNATURE + " TEXT, " + COLUMN_FIRST_SIGNATURE + " TEXT, " + COLUMN_LAST_SIGNATURE + " TEXT, " + COLUMN_SYNCHRONIZED + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        try {
            myDataBase.execSQL(" CREATE TABLE " + TABLE_TAXES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_T_ID_TOTAL_PERIOD + " INTEGER, N_LINE INTEGER, ID_TVA INTEGER, N_TVA TEXT, RATE REAL, " +
                    "TOTAL_HT REAL, TOTAL_TVA REAL, TOTAL_TTC REAL, TOTAL_DISCOUNT REAL)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * The totals in date order. synchronised selects those already sent (true) or not yet
     * (false); dateFrom and dateTo (yyyy-MM-dd HH:mm:ss, inclusive) bound DATE when not null.
     */
    public ArrayList<TotalPeriod> get(boolean synchronised, String dateFrom, String dateTo) {
        String where = COLUMN_SYNCHRONIZED + " = ?";
        List<String> args = new ArrayList<>();
        args.add(synchronised ? "1" : "0");
        if (dateFrom != null) {
            where += " AND " + COLUMN_DATE + " >= ?";
            args.add(dateFrom);
        }
        if (dateTo != null) {
            where += " AND " + COLUMN_DATE + " <= ?";
            args.add(dateTo);
        }
        ArrayList<TotalPeriod> list = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, where, args.toArray(new String[0]), null, null, COLUMN_DATE + ", " + COLUMN_ID);
        if (cursor.moveToFirst()) {
            do {
                list.add(generate(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    private TotalPeriod generate(Cursor c) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(TotalPeriod.dateFormat.parse(c.getString(3)));
        } catch (ParseException | NullPointerException e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        TotalPeriod totalPeriod = new TotalPeriod(c.getLong(0), c.getInt(1), calendar, c.getString(2), c.getInt(4), c.getFloat(5), c.getFloat(6), c.getFloat(7), getTaxes(c.getLong(0)));
        totalPeriod.setCumulTotal(c.getFloat(8));
        totalPeriod.setCumulTotalPerpetual(c.getFloat(9));
        totalPeriod.setIdArchive(c.getLong(10));
        totalPeriod.setDatePeriod(c.getString(11));
        totalPeriod.setSignature(c.getString(12));
        totalPeriod.setFirstSignature(c.getString(13));
        totalPeriod.setLastSignature(c.getString(14));
        return totalPeriod;
    }

    private ArrayList<NoteTaxe> getTaxes(long idTotalPeriod) {
        ArrayList<NoteTaxe> taxes = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE_TAXES, new String[]{"_id", "N_LINE", "ID_TVA", "N_TVA", "RATE", "TOTAL_HT", "TOTAL_TVA", "TOTAL_TTC", "TOTAL_DISCOUNT"},
                COLUMN_T_ID_TOTAL_PERIOD + " = ?", new String[]{String.valueOf(idTotalPeriod)}, null, null, "RATE");
        if (cursor.moveToFirst()) {
            do {
                taxes.add(new NoteTaxe(cursor.getLong(0), cursor.getInt(1), null, "", new Tax(cursor.getLong(2), cursor.getString(3), cursor.getFloat(4)),
                        cursor.getFloat(5), cursor.getFloat(6), cursor.getFloat(7), cursor.getFloat(8)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return taxes;
    }

    /**
     * Marks the total with this local id as accepted by the server.
     */
    public void setSync(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SYNCHRONIZED, 1);
        myDataBase.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }
}
