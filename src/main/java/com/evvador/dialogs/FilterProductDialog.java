/*
 * Builds a product filter form with a sale method spinner, a product type spinner and a favourites
 * switch, loading the sale methods from the local database at construction. The positive button
 * calls the abstract onValid, where a subclass reads the current choices through the three
 * getters; the negative button only dismisses the dialog.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.datas.SaleMethod;
import com.evvador.utility.MyApplication;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterProductDialog extends MyDialog {
    public static final String TAG = "FilterProductDialog";

    /**
     * Labels shown in the type spinner; each index must line up with the code at the same index of
     * allTypeProductOption.
     */
    private final String[] allTypeProductOptionName;
    private final int[] allTypeProductOption;
    private final Spinner saleMethodSpinner, typeProductOptionSpinner;
    private final MaterialSwitch materialSwitchFavorite;
    private final ArrayAdapter smAdapter, typeProductOptionAdapter;
    private final List<SaleMethod> saleMethods;

    public FilterProductDialog(Context context) {
        super(context, View.inflate(context, R.layout.dialog_product_filter, null));

        this.saleMethodSpinner = ((Spinner) getView().findViewById(R.id.saleMethodSpinner));
        this.typeProductOptionSpinner = ((Spinner) getView().findViewById(R.id.list_product_type));
        this.materialSwitchFavorite = getView().findViewById(R.id.materialswitch_only_favorites);
        this.saleMethods = MyApplication.getInstance().getDatabase().saleMethodHelper.getAll(0);
        this.allTypeProductOptionName = new String[]{
                context.getString(R.string.view_all).toUpperCase(),
                context.getString(R.string.product_without_options).toUpperCase(),
                context.getString(R.string.product_with_options).toUpperCase(),
                context.getString(R.string.menus).toUpperCase(),
                context.getString(R.string.gift_card).toUpperCase()
        };
        // Codes returned by getTypeProductOption, by spinner position: position 3 (menus) gives 2
        // and position 0 (view all) gives -1.
        this.allTypeProductOption = new int[]{-1, 0, 1, 2, 3};

        smAdapter = new ArrayAdapter(context,
            android.R.layout.simple_spinner_dropdown_item, new ArrayList());
        // Placeholder at position 0 with id -99, so the real sale methods start at position 1 and
        // the spinner opens on no method.
        smAdapter.add(new SaleMethod(-99, "-".toUpperCase()));
        smAdapter.addAll(saleMethods);
        typeProductOptionAdapter = new ArrayAdapter(context,
            android.R.layout.simple_spinner_dropdown_item, allTypeProductOptionName);
        saleMethodSpinner.setAdapter(smAdapter);
        typeProductOptionSpinner.setAdapter(typeProductOptionAdapter);

        setPositiveListener(v -> onValid());
        setNegativeListener(v -> dismiss());
    }

    /**
     * Id of the chosen sale method; it is -99 both for the placeholder and when nothing is
     * selected, so callers cannot tell these two cases apart.
     */
    public long getSaleMethod() {
        if (saleMethodSpinner.getSelectedItemPosition() >= 0) {
            return ((SaleMethod) smAdapter.getItem(saleMethodSpinner.getSelectedItemPosition())).getId();
        } else  {
            return -99;
        }
    }

    /**
     * Maps the selected position to its code; with no selection it returns 0, the same code as
     * products without options.
     */
    public long getTypeProductOption() {
        if (typeProductOptionSpinner.getSelectedItemPosition() >= 0) {
            return allTypeProductOption[typeProductOptionSpinner.getSelectedItemPosition()];
        }

        return 0;
    }

    public boolean isProductFavorite(){
        return materialSwitchFavorite.isChecked();
    }
    public abstract void onValid();
}
