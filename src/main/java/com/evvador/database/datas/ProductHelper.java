/*
 * Stores products, their per-sale-method prices and their category links in SQLite, and reads them
 * back as Orderable and Product objects. Building the helper creates or upgrades the schema on the
 * database connection shared by _MainDatabaseHelper. insertFast loads JSON products in one
 * transaction. remove() marks every product with ARCHIVE = 2 and clears all prices, so the next
 * insertFast purges the products that were not sent again. The read methods join products with
 * rubrics, prices, favorites and tax groupings, read cursor columns by position, and fetch tax
 * codes, kitchen levels, barcodes and categories through the sibling helpers on
 * _MainDatabaseHelper.
 */
package com.evvador.database.datas;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.evvador.activities.TakeNoteActivity;
import com.evvador.database.ProductFavoriteHelper;
import com.evvador.database.RequestManager;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.Category;
import com.evvador.datas.Orderable;
import com.evvador.datas.ParamQueryProduct;
import com.evvador.datas.Price;
import com.evvador.datas.Product;
import com.evvador.datas.ProductBarcode;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductHelper {
    /**
     * Log tag passed to every Debug call in this class.
     */
    public static String TAG = "ProductHelper";

    /**
     * SQL column names for the products table; ID holds the product's own identifier, separate
     * from the local AUTOINCREMENT _id key.
     */
    public static String COLUMN_ID = "ID";

    public static String COLUMN_FREE_PRICE = "FREE_PRICE";
    public static String COLUMN_DATE = "DATE";
    public static String COLUMN_N_PRODUCT = "N_PRODUCT";
    public static String COLUMN_A_PRODUCT = "A_PRODUCT";
    public static String COLUMN_FAVORITE = "FAVORITE";
    public static String COLUMN_ARCHIVE = "ARCHIVE";
    public static String COLUMN_ID_RUBRIC = "ID_RUBRIC";
    public static String COLUMN_HAS_BARCODE = "HAS_BARCODE";

    public static String COLUMN_EXPIRATION = "EXPIRATION";
    public static String COLUMN_BLOCKED = "BLOCKED";
    public static String COLUMN_ORDER_NAME = "ORDER_NAME";
    public static String COLUMN_EXTERNAL_ID = "EXTERNAL_ID";
    public static String COLUMN_STOCK_MINIMUM = "STOCK_MINIMUM";

    public static String COLUMN_PRESTATION_QUANTITY = "PRESTATION_QUANTITY";
    public static String COLUMN_PRESTATION_DISPLAY = "PRESTATION_DISPLAY";


    public static String COLUMN_CAT_ID = "ID";
    public static String COLUMN_CAT_ID_MENU = "ID_MENU";
    public static String COLUMN_CAT_NAME = "NAME";
    public static String COLUMN_CAT_QUANTITY = "QUANTITY";
    public static String COLUMN_CAT_COMPULSORY = "COMPULSORY";
    public static String COLUMN_CAT_TYPE = "TYPE";

    public static String COLUMN_SUFFIX_KITCHEN_LEVEL = "SUFFIX_KITCHEN_LEVEL";
    public static String COLUMN_ID_KITCHEN_LEVEL = "ID_KITCHEN_LEVEL";

    private static final String COLUMN_PRICE = "PRICE";
    private static final String COLUMN_PRICE_ID_TVA_CODE = "ID_TVA_CODE";
    private static final String COLUMN_PRICE_ID_PRICE_PERIOD = "ID_PRICE_PERIOD";
    private static final String COLUMN_PRICE_ID_SALE_METHOD = "ID_SALE_METHOD";
    private static final String COLUMN_PRICE_ID_PRODUCT = "ID_PRODUCT";

    private static final String COLUMN_PRICE_FOR_SALE = "FOR_SALE";

    private static final String COLUMN_PRICE_ID = "_id";

    public static String COLUMN_TYPE = "TYPE";
    public static String COLUMN_DESCRIPTION = "DESCRIPTION";
    public static String COLUMN_POINTS = "POINTS";
    public static String COLUMN_FIDELITY_POINTS = "FIDELITY_POINTS";
    /**
     * The Java name and the SQL name differ here: optional selection is stored in a column called
     * DISPLAY, so search the SQL for DISPLAY, not OPTIONAL_SELECTION.
     */
    public static String COLUMN_OPTIONAL_SELECTION = "DISPLAY";
    public static String COLUMN_ACCOUNT_ID = "ACCOUNT_ID";

    /**
     * Table names; products_prices rows point back to products through ID_PRODUCT, not through
     * _id.
     */
    public static final String PRODUCTS = "products";
    public static final String PRODUCTS_PRICES = "products_prices";


    public static String[] COLUMNS_CAT = {COLUMN_CAT_ID, COLUMN_CAT_ID_MENU, COLUMN_CAT_NAME, COLUMN_CAT_QUANTITY, COLUMN_CAT_COMPULSORY, COLUMN_CAT_TYPE};

    /**
     * Parent database helper; it gives access to tvaCodeHelper, kitchenLevelHelper, barCodeHelper
     * and productCategoryHelper, which the read methods call per row.
     */
    private final _MainDatabaseHelper activity;
    /**
     * Connection taken from the parent at construction; every query and write in this class goes
     * through it.
     */
    private final SQLiteDatabase myDataBase;

    public ProductHelper(_MainDatabaseHelper activity) {
        myDataBase = activity.myDataBase;
        this.activity = activity;
        // Schema setup runs on every construction, so it has to tolerate tables, columns and
        // indexes that already exist.
        initialize();
    }

    /**
     * Crée les tables des produits et des prix, puis ajoute les colonnes manquantes
     */
    private void initialize() {
        // CREATE TABLE throws an SQLException once the table exists; it is logged and swallowed so
        // the later column upgrades still run.
        try {

            String myPath3 = "CREATE TABLE " + PRODUCTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID + " INTEGER, " +
                    COLUMN_FREE_PRICE + " INTEGER, " +
                    COLUMN_DATE + " TEXT, " +
                    COLUMN_N_PRODUCT + " TEXT, " +
                    COLUMN_A_PRODUCT + " TEXT, " +
                    COLUMN_FAVORITE + " INTEGER, " +
                    COLUMN_ARCHIVE + " INTEGER, " +
                    COLUMN_ID_RUBRIC + " INTEGER, " +
                    COLUMN_HAS_BARCODE + " INTEGER, " +
                    COLUMN_PRESTATION_QUANTITY + " INTEGER, " +
                    COLUMN_PRESTATION_DISPLAY + " INTEGER, " +
                    COLUMN_TYPE + " INTEGER)";

            myDataBase.execSQL(myPath3);
        } catch (SQLException s) {
            Debug.e(TAG, "SQLException", s);
        }

        // SQLite rejects ADD COLUMN for a column that already exists, so each ALTER has its own
        // try and an existing column does not skip the others.
        addColumn(PRODUCTS, COLUMN_EXPIRATION, "INTEGER DEFAULT 0");
        addColumn(PRODUCTS, COLUMN_BLOCKED, "INTEGER DEFAULT 0");
        addColumn(PRODUCTS, COLUMN_OPTIONAL_SELECTION, "INTEGER DEFAULT 0");
        addColumn(PRODUCTS, COLUMN_POINTS, "TEXT");
        addColumn(PRODUCTS, COLUMN_FIDELITY_POINTS, "TEXT");
        addColumn(PRODUCTS, COLUMN_SUFFIX_KITCHEN_LEVEL, "TEXT");
        addColumn(PRODUCTS, COLUMN_ID_KITCHEN_LEVEL, "INTEGER");
        addColumn(PRODUCTS, COLUMN_DESCRIPTION, "TEXT");
        addColumn(PRODUCTS, COLUMN_ORDER_NAME, "TEXT");
        addColumn(PRODUCTS, COLUMN_EXTERNAL_ID, "TEXT");
        addColumn(PRODUCTS, COLUMN_STOCK_MINIMUM, "REAL");
        addColumn(PRODUCTS, COLUMN_ACCOUNT_ID, "INTEGER");

        // Same pattern for the prices table: a failure on an existing table is logged, and
        // FOR_SALE and ID_PRICE_PERIOD are then added by addColumn.
        try {
            myDataBase.execSQL("CREATE TABLE " + PRODUCTS_PRICES +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_PRICE_ID_PRODUCT + " INTEGER, " +
                    COLUMN_PRICE_ID_SALE_METHOD + " INTEGER, " +
                    COLUMN_PRICE_ID_TVA_CODE + " INTEGER, " +
                    COLUMN_PRICE + " REAL)");
        }catch (SQLException s) {
            Debug.e(TAG, "SQLException", s);
        }

        // FOR_SALE defaults to 1, so rows created before the column existed count as for sale in
        // the pp.FOR_SALE = 1 filters.
        addColumn(PRODUCTS_PRICES, COLUMN_PRICE_FOR_SALE, "INTEGER DEFAULT 1");
        addColumn(PRODUCTS_PRICES, COLUMN_PRICE_ID_PRICE_PERIOD, "INTEGER DEFAULT 0");

        try {
            // The unique index on products.ID is what makes INSERT OR REPLACE in insertFast
            // replace the existing row for a product ID instead of adding a duplicate; _id alone
            // would never conflict.
            myDataBase.execSQL(" CREATE UNIQUE INDEX idx_id_product ON " + PRODUCTS + " (" + COLUMN_ID + "); ");
        } catch (SQLException s) {
            Debug.e(TAG, "SQLException", s);
        }
    }

    /**
     * Any failure, including a column that already exists, is only logged; callers never learn
     * whether the column was added.
     */
    private void addColumn(String table, String column, String type) {
        try {
            myDataBase.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        } catch (SQLException s) {
            Debug.e(TAG, "SQLException", s);
        }
    }

    /**
     * -99 acts as "no filter": a productId that is not > 0 drops the product condition, and an
     * accountID below 0 drops the account condition.
     */
    public ArrayList<Orderable> getPrices(long saleMethodID, boolean scanMode) {
        return getPrices(saleMethodID, -99, -99, scanMode);
    }

    /**
     * Filters by ACCOUNT_ID only. An empty result makes get(0) throw IndexOutOfBoundsException,
     * which is turned into a null return.
     */
    public Orderable getOrderableByAccountID(long accountID, long saleMethodID) {
        try {
            return getPrices(saleMethodID, -99, accountID, false).get(0);
        } catch (IndexOutOfBoundsException exception) {
            return null;
        }
    }

    /**
     * When productId > 0 no ORDER BY is set, so with several matching price rows (for example
     * several price periods) the first row is whichever one SQLite returns first.
     */
    public Orderable getOrderable(long saleMethodID, long productID) {
        try {
            return getPrices(saleMethodID, productID, -99, false).get(0);
        } catch (IndexOutOfBoundsException exception) {
            return null;
        }
    }

    /**
     * Builds a stock view of every non-archived product, with price fixed at 0 and no tax
     * attached; GROUP BY p.ID gives one row per product.
     */
    public ArrayList<Orderable> getStocks() {
        ArrayList<Orderable> products = new ArrayList<>();

        // Positions matter: 0 ID, 1 N_PRODUCT, 2 A_PRODUCT, 3 ID_RUBRIC, 4 constant 0 price, 10
        // DECIMALS, 12 STOCK_MINIMUM, 13 EXTERNAL_ID, 14 TYPE. Positions 5 to 9 and 11 are
        // selected but not read below.
        String query = " SELECT p." + COLUMN_ID + ", p." + COLUMN_N_PRODUCT + ", p." + COLUMN_A_PRODUCT + ", p." + COLUMN_ID_RUBRIC +
                ", " + 0 +       // prix
                ", r.ID_TVA_CODE" +
                ", " + 0 +
                ", p." + COLUMN_ID +
                ", p." + COLUMN_FREE_PRICE +
                ", p." + COLUMN_TYPE +
                ",  \tr.DECIMALS" + //10
                ", r.HEXA_COLOR" +
                ", p." + COLUMN_STOCK_MINIMUM +
                ", p." + COLUMN_EXTERNAL_ID +
                ", p." + COLUMN_TYPE +
                "  FROM " +
                " rubrics r, " +
                PRODUCTS + " p " +
                " WHERE " +
                "r.ID = " + COLUMN_ID_RUBRIC +
                " AND p." + COLUMN_ARCHIVE + " = " + 0 +
                " GROUP BY p." + COLUMN_ID +
                "  ORDER BY " +
                "A_RUBRIC, " +
                COLUMN_ORDER_NAME + " ";

        Cursor c = myDataBase.rawQuery(query, null);

        if (c.moveToFirst()){
            do {
                // The tax argument is null and the price is read from the constant 0 column, so
                // these Orderables carry no price or tax.
                products.add(new Orderable(c.getLong(0), c.getLong(3), c.getString(1), c.getString(2), null, c.getFloat(4), c.getInt(10), false, false, c.getInt(12), c.getString(13), c.getInt(14), false, false));
            } while (c.moveToNext());
        }

        c.close();

        return products;
    }

    /**
     * Picks the tax code for one product and sale method from three sources and returns the
     * TaxGrouping that tvaCodeHelper gives for it, or null when no row matches.
     */
    public TaxGrouping getTaxGroupingForProduct(long saleMethodID, long productID) {

        RequestManager requestManager = new RequestManager("SELECT");
        requestManager.addColumn( "pp."+ COLUMN_PRICE_ID_TVA_CODE );
        requestManager.addColumn( "r.ID_TVA_CODE" );
        requestManager.addColumn( "rtg.ID_TAX_GROUPING ");
        requestManager.addTable(PRODUCTS + " p");
        requestManager.addTable("rubrics r");
        requestManager.setLeftJoin(" LEFT JOIN "
                + " rubrics_tax_groupings"
                + " rtg ON rtg.ID_RUBRIC = p." + COLUMN_ID_RUBRIC
                + " AND rtg.ID_SALE_METHOD = " + saleMethodID);
        requestManager.setLeftJoin(" LEFT JOIN "
                + " " + PRODUCTS_PRICES
                + " pp ON p." + COLUMN_ID + " = pp." + COLUMN_PRICE_ID_PRODUCT
                + " AND pp." + COLUMN_PRICE_ID_SALE_METHOD + " = " + saleMethodID);
        requestManager.addWhere("p." + COLUMN_ID + " = " + productID);
        // Because this filter is in WHERE, a product with no price row for this sale method gets
        // NULL for FOR_SALE and drops out, so the method returns null for it.
        requestManager.addWhere( "pp."+COLUMN_PRICE_FOR_SALE + " = 1");
        requestManager.addWhere( "r.ID = p." + COLUMN_ID_RUBRIC);

        TaxGrouping ret = null;

        Cursor c = myDataBase.rawQuery(requestManager.buildQuery() ,null);

        if (c.moveToFirst())
        {
            // Priority is price tax code (column 0), then the rubric's tax grouping for this sale
            // method (column 2), then the rubric's own tax code (column 1). NULL reads as 0 and
            // counts as unset. Example: rubric code 3, grouping 7, price code 0 gives 7; a price
            // code of 5 would give 5.
            long taxCodeID = c.getLong(1);
            taxCodeID = c.getLong(2) > 0 ? c.getLong(2) : taxCodeID;
            taxCodeID = c.getLong(0) > 0 ? c.getLong(0) : taxCodeID;

            ret = activity.tvaCodeHelper.get(taxCodeID);
        }
        c.close();

        return ret;
    }

    /**
     * Central product query behind the other getPrices overloads and the getOrderable methods;
     * builds the SQL with RequestManager and turns each row into an Orderable with its resolved
     * tax, kitchen level and favorite flag.
     */
    public ArrayList<Orderable> getPrices(long saleMethodID, long productId, long accountID, boolean scanMode) {

        // Read once per call; it decides below whether points are copied onto each Orderable.
        boolean hasFidelity = MerchantAccount.Companion.getInstance().hasOption("FIDELITY_GESTION");


        Debug.d(TAG,"getPrices() is called");
        Debug.d(TAG,"saleMethodID = "+saleMethodID);
        Debug.d(TAG,"productId = "+productId);
        Debug.d(TAG,"accountId = "+accountID);
        Debug.d(TAG,"scanMode = "+scanMode);

        ArrayList<Orderable> products;

        RequestManager requestManager = new RequestManager("SELECT");
        requestManager.addColumn( "p."+ COLUMN_ID );
        requestManager.addColumn( "p."+ COLUMN_N_PRODUCT );
        requestManager.addColumn( "p."+ COLUMN_A_PRODUCT );
        requestManager.addColumn( "p."+ COLUMN_ID_RUBRIC );
        requestManager.addColumn( "pp."+ COLUMN_PRICE_ID_SALE_METHOD );
        requestManager.addColumn( "pp."+ COLUMN_PRICE_ID_TVA_CODE );
        // Cursor positions depend on this order: 0 ID, 1 N_PRODUCT, 2 A_PRODUCT, 3 ID_RUBRIC, 5
        // price tax code, 6 PRICE, 7 rubric tax code, 8 favorite, 10 FREE_PRICE, 12 DECIMALS, 14
        // and 15 prestation, 16 EXCLUDED, 17 STOCK_MINIMUM, 18 EXTERNAL_ID, 19 TYPE, 20
        // DESCRIPTION, 21 kitchen level, 22 and 23 points, 24 price period, 25 DISPLAY, 26
        // BLOCKED, 27 ORDER_NAME, 28 tax grouping. Adding a column anywhere but the end shifts
        // every index read below.
        requestManager.addColumn( "pp.PRICE");
        requestManager.addColumn( "r.ID_TVA_CODE");
        requestManager.addColumn( "pf."+ ProductFavoriteHelper.COLUMN_FAVORITE);
        requestManager.addColumn( "1");
        requestManager.addColumn("p." + COLUMN_FREE_PRICE);
        requestManager.addColumn( "p."+ COLUMN_TYPE);
        requestManager.addColumn( "r.DECIMALS");
        requestManager.addColumn( "r.HEXA_COLOR");
        requestManager.addColumn( "p." + COLUMN_PRESTATION_QUANTITY);
        requestManager.addColumn( "p." + COLUMN_PRESTATION_DISPLAY);
        requestManager.addColumn( "r.EXCLUDED");
        requestManager.addColumn( "p." + COLUMN_STOCK_MINIMUM);
        requestManager.addColumn( "p." + COLUMN_EXTERNAL_ID);
        requestManager.addColumn( "p."+ COLUMN_TYPE);
        requestManager.addColumn( "p."+ COLUMN_DESCRIPTION);
        // Uses the product's kitchen level unless it is 0, and then uses the rubric's. Example:
        // product 0 and rubric 4 gives 4. A NULL product value fails the = 0 test and stays NULL,
        // which is later read as 0.
        requestManager.addColumn( " (CASE WHEN p." + COLUMN_ID_KITCHEN_LEVEL + " = " + 0 + " THEN r." + COLUMN_ID_KITCHEN_LEVEL + " ELSE p." + COLUMN_ID_KITCHEN_LEVEL + " END) pid_kitchen_level ");
        requestManager.addColumn( "p."+ COLUMN_POINTS);
        requestManager.addColumn( "p."+ COLUMN_FIDELITY_POINTS);

        requestManager.addColumn( "pp."+ COLUMN_PRICE_ID_PRICE_PERIOD);
        requestManager.addColumn( "p."+ COLUMN_OPTIONAL_SELECTION);
        requestManager.addColumn( "p."+ COLUMN_BLOCKED);

        requestManager.addColumn( "p."+ COLUMN_ORDER_NAME);
        // Without a sale method, no rubric tax grouping is joined, so column 28 is a constant 0
        // and only the price and rubric tax codes compete.
        if (saleMethodID > 0) {
            requestManager.addColumn( " rtg.ID_TAX_GROUPING " );
        } else {
            requestManager.addColumn( " 0 ");
        }

        // With a sale method, prices join through WHERE conditions (sale method, FOR_SALE = 1,
        // matching product), so products without a for-sale price for that method are excluded.
        // Without one, prices are left-joined on product only and any sale method's row may
        // appear.
        if (saleMethodID > 0) {
            requestManager.addTable( PRODUCTS_PRICES + " pp" );
            requestManager.setLeftJoin(" LEFT JOIN  rubrics_tax_groupings rtg ON rtg.ID_RUBRIC = p."+ COLUMN_ID_RUBRIC +
                    " AND rtg.ID_SALE_METHOD = "+ saleMethodID);
        } else {
            requestManager.setLeftJoin(  " LEFT JOIN  " + PRODUCTS_PRICES + " pp ON p."+ COLUMN_ID + " = pp."+ COLUMN_PRICE_ID_PRODUCT + " ");
        }
        requestManager.addTable( "rubrics r" );
        requestManager.addTable( PRODUCTS + " p" );
        requestManager.setLeftJoin( "LEFT JOIN  " + ProductFavoriteHelper.TABLE + " pf ON pf.ID = p."+ COLUMN_ID);
        requestManager.setLeftJoin( "LEFT JOIN  kitchen_levels_v2 kl ON kl.ID = pid_kitchen_level");

        if(productId > 0)
            requestManager.addWhere( "p."+ COLUMN_ID + " = " + productId);
        if (saleMethodID > 0) {
            requestManager.addWhere( "pp."+ COLUMN_PRICE_ID_SALE_METHOD + " = " + saleMethodID);
            requestManager.addWhere( "pp."+COLUMN_PRICE_FOR_SALE + " = 1");
            requestManager.addWhere( "p."+ COLUMN_ID + " = pp."+ COLUMN_PRICE_ID_PRODUCT );
        }
        requestManager.addWhere( "r.ID = p." + COLUMN_ID_RUBRIC);
        requestManager.addWhere( "p."+ COLUMN_ARCHIVE + " = 0");
        requestManager.addWhere( "r.ARCHIVE = 0");

        // accountID 0 is a real filter value; only negative values such as -99 turn the filter
        // off.
        if (accountID >= 0) {
            requestManager.addWhere( "p." + COLUMN_ACCOUNT_ID + " = " + accountID);
        }

        // In scan mode only rows with HAS_BARCODE = 0 are kept.
        if (scanMode) {
            requestManager.addWhere( "p."+ COLUMN_HAS_BARCODE + " = 0");
        }

        // Without a sale-method filter the left join can give one row per price, so grouping by
        // product ID gives one row per product.
        if (saleMethodID <= 0)
            requestManager.setGroupBy( "p."+ COLUMN_ID);

        // Sort for full lists: rubric, favorites before others (DESC puts 1 first and NULL last),
        // order name, then the highest price period first within a product.
        if (productId <= 0) {
            requestManager.setOrderby("r.A_RUBRIC, pf." + ProductFavoriteHelper.COLUMN_FAVORITE + " DESC, "+ "p." + COLUMN_ORDER_NAME + ", " + "pp." + COLUMN_PRICE_ID_PRICE_PERIOD + " DESC ");
        }

        products = new ArrayList<>();
        Cursor c;
        Debug.d(TAG,"buildQuery / "+requestManager.buildQuery());
        c = myDataBase.rawQuery(requestManager.buildQuery() ,null);
        Debug.d(TAG,"c / "+c.getCount());
        if (c.moveToFirst())
        {
            do {
                // Same tax priority as getTaxGroupingForProduct: price tax code (5), then the
                // rubric grouping for this sale method (28), then the rubric tax code (7); values
                // that are not > 0, NULL included, fall through.
                long taxCodeID = c.getLong(7);
                taxCodeID = c.getLong(28) > 0 ? c.getLong(28) : taxCodeID;
                taxCodeID = c.getLong(5) > 0 ? c.getLong(5) : taxCodeID;

                TaxGrouping tax = activity.tvaCodeHelper.get(taxCodeID);
                // Constructor arguments by column: price 6, decimals 12, free price 10, excluded
                // 16, stock minimum 17, external ID 18, type 19, optional selection 25, blocked
                // 26.
                Orderable product = new Orderable(c.getLong(0), c.getLong(3), c.getString(1), c.getString(2), tax,
                        c.getFloat(6), c.getInt(12), c.getInt(10) == 1, c.getInt(16) == 1, c.getInt(17), c.getString(18), c.getInt(19), c.getInt(25) == 1, c.getInt(26) == 1);
                product.setPrestationQuantity(c.getInt(14));
                product.setPrestationDisplay(c.getInt(15));
                product.setFavorite(c.getInt(8)==1);
                product.setDescription(c.getString(20));
                product.setIdPricePeriod(c.getLong(24));
                product.setOrderName(c.getString(27));

                // Without the FIDELITY_GESTION option, points stay at whatever Orderable holds by
                // default.
                if (hasFidelity) {
                    product.setPoints(c.getFloat(22));
                    product.setFidelityPoints(c.getFloat(23));
                }

                // A level of 0 (or NULL read as 0) means none, and the kitchen level is set to
                // null explicitly.
                if (c.getLong(21) > 0L)
                    product.setKitchenLevel(activity.kitchenLevelHelper.get(c.getLong(21)));
                else
                    product.setKitchenLevel(null);

                // Static flag shared with TakeNoteActivity; it is only ever set to true here,
                // never reset.
                if (c.getInt(8)==1) TakeNoteActivity.HAS_FAVORITES = true;

                // Only rows whose Orderable reports a non-null tax code are returned, so the
                // getOrderable methods return null when no row survives.
                if (product.getTvaCode()!=null)
                    products.add(product);

            } while (c.moveToNext());
        }
        c.close();
        Debug.d(TAG,"buildQuery end");

        return products;
    }

    /**
     * Lists products for a screen using ParamQueryProduct filters, where -1 means "no filter".
     * Each row also triggers getPrices(id) and a barcode lookup, so every product returned costs
     * two more queries.
     */
    public List<Product> getProducts(ParamQueryProduct paramQueryProduct){
        List<Product> products = new ArrayList<>();
        String request = " SELECT p." + COLUMN_ID +
                ", p." + COLUMN_N_PRODUCT +
                ", p." + COLUMN_A_PRODUCT +
                ", p." + COLUMN_ID_RUBRIC +
                ", p." + COLUMN_ARCHIVE +
                ", pf.FAVORITE" +
                ", p." + COLUMN_ID +
                ",  \tp." + COLUMN_FREE_PRICE +
                ", p." + COLUMN_TYPE +
                ", p." + COLUMN_PRESTATION_QUANTITY +
                ", p." + COLUMN_PRESTATION_DISPLAY +
                ", p." + COLUMN_STOCK_MINIMUM +
                ", p." + COLUMN_EXTERNAL_ID +
                ", p." + COLUMN_ORDER_NAME +
                " \t,p." + COLUMN_POINTS +
                " , p." + COLUMN_FIDELITY_POINTS +
                " , p." + COLUMN_EXPIRATION +
                " FROM rubrics r, " + PRODUCTS + " p ";
        // In favorite mode the favorites table is joined with a comma and an equality in WHERE, so
        // only products that have a favorites row are returned.
        if (paramQueryProduct.isProductFavorite()) {
            request = request + " ," + ProductFavoriteHelper.TABLE + " pf WHERE pf.ID = p." + COLUMN_ID + " AND ";
        } else {
            // WHERE 1 AND keeps the same shape in both branches, so every later filter can be
            // appended as " AND ...".
            request = request + " LEFT JOIN  " + ProductFavoriteHelper.TABLE + " pf ON pf.ID = p." + COLUMN_ID + " WHERE 1 AND ";
        }
        // ARCHIVE < 2 hides products that remove() has marked for deletion but insertFast has not
        // yet purged.
        request +=  " r.ID = p." + COLUMN_ID_RUBRIC+ " AND p." + COLUMN_ARCHIVE + " < 2 ";


        // Only values above -1 add a filter; for example archived 0 gives only active products,
        // and -1 gives both 0 and 1.
        if (paramQueryProduct.getProductArchived()> -1) {
            request = request + " AND" + " p." + COLUMN_ARCHIVE + " = "+paramQueryProduct.getProductArchived();
        }
        if (paramQueryProduct.getRubric()> -1) {
            request = request + " AND" + " p." + COLUMN_ID_RUBRIC + " = "+paramQueryProduct.getRubric();
        }
        if (paramQueryProduct.getSaleMethod()> -1){
            // replaceFirst puts the price and sale-method joins in front of the first WHERE, which
            // is the one added above, because joins must come before WHERE. The sm.ID filter then
            // keeps only products with a for-sale price in that sale method.
            request = request.replaceFirst("WHERE", " LEFT join "+ PRODUCTS_PRICES+" pp on pp."+COLUMN_PRICE_ID_PRODUCT+" = p."+COLUMN_ID+" LEFT join sale_methods sm ON pp."+COLUMN_PRICE_FOR_SALE+" = 1 AND pp."+COLUMN_PRICE_ID_SALE_METHOD+" = sm.ID WHERE ");
            request = request+" AND sm.ID = "+paramQueryProduct.getSaleMethod();
        }
        if (paramQueryProduct.getTypeProductOption()> -1){
            request = request+" AND"+ " p." + COLUMN_TYPE + " = "+paramQueryProduct.getTypeProductOption();
        }
        // the search text is bound as a parameter
        String[] selectionArgs = null;
        if (paramQueryProduct.getSearch()!= null && !paramQueryProduct.getSearch().trim().isEmpty()) {
            request = request+" AND p."+COLUMN_A_PRODUCT+" LIKE ? ";
            // The trimmed search is wrapped for a contains match on A_PRODUCT; for example " tea "
            // becomes "%tea%".
            selectionArgs = new String[]{"%" + paramQueryProduct.getSearch().trim() + "%"};
        }
        request = request +" "+"ORDER BY r.N_RUBRIC, p."+COLUMN_ORDER_NAME;
        // SQLite reads LIMIT a, b as offset a and count b; for example {20, 10} skips 20 rows and
        // returns the next 10. The clause is added only when the second value is >= 0.
        if (paramQueryProduct.getArrayLimit() != null && paramQueryProduct.getArrayLimit().length > 0 && paramQueryProduct.getArrayLimit()[1] >= 0){
            request = request + " "+"LIMIT"+" "+paramQueryProduct.getArrayLimit()[0] +" "+", "+paramQueryProduct.getArrayLimit()[1];
        }
        Cursor c = null;
        Product product;

        Debug.d(TAG,"buildQuery / "+request);
        c = myDataBase.rawQuery(request, selectionArgs);
        if (c.moveToFirst())
        {
            do {

                // Columns: 0 ID, 1 N_PRODUCT, 2 A_PRODUCT, 13 ORDER_NAME, 3 rubric, 4 archive, 5
                // favorite (NULL from the left join reads as 0, so false), 7 free price, 9 and 10
                // prestation, 11 stock minimum, 12 external ID, 8 type.
                product = new Product(c.getLong(0), c.getString(1), c.getString(2), c.getString(13),c.getLong(3),
                        getPrices(c.getLong(0)), c.getInt(4)==1, c.getInt(5)==1, c.getInt(7)==1, activity.barCodeHelper.get(c.getLong(0)), c.getInt(9), c.getInt(10), c.getInt(11), c.getString(12), c.getInt(8), false, false);
                product.setImage(c.getString(6));
                product.setPoints(c.getFloat(14));
                product.setFidelityPoints(c.getFloat(15));
                product.setExpiration(c.getInt(16));


                products.add(product);
            } while (c.moveToNext());
        }
        c.close();
        return products;
    }

    /**
     * Returns every price row of one product, over all sale methods and whether or not it is for
     * sale, ordered by sale method.
     */
    public ArrayList<Price> getPrices(final long productID)
    {
        String[] p1 = new String[] {
                String.valueOf(productID)
        };
        ArrayList<Price> l = new ArrayList<>();

        // The join with products drops price rows whose product is no longer in the products
        // table.
        String request = " SELECT pp."+COLUMN_PRICE_ID_SALE_METHOD+", pp."+COLUMN_PRICE_ID_TVA_CODE+", pp." + COLUMN_PRICE + ", pp." + COLUMN_PRICE_ID_PRICE_PERIOD +", pp." + COLUMN_PRICE_FOR_SALE + " " +
                " FROM " + PRODUCTS_PRICES + " pp, " + PRODUCTS + " p WHERE " +
                " pp."+COLUMN_PRICE_ID_PRODUCT + " = ?" +
                " AND p." + COLUMN_ID + " = pp."+ COLUMN_PRICE_ID_PRODUCT +
                " ORDER BY pp."+ COLUMN_PRICE_ID_SALE_METHOD;

        Cursor c = myDataBase.rawQuery(request, p1);

        if (c.moveToFirst())
        {
            do{
                // Only the tax code ID is wrapped in a new TaxGrouping here; unlike getPrices with
                // a sale method, no tvaCodeHelper lookup is made.
                Price price = new Price(c.getFloat(2), c.getLong(0), c.getLong(3), new TaxGrouping(c.getLong( 1)), c.getInt(4)==1);
                l.add(price);
            }while(c.moveToNext());
        }
        c.close();

        return l;
    }

    /**
     * Counts every product row in the rubric, including archived ones and those marked 2 by
     * remove(), since no ARCHIVE condition is applied.
     */
    public int getProductCount(long idRubric)
    {
        // retourne le nombre des produits ayant l'idRubric en tant qu'RUBRIC
        String[] p1 = new String[] {
                String.valueOf(idRubric)
        };
        String[] p2 = new String[] {
                COLUMN_ID
        };
        // Selecting only ID keeps the cursor small; just its row count is used.
        Cursor c = myDataBase.query(PRODUCTS, p2, COLUMN_ID_RUBRIC + " = ?", p1, null, null, null);

        final int r = c.getCount();
        c.close();

        return r;
    }

    /**
     * Refreshes one product from a JSON object: its product and price rows, then its barcodes. Any
     * exception is logged and the remaining steps are skipped.
     */
    public void insert(JSONObject object)
    {
        try {
            // The old prices must go first, because insertFast adds price rows with plain INSERT
            // and would otherwise duplicate them.
            MyApplication.getInstance().getDatabase().productHelper.remove(object.getLong("id"));

            JSONArray array = new JSONArray();
            array.put(object);

            // A one-element array reuses the batch path, including its purge of rows with ARCHIVE
            // = 2.
            MyApplication.getInstance().getDatabase().productHelper.insertFast(array);

            // The steps run outside a single transaction, so an exception after remove leaves the
            // product deleted and the barcodes as they were.
            MyApplication.getInstance().getDatabase().barCodeHelper.remove(object.getLong("id"));
            MyApplication.getInstance().getDatabase().barCodeHelper.insertAll(object.getJSONArray("barcode_variations"));

        }catch (Exception e){
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }


    /**
     * Supprime le produit selon son ID
     */
    public void remove(long id)
    {
        // Deletes the product row and its prices by product ID; barcodes and category links are
        // left alone.
        String[] p1 = new String[] {
                String.valueOf(id)
        };

        myDataBase.delete(PRODUCTS, COLUMN_ID + " = ?", p1);
        myDataBase.delete(PRODUCTS_PRICES, COLUMN_PRICE_ID_PRODUCT + " = ?", p1);
    }

    /**
     * ids goes straight into the IN list, so it must be a comma-separated list of numeric IDs such
     * as "3,8,12".
     */
    public void remove(String ids)
    {
        myDataBase.delete(PRODUCTS, COLUMN_ID + " IN (" + ids + ") ", null);
        myDataBase.delete(PRODUCTS_PRICES, COLUMN_PRICE_ID_PRODUCT + " IN (" + ids + ") ", null);
    }

    /**
     * Ici c'est comment est stocké le produit et leur propriété dans la base de donnée
     */
    public void insertFast(JSONArray jarray)
    {
        // INSERT OR REPLACE writes over the row with the same ID (through the unique index) rather
        // than adding a second row.
        String req = " INSERT OR REPLACE INTO "+ PRODUCTS +" (" +
                COLUMN_TYPE + ", " +
                COLUMN_FREE_PRICE + ", " +
                COLUMN_ID + ", " +
                COLUMN_N_PRODUCT + ", " +
                COLUMN_A_PRODUCT + ", " +
                COLUMN_ID_RUBRIC + ", " +
                COLUMN_ARCHIVE + ", " +
                COLUMN_FAVORITE + ", " +
                COLUMN_PRESTATION_QUANTITY + ", " +
                COLUMN_PRESTATION_DISPLAY + ", " +
                COLUMN_HAS_BARCODE + ", " +
                COLUMN_ACCOUNT_ID + ", " +
                COLUMN_STOCK_MINIMUM + ", " +
                COLUMN_EXTERNAL_ID + ", " +
                COLUMN_ORDER_NAME + ", " +
                COLUMN_DESCRIPTION + ", " +
                COLUMN_ID_KITCHEN_LEVEL + ", " +
                COLUMN_SUFFIX_KITCHEN_LEVEL+ ", "+
                COLUMN_POINTS + ", " +
                COLUMN_FIDELITY_POINTS + ", " +
                COLUMN_OPTIONAL_SELECTION + ", " +
                COLUMN_BLOCKED + ", " +
                COLUMN_EXPIRATION +
                ") ";
        req +=" VALUES (" ;


        // 23 placeholders in total: the eighth sits inside the COALESCE subquery, which copies the
        // FAVORITE value of the row being replaced, or 0 for a new product. Example: product 42
        // already marked favorite keeps FAVORITE 1 after a resync.
        req += "?,?,?,?,?,?,?," +
                "COALESCE((SELECT FAVORITE FROM "+PRODUCTS+" WHERE "+COLUMN_ID+" = ?),0)" +
                ",?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                ")";

        // All rows of the batch commit or roll back together; the non-exclusive form still lets
        // readers use the database meanwhile.
        myDataBase.beginTransactionNonExclusive();

        // The three statements are compiled once and reused for every row, with clearBindings
        // after each execute.
        SQLiteStatement statement = myDataBase.compileStatement(req);

        // TABLE PRICES
       String reqPrices = " INSERT INTO " + PRODUCTS_PRICES +
                " (" + COLUMN_PRICE_ID_PRODUCT + ", " + COLUMN_PRICE_ID_SALE_METHOD + ", " + COLUMN_PRICE_ID_TVA_CODE + ", " + COLUMN_PRICE_ID_PRICE_PERIOD + ", " + COLUMN_PRICE + ", " + COLUMN_PRICE_FOR_SALE + ") " +
                "VALUES (?,?,?,?,?,?)";
        SQLiteStatement statementPrices = myDataBase.compileStatement(reqPrices);

        // table categories (PRODUCT CATEGORY PRODUCT)
        String reqCategories = " INSERT INTO " + "product_category_product" + " (ID_PRODUCT, ID_CATEGORY) "+ "VALUES (?,?)";
        SQLiteStatement statementCategories = myDataBase.compileStatement(reqCategories);

        // For each product, in order: delete its category links, insert its prices, insert its
        // category links, then write the product row. A JSONException skips the rest of that
        // product only; anything written for it before the failure stays in the transaction.
        try {
        for (int i = 0; i < jarray.length(); i++) {
            try {
                String objectClient = jarray.get(i).toString();
                JSONObject object = new JSONObject(objectClient);
                Product p = new Product(object);

                // delete les categories
                myDataBase.delete("product_category_product", "ID_PRODUCT" + " = " + p.getId(), null);

                // PRIX
                final JSONArray arrayPrices = object.getJSONArray("prices");

                // Prices are appended, not replaced, so callers must have removed the old prices
                // first, as insert() and remove() do.
                for (int j = 0; j < arrayPrices.length(); j++) {

                    final String objectClientPrices = arrayPrices.get(j).toString();
                    final JSONObject objectPrice = new JSONObject(objectClientPrices);

                    Price price = new Price(objectPrice);

                    int paramNum = 1;

                    statementPrices.bindLong(paramNum++, p.getId());
                    statementPrices.bindLong(paramNum++, price.getSaleMethod());
                    statementPrices.bindLong(paramNum++, price.getTvaCode().getId());
                    statementPrices.bindLong(paramNum++, price.getIdPricePeriod());
                    statementPrices.bindDouble(paramNum++, price.getPrice());
                    statementPrices.bindDouble(paramNum++, price.isForSale() ? 1 : 0);

                    statementPrices.execute();
                    statementPrices.clearBindings();
                }

                // CATEGORIES
                final JSONArray arrayCategories = object.getJSONArray("categories");

                // Category links were deleted just before, so this loop rebuilds the product's
                // full set from the "categories" array.
                for (int j = 0; j < arrayCategories.length(); j++) {

                    JSONObject objectCategory = arrayCategories.getJSONObject(j);

                    int paramNum = 1;

                    statementCategories.bindLong(paramNum++, p.getId());
                    statementCategories.bindLong(paramNum++, objectCategory.getLong("id"));

                    statementCategories.execute();
                    statementCategories.clearBindings();
                }

                // PRODUCTS
                int paramNum = 1;



                // Bind order must match the column list in req: TYPE, FREE_PRICE, ID, names,
                // rubric, archive, then the ID for the FAVORITE subquery, then the remaining
                // columns.
                statement.bindLong(paramNum++, p.getType());
                statement.bindLong(paramNum++, p.isFreePrice() ? 1 : 0);
                statement.bindLong(paramNum++, p.getId());
                statement.bindString(paramNum++, p.getName());
                statement.bindString(paramNum++, p.getShortName());
                statement.bindLong(paramNum++, p.getRubric());
                statement.bindLong(paramNum++, p.getArchived());
                statement.bindLong(paramNum++, p.getId());
                statement.bindLong(paramNum++, p.getPrestationQuantity());
                statement.bindLong(paramNum++, p.getPrestationDisplay());
                // HAS_BARCODE is written as 0 for every product inserted here.
                statement.bindLong(paramNum++, 0);
                statement.bindLong(paramNum++, p.getAccountId());
                statement.bindLong(paramNum++, p.getMinimumStock());
                statement.bindString(paramNum++, p.getExternalID());
                statement.bindString(paramNum++, p.getOrderName());
                // DESCRIPTION is stored as an empty string whatever the JSON contains.
                statement.bindString(paramNum++, "");
                statement.bindLong(paramNum++, p.getId_kitchen_level());
                statement.bindString(paramNum++, p.getKitchenSuffix());
                // Points are stored as text; for example 1.5f becomes "1.5", which the readers
                // turn back into a float with getFloat.
                statement.bindString(paramNum++, String.valueOf(p.getPoints()));
                statement.bindString(paramNum++, String.valueOf(p.getFidelityPoints()));
                statement.bindLong(paramNum++, p.isOptionalSelection() ? 1 : 0);
                statement.bindLong(paramNum++, p.isBlocked() ? 1 : 0);
                statement.bindLong(paramNum++, p.getExpiration());

                statement.execute();
                statement.clearBindings();

            } catch (JSONException j) {
                Debug.e(TAG, "JSONException", j);
            }
        }
        // Reached only when the loop finishes. Any exception other than JSONException skips it, so
        // endTransaction rolls back the whole batch and the purge below does not run.
        myDataBase.setTransactionSuccessful();
        } finally {
            statement.close();
            statementPrices.close();
            statementCategories.close();
            myDataBase.endTransaction();
        }

        // Runs after the commit and removes every product still marked 2 by remove(). Example:
        // after remove(), a payload holding products 1 and 2 rewrites their ARCHIVE from the JSON,
        // and product 3, which was not sent, is deleted here.
        myDataBase.delete(PRODUCTS, COLUMN_ARCHIVE + " = 2", null);
    }

    /**
     * Supprime tout les produits
     */
    public void remove()
    {
        // Marks all products with ARCHIVE = 2 instead of deleting them, so they vanish from
        // getPrices and getProducts but get(id) and getProductCount still see them until the next
        // insertFast purges them. Prices are deleted at once.
        ContentValues args = new ContentValues();
        args.put(COLUMN_ARCHIVE, 2);
        myDataBase.update(PRODUCTS, args, null, null);
        myDataBase.delete(PRODUCTS_PRICES, null, null);
    }

    /**
     * Reads one product by ID; details also loads prices and categories.
     */
    public Product get(long id, boolean details) {
        String[] p1 = new String[]{
                String.valueOf(id)
        };

        return getBySelection(COLUMN_ID + " = ?", p1, details);
    }

    public Product get(String barcode, boolean details) {

        // The barcode is first resolved to a product ID; null means no product has that barcode,
        // and null is returned.
        ProductBarcode productBarcode = activity.barCodeHelper.getProduct(barcode);

        // The product ID is a number, so it is placed in the selection directly with no arguments.
        if (productBarcode != null)
            return getBySelection(" " + COLUMN_ID + " = " + productBarcode.getIdProduct(), null, details);
        else
            return null;
    }

    /**
     * Shared reader for both get overloads; selection and selectionArgs are passed as given into
     * the WHERE and the raw query.
     */
    private Product getBySelection(String selection, String[] selectionArgs, boolean details) {
        RequestManager requestManager = new RequestManager("SELECT");
        requestManager.addColumn( "p."+ COLUMN_ID );
        requestManager.addColumn( "p."+ COLUMN_N_PRODUCT );
        requestManager.addColumn( "p."+ COLUMN_A_PRODUCT );
        requestManager.addColumn( "p."+ COLUMN_ID_RUBRIC );
        requestManager.addColumn( "p."+ COLUMN_ARCHIVE );
        requestManager.addColumn( "p."+ COLUMN_FAVORITE );
        requestManager.addColumn( "p."+ COLUMN_TYPE);
        requestManager.addColumn( "pg.IMAGE_LINK");
        requestManager.addColumn( "p."+ COLUMN_PRESTATION_QUANTITY);
        requestManager.addColumn( "p."+ COLUMN_PRESTATION_DISPLAY);
        requestManager.addColumn( "p."+ COLUMN_FREE_PRICE);
        requestManager.addColumn( "p."+ COLUMN_ACCOUNT_ID);
        requestManager.addColumn( "p."+ COLUMN_STOCK_MINIMUM);
        requestManager.addColumn( "p."+ COLUMN_EXTERNAL_ID);
        requestManager.addColumn( "p."+ COLUMN_ORDER_NAME);
        requestManager.addColumn( "p."+ COLUMN_SUFFIX_KITCHEN_LEVEL);
        requestManager.addColumn( "p."+ COLUMN_ID_KITCHEN_LEVEL);
        requestManager.addColumn( "p."+ COLUMN_POINTS);
        requestManager.addColumn( "p."+ COLUMN_FIDELITY_POINTS);
        requestManager.addColumn( "p."+ COLUMN_OPTIONAL_SELECTION);
        requestManager.addColumn( "p."+ COLUMN_BLOCKED);
        requestManager.addColumn( "p."+ COLUMN_EXPIRATION);

        requestManager.addTable(PRODUCTS + " p");
        // Several gallery rows for one product would give several rows, but only the first one is
        // read below.
        requestManager.setLeftJoin(  "LEFT JOIN  product_gallery pg ON p." + COLUMN_ID + " = pg.ID_PRODUCT ");
        requestManager.addWhere(selection);

        Cursor c = myDataBase.rawQuery(requestManager.buildQuery(), selectionArgs);
        Product product = null;

        // Positions: 0 ID, 1 N_PRODUCT, 2 A_PRODUCT, 3 rubric, 4 archive, 5 FAVORITE from the
        // products table (not the favorites table used by getProducts), 6 type, 7 image link, 8
        // and 9 prestation, 10 free price, 11 account, 12 stock minimum, 13 external ID, 14 order
        // name, 15 kitchen suffix, 16 kitchen level, 17 and 18 points, 19 DISPLAY, 20 blocked, 21
        // expiration.
        if (c.moveToFirst())
        {
            // Prices are passed as null here and filled only when details is true.
            product = new Product(c.getLong(0), c.getString(1), c.getString(2), c.getString(14),c.getLong(3),
                    null, c.getInt(4)==1, c.getInt(5)==1, c.getInt(10)==1, activity.barCodeHelper.get(c.getLong(0)), c.getInt(8), c.getInt(9), c.getInt(12), c.getString(13), c.getInt(6), c.getInt(19)==1, c.getInt(20)==1);
            product.setKitchenSuffix(c.getString(15));
            product.setId_kitchen_level(c.getLong(16));
            product.setImage(c.getString(7));
            product.setAccountId(c.getLong(11));
            product.setPoints(c.getFloat(17));
            product.setFidelityPoints(c.getFloat(18));
            product.setExpiration(c.getInt(21));
            // Details costs one query for prices, one for categories and one more for each
            // category's products.
            if (details)
            {
                product.setPrices(getPrices(product.getId()));
                product.setCategories(activity.productCategoryHelper.getCategories(product.getId()));
                for (Category category : product.getCategories()) {
                    category.setProducts(activity.productCategoryHelper.getCategoryProducts(category.getId()));
                }
            }
        }
        c.close();

        return product;
    }
}
