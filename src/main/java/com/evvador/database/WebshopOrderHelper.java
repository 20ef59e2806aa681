/*
 * Keeps a local copy of webshop orders, one row per server order id, holding the reference, the
 * date, the order-level id and the order's text form in JSON. insert writes over an existing row,
 * or adds one.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.Order;
import com.evvador.utility.Debug;

import org.json.JSONException;

/**
 * Local copy of the webshop orders received from the server, one row per order id.
 */
public class WebshopOrderHelper {

    private static final String TAG = "WebshopOrderHelper";

    public static final String TABLE = "webshop_orders";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_REFERENCE = "REFERENCE";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_ID_ORDER_LEVEL = "ID_ORDER_LEVEL";
    private static final String COLUMN_JSON = "JSON";

    private final SQLiteDatabase myDataBase;

    public WebshopOrderHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // If the table already exists, SQLException is caught and logged, and the stored
            // orders stay.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_REFERENCE + " TEXT, " + COLUMN_DATE + " TEXT, " + COLUMN_ID_ORDER_LEVEL + " INTEGER, " + COLUMN_JSON + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Writes the order over the row holding the same order id, or adds a row.
     */
    public void insert(Order order) throws JSONException {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, order.getId());
        values.put(COLUMN_REFERENCE, order.getReference());
        values.put(COLUMN_DATE, order.getDate());
        // An order without a level stores SQL NULL, so getOrderLevel().getId() is only called when
        // a level is set.
        if (order.getOrderLevel() != null)
            values.put(COLUMN_ID_ORDER_LEVEL, order.getOrderLevel().getId());
        else
            values.putNull(COLUMN_ID_ORDER_LEVEL);
        // The JSON column holds whatever order.toString() returns.
        values.put(COLUMN_JSON, order.toString());

        // update returns the number of rows it changed. 0 means no row has this ID yet, so a new
        // row is inserted. Several rows with the same ID would all be overwritten.
        if (myDataBase.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(order.getId())}) == 0)
            myDataBase.insert(TABLE, null, values);
    }
}
