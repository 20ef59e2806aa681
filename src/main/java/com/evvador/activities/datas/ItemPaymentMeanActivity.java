/*
 * Manages payment means on top of ItemDataActivity: rows come from the local payment mean table,
 * and PaymentMeanFormDialog edits or creates one. toJSON() turns the edited object into the body
 * save() sends, choosing ADD or UPDATE from its id, and synchronizeData() pulls the table back
 * afterwards.
 */
package com.evvador.activities.datas;

import com.evvador.R;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.dialogs.datas.PaymentMeanFormDialog;
import com.evvador.http.Synchronization;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment means of the account: name, preset amounts, currency rate and cash drawer opening, on
 * /payment_means.
 */
public class ItemPaymentMeanActivity extends ItemDataActivity<PaymentMean> {

    private static final String TAG = "ItemPaymentMeanActivity";

    @Override
    protected String getScreenTitle() {
        return getString(R.string.payment_means);
    }

    @Override
    protected String getApiPath() {
        return "/payment_means";
    }

    @Override
    protected List<PaymentMean> loadItems() {
        return MyApplication.getInstance().getDatabase().paymentMeanHelper.get(false);
    }

    @Override
    protected long getItemId(PaymentMean item) {
        return item.getId();
    }

    @Override
    protected String getItemTitle(PaymentMean item) {
        return item.getName();
    }

    @Override
    protected String getItemSubtitle(PaymentMean item) {
        // Example: no preset values and a rate of 1 give "", which the list hides; no values and a
        // rate other than 1 give only the rate text, with no " - " before it.
        String subtitle = item.getValues() == null || item.getValues().isEmpty() ? "" : Tools.implodeFloat(" / ", item.getValues());
        if (item.getConversion() != 1)
            subtitle += (subtitle.isEmpty() ? "" : " - ") + getString(R.string.datascreens_rate, String.valueOf(item.getConversion()));
        return subtitle;
    }

    @Override
    protected void editItem(PaymentMean item) {
        // A null item opens an empty form; handleEdit receives the edited or new payment mean.
        new PaymentMeanFormDialog(this, item) {
            @Override
            public void handleEdit(PaymentMean pm) {
                save(toJSON(pm));
            }
        }.show();
    }

    @Override
    protected void synchronizeData() {
        Synchronization.synchronize(Synchronization.PAYMENTMEANS, getApiPath(), this, handler);
    }

    /**
     * The fields the local table reads back: rate_currency, cash_drawer and values.
     */
    private JSONObject toJSON(PaymentMean pm) {
        JSONObject data = new JSONObject();
        try {
            data.put("id", pm.getId());
            data.put("name", pm.getName());
            data.put("rate_currency", pm.getConversion());
            // The boolean is sent as 1 or 0.
            data.put("cash_drawer", pm.canTriggerCashDrawer() ? 1 : 0);
            JSONArray values = new JSONArray();
            // Null values still send an empty array.
            if (pm.getValues() != null)
                for (Float value : pm.getValues())
                    values.put(value.doubleValue());
            data.put("values", values);
        } catch (JSONException e) {
            // The object is returned even after this error, holding the fields put before it.
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        return data;
    }
}
