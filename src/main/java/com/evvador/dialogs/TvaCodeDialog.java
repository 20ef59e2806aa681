/*
 * Edits or creates a tax grouping that splits an amount between two tax rates, each with its own
 * percentage. show(TaxGrouping) picks edit mode when the grouping is non-null. It then resets the
 * fields to their defaults, fills them from the grouping when editing, and displays the dialog.
 * The positive button parses the inputs and passes a new TaxGrouping to onUpdate, keeping the
 * existing id, or to onAdd; any failure shows an error alert instead. The rate list is read once
 * in the constructor and backs both spinners, so a spinner position indexes straight into it.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.taxes.Tax;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.utility.MyApplication;

import java.util.List;
import java.util.Locale;

public abstract class TvaCodeDialog extends MyDialog {

    private EditText name, p1, p2;
    private Spinner spinner, spinner2;
    private TextView rate1, rate2;
    private boolean isEditing = false;
    private TaxGrouping tvaCode;
    /**
     * Loaded once per dialog instance; both spinners' positions are indexes into this list.
     */
    private List<Tax> tvaRates;
    private Context ctx;

    public TvaCodeDialog(Context ctx) {
        super(ctx, View.inflate(ctx, R.layout.tva_code_dialog, null));

        this.ctx = ctx;

        name = getView().findViewById(R.id.editText1);
        p1 = getView().findViewById(R.id.editText2);
        p2 = getView().findViewById(R.id.editText3);
        spinner = getView().findViewById(R.id.spinner1);
        spinner2 = getView().findViewById(R.id.spinner2);
        rate1 = getView().findViewById(R.id.rate1);
        rate2 = getView().findViewById(R.id.rate2);

        tvaRates = MyApplication.getInstance().getDatabase().tvaRateHelper.get();

        setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 validate();
            }
        });

        // One adapter over the same list serves both spinners, so a given position means the same
        // Tax in either spinner.
        ArrayAdapter<Tax> adapterTva = new ArrayAdapter<Tax>(ctx, android.R.layout.simple_list_item_1, tvaRates);
        adapterTva.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapterTva);
        spinner2.setAdapter(adapterTva);

        // Both labels embed the point of sale's country tax name.
        rate1.setText(ctx.getString(R.string.rate_1, MyApplication.getInstance().getDatabase().pointOfSaleHelper.getCountryTaxName()));
        rate2.setText(ctx.getString(R.string.rate_2, MyApplication.getInstance().getDatabase().pointOfSaleHelper.getCountryTaxName()));

        get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public abstract void onUpdate(TaxGrouping model);
    public abstract void onAdd(TaxGrouping model);

    /**
     * The fields are set before reset and load because load reads isEditing and tvaCode.
     */
    public void show(TaxGrouping tvaCode) {
        this.tvaCode = tvaCode;

        this.isEditing = tvaCode != null;

        reset();
        load();
        show();
    }

    /**
     * The defaults put 100 percent on the first rate and 0 on the second. Selections are only
     * reset when the rate list has entries.
     */
    public void reset() {
        name.setText("");
        p1.setText(String.valueOf(100));
        p2.setText(String.valueOf(0));
        if (!tvaRates.isEmpty()) {
            spinner.setSelection(0);
            spinner2.setSelection(0);
        }

    }

    /**
     * Every failure lands in the catch and shows an alert. Float.valueOf throws on empty or
     * non-numeric text, and tvaRates.get throws when a spinner has no selection and returns -1.
     * The name is trimmed and upper-cased with the default locale, so " tva a " becomes "TVA A".
     * The dialog is not dismissed here.
     */
    private void validate() {
        try {
            float tx1 = Float.valueOf(p1.getText().toString());
            float tx2 = Float.valueOf(p2.getText().toString());

            String nameTaxe = name.getText().toString().trim().toUpperCase(Locale.getDefault());

            Tax owner1 = tvaRates.get(spinner.getSelectedItemPosition());
            Tax owner2 = tvaRates.get(spinner2.getSelectedItemPosition());

            // In edit mode the grouping keeps its database id; in add mode it is built without
            // one.
            if (this.isEditing) {
                onUpdate(new TaxGrouping(this.tvaCode.getId(), nameTaxe, owner1, owner2, tx1, tx2));
            } else {
                onAdd(new TaxGrouping(nameTaxe, owner1, owner2, tx1, tx2));
            }


        } catch (Exception e) {
            MyAlertDialog dialog = new MyAlertDialog(R.string.error, R.string.error_entry, ctx, null);
            dialog.show();
        }
    }

    /**
     * Selects each spinner by matching the grouping's tax ids against the list. An id not found
     * leaves that spinner at position 0, as set by reset.
     */
    private void load() {
        if (!this.isEditing)
            return;
        name.setText(this.tvaCode.getName());
        p1.setText(String.valueOf(this.tvaCode.getPercentTva1()));
        p2.setText(String.valueOf(this.tvaCode.getPercentTva2()));

        for (int i = 0; i < tvaRates.size(); i++) {
            if (this.tvaCode.getIdTva1() == tvaRates.get(i).getId())
                spinner.setSelection(i);
            if (this.tvaCode.getIdTva2() == tvaRates.get(i).getId())
                spinner2.setSelection(i);
        }
    }
}
