/*
 * Keeps option categories in three SQLite tables: the categories themselves, the options each
 * category offers (a product, a price and a tax grouping code), and the links from a base product
 * to its categories. Building the helper creates the tables and adds later columns, logging and
 * ignoring the errors raised when they already exist. insertCategory stores a category and its
 * options from JSON. For type 1 categories it also rewrites each option's product through the
 * shared product helper. The read methods join these tables with products to build Orderable,
 * FormulaProduct or Category objects, resolving tax groupings and kitchen levels through sibling
 * helpers reached via the shared _MainDatabaseHelper.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.database.datas.ProductHelper;
import com.evvador.datas.Category;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.KitchenLevel;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.ProductBarcode;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategoryHelper {
	public static String TAG = "ProductCategoryHelper";
	private static final String PRODUCT_CATEGORY = "product_category";
		private static final String COLUMN_CAT_ID = "ID";
		private static final String COLUMN_CAT_NAME = "NAME";
		private static final String COLUMN_CAT_QUANTITY = "QUANTITY";
		private static final String COLUMN_CAT_TYPE = "TYPE";
		private static final String COLUMN_CAT_COMPULSORY = "COMPULSORY";
        private static final String COLUMN_CAT_AUTOMATIC = "AUTOMATIC";
        private static final String COLUMN_CAT_ID_KITCHEN_LEVEL = "ID_KITCHEN_LEVEL";

	private static final String PRODUCT_CATEGORY_OPTIONS = "product_category_options";
		private static final String COLUMN_OPT_ID_PRODUCT = "ID_PRODUCT";
		private static final String COLUMN_OPT_ID_CATEGORY = "ID_CATEGORY";
		private static final String COLUMN_OPT_ID_TVA_CODE = "ID_TVA_CODE";
		private static final String COLUMN_OPT_PRICE = "PRICE";

	public static final String PRODUCT_CATEGORY_PRODUCT = "product_category_product";
		public static final String COLUMN_PRO_ID_PRODUCT = "ID_PRODUCT";
		private static final String COLUMN_PRO_ID_CATEGORY = "ID_CATEGORY";

	private final _MainDatabaseHelper activity;
	private final SQLiteDatabase myDataBase;

	/**
	 * Takes the open database from the shared helper before initialize runs. initialize runs on
	 * every construction, so the CREATE and ALTER statements must tolerate tables and columns that
	 * already exist.
	 */
	ProductCategoryHelper(_MainDatabaseHelper activity) {
		myDataBase = activity.myDataBase;
		this.activity = activity;
		initialize();
	}

	private void initialize() {
		{
			// There is no IF NOT EXISTS, so on an existing database execSQL throws SQLException,
			// which is only logged. The AUTOMATIC and ID_KITCHEN_LEVEL columns are left out here
			// and always arrive through the ALTER loop below, on new and old databases alike.
			String query = " CREATE TABLE " + PRODUCT_CATEGORY + " (_id INTEGER PRIMARY KEY, " + COLUMN_CAT_ID + " NUMERIC, " + COLUMN_CAT_NAME + " TEXT, " + COLUMN_CAT_QUANTITY + " NUMERIC, " + COLUMN_CAT_TYPE + " INTEGER, " + COLUMN_CAT_COMPULSORY + " INTEGER)";
			try {
				myDataBase.execSQL(query);
			} catch (SQLException sqle) {
				Debug.e("_MainDatabaseHelper", "SQLException", sqle);
			}
		}
		{
		    // Each ALTER has its own try, so when the first throws, the second still runs.
		    for (String column : new String[]{COLUMN_CAT_AUTOMATIC, COLUMN_CAT_ID_KITCHEN_LEVEL}) {
		        try {
		            // DEFAULT 0 makes rows written before the column existed read as not automatic
		            // and without a kitchen level, since getProducts only looks a level up when
		            // the value is above 0.
		            myDataBase.execSQL("ALTER TABLE " + PRODUCT_CATEGORY + " ADD COLUMN " + column + " INTEGER DEFAULT 0");
		        } catch (SQLException sqle) {
		            Debug.e("_MainDatabaseHelper", "SQLException", sqle);
		        }
		    }
		}
		{
			String query = " CREATE TABLE " + PRODUCT_CATEGORY_OPTIONS + " (_id INTEGER PRIMARY KEY, " + COLUMN_OPT_ID_CATEGORY + " INTEGER, " + COLUMN_OPT_ID_PRODUCT + " INTEGER, " + COLUMN_OPT_PRICE + " REAL)";
			try {
				myDataBase.execSQL(query);
			} catch (SQLException sqle) {
				Debug.e("_MainDatabaseHelper", "SQLException", sqle);
			}
		}
		{
			try {
				// Added without a default, so option rows stored before this column existed keep
				// no tax code of their own.
				myDataBase.execSQL("ALTER TABLE " + PRODUCT_CATEGORY_OPTIONS + " ADD COLUMN " + COLUMN_OPT_ID_TVA_CODE + " INTEGER");
			} catch (SQLException sqle) {
				Debug.e("_MainDatabaseHelper", "SQLException", sqle);
			}
		}
		{
			String query = " CREATE TABLE " + PRODUCT_CATEGORY_PRODUCT + " (_id INTEGER PRIMARY KEY, " + COLUMN_PRO_ID_CATEGORY + " INTEGER, " + COLUMN_PRO_ID_PRODUCT + " INTEGER)";
			try {
				myDataBase.execSQL(query);
			} catch (SQLException sqle) {
				Debug.e("_MainDatabaseHelper", "SQLException", sqle);
			}
		}


	}
	
	/**
	 * Every field is read with a throwing getter, so a missing key raises JSONException before the
	 * category row is written. Options are inserted inside the loop before the category row. A
	 * failure while fetching a details element therefore leaves the options already written
	 * without their category. A failure inside insertOption is only logged and the loop continues.
	 */
	public void insertCategory(JSONObject js) throws JSONException {
		Debug.d(TAG, "insertCategory() is called");
		Debug.d(TAG, js.toString());
		ContentValues vals = new ContentValues();
	    vals.put(COLUMN_CAT_ID, js.getLong("id"));
	    vals.put(COLUMN_CAT_NAME, js.getString("name"));
	    vals.put(COLUMN_CAT_QUANTITY, js.getInt("max_quantity"));
	    vals.put(COLUMN_CAT_TYPE, js.getInt("type"));
	    // Only exactly 1 counts as true: for example 1 stores 1, while 2 or 0 store 0.
	    vals.put(COLUMN_CAT_COMPULSORY, js.getInt("compulsory") == 1 ? 1 : 0);
        vals.put(COLUMN_CAT_AUTOMATIC, js.getInt("automatic") == 1 ? 1 : 0);
        vals.put(COLUMN_CAT_ID_KITCHEN_LEVEL, js.getInt("id_kitchen_level"));
	    JSONArray jsonArray=js.getJSONArray("details");
	    for (int i=0;i<jsonArray.length();i++){
	    	insertOption(js.getLong("id"), js.getInt("type"), jsonArray.getJSONObject(i));
	    }
		myDataBase.insert(PRODUCT_CATEGORY, null, vals);
	}
	
	/**
	 * Writes one option row for a category and logs any exception instead of throwing, so a bad
	 * option is skipped without stopping its siblings. For type 1 categories the option's product
	 * row is first removed and then reinserted from the embedded JSON through insertFast, wrapped
	 * in a one-element array. The stored product therefore matches the category payload.
	 */
	private void insertOption(long idCategory,int type,JSONObject jsOption) {
		Debug.d(TAG, "insertOption() is called");
		Debug.d(TAG, jsOption.toString());
		try {
		    ContentValues values = new ContentValues();
			values.put(COLUMN_OPT_ID_CATEGORY, idCategory);
			values.put(COLUMN_OPT_ID_PRODUCT, jsOption.getJSONObject("product").getLong("id"));
			values.put(COLUMN_OPT_PRICE, jsOption.getDouble("price"));
			// A null id_tax_grouping is stored as 0, which getProducts reads as using the base
			// product's own tax grouping. A stored 1 instead makes getProducts look the grouping
			// up per context.
			values.put(COLUMN_OPT_ID_TVA_CODE, jsOption.isNull("id_tax_grouping") ? 0 : jsOption.getLong("id_tax_grouping"));
			if (type == 1) {
		        activity.productHelper.remove(jsOption.getJSONObject("product").getLong("id"));
		        JSONArray jsonArray = new JSONArray();
		        jsonArray.put(jsOption.getJSONObject("product"));
		        activity.productHelper.insertFast(jsonArray);
		    }
			myDataBase.insert(PRODUCT_CATEGORY_OPTIONS, null, values);
		} catch (Exception e) {
			Debug.e(TAG, "Exception " + e.getMessage());
		}
	}
	
	/**
	 * Runs the shared query filtered to one category and one product with context 0. It returns
	 * the first row under that query's ordering, or null when nothing matches, including when
	 * every match was dropped for lacking a tax grouping.
	 */
	public Orderable getVariation(Orderable baseProduct, long idCategory, long idProduct) {
        ArrayList<Orderable> products = getProducts(baseProduct, idCategory, idProduct, 0);

        if (products.isEmpty()) {
            return null;
        }

        return products.get(0);
	}
	
	/**
	 * Passing 0 for both category and product disables those filters, so every option of every
	 * category linked to the base product is returned.
	 */
	public ArrayList<Orderable> getProducts(Orderable baseProduct, long idContext) {
		return getProducts(baseProduct, 0, 0, idContext);
	}
	
	/**
	 * A 0 or negative idCategory or idProduct adds no filter. idContext is used only when an
	 * option's tax code is 1.
	 */
	private ArrayList<Orderable> getProducts(Orderable baseProduct, long idCategory, long idProduct, long idContext) {
		Debug.d(TAG, "getProducts() is called");
        Debug.d(TAG, "baseProduct = " + baseProduct.getShortName());
		ArrayList<Orderable> produits = new ArrayList<>();
		// The first parameter binds pcp.ID_PRODUCT to the base product. The second binds ARCHIVE
		// to 0, so archived option products are left out.
		String[] selectionArgs = {String.valueOf(baseProduct.getId()), String.valueOf(0)};

        // The cursor is read by position below: 0 id, 1 and 2 the two name columns, 3 option
        // price, 7 ID_RUBRIC, 9 external id, 11 TYPE, 12 category id, 13 option tax code, 14
        // kitchen level, 15 optional selection, 16 blocked, 17 stock minimum. Adding or moving a
        // column shifts these indexes. Only products whose TYPE is below 2 are kept.
        String query = " SELECT p.ID, p.N_PRODUCT, p.A_PRODUCT, mp." + COLUMN_OPT_PRICE + ", p.ID, p.PRESTATION_QUANTITY, p.PRESTATION_DISPLAY, p.ID_RUBRIC, p." + ProductHelper.COLUMN_STOCK_MINIMUM + ", p." + ProductHelper.COLUMN_EXTERNAL_ID + ", p." + ProductHelper.COLUMN_ORDER_NAME + ", p.TYPE, pc." + COLUMN_CAT_ID + " , mp." + COLUMN_OPT_ID_TVA_CODE + ", pc." + COLUMN_CAT_ID_KITCHEN_LEVEL + ", p." + ProductHelper.COLUMN_OPTIONAL_SELECTION + ", p." + ProductHelper.COLUMN_BLOCKED + ", p." + ProductHelper.COLUMN_STOCK_MINIMUM +
				" FROM " + PRODUCT_CATEGORY_OPTIONS + " mp, " + PRODUCT_CATEGORY + " pc, " + PRODUCT_CATEGORY_PRODUCT + " pcp, products p  WHERE pc." + COLUMN_CAT_ID + " = pcp." + COLUMN_PRO_ID_CATEGORY + " AND pc." + COLUMN_CAT_ID + " = mp." + COLUMN_OPT_ID_CATEGORY + " AND pcp." + COLUMN_PRO_ID_PRODUCT + " = ? AND p.TYPE < 2 AND p.ID = mp." + COLUMN_OPT_ID_PRODUCT + " AND p.ARCHIVE = ? ";

		// The ids are appended as numbers rather than bound, and only values above 0 narrow the
		// result.
		if (idCategory > 0) {
			query += " AND mp." +  COLUMN_OPT_ID_CATEGORY + " = " + idCategory;
		}

		if (idProduct > 0) {
            query += " AND mp." +  COLUMN_OPT_ID_PRODUCT + " = " + idProduct;
        }

        // The base product's type is inlined, so each CASE picks the same branch for every row.
        // With a base type below 2, rows are sorted by category name and then by option insertion
        // order (mp._id). With a type of 2 or more, for example 3, they are sorted by link order
        // (pcp._id) and then by product ORDER_NAME.
        query += " ORDER BY " + " " +
                " (CASE WHEN (" + baseProduct.getType() +" < 2) " +
                "   THEN (pc." + COLUMN_CAT_NAME + ") " +
                "   ELSE (pcp._id) END), " +
                " (CASE WHEN (" + baseProduct.getType() +" < 2) " +
                "   THEN (mp._id) " +
                "   ELSE (p.ORDER_NAME) END) ";

		Cursor cursor = myDataBase.rawQuery(query, selectionArgs);
			
		if (cursor.moveToFirst()) {
		
			// looping through all rows and adding to list
			do {
                TaxGrouping taxGrouping = null;

                // Tax code 1 asks the product helper for the grouping in the given context. A
                // thrown exception is logged and leaves the grouping null. A code above 1 is
                // looked up directly. A code of 0 or below falls back to the base product's
                // grouping.
                if (cursor.getLong(13) == 1) {
                    try {
                        taxGrouping = activity.productHelper.getTaxGroupingForProduct(idContext, cursor.getLong(0));
                    } catch (Exception e) {
                        Debug.e(TAG, e.getMessage());
                    }
                } else if (cursor.getLong(13) > 0) {
                    taxGrouping = activity.tvaCodeHelper.get(cursor.getLong(13));
                } else {
                    taxGrouping = baseProduct.getTvaCode();
                }

                // Rows whose grouping resolves to null are skipped entirely, so they never reach
                // the caller.
                if (taxGrouping != null) {
                    KitchenLevel kitchenLevel = null;

                    if (cursor.getLong(14) > 0) {
                        kitchenLevel = activity.kitchenLevelHelper.get(cursor.getLong(14));
                    }

                    Orderable product;

                    // Every option in the list carries its category id from column 12 and a
                    // kitchen level, which stays null when the stored level is 0.
                    product = new Orderable(cursor.getLong(0), cursor.getInt(7), cursor.getString(1), cursor.getString(2), taxGrouping, cursor.getFloat(3), 0, false, false, cursor.getInt(17), cursor.getString(9), cursor.getInt(11), cursor.getInt(15) == 1, cursor.getInt(16) == 1);
                    product.setCategory(cursor.getInt(12));
                    product.setKitchenLevel(kitchenLevel);

                    produits.add(product);
                }
			} while (cursor.moveToNext());
		
		}

		cursor.close();

		return produits;
	}
	
	/**
	 * Lists the non-archived options of one category, sorted by ORDER_NAME. The LEFT JOIN keeps
	 * products without a gallery row, whose image is then null. A product with several gallery
	 * rows is returned once per row.
	 */
	public ArrayList<FormulaProduct> getCategoryProducts(long idCategory) {
		ArrayList<FormulaProduct> produits = new ArrayList<>();
		String[] selectionArgs = {String.valueOf(idCategory), String.valueOf(0)};
		String query = " SELECT p.ID, p.N_PRODUCT, p.A_PRODUCT, mp." + COLUMN_OPT_PRICE + ", pg.IMAGE_LINK, p.PRESTATION_QUANTITY, p.PRESTATION_DISPLAY, p.ID_RUBRIC, p." + ProductHelper.COLUMN_STOCK_MINIMUM + ", p." + ProductHelper.COLUMN_EXTERNAL_ID + ", p." + ProductHelper.COLUMN_ORDER_NAME + ", p.TYPE, mp." + COLUMN_OPT_ID_TVA_CODE +
		" FROM " + PRODUCT_CATEGORY_OPTIONS + " mp, products p  LEFT JOIN product_gallery  pg ON p.ID = pg.ID_PRODUCT " +
		" WHERE mp." + COLUMN_OPT_ID_CATEGORY + " = ? AND p.ID = mp." + COLUMN_OPT_ID_PRODUCT + " AND p.ARCHIVE = ? " +
		" ORDER BY p.ORDER_NAME ";

		Cursor cursor = myDataBase.rawQuery(query, selectionArgs);
			
		if (cursor.moveToFirst()) {
			
			// looping through all rows and adding to list
			do {
				Product product = new Product(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(10), cursor.getInt(7), null, false, false, false, new ArrayList<ProductBarcode>(), cursor.getInt(5), cursor.getInt(6), cursor.getInt(8), cursor.getString(9), cursor.getInt(11),false, false);
				product.setImage(cursor.getString(4));
				product.setCategory(idCategory);

				// The option price from column 3 and the option's tax code from column 12 are
				// passed with the category id. Column 12 stays 0 when no grouping was given at
				// insert time.
				FormulaProduct formulaProduct = new FormulaProduct(-99L, product, cursor.getFloat(3), 0, idCategory, cursor.getLong(12));
				
				// Adding product to list
				produits.add(formulaProduct);
			} while (cursor.moveToNext());
		
		}
		cursor.close();
		
		return produits;
	}
	
	/**
	 * Returns null when no row matches. If several rows share the id, only the first is used.
	 * Columns 3, 5 and 4 supply the compulsory flag, the automatic flag and the kitchen level, in
	 * that order.
	 */
	public Category getCategory(long idCategory) {
		String query = " SELECT pc." + COLUMN_CAT_ID + ", pc." + COLUMN_CAT_NAME + ", pc." + COLUMN_CAT_QUANTITY + ",  pc." + COLUMN_CAT_COMPULSORY + ",  pc." + COLUMN_CAT_ID_KITCHEN_LEVEL + ",  pc." + COLUMN_CAT_AUTOMATIC + " FROM " + PRODUCT_CATEGORY + " pc  WHERE pc." + COLUMN_CAT_ID + " = " + idCategory;

        Category category = null;
		Cursor cursor = myDataBase.rawQuery(query, null);
			
		if (cursor.moveToFirst()) {
			category = new Category(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)==1, cursor.getInt(5)==1, cursor.getLong(4));
		}
		cursor.close();
		
		return category;
		
	}
	
	/**
	 * Returns only categories of type 1. With loadProducts set, each category's options are loaded
	 * through getCategoryProducts, one extra query per category.
	 */
	public ArrayList<Category> getOptions(boolean loadProducts) {
		ArrayList<Category> categories = new ArrayList<>();
		String query = " SELECT pc." + COLUMN_CAT_ID + ", pc." + COLUMN_CAT_NAME + ", pc." + COLUMN_CAT_QUANTITY + ",  pc." + COLUMN_CAT_COMPULSORY + ",  pc." + COLUMN_CAT_ID_KITCHEN_LEVEL + ",  pc." + COLUMN_CAT_AUTOMATIC + " FROM " + PRODUCT_CATEGORY + " pc  WHERE pc." + COLUMN_CAT_TYPE + " = 1 ";

		Cursor cursor = myDataBase.rawQuery(query, null);
			
		if (cursor.moveToFirst()) {
			
			// looping through all rows and adding to list
			do {
                Category categorie = new Category(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)==1, cursor.getInt(5)==1, cursor.getLong(4));

                if (loadProducts) {
                    categorie.setProducts(activity.productCategoryHelper.getCategoryProducts(categorie.getId()));
                }
				
				// Adding category to list
				categories.add(categorie);
			} while (cursor.moveToNext());
		
		}
		cursor.close();

		return categories;
	}
	
	/**
	 * Returns every category linked to the product through the link table. With no ORDER BY,
	 * SQLite does not fix their order.
	 */
	public ArrayList<Category> getCategories(long idProduct) {
		ArrayList<Category> categories = new ArrayList<>();
		String query = " SELECT pc." + COLUMN_CAT_ID + ", pc." + COLUMN_CAT_NAME + ", pc." + COLUMN_CAT_QUANTITY + ",  pc." + COLUMN_CAT_COMPULSORY + ",  pc." + COLUMN_CAT_ID_KITCHEN_LEVEL + ",  pc." + COLUMN_CAT_AUTOMATIC + " FROM " + PRODUCT_CATEGORY + " pc, " + PRODUCT_CATEGORY_PRODUCT + " pcp  WHERE pc." + COLUMN_CAT_ID + " = pcp." + COLUMN_PRO_ID_CATEGORY + " AND pcp." + COLUMN_PRO_ID_PRODUCT + " = " + idProduct;

		Cursor cursor = myDataBase.rawQuery(query, null);
			
		if (cursor.moveToFirst()) {
			
			// looping through all rows and adding to list
			do {
				Category categorie = new Category(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)==1, cursor.getInt(5)==1, cursor.getLong(4));
				
				// Adding category to list
				categories.add(categorie);
			} while (cursor.moveToNext());
		
		}
		cursor.close();
		
		return categories;
	}
	
	/**
	 * Deletes only the category row, leaving its option rows and product links in place.
	 */
	public void remove(long idCategory) {
		myDataBase.delete(PRODUCT_CATEGORY, COLUMN_CAT_ID + " = " + idCategory, null);
	}
	
	/**
	 * Clears the category and option tables. The link table keeps its rows.
	 */
	public void remove() {
		myDataBase.delete(PRODUCT_CATEGORY, null, null);
		myDataBase.delete(PRODUCT_CATEGORY_OPTIONS, null, null);
	}

}
