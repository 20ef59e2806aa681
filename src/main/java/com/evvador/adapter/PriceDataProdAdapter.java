/*
 * Binds each Price of one product into an editable row where the user sets its amount, its tax
 * grouping and whether it is for sale. Every edit is written straight into the Price objects of
 * the list passed in, so the caller reads the changes from that same list. Each bind rebuilds the
 * row's spinner entries as a synthetic rubric entry followed by the tax groupings loaded at
 * construction. Sale method and price period names are looked up per row to label it.
 */
package com.evvador.adapter;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.Price;
import com.evvador.datas.PricePeriod;
import com.evvador.datas.Product;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.dialogs.PromptDialog;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;

public class PriceDataProdAdapter extends RecyclerView.Adapter<PriceDataProdAdapter.ViewHolder> {

    public static final String TAG = "PriceDataProdAdapter";
    private final ArrayList<Price> arrayList;
    private final Product product;
    private final Context context;
    private final List<TaxGrouping> taxGroupings;

    public PriceDataProdAdapter(Context context, Product product, ArrayList<Price> myList)
    {
        this.product = product;
        this.arrayList = myList;
        this.context = context;
        // Loaded once, so rows show the tax groupings that existed when the adapter was built.
        taxGroupings = MyApplication.getInstance().getDatabase().tvaCodeHelper.get();
    }

    public Object getItem(int location) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public EditText editText;
        public TextView textView, textPeriod;
        public MaterialSwitch switchForSale;
        public Spinner spinner;
        public ViewHolder(View view)
        {
            super(view);
            editText = view.findViewById(R.id.editText1);
            textView = view.findViewById(R.id.text1);
            textPeriod = view.findViewById(R.id.textPeriod);
            switchForSale = view.findViewById(R.id.switchForSale);
            spinner = view.findViewById(R.id.spinner1);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_price_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final int _id = position;
        final Price price = arrayList.get(_id);
        final ArrayList<TaxGrouping> spinnerTaxGroupings = new ArrayList<>();

        String itemRubricVatName = context.getString(R.string.rubric_tva_code);
        // Only an unset or non-positive tax code gets the rubric's grouping name for this sale
        // method added to the label. Any failure in that chained lookup is logged, and the label
        // then stays plain.
        if(price.getTvaCode() != null && price.getTvaCode().getId() <= 0) {
            try {
                itemRubricVatName += " (" + MyApplication.getInstance().getDatabase().rubricHelper.get(product.getRubric()).getTaxGroupingForSaleMethod(price.getSaleMethod()).getName() + ")";
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
        }

        // placeholder entry (id -99) standing for the rubric's tax grouping
        TaxGrouping itemRubricVAT = new TaxGrouping(-99, itemRubricVatName, null, null, 0 , 0);
        // Held at index 0 so that spinner position 0 maps to this placeholder, which is also the
        // default selection below.
        spinnerTaxGroupings.add(itemRubricVAT);

        spinnerTaxGroupings.addAll(taxGroupings);

        // Selecting position N writes spinnerTaxGroupings[N] into the price, so choosing index 0
        // stores the -99 placeholder itself. The listener is attached before the selection calls
        // below, so the selection made during binding may also be reported here.
        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    TaxGrouping taxGrouping = spinnerTaxGroupings.get(position);
                    price.setTvaCode(taxGrouping);
                }
                catch (Exception e) {
                    Debug.e(TAG, "Exception", e);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {

            }
        });

        holder.editText.setOnClickListener(v -> {
            // The prompt opens prefilled with the field's current text and accepts signed decimal
            // input.
            PromptDialog promptDialog = new PromptDialog(context, R.string.define_price, holder.editText.getText().toString(), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, 0) {
                @Override
                public boolean onOkClicked(String newValue, boolean valid) {
                    try
                    {
                        // An empty answer clears the price to the NO_PRICE sentinel instead of
                        // storing zero.
                        if(newValue.isEmpty()) {
                            holder.editText.setText("");
                            price.setPrice(Price.NO_PRICE);
                        }
                        else {
                            // Text that parseFloat rejects throws here and is only logged, so both
                            // the field and the price keep their old values.
                            float newPrice = Float.parseFloat(newValue);
                            // Shows the text as typed: "2.50" stays "2.50" while 2.5 is stored,
                            // and a later rebind shows String.valueOf(2.5f), which is "2.5".
                            holder.editText.setText(String.valueOf(newValue));
                            price.setPrice(newPrice);
                        }
                    }
                    catch (Exception e) {
                        Debug.e("MyDialog","Exception",e);
                    }
                    return true;
                }
            };
            promptDialog.show();
        });

        final ArrayAdapter<TaxGrouping> adapter = new ArrayAdapter<>(context,android.R.layout.simple_spinner_item, spinnerTaxGroupings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinner.setAdapter(adapter);
        holder.spinner.setSelection(0);

        // Either lookup can come back null. The code below then leaves the sale method text as it
        // is and uses the all-period label.
        SaleMethod saleMethod = MyApplication.getInstance().getDatabase().saleMethodHelper.get(price.getSaleMethod());
        PricePeriod pricePeriod = MyApplication.getInstance().getDatabase().pricePeriodHelper.get(price.getIdPricePeriod());

        holder.switchForSale.setEnabled(!product.isArchived());

        // Clears the listener before setChecked so that a recycled holder's old listener, bound to
        // another Price, is not fired by this programmatic change.
        holder.switchForSale.setOnCheckedChangeListener(null);
        holder.switchForSale.setChecked(price.isForSale());
        holder.switchForSale.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Flips the stored flag instead of trusting isChecked, then pushes that flag back to
            // the switch so the two stay in step.
            price.setForSale(!price.isForSale());
            holder.switchForSale.setChecked(price.isForSale());
        });

        if(saleMethod != null) {
            holder.textView.setText(saleMethod.getName());
        }
        // The sale method header shows only on prices marked with displayHeader.
        holder.textView.setVisibility(price.displayHeader ? View.VISIBLE : View.GONE);

        if(pricePeriod != null) {
            holder.textPeriod.setText(pricePeriod.getName());
        }
        else {
            holder.textPeriod.setText(context.getString(R.string.all_period).toUpperCase());
        }

        // Picks the first spinner entry whose id matches the price's tax code. A stored -99
        // matches the placeholder at index 0, and an id found nowhere leaves index 0 selected.
        if(price.getTvaCode() != null) {
            for (int i = 0; i < spinnerTaxGroupings.size(); i++) {
                TaxGrouping taxGrouping = spinnerTaxGroupings.get(i);
                if(taxGrouping.getId() == price.getTvaCode().getId()) {
                    holder.spinner.setSelection(i);
                    break;
                }
            }
        }

        // The NO_PRICE sentinel is shown as an empty field, which matches how an empty prompt
        // answer is stored.
        if(price.getPrice() != Price.NO_PRICE) {
            holder.editText.setText(String.valueOf(price.getPrice()));
        }
        else {
            holder.editText.setText("");
        }
    }
}
