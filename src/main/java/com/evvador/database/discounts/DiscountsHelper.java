/*
 * Holds the discounts received from the server in one table. Through insert() only, it also fills
 * the product and rubric links of DiscountProductRubricHelper. Each discount row keeps the
 * extracted name, value and dates next to the whole server object, stored as JSON text.
 */
package com.evvador.database.discounts;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.utility.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Active discounts received from /discounts. The products and rubrics each discount targets are
 * written to DiscountProductRubricHelper's table.
 */
public class DiscountsHelper {

    private static final String TAG = "DiscountsHelper";

    public static final String TABLE = "discounts";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_VALUE = "VALUE";
    private static final String COLUMN_DATE_START = "DATE_START";
    private static final String COLUMN_DATE_END = "DATE_END";
    private static final String COLUMN_JSON = "JSON";

    private final Context context;
    private final SQLiteDatabase myDataBase;

    public DiscountsHelper(Context context, _MainDatabaseHelper base) {
        this.context = context;
        this.myDataBase = base.myDataBase;
        try {
            // A repeated CREATE on an existing table throws; the SQLException is logged and the
            // rows stay.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_VALUE + " REAL, " + COLUMN_DATE_START + " TEXT, " + COLUMN_DATE_END + " TEXT, " + COLUMN_JSON + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Full replace of the discounts and of their product and rubric links, committed together.
     * A discount without "products" or "rubrics" gets no link row of that kind.
     */
    public void insert(JSONArray discounts) throws JSONException {
        myDataBase.beginTransaction();
        try {
            myDataBase.delete(TABLE, null, null);
            // The link table is cleared here as well, so links of discounts no longer sent
            // disappear with them. Both deletes are undone if any later step throws.
            myDataBase.delete(DiscountProductRubricHelper.TABLE, null, null);
            for (int i = 0; i < discounts.length(); i++) {
                JSONObject discount = discounts.getJSONObject(i);
                long id = discount.getLong("id");

                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, id);
                // optString gives "" for an absent name or date, and optDouble gives 0 for an
                // absent or non-numeric value. Dates are stored as the received text, without
                // parsing.
                values.put(COLUMN_NAME, discount.optString("name"));
                values.put(COLUMN_VALUE, discount.optDouble("value", 0));
                values.put(COLUMN_DATE_START, discount.optString("date_start"));
                values.put(COLUMN_DATE_END, discount.optString("date_end"));
                values.put(COLUMN_JSON, discount.toString());
                myDataBase.insert(TABLE, null, values);

                // Example: {"id":7,"products":[3,4],"rubrics":[9]} writes one discount row and
                // three links, (7,3,0), (7,4,0) and (7,0,9), as discount, product, rubric. An
                // array entry that cannot be read as a number makes getLong throw, and the whole
                // replace is rolled back.
                JSONArray products = discount.optJSONArray("products");
                if (products != null) {
                    for (int p = 0; p < products.length(); p++) {
                        ContentValues link = new ContentValues();
                        link.put(DiscountProductRubricHelper.COLUMN_ID_DISCOUNT, id);
                        link.put(DiscountProductRubricHelper.COLUMN_ID_PRODUCT, products.getLong(p));
                        myDataBase.insert(DiscountProductRubricHelper.TABLE, null, link);
                    }
                }
                JSONArray rubrics = discount.optJSONArray("rubrics");
                if (rubrics != null) {
                    for (int r = 0; r < rubrics.length(); r++) {
                        ContentValues link = new ContentValues();
                        link.put(DiscountProductRubricHelper.COLUMN_ID_DISCOUNT, id);
                        link.put(DiscountProductRubricHelper.COLUMN_ID_RUBRIC, rubrics.getLong(r));
                        myDataBase.insert(DiscountProductRubricHelper.TABLE, null, link);
                    }
                }
            }
            // The transaction is marked successful only after every discount and link is written.
            // endTransaction in finally then commits, or rolls back if an exception skipped this
            // line.
            myDataBase.setTransactionSuccessful();
        } finally {
            myDataBase.endTransaction();
        }
    }
}
