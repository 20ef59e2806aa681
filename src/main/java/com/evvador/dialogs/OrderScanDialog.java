/*
 * Fills a plain list with the dates of the order's "scans" JSON array. It walks the array
 * backwards so the newest scan comes first. Each date is reformatted from the default pattern into
 * a full date-and-hour text with a capital first letter. Only the back button remains, and it
 * closes the dialog.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvador.R;
import com.evvador.datas.Order;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Read-only list of the dates at which the order was scanned, most recent first.
 */
public class OrderScanDialog extends MyDialog {
    public static final String TAG = "OrderScanDialog";

    public OrderScanDialog(Activity activity, Order order) {
        super(activity, View.inflate(activity, R.layout.dialog_order_scans, null));
        setTitle(R.string.order_scans);
        setSubTitle(order.getPrefixedReference());

        ListView listScans = getView().findViewById(R.id.listScans);
        ArrayList<String> dates = new ArrayList<>();
        try {
            JSONArray scans = order.getJSONArray("scans");
            // The array runs from the first scan to the last one.
            for (int i = scans.length() - 1; i >= 0; i--) {
                String date = scans.getJSONObject(i).getString("date");
                // A date in another format is shown as received.
                try {
                    date = StringUtils.capitalize(Tools.datePatternToPattern(date, Tools.DEFAULT_DATE_PATTERN, Tools.STRING_FULL_DATE_HOUR_PATTERN));
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }
                dates.add(date);
            }
        } catch (JSONException e) {
            // A missing array or date field stops the loop; the dates read so far are still
            // listed, or the list stays empty.
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        listScans.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, dates));

        // With the positive button hidden, the list is read-only.
        setPositiveVisibility(View.GONE);
        setNegativeListener(v -> dismiss());
    }
}
