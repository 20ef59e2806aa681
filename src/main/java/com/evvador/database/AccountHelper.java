/*
 * Keeps the merchant account as a single JSON text row in the ACCOUNT table. insert replaces that
 * row inside a transaction and then has MerchantAccount reload itself. getGson parses the stored
 * row back into a Gson JsonObject. The class also exposes numeric id constants and option key
 * strings for other code.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.account.MerchantAccount;
import com.evvador.utility.Debug;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public class AccountHelper {
    private static final String TAG = "AccountHelper";

    public static final int RESALER_EVVADOR = 1;
    public static final int RESALER_MONEY30 = 54;
    public static final int AGENCY_ALROTRO = 178;
    public static final int AGENCY_SMILE_AND_PAY = 238;

    public static final String SHARED_NOTE_GESTION = "SHARED_NOTE_GESTION";
    public static final String KITCHEN_DISPLAY_GESTION = "KITCHEN_DISPLAY_GESTION";
    public static final String GLORY_RECYCLER_GESTION = "GLORY_RECYCLER_GESTION";
    public static final String DELIVERECT_GESTION = "DELIVERECT_GESTION";
    public static final String CASHMAG_RECYCLER_GESTION = "CASHMAG_RECYCLER_GESTION";
    public static final String FIDELITY_GESTION = "FIDELITY_GESTION";
    public static final String PMS_GESTION = "PMS_GESTION";
    public static final String RESERVE_GESTION = "RESERVE_GESTION";
    public static final String ORDER_GESTION = "ORDER_GESTION";
    public static final String STOCK_GESTION = "STOCK_GESTION";
    public static final String STOCK_PARTS_GESTION = "STOCK_PARTS_GESTION";
    public static final String ONLINE_ORDER_GESTION = "ONLINE_ORDER_GESTION";
    public static final String CASHLESS_GESTION = "CASHLESS_GESTION";
    public static final String CASHSPEED_RECYCLER_GESTION = "CASHSPEED_RECYCLER_GESTION";
    public static final String CASHKEEPER_RECYCLER_GESTION = "CASHKEEPER_RECYCLER_GESTION";
    public static final String KLIXI_BEAUTY_GESTION = "KLIXI_BEAUTY_GESTION";
    public static final String GEHO_GESTION = "GEHO_GESTION";
    public static final String MOBIP_GESTION = "MOBIP_GESTION";

    private final String TABLE = "ACCOUNT";

    private static final String COLUMN_JSON_DATA = "JSON_VALUE";
    private final SQLiteDatabase myDataBase;

    /**
     * Creates the table on construction, so the helper can be read right after it is built.
     */
    public AccountHelper(_MainDatabaseHelper mainDatabaseHelper) {
        Debug.d(TAG, "AccountHelper is called");
        myDataBase = mainDatabaseHelper.myDataBase;
        initialize();
    }

    /**
     * CREATE TABLE throws SQLException when the table already exists; the exception is logged and
     * the existing row is kept.
     */
    private void initialize() {
        Debug.d(TAG, "initialize() is called");
        try {
            myDataBase.execSQL(" CREATE TABLE "+ TABLE +" ("+COLUMN_JSON_DATA+" TEXT)");
        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Returns an empty JsonObject when no account has been stored. Only the first row is read,
     * which insert keeps as the only one.
     */
    public JsonObject getGson() {
        Debug.d(TAG, "getGson() is called");
        JsonObject gson = new JsonObject();
        Cursor cursor = myDataBase.query(TABLE, new String[] { COLUMN_JSON_DATA }, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            gson = new Gson().fromJson(cursor.getString(0), JsonObject.class);
        }
        cursor.close();
        Debug.d(TAG, "getGson() = " + gson.toString());
        return gson;
    }

    public void insert(final JSONObject account) {
        Debug.d(TAG, "insert() is called");
        // The delete and insert share one transaction, so the table never lacks an account row. If
        // either step throws, endTransaction without setTransactionSuccessful rolls the delete
        // back.
        myDataBase.beginTransaction();
        try {
            myDataBase.delete(TABLE, null, null);
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_JSON_DATA, account.toString());
            myDataBase.insert(TABLE, null, contentValues);
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
        // Runs only after the transaction has ended and no exception propagated, so
        // MerchantAccount reloads from the newly stored JSON.
        MerchantAccount.Companion.getInstance().initialize();
    }

    /**
     * Returns a fixed string and does not touch the database.
     */
    public String getSubscriptionLink() {
        Debug.d(TAG, "getSubscriptionLink() is called");
        return "https://portal.example/login/#!/?continue=%2Fmy%2F";
    }
}
