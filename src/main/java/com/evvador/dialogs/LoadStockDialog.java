package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;

import com.evvador.R;
import com.evvador.utility.StockUtility;

/**
 * Starts a new local inventory: after a warning that the counted quantities will replace the
 * current stock, the positive button calls onValid and opens the stock screen in inventory mode.
 * The dialog shows itself.
 */
public abstract class LoadStockDialog extends MyAlertDialog {

    public LoadStockDialog(Activity activity) {
        super(activity.getString(R.string.new_stock), activity.getString(R.string.warning_inventory), activity, null, false);

        setPositiveButton(R.string.valid, null);
        setNegativeButton(R.string.back, null);
        setNegativeVisibility(View.VISIBLE);
        setNegativeListener(v -> dismiss());
        setPositiveListener(v -> {
            dismiss();
            onValid();
            // No inventory id: the stock screen starts a new one.
            StockUtility.openStockScreen(activity, StockUtility.INVENTORY, -99);
        });

        show();
    }

    public abstract void onValid();
}
