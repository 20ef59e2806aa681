package com.evvador.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bumptech.glide.Glide;
import com.evvador.utility.Debug;

import java.util.ArrayList;

/**
 * Images of the products (links to the server gallery). The first image of a product, lowest
 * _id, is its default image.
 */
public class ProductGalleryHelper {

    private static final String TAG = "ProductGalleryHelper";

    public static final String TABLE = "product_gallery";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ID_PRODUCT = "ID_PRODUCT";
    private static final String COLUMN_IMAGE_LINK = "IMAGE_LINK";

    private final SQLiteDatabase myDataBase;

    public ProductGalleryHelper(_MainDatabaseHelper base) {
        myDataBase = base.myDataBase;
        try {
            // No "ID" column: ProductHelper joins this table to products and names their ID unqualified.
            myDataBase.execSQL(" CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_ID_PRODUCT + " INTEGER, " + COLUMN_IMAGE_LINK + " TEXT)");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
        try {
            myDataBase.execSQL(" CREATE INDEX index_gallery_product ON " + TABLE + "(" + COLUMN_ID_PRODUCT + ")");
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Link of the product's default image, or null when it has none.
     */
    public String get(long idProduct) {
        String link = null;
        Cursor cursor = myDataBase.query(TABLE, new String[]{COLUMN_IMAGE_LINK}, COLUMN_ID_PRODUCT + " = ?", new String[]{String.valueOf(idProduct)}, null, null, COLUMN_ID, "1");
        if (cursor.moveToFirst())
            link = cursor.getString(0);
        cursor.close();
        return link;
    }

    /**
     * Loads the default image of every product into the image cache so that they show without
     * network, and returns their links. clearCache empties the disk cache first; both calls block,
     * so this must run off the main thread.
     */
    public ArrayList<String> getDefault(Context context, boolean clearCache) {
        ArrayList<String> links = new ArrayList<>();
        Cursor cursor = myDataBase.rawQuery(" SELECT g." + COLUMN_IMAGE_LINK + " FROM " + TABLE + " g WHERE g." + COLUMN_ID + " = (SELECT MIN(g2." + COLUMN_ID + ") FROM " + TABLE + " g2 WHERE g2." + COLUMN_ID_PRODUCT + " = g." + COLUMN_ID_PRODUCT + ") AND g." + COLUMN_IMAGE_LINK + " IS NOT NULL AND g." + COLUMN_IMAGE_LINK + " != ''", null);
        if (cursor.moveToFirst()) {
            do {
                links.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        if (clearCache)
            Glide.get(context).clearDiskCache();
        for (String link : links)
            Glide.with(context.getApplicationContext()).load(link).preload();
        return links;
    }
}
