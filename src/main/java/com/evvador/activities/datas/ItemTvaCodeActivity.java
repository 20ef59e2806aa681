/*
 * Fills in the ItemDataActivity hooks for tax groupings read from the local table. Each row
 * subtitle is built by resolving both tax ids against the tax rate table. editItem opens
 * TvaCodeDialog only when at least one tax rate is stored. The dialog's add or update result goes
 * through toJSON, and the body is passed to save. synchronizeData syncs the list from
 * /tax_groupings.
 */
package com.evvador.activities.datas;

import com.evvador.R;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.TvaCodeDialog;
import com.evvador.http.Synchronization;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tax groupings: a name and the split of an amount between two tax rates, on /tax_groupings.
 */
public class ItemTvaCodeActivity extends ItemDataActivity<TaxGrouping> {

    private static final String TAG = "ItemTvaCodeActivity";

    @Override
    protected String getScreenTitle() {
        return getString(R.string.tva_codes);
    }

    @Override
    protected String getApiPath() {
        return "/tax_groupings";
    }

    @Override
    protected List<TaxGrouping> loadItems() {
        return MyApplication.getInstance().getDatabase().tvaCodeHelper.get();
    }

    @Override
    protected long getItemId(TaxGrouping item) {
        return item.getId();
    }

    @Override
    protected String getItemTitle(TaxGrouping item) {
        return item.getName();
    }

    @Override
    protected String getItemSubtitle(TaxGrouping item) {
        // The list rows carry only the tax ids, the names and rates come from the tax table.
        TaxGrouping full = new TaxGrouping(item.getId(), item.getName(),
                MyApplication.getInstance().getDatabase().tvaRateHelper.get(item.getIdTva1()),
                MyApplication.getInstance().getDatabase().tvaRateHelper.get(item.getIdTva2()),
                item.getPercentTva1(), item.getPercentTva2());
        return full.getSubTitle(this);
    }

    @Override
    protected void editItem(TaxGrouping item) {
        // When no tax rate is stored, an error is shown instead of the dialog.
        if (MyApplication.getInstance().getDatabase().tvaRateHelper.get().isEmpty()) {
            AlertView.showError(R.string.datascreens_error_no_tax, this);
            return;
        }
        new TvaCodeDialog(this) {
            @Override
            public void onUpdate(TaxGrouping model) {
                dismiss();
                // The edited item is passed along so that its id and additional tax are kept.
                save(toJSON(model, item));
            }

            @Override
            public void onAdd(TaxGrouping model) {
                dismiss();
                save(toJSON(model, null));
            }
        }.show(item);
    }

    @Override
    protected void synchronizeData() {
        Synchronization.synchronize(Synchronization.TVACODES, getApiPath(), this, handler);
    }

    /**
     * The fields the local table reads back. The additional tax is kept from the edited grouping.
     */
    private JSONObject toJSON(TaxGrouping model, TaxGrouping edited) {
        JSONObject data = new JSONObject();
        try {
            // -99 is sent when there is no edited grouping, that is, for a new one.
            data.put("id", edited != null ? edited.getId() : -99);
            data.put("name", model.getName());
            data.put("id_tax_1", model.getIdTva1());
            data.put("id_tax_2", model.getIdTva2());
            data.put("percent_tax_1", model.getPercentTva1());
            data.put("percent_tax_2", model.getPercentTva2());
            // A new grouping is sent without an additional tax field.
            if (edited != null)
                data.put("id_tax_additional", edited.getIdTaxAdditional());
        } catch (JSONException e) {
            // On failure the body built so far is still returned and saved.
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        return data;
    }
}
