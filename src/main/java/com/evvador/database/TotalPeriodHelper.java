package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database.shared_tickets.NoteTVAHelper;
import com.evvador.database.shared_tickets.TicketHelper;
import com.evvador.datas.TotalPeriod;
import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.datas.taxes.Tax;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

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
        return query(where, args.toArray(new String[0]));
    }

    private ArrayList<TotalPeriod> query(String where, String... args) {
        ArrayList<TotalPeriod> list = new ArrayList<>();
        Cursor cursor = myDataBase.query(TABLE, COLUMNS, where, args, null, null, COLUMN_DATE + ", " + COLUMN_ID);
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
        return getTaxes(myDataBase.query(TABLE_TAXES, new String[]{"_id", "N_LINE", "ID_TVA", "N_TVA", "RATE", "TOTAL_HT", "TOTAL_TVA", "TOTAL_TTC", "TOTAL_DISCOUNT"},
                COLUMN_T_ID_TOTAL_PERIOD + " = ?", new String[]{String.valueOf(idTotalPeriod)}, null, null, "RATE"));
    }

    /**
     * The taxes of a cursor on the columns _id, N_LINE, ID_TVA, N_TVA, RATE, TOTAL_HT, TOTAL_TVA, TOTAL_TTC, TOTAL_DISCOUNT.
     */
    private static ArrayList<NoteTaxe> getTaxes(Cursor cursor) {
        ArrayList<NoteTaxe> taxes = new ArrayList<>();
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
     * Closes the day of date (yyyy-MM-dd): its total, from the tickets of that service date (the signatures of the
     * first and last) and their tax lines, is stored. When it is the first day closed in a new month (a new year), the
     * total of the month (the year) that ended is summed from its days (its months) and stored, and the month's fiscal
     * archive written.
     */
    public void closeDay(String date) {
        TotalPeriod last = getLast(TotalPeriod.TYPE_DAILY);
        String tickets = " FROM " + TicketHelper.TABLE + " WHERE SERVICE_DATE = ?";
        Cursor c = myDataBase.rawQuery(" SELECT COUNT(*), TOTAL(TOTAL_TTC), TOTAL(TOTAL_HT), TOTAL(ABS(TOTAL_TTC)), (SELECT SIGNATURE" + tickets + " ORDER BY _id LIMIT 1)," +
                " (SELECT SIGNATURE" + tickets + " ORDER BY _id DESC LIMIT 1)" + tickets, new String[]{date, date, date});
        c.moveToFirst();
        TotalPeriod day = new TotalPeriod(TotalPeriod.ID_UNKNOW, TotalPeriod.TYPE_DAILY, Calendar.getInstance(), TotalPeriod.DAY + date, c.getInt(0), c.getFloat(1), c.getFloat(2), c.getFloat(3),
                getTaxes(myDataBase.rawQuery(" SELECT 0, 0, ID_TVA, N_TVA, RATE, TOTAL(TOTAL_HT), TOTAL(TOTAL_TVA), TOTAL(TOTAL_TTC), TOTAL(TOTAL_DISCOUNT) FROM " + NoteTVAHelper.TABLE +
                        " WHERE ID_NOTE IN (SELECT _id" + tickets + ") GROUP BY RATE ORDER BY RATE", new String[]{date})));
        day.setFirstSignature(c.getString(4));
        day.setLastSignature(c.getString(5));
        c.close();
        insert(day);

        String month = last == null ? date : last.getPeriod().substring(TotalPeriod.DAY.length(), TotalPeriod.DAY.length() + 7);
        if (!date.startsWith(month)) {
            TotalPeriod total = sum(TotalPeriod.DAY + month, TotalPeriod.TYPE_MONTHLY, TotalPeriod.MONTH + month);
            myDataBase.execSQL(" UPDATE " + TABLE + " SET " + COLUMN_ID_ARCHIVE + " = ? WHERE " + COLUMN_ID + " = ?",
                    new Object[]{MyApplication.getInstance().getDatabase().archiveHelper.insert(total), total.getId()});
            if (!date.startsWith(month.substring(0, 4)))
                sum(TotalPeriod.MONTH + month.substring(0, 4), TotalPeriod.TYPE_YEARLY, TotalPeriod.YEAR + month.substring(0, 4));
        }
    }

    /**
     * Stores the total of period (codeEvent) summed with TotalPeriod.fromArray from the stored totals whose period
     * starts with of, from the first signature of the first to the last signature of the last.
     */
    private TotalPeriod sum(String of, int codeEvent, String period) {
        ArrayList<TotalPeriod> totals = query(COLUMN_PERIOD + " LIKE ?", of + "%");
        TotalPeriod total = TotalPeriod.fromArray(totals, Calendar.getInstance(), period, codeEvent);
        total.setFirstSignature(totals.get(0).getFirstSignature());
        total.setLastSignature(totals.get(totals.size() - 1).getLastSignature());
        insert(total);
        return total;
    }

    private TotalPeriod getLast(int codeEvent) {
        ArrayList<TotalPeriod> last = query(COLUMN_ID + " = (SELECT MAX(" + COLUMN_ID + ") FROM " + TABLE + " WHERE " + COLUMN_CODE_EVENT + " = ?)", String.valueOf(codeEvent));
        return last.isEmpty() ? null : last.get(0);
    }

    /**
     * Stores the total and its taxes. Its cumulative totals carry on those of the previous total of its code (TTC and
     * absolute), and its signature is chained to that total's as the NF525 signatures are: taxes, TTC, cumulative and
     * perpetual totals in cents, date (yyyyMMddHHmmss), period, "N" for the first of its code or "O" after, and the
     * previous signature. Its id is set on it.
     */
    public void insert(TotalPeriod total) {
        TotalPeriod previous = getLast(total.getCodeEvent());
        total.setCumulTotal((previous == null ? 0 : previous.getCumulTotal()) + total.getTotalTTC());
        total.setCumulTotalPerpetual((previous == null ? 0 : previous.getCumulTotalPerpetual()) + total.getTotalAbsolute());
        total.setDatePeriod(total.getPeriod().substring(TotalPeriod.DAY.length()));
        total.setSignature(NoteSignatureHelper.sign(total.getTaxesString() + "," + Math.round(total.getTotalTTC() * 100) + "," + Math.round(total.getCumulTotal() * 100) + "," +
                Math.round(total.getCumulTotalPerpetual() * 100) + "," + TotalPeriod.signatureDateFormat.format(total.getCalendar().getTime()) + "," + total.getPeriod() + "," +
                (previous == null ? "N," : "O," + previous.getSignature())));

        ContentValues values = new ContentValues();
        values.put(COLUMN_CODE_EVENT, total.getCodeEvent());
        values.put(COLUMN_PERIOD, total.getPeriod());
        values.put(COLUMN_DATE, total.getDate());
        values.put(COLUMN_COUNT, total.getCount());
        values.put(COLUMN_TOTAL_TTC, total.getTotalTTC());
        values.put(COLUMN_TOTAL_HT, total.getTotalHT());
        values.put(COLUMN_TOTAL_ABSOLUTE, total.getTotalAbsolute());
        values.put(COLUMN_CUMUL_TOTAL, total.getCumulTotal());
        values.put(COLUMN_CUMUL_TOTAL_PERPETUAL, total.getCumulTotalPerpetual());
        values.put(COLUMN_ID_ARCHIVE, total.getIdArchive());
        values.put(COLUMN_DATE_PERIOD, total.getDatePeriod());
        values.put(COLUMN_SIGNATURE, total.getSignature());
        values.put(COLUMN_FIRST_SIGNATURE, total.getFirstSignature());
        values.put(COLUMN_LAST_SIGNATURE, total.getLastSignature());
        total.setId(myDataBase.insert(TABLE, null, values));
        for (NoteTaxe tax : total.getTaxes())
            myDataBase.execSQL(" INSERT INTO " + TABLE_TAXES + " (" + COLUMN_T_ID_TOTAL_PERIOD + ", N_LINE, ID_TVA, N_TVA, RATE, TOTAL_HT, TOTAL_TVA, TOTAL_TTC, TOTAL_DISCOUNT)" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{total.getId(), tax.getLine(), tax.getTvaRate().getId(), tax.getTvaRate().getName(),
                    tax.getTvaRate().getPercent(), tax.getTotalHT(), tax.getTotalTVA(), tax.getTotalTTC(), tax.getTotalDiscount()});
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
