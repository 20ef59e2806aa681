/*
 * Requests one product's stock history for the current point of sale through
 * ApiFulleApps.getStockHistory, with a ProgressDialog during the call. The dialog shows itself
 * only once the response has been read. Each item of the response's "list" array becomes one
 * multi-line text row: date, then quantity and stock, then the comment when it is not empty. On an
 * unreadable response or a request error, a toast appears and the dialog is never shown.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Read-only stock history of one product at this point of sale, loaded from the back office. Each
 * row gives the date, the quantity moved and the stock after it, then the comment when there is
 * one. The dialog shows itself once the history has arrived.
 */
public class ProductHistoryStockDialog extends MyDialog {
    public static final String TAG = "ProductHistoryStockDialog";

    public ProductHistoryStockDialog(Context context, long idProduct) {
        super(context, View.inflate(context, R.layout.dialog_product_history_stock, null));
        setTitle(R.string.history);

        ListView listView = getView().findViewById(R.id.listHistory);
        // Only the back button remains, and it closes the dialog.
        setPositiveVisibility(View.GONE);
        setNegativeListener(v -> dismiss());

        new ApiFulleAppsAsyncTask(context) {
            @Override
            public void onSuccess(JSONObject result) {
                ArrayList<String> rows = new ArrayList<>();
                try {
                    JSONArray list = result.getJSONArray("list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject line = list.getJSONObject(i);
                        // optString returns an empty string for an absent key, so an item with
                        // missing fields still shows its labels. A quantity of -2 and a stock of 8
                        // give a second line of the quantity label, " : -2  /  ", the stock label
                        // and " : 8".
                        String row = line.optString("date") + "\n"
                                + context.getString(R.string.quantity) + " : " + line.optString("quantity")
                                + "  /  " + context.getString(R.string.stock) + " : " + line.optString("stock");
                        // An absent or empty comment adds no third line.
                        if (!line.optString("comment").isEmpty())
                            row += "\n" + line.optString("comment");
                        rows.add(row);
                    }
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                    Toast.makeText(context.getApplicationContext(), R.string.error_retry, Toast.LENGTH_SHORT).show();
                    // The return skips show, so an unreadable list leaves only the toast on
                    // screen.
                    return;
                }
                listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
                // show is called only after the adapter is set, so the list is never seen empty
                // while loading.
                show();
            }

            @Override
            public void onError() {
                Toast.makeText(context.getApplicationContext(), R.string.error_synchronize, Toast.LENGTH_SHORT).show();
            }
        }.executeRoutine(new ApiFulleApps(context).getStockHistory(MyApplication.getPointOfSaleInfos().getId(), idProduct),
                new ProgressDialog(context, context.getString(R.string.is_handling)));
    }
}
