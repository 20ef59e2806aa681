/*
 * Lists the account's tax rates on the generic data screen, reading them from the local rate
 * helper and showing each one as its name over "percent%". New and existing rates share one
 * dialog: the entry is checked, turned into a Tax and passed to the base class's save as JSON.
 * synchronizeData refreshes the local rates through the same /taxes path.
 */
package com.evvador.activities.datas;

import android.view.View;
import android.widget.EditText;

import com.evvador.R;
import com.evvador.datas.taxes.Tax;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.http.Synchronization;
import com.evvador.utility.MyApplication;

import java.util.List;
import java.util.Locale;

/**
 * Tax rates of the account (their label takes the country's tax name), on /taxes.
 */
public class ItemTvaRateActivity extends ItemDataActivity<Tax> {

    private static final String TAG = "ItemTvaRateActivity";

    @Override
    protected String getScreenTitle() {
        // The country's tax name fills the placeholder of the title string, so the screen reads
        // with the local name of the tax.
        return getString(R.string.tva_rates, MyApplication.getInstance().getDatabase().pointOfSaleHelper.getCountryTaxName());
    }

    @Override
    protected String getApiPath() {
        return "/taxes";
    }

    @Override
    protected List<Tax> loadItems() {
        return MyApplication.getInstance().getDatabase().tvaRateHelper.get();
    }

    @Override
    protected long getItemId(Tax item) {
        return item.getId();
    }

    @Override
    protected String getItemTitle(Tax item) {
        return item.getName();
    }

    @Override
    protected String getItemSubtitle(Tax item) {
        return item.getPercent() + "%";
    }

    @Override
    protected void editItem(Tax item) {
        MyDialog dialog = new MyDialog(this, View.inflate(this, R.layout.tax_rate_dialog, null));
        dialog.setTitle(getString(R.string.tva_rates, MyApplication.getInstance().getDatabase().pointOfSaleHelper.getCountryTaxName()));
        EditText name = dialog.getView().findViewById(R.id.editText1);
        EditText percent = dialog.getView().findViewById(R.id.editText2);
        if (item != null) {
            name.setText(item.getName());
            percent.setText(String.valueOf(item.getPercent()));
        }
        dialog.setNegativeListener(v -> dialog.dismiss());
        dialog.setPositiveListener(v -> {
            // The label is stored upper-cased in the device locale, with surrounding spaces
            // removed.
            String n = name.getText().toString().trim().toUpperCase(Locale.getDefault());
            float rate;
            try {
                // A comma decimal separator is accepted: "5,5" becomes "5.5" and parses to 5.5.
                rate = Float.parseFloat(percent.getText().toString().replace(",", "."));
            } catch (NumberFormatException e) {
                // -1 makes an unreadable entry such as "abc" fail the range check below, so the
                // entry error shows instead of a save.
                rate = -1;
            }
            // A rate is a percent between 0 and 100 and needs a label.
            if (n.isEmpty() || rate < 0 || rate > 100) {
                new MyAlertDialog(R.string.error, R.string.error_entry, ctx, null).show();
                return;
            }
            dialog.dismiss();
            // A new rate (item null) is sent with id -99, and an edited rate keeps its own id.
            save(new Tax(item != null ? item.getId() : -99, n, rate).toJSON());
        });
        dialog.show();
    }

    @Override
    protected void synchronizeData() {
        Synchronization.synchronize(Synchronization.TVARATES, getApiPath(), this, handler);
    }
}
