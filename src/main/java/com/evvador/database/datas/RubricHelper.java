/*
 * Stores rubrics and their per-sale-method tax groupings in two SQLite tables and rebuilds Rubric
 * objects from them. insert(JSONArray) replaces the whole set, and the read methods query the rows
 * and pass each one to generate. generate resolves the tax grouping through the shared
 * _MainDatabaseHelper, then loads the rubric's sale-method tax groupings and child ids. Because of
 * that, one rubric read costs several queries, and a rubric whose tax grouping is missing from the
 * tax grouping table is left out of every result. The constructor creates or upgrades the schema,
 * so it must run before any other call.
 */
package com.evvador.database.datas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database.RequestManager;
import com.evvador.database.RubricFavoriteHelper;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.Rubric;
import com.evvador.datas.RubricTaxGrouping;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RubricHelper {

    public static String TAG = "RubricHelper";
    public static final String TABLE_RUBRICS = "rubrics";
    public static final String TABLE_RUBRICS_SM_TAX_GROUPINGS = "rubrics_tax_groupings";

    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_ID_PARENT = "ID_PARENT";
    private static final String COLUMN_ID_KITCHEN_LEVEL = "ID_KITCHEN_LEVEL";
    private static final String COLUMN_NAME = "N_RUBRIC";
    private static final String COLUMN_ABREGE = "A_RUBRIC";
    private static final String COLUMN_ID_TAX_GROUPING = "ID_TVA_CODE";
    private static final String COLUMN_FAVORITE = "FAVORITE";
    private static final String COLUMN_ARCHIVE = "ARCHIVE";
    private static final String COLUMN_HEXADECIMAL = "HEXA_COLOR";
    private static final String COLUMN_DECIMALS = "DECIMALS";
    private static final String COLUMN_EXCLUDED = "EXCLUDED";

    private static final String COLUMN_TAX_GROUPING_ID_RUBRIC = "ID_RUBRIC";
    private static final String COLUMN_TAX_GROUPING_ID_SALE_METHOD = "ID_SALE_METHOD";
    private static final String COLUMN_TAX_GROUPING_ID_TAX_GROUPING = "ID_TAX_GROUPING";

    /**
     * Same order as the select lists built in getChildsObject, getAll and get, whose cursor
     * positions generate reads by index (0 = ID through 10 = ID_PARENT).
     */
    public static String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_ID_TAX_GROUPING, COLUMN_FAVORITE, COLUMN_ARCHIVE, COLUMN_ABREGE, COLUMN_DECIMALS, COLUMN_HEXADECIMAL, COLUMN_EXCLUDED, COLUMN_ID_KITCHEN_LEVEL, COLUMN_ID_PARENT };
    /**
     * Order matters to getTaxGroupings, which reads the sale method at index 1 and the tax
     * grouping at index 2.
     */
    public static String[] COLUMNS_TAX_GROUPINGS = {COLUMN_TAX_GROUPING_ID_RUBRIC, COLUMN_TAX_GROUPING_ID_SALE_METHOD, COLUMN_TAX_GROUPING_ID_TAX_GROUPING };

    private final SQLiteDatabase myDataBase;
    /**
     * Gives access to tvaCodeHelper, which generate uses to turn ID_TVA_CODE into a TaxGrouping.
     */
    private final _MainDatabaseHelper activity;

    public RubricHelper(_MainDatabaseHelper activity) {
        this.activity = activity;
        this.myDataBase = activity.myDataBase;
        // Runs the schema statements on every construction; each statement that is already applied
        // fails with an SQLException that is logged and ignored.
        initialize();
    }

    private void initialize() {
        try {
            // On a fresh database this creates the table without ID_PARENT and ID_KITCHEN_LEVEL,
            // which the two ALTER statements below then add. On later runs the table already
            // exists, so this statement throws and only the log line is written.
            myDataBase.execSQL("CREATE TABLE " + TABLE_RUBRICS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID INTEGER, N_RUBRIC TEXT, ID_TVA_CODE INTEGER, A_RUBRIC TEXT, ARCHIVE INTEGER, FAVORITE INTEGER, EXCLUDED INTEGER, DECIMALS INTEGER, HEXA_COLOR TEXT)");
        } catch (SQLException exception) {
            Debug.e(TAG, "SQLException", exception);
        }
        try {
            // Each ALTER has its own try, so an existing column does not skip the other.
            myDataBase.execSQL("ALTER TABLE " + TABLE_RUBRICS + " ADD COLUMN ID_PARENT INTEGER");
        } catch (SQLException exception) {
            Debug.e(TAG, "SQLException", exception);
        }
        try {
            myDataBase.execSQL("ALTER TABLE " + TABLE_RUBRICS + " ADD COLUMN ID_KITCHEN_LEVEL INTEGER");
        } catch (SQLException exception) {
            Debug.e(TAG, "SQLException", exception);
        }
        try {
            myDataBase.execSQL("CREATE TABLE " + TABLE_RUBRICS_SM_TAX_GROUPINGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ID_RUBRIC INTEGER, ID_SALE_METHOD INTEGER, ID_TAX_GROUPING INTEGER)");
        } catch (SQLException exception) {
            Debug.e(TAG, "SQLException", exception);
        }
    }

    /**
     * Returns the direct children of id_parent that have at least one non-archived product priced
     * for the sale method, sorted by short name.
     */
    public List<Rubric> getChildsForSaleMethod(long id_sale_method, long id_parent) {
        List<Rubric> r = new ArrayList<>();
        String[] selectionArgs = {
                String.valueOf(id_sale_method)
        };

        // The joins keep only rubrics with a product that has a price row for the sale method;
        // GROUP BY r.ID turns many matching products into one row per rubric.
        String requestQuery = (" SELECT r.ID FROM products p, products_prices pp, rubrics r " +
                " LEFT JOIN  " + RubricFavoriteHelper.TABLE + " rf ON r.ID = rf.ID  WHERE " +
                " r.ID = p.ID_RUBRIC " +
                " AND pp.ID_SALE_METHOD = ? " +
                "   AND pp.ID_PRODUCT = p.ID " +
                " AND r.ARCHIVE = 0 AND p.ARCHIVE = 0 AND r.ID_PARENT = " + id_parent +
                " GROUP BY r.ID ");
        Cursor cursor = myDataBase.rawQuery(requestQuery, selectionArgs);
        if (cursor.moveToFirst()) {
            do {
                // Each id is loaded again through get, so a rubric whose tax grouping cannot be
                // found is dropped here.
                Rubric rubric = get(cursor.getLong(0));
                if (rubric != null) {
                    r.add(rubric);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        Collections.sort(r, new RubricShortNameComparator());
        return r;
    }

    /**
     * Returns the top-level rubrics that contain, directly or through a child, a non-archived
     * product priced for the sale method, sorted by short name.
     */
    public List<Rubric> getForSaleMethod(long id_sale_method) {
        List<Rubric> r = new ArrayList<>();
        String[] selectionArgs = {
                String.valueOf(id_sale_method)
        };

        // Sub-rubrics are reported through their parent rubric
        String requestQuery = (" SELECT CASE r.ID_PARENT WHEN 0 THEN r.ID ELSE r.ID_PARENT END FROM products p, products_prices pp, rubrics r " +
                " LEFT JOIN  " + RubricFavoriteHelper.TABLE + " rf ON r.ID = rf.ID  WHERE " +
                " r.ID = p.ID_RUBRIC " +
                " AND pp.ID_SALE_METHOD = ? " +
                "   AND pp.ID_PRODUCT = p.ID " +
                " AND r.ARCHIVE = 0 AND p.ARCHIVE = 0 " +
                " GROUP BY CASE r.ID_PARENT WHEN 0 THEN r.ID ELSE r.ID_PARENT END ");
        // For example, products in rubric 7 (parent 3) and in rubric 3 (parent 0) both produce id
        // 3, and the GROUP BY merges them into one row.
        Cursor cursor = myDataBase.rawQuery(requestQuery, selectionArgs);
        if (cursor.moveToFirst()) {
            do {
                // The parent rubric is loaded by get, which applies no archive filter of its own;
                // the archive test in the query only checks the rubric that holds the product.
                Rubric rubric = get(cursor.getLong(0));
                if (rubric != null) {
                    r.add(rubric);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        Collections.sort(r, new RubricShortNameComparator());
        return r;
    }

    /**
     * Returns only the ids of the rubrics whose ID_PARENT equals id_parent, ordered by short name,
     * whatever their archive state. Passing 0 returns every top-level rubric.
     */
    public List<Long> getChilds(long id_parent) {
        List<Long> childs = new ArrayList<>();
        RequestManager requestManager = new RequestManager("SELECT");
        requestManager.addColumn("r." + COLUMN_ID);
        requestManager.addTable(TABLE_RUBRICS + " r");
        requestManager.setLeftJoin("LEFT JOIN  " + RubricFavoriteHelper.TABLE + " rf ON r.ID = rf.ID ");
        requestManager.setOrderby(COLUMN_ABREGE);
        requestManager.addWhere(COLUMN_ID_PARENT + " = " + id_parent);

        Cursor cursor = myDataBase.rawQuery(requestManager.buildQuery(), null);

        if (cursor.moveToFirst()) {
            do {
                childs.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return childs;
    }

    /**
     * Returns the same rows as getChilds, ordered by short name, but as full Rubric objects built
     * by generate, so children with an unknown tax grouping are left out.
     */
    public List<Rubric> getChildsObject(long id_parent) {
        List<Rubric> childs = new ArrayList<>();
        RequestManager requestManager = new RequestManager("SELECT");
        requestManager.addColumn("r." + COLUMN_ID);
        requestManager.addColumn("r." + COLUMN_NAME);
        requestManager.addColumn("r." + COLUMN_ID_TAX_GROUPING);
        // The favorite flag comes from the left-joined favorites table, not from the FAVORITE
        // column of the rubrics table; a rubric without a favorite row does not read as 1.
        requestManager.addColumn("rf." + COLUMN_FAVORITE);
        requestManager.addColumn("r." + COLUMN_ARCHIVE);
        requestManager.addColumn("r." + COLUMN_ABREGE);
        requestManager.addColumn("r." + COLUMN_DECIMALS);
        requestManager.addColumn("r." + COLUMN_HEXADECIMAL);
        requestManager.addColumn("r." + COLUMN_EXCLUDED);
        requestManager.addColumn("r." + COLUMN_ID_KITCHEN_LEVEL);
        requestManager.addColumn("r." + COLUMN_ID_PARENT);
        requestManager.addTable(TABLE_RUBRICS + " r");
        requestManager.setLeftJoin("LEFT JOIN  " + RubricFavoriteHelper.TABLE + " rf ON r.ID = rf.ID ");
        requestManager.setOrderby(COLUMN_ABREGE);
        requestManager.addWhere(COLUMN_ID_PARENT + " = " + id_parent);

        Cursor cursor = myDataBase.rawQuery(requestManager.buildQuery(), null);

        if (cursor.moveToFirst()) {
            do {
                Rubric rubric = generate(cursor);
                if (rubric != null) {
                    childs.add(rubric);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return childs;
    }

    /**
     * Shortcut for getAll with child rubrics included.
     */
    public List<Rubric> getAll(int archived) {
        return getAll(archived, false);
    }

    /**
     * archived selects one ARCHIVE value, or -1 for values below 2. When onlyParent is true, the
     * rows are also limited to ID_PARENT = 0. For example, getAll(0, true) asks for ARCHIVE = 0
     * and ID_PARENT = 0, ordered by short name.
     */
    public List<Rubric> getAll(int archived, boolean onlyParent) {
        List<Rubric> r = new ArrayList<>();
        RequestManager requestManager = new RequestManager("SELECT");
        requestManager.addColumn("r." + COLUMN_ID);
        requestManager.addColumn("r." + COLUMN_NAME);
        requestManager.addColumn("r." + COLUMN_ID_TAX_GROUPING);
        requestManager.addColumn("rf." + COLUMN_FAVORITE);
        requestManager.addColumn("r." + COLUMN_ARCHIVE);
        requestManager.addColumn("r." + COLUMN_ABREGE);
        requestManager.addColumn("r." + COLUMN_DECIMALS);
        requestManager.addColumn("r." + COLUMN_HEXADECIMAL);
        requestManager.addColumn("r." + COLUMN_EXCLUDED);
        requestManager.addColumn("r." + COLUMN_ID_KITCHEN_LEVEL);
        requestManager.addColumn("r." + COLUMN_ID_PARENT);
        requestManager.addTable(TABLE_RUBRICS + " r");
        requestManager.setLeftJoin("LEFT JOIN  " + RubricFavoriteHelper.TABLE + " rf ON r.ID = rf.ID ");
        // -1 means any state except deleted (2)
        if (archived != -1) {
            requestManager.addWhere(RubricHelper.COLUMN_ARCHIVE + " = " + archived);
        } else {
            requestManager.addWhere(RubricHelper.COLUMN_ARCHIVE + " < 2");
        }
        requestManager.setOrderby(COLUMN_ABREGE);
        if (onlyParent) {
            requestManager.addWhere(COLUMN_ID_PARENT + " = 0 ");
        }

        Cursor cursor = myDataBase.rawQuery(requestManager.buildQuery(), null);

        if (cursor.moveToFirst()) {
            do {
                Rubric rubric = generate(cursor);
                if (rubric != null) {
                    r.add(rubric);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return r;
    }

    /**
     * Returns null when no row has this id or when its tax grouping cannot be resolved; no archive
     * filter is applied.
     */
    public Rubric get(long id) {
        Debug.d(TAG, "get() is called / id = " + id);
        RequestManager requestManager = new RequestManager("SELECT");
        requestManager.addColumn("r." + COLUMN_ID);
        requestManager.addColumn("r." + COLUMN_NAME);
        requestManager.addColumn("r." + COLUMN_ID_TAX_GROUPING);
        requestManager.addColumn("rf." + COLUMN_FAVORITE);
        requestManager.addColumn("r." + COLUMN_ARCHIVE);
        requestManager.addColumn("r." + COLUMN_ABREGE);
        requestManager.addColumn("r." + COLUMN_DECIMALS);
        requestManager.addColumn("r." + COLUMN_HEXADECIMAL);
        requestManager.addColumn("r." + COLUMN_EXCLUDED);
        requestManager.addColumn("r." + COLUMN_ID_KITCHEN_LEVEL);
        requestManager.addColumn("r." + COLUMN_ID_PARENT);
        requestManager.addTable(TABLE_RUBRICS + " r");
        requestManager.setLeftJoin("LEFT JOIN  " + RubricFavoriteHelper.TABLE + " rf ON r.ID = rf.ID ");
        requestManager.addWhere("r." + COLUMN_ID + " = " + id);
        Cursor cursor = myDataBase.rawQuery(requestManager.buildQuery(), null);
        Rubric rubric = null;
        if (cursor.moveToFirst()) {
            rubric = generate(cursor);
        }
        cursor.close();
        return rubric;
    }

    /**
     * Expects a cursor positioned on a row with the eleven columns in the order of COLUMNS. The
     * column order that Rubric's constructor takes differs from the cursor order, so the indexes
     * in the constructor call are not sequential.
     */
    private Rubric generate(Cursor cursor) {
        TaxGrouping taxGrouping = activity.tvaCodeHelper.get(cursor.getLong(2));
        // Rubrics with an unknown tax grouping are skipped
        if (taxGrouping == null) {
            return null;
        }

        // Integer flags count as true only when they equal 1. The sale-method tax groupings are
        // read with a separate query on the rubric id.
        Rubric rubric = new Rubric(cursor.getLong(0), cursor.getString(1), cursor.getString(5), taxGrouping, (cursor.getInt(3) == 1), cursor.getInt(4), cursor.getString(7), cursor.getInt(6), cursor.getLong(9), (cursor.getInt(8) == 1), cursor.getLong(10), getTaxGroupings(cursor.getLong(0)));
        // Stores only the ids of the children, through getChilds, so building a child never loads
        // its own children and there is no recursion.
        rubric.setChilds(getChilds(cursor.getLong(0)));
        return rubric;
    }

    /**
     * Returns every sale-method/tax-grouping pair stored for the rubric, or an empty list when
     * there is none.
     */
    private ArrayList<RubricTaxGrouping> getTaxGroupings(long idRubric) {
        Debug.d(TAG, "getTaxGroupings() is called / idRubric = " + idRubric);
        ArrayList<RubricTaxGrouping> taxGroupings = new ArrayList<>();

        Cursor cursor = myDataBase.query(TABLE_RUBRICS_SM_TAX_GROUPINGS, COLUMNS_TAX_GROUPINGS, COLUMN_TAX_GROUPING_ID_RUBRIC + " = " + idRubric, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                // The rubric id at index 0 is not passed, because each entry already belongs to
                // idRubric.
                RubricTaxGrouping rubricTaxGrouping = new RubricTaxGrouping(cursor.getLong(1), cursor.getLong(2));
                taxGroupings.add(rubricTaxGrouping);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Debug.d(TAG, "getTaxGroupings size = " + taxGroupings.size());
        return taxGroupings;
    }

    /**
     * Parses one rubric from JSON and writes its main row and then one row per sale-method tax
     * grouping. The FAVORITE column is not written here.
     */
    private void insert(JSONObject entry) throws JSONException {
        Rubric rubric = new Rubric(entry);
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, rubric.getId());
        values.put(COLUMN_NAME, rubric.getName());
        values.put(COLUMN_ABREGE, rubric.getShortName());
        values.put(COLUMN_ARCHIVE, rubric.getArchived());
        // Rubric must carry a default tax grouping; only its id is stored, and generate resolves
        // it again on reads.
        values.put(COLUMN_ID_TAX_GROUPING, rubric.getDefaultTaxGrouping().getId());
        values.put(COLUMN_HEXADECIMAL, rubric.getHexadecimal());
        values.put(COLUMN_DECIMALS, rubric.getDecimals());
        values.put(COLUMN_ID_PARENT, rubric.getId_parent());
        values.put(COLUMN_ID_KITCHEN_LEVEL, rubric.getId_kitchen_level());
        // Stored as 1 or 0 so that generate's equals-1 test restores the boolean.
        values.put(COLUMN_EXCLUDED, (rubric.isExcluded())?1:0);
        myDataBase.insert(TABLE_RUBRICS, null, values);
        for( RubricTaxGrouping rubricTaxGrouping : rubric.getSmTaxGroupings() ) {
            values = new ContentValues();
            values.put(COLUMN_TAX_GROUPING_ID_RUBRIC, rubric.getId());
            values.put(COLUMN_TAX_GROUPING_ID_SALE_METHOD, rubricTaxGrouping.getIdSaleMethod());
            values.put(COLUMN_TAX_GROUPING_ID_TAX_GROUPING, rubricTaxGrouping.getIdTaxGrouping());
            myDataBase.insert(TABLE_RUBRICS_SM_TAX_GROUPINGS, null, values);
        }
    }

    /**
     * Replaces the whole set: both tables are cleared first. A JSONException stops the loop and
     * propagates, and the entries inserted before it stay in place.
     */
    public void insert(JSONArray array) throws JSONException {
        delete(0);
        for (int i = 0; i < array.length(); i++) {
            // Each element is turned back into text and parsed again, so an element can be a
            // JSONObject or a string containing one.
            insert(new JSONObject(array.get(i).toString()));
        }
    }

    // An id <= 0 clears both tables
    public void delete(long id) {
        // Removes the rubric row and its sale-method tax grouping rows.
        if( id>0 ) {
            myDataBase.delete(TABLE_RUBRICS, " " + COLUMN_ID + " = " + id, null);
            myDataBase.delete(TABLE_RUBRICS_SM_TAX_GROUPINGS, " "+COLUMN_TAX_GROUPING_ID_RUBRIC+" = " + id, null);
        } else {
            myDataBase.delete(TABLE_RUBRICS, null, null);
            myDataBase.delete(TABLE_RUBRICS_SM_TAX_GROUPINGS, null, null);
        }
    }

    /**
     * Orders rubrics by short name, used to sort the results of getChildsForSaleMethod and
     * getForSaleMethod.
     */
    public static class RubricShortNameComparator implements Comparator<Rubric> {
        @Override
        public int compare(Rubric c1, Rubric c2) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            return c1.getShortName().compareTo(c2.getShortName());
        }
    }

}
