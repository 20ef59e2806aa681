/*
 * Fetches stock rows from one of three sources and delivers them to the subclass as a JSONArray
 * through onTaskSuccess, or calls onError. launch picks the server API when the merchant account
 * has the stock option. If not, it sends a websocket request when this device is a multi-POS
 * client, and otherwise it falls back to the local database. The websocket and database paths
 * yield rows as string arrays, which convertToJson maps to JSON objects by column position. The
 * filters are fixed at construction, and the progress dialog is created in launch only when
 * showProgress is set.
 */
package com.evvador.asynctask.multipos;

import android.app.Activity;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetStockTask {
    private static final String TAG = "GetStockTask";

    private final boolean onlyMinimum;
    private final boolean getAll;
    private final long idProduct;
    private final boolean showProgress;
    private ProgressDialog progressDialog;

    /**
     * Asks for a filtered fetch, so getAll is false and the caller chooses whether a progress
     * dialog is shown.
     */
    protected GetStockTask(boolean onlyMinimum, long idProduct, boolean showProgress) {
        super();
        this.onlyMinimum = onlyMinimum;
        this.idProduct = idProduct;
        this.showProgress = showProgress;
        getAll = false;
    }

    /**
     * Always shows a progress dialog and sets getAll, which is passed to the server stock request.
     */
    protected GetStockTask(boolean onlyMinimum, long idProduct) {
        super();
        this.onlyMinimum = onlyMinimum;
        this.idProduct = idProduct;
        this.showProgress = true;
        this.getAll = true;
    }

    /**
     * Builds the websocket request, and any exception is only logged, so a partly filled object
     * can still be sent.
     */
    private JsonObject getStock() {
        JsonObject jsonObject = new JsonObject();

        try {
            jsonObject.addProperty("action", "get");
            jsonObject.addProperty("type", "stock");
            jsonObject.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
            jsonObject.addProperty("only_minimum", onlyMinimum);
            jsonObject.addProperty("id_product", idProduct);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        return jsonObject;
    }

    public void launch(Activity activity) {
        if (MerchantAccount.Companion.getInstance().hasStockOption()) {
            Debug.d(TAG, "hasStockOption");

            // When showProgress is false, progressDialog stays null and null is what
            // executeRoutine receives.
            if (showProgress) {
                progressDialog = new ProgressDialog(activity, activity.getString(R.string.is_handling));
                progressDialog.show();
            }

            new ApiFulleAppsAsyncTask(activity) {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // A response without "list" is reported through onError.
                        GetStockTask.this.onTaskSuccess(jsonObject.getJSONArray("list"));
                    } catch (JSONException e) {
                        Debug.e(TAG, "JSONException " + e.getMessage());
                        GetStockTask.this.onError();
                    }
                }

                @Override
                public void onError() {

                }
            }.executeRoutine(new ApiFulleApps(activity).getStocks(MyApplication.getPointOfSaleInfos().getId(), idProduct, getAll, onlyMinimum), progressDialog);
        } else if (MultiPosClientService.isMultiposClientActive(activity)) {
            Debug.d(TAG, "isMultiposClientActive");

            WebSocketTask webSocketTask = new WebSocketTask(getStock()) {
                @Override
                public void onResponseCallback(JsonObject jsonObject) {
                    // Parsing and both subclass callbacks run on the UI thread.
                    activity.runOnUiThread(() -> {
                        try {
                            // Expects response.list to be an array of string arrays, and a missing
                            // key or bad shape throws and ends in onError.
                            ArrayList<String[]> myList = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(jsonObject.getAsJsonObject("response").getAsJsonArray("list").toString(), new TypeToken<ArrayList<String[]>>() {}.getType());
                            GetStockTask.this.onTaskSuccess(convertToJson(myList));
                        } catch (Exception e) {
                            Debug.e(TAG, "Exception " + e.getMessage());
                            GetStockTask.this.onError();
                        }
                    });
                }
            };

            // Without a client service nothing is sent, so neither callback runs.
            if (MyApplication.getInstance().getMultiposClientservice() != null)
                MyApplication.getInstance().getMultiposClientservice().sendTask(activity.getApplicationContext(), webSocketTask);
        } else {
            Debug.d(TAG, "doInBackgroundStock");

            // A null database result produces no callback at all.
            Observable.Companion.fromCallable(this::doInBackgroundStock, result -> {
                if(result != null) {
                    onTaskSuccess(convertToJson(result));
                }
                return null;
            });
        }

    }

    /**
     * Reads columns by position: 0 is the name, 1 the stock quantity, 7 the minimum and 8 the
     * date. For example, a row with "Tea" at 0, "12.5" at 1 and "3" at 7 gives stock 12.5 and
     * minimum_stock 3.0. A row shorter than nine entries or with non-numeric quantities throws an
     * exception that the JSONException catch does not handle.
     */
    public static JSONArray convertToJson(ArrayList<String[]> myList) {
        JSONArray arrayList = new JSONArray();

        for (int i = 0; i <  myList.size(); i++) {
            String[] myItem = myList.get(i);

            JSONObject stock = new JSONObject();
            try {
                stock.put("n_product", myItem[0]); // n_product
                // id_product and archive are not in the row arrays, so both are set to 0.
                stock.put("id_product", 0);
                stock.put("date", myItem[8]);
                stock.put("minimum_stock", Float.valueOf(myItem[7])); // minimum_stock
                stock.put("stock", Float.valueOf(myItem[1])); // Qté Stock
                stock.put("archive", 0);

                arrayList.put(stock);
            } catch (JSONException e) {
                // A row whose put fails is left out, and later rows are still converted.
                Debug.e(TAG, e.getMessage());
            }
        }

        return arrayList;
    }

    private ArrayList<String[]> doInBackgroundStock() {
        return MyApplication.getInstance().getDatabase().stockModelHelper.getCurrent(onlyMinimum, idProduct, false);
    }

    public abstract void onError();

    public abstract void onTaskSuccess(JSONArray jsonArray);
}
