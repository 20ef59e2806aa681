package com.evvador.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.LicenceManager;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;

/**
 * The cash fund: the money in the till for the service in progress. It starts from the opening
 * amount (the daily amount of the settings, or what the previous service closed with when the
 * fund is carried over) and follows the cash movements of nf_payments over the service date.
 */
public class CashFundHelper {

    private static final String TAG = "CashFundHelper";

    /**
     * The means that put money in or take it out of the till: cash, the coin acceptor and the
     * change it gives back.
     */
    private static final long[] CASH_MEANS = {MovementConstant.CASH, MovementConstant.COIN_ACCEPTOR, MovementConstant.CHANGE_COIN_ACCEPTOR};

    private final Context context;
    private final SQLiteDatabase myDataBase;

    public CashFundHelper(Context context, _MainDatabaseHelper base) {
        this.context = context;
        this.myDataBase = base.myDataBase;
    }

    /**
     * The cash fund is followed only with the licence option and the setting on.
     */
    public static boolean isEnable(Context context) {
        return LicenceManager.hasCashFlowManagement(context)
                && LocalPreferenceManager.getInstance(context).getBoolean(LocalPreferenceConstant.CASHFLOW, false);
    }

    /**
     * Money in the till now: the opening amount plus every cash movement of the service.
     */
    public double get() {
        return getOpening() + getSum(CASH_MEANS);
    }

    /**
     * The opening amount plus the movements of one payment mean over the service, for example
     * get(-9) for what the coin acceptor holds.
     */
    public double get(long idPaymentMean) {
        return getOpening() + getSum(new long[]{idPaymentMean});
    }

    /**
     * With the fund carried over, what the last closed service ended with; otherwise the daily
     * amount set in the settings (0 when unset or unreadable).
     */
    private double getOpening() {
        if (LocalPreferenceManager.getInstance(context).getBoolean(LocalPreferenceConstant.CASHFLOW_REPORT, false)) {
            double opening = 0;
            Cursor cursor = myDataBase.query(ServiceHelper.TABLE, new String[]{ServiceHelper.COLUMN_CASH_FLOW_END}, ServiceHelper.COLUMN_OPENED + " = 0", null, null, null, ServiceHelper.COLUMN_ID + " DESC", "1");
            if (cursor.moveToFirst())
                opening = cursor.getDouble(0);
            cursor.close();
            return opening;
        }
        try {
            return Double.parseDouble(LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.CASHFLOW_DAILY, "0").replace(",", "."));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sum of the movements of the given means over the date of the service in progress; 0
     * without an opened service.
     */
    private double getSum(long[] idPaymentMeans) {
        String serviceDate = null;
        Cursor cursor = myDataBase.query(ServiceHelper.TABLE, new String[]{ServiceHelper.COLUMN_DATE}, ServiceHelper.COLUMN_OPENED + " = 1", null, null, null, ServiceHelper.COLUMN_ID + " DESC", "1");
        if (cursor.moveToFirst())
            serviceDate = cursor.getString(0);
        cursor.close();
        if (serviceDate == null)
            return 0;

        StringBuilder in = new StringBuilder();
        String[] args = new String[idPaymentMeans.length + 1];
        args[0] = serviceDate;
        for (int i = 0; i < idPaymentMeans.length; i++) {
            in.append(i == 0 ? "?" : ", ?");
            args[i + 1] = String.valueOf(idPaymentMeans[i]);
        }
        double sum = 0;
        cursor = myDataBase.rawQuery(" SELECT SUM(AMOUNT * QUANTITY) FROM " + CashFlowHelper.TABLE + " WHERE SERVICE_DATE = ? AND ID_PAYMENT_MEAN IN (" + in + ") ", args);
        if (cursor.moveToFirst())
            sum = cursor.getDouble(0);
        cursor.close();
        return sum;
    }
}
