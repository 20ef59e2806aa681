/*
 * Sends the barcode to the catalogue service and turns the reply into an unsaved Product for the
 * editing screen. The screen is held weakly: execute does nothing if it is already gone, and
 * deliver drops the result if it has gone or is finishing when the reply arrives. A network error
 * is delivered like an empty result, as null. No progress dialog is shown.
 */
package com.evvador.asynctask;

import com.evvador.activities.datas.EditProductActivity;
import com.evvador.datas.Price;
import com.evvador.datas.Product;
import com.evvador.datas.ProductBarcode;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.Debug;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks a barcode up in the product catalogue (GET /catalog {barcode}) and fills the product being
 * created with the name and picture found. The reply's "object" is {name, short_name?, image,
 * url_path}. The screen's fillCatalog gets null when nothing was found.
 */
public class SearchCatalogTaskTask {

    public static final String TAG = "SearchCatalogTaskTask";

    private final WeakReference<EditProductActivity> activity;
    private final String barcode;

    public SearchCatalogTaskTask(EditProductActivity activity, String barcode) {
        this.activity = new WeakReference<>(activity);
        this.barcode = barcode;
    }

    public void execute() {
        EditProductActivity screen = activity.get();
        if (screen == null)
            return;
        // If put fails, the request is still sent, without the barcode.
        JSONObject params = new JSONObject();
        try {
            params.put("barcode", barcode);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        new ApiFulleAppsAsyncTask(screen) {
            @Override
            public void onSuccess(JSONObject result) {
                deliver(parse(result));
            }

            @Override
            public void onError() {
                deliver(null);
            }
        }.executeRoutine(new ApiFulleAppsRequest("GET", "/catalog", params), null);
    }

    private void deliver(Product product) {
        EditProductActivity screen = activity.get();
        if (screen != null && !screen.isFinishing())
            screen.fillCatalog(product);
    }

    private Product parse(JSONObject result) {
        // A reply without "code" counts as refused. A refused reply, a missing object or an empty
        // name all give null.
        JSONObject object = result.optInt("code", 0) > 0 ? result.optJSONObject("object") : null;
        if (object == null || object.optString("name").isEmpty())
            return null;
        String name = object.optString("name");
        // short_name falls back to name both when it is absent and when it is empty: {name:
        // "Cola", short_name: ""} gives Cola for both.
        String shortName = object.optString("short_name", name);
        if (shortName.isEmpty())
            shortName = name;
        // Only name and short name come from the reply; every other constructor argument is a
        // fixed zero, false or empty value.
        Product product = new Product(0, name, shortName, shortName, 0, new ArrayList<Price>(), false, false, false,
                new ArrayList<ProductBarcode>(), 0, 0, 0, "", 0, false, false);
        // The null fallback leaves image and url_path null when their keys are absent.
        product.setImage(object.optString("image", null));
        product.setUrlPath(object.optString("url_path", null));
        return product;
    }
}
