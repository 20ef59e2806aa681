/*
 * Creates the link table between discounts and the products or rubrics they target; the rows
 * themselves are written by DiscountsHelper.insert().
 */
package com.evvador.database.discounts;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.utility.Debug;

/**
 * Products and rubrics a discount applies to: one row per discount and product, or per discount
 * and rubric (the other id is 0).
 */
public class DiscountProductRubricHelper {

    private static final String TAG = "DiscountPRHelper";

    public static final String TABLE = "discounts_products_rubrics";

    /**
     * These constants are package-private so that DiscountsHelper, in the same package, can name
     * the columns when it writes link rows.
     */
    static final String COLUMN_ID_DISCOUNT = "ID_DISCOUNT";
    static final String COLUMN_ID_PRODUCT = "ID_PRODUCT";
    static final String COLUMN_ID_RUBRIC = "ID_RUBRIC";

    private final Context context;
    private final SQLiteDatabase myDataBase;

    public DiscountProductRubricHelper(Context context, _MainDatabaseHelper base) {
        this.context = context;
        this.myDataBase = base.myDataBase;
        try {
            // ID_PRODUCT and ID_RUBRIC default to 0. DiscountsHelper puts only one of the two in
            // each link row, so the default is what leaves the other id at 0.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_DISCOUNT + " INTEGER, " + COLUMN_ID_PRODUCT + " INTEGER DEFAULT 0, " + COLUMN_ID_RUBRIC + " INTEGER DEFAULT 0)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }
}
