/*
 * Lists the products of a formula with a checkbox each; a product counts as chosen when its
 * quantity is above zero, and tapping its row or checkbox toggles the quantity. Chosen products
 * show their points as a signed price with the currency code. Tapping that price opens a
 * PromptSpinnerDialog over the product and the loaded tax groupings, and pressing OK redraws the
 * whole list. The tax groupings are read from the database once, in the constructor.
 */
package com.evvador.adapter;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.dialogs.PromptSpinnerDialog;
import com.evvador.utility.MyApplication;

import java.text.DecimalFormat;
import java.util.List;

public class ChooseMenuProductAdapter extends RecyclerView.Adapter<ChooseMenuProductAdapter.ViewHolder> {

    public static final String TAG = "ChooseMenuProductAdapt";

    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public CheckBox checkBox;
        public TextView priceView;
        public ViewGroup layout;

        public ViewHolder(View v) {
            super(v);
            textView = v.findViewById(android.R.id.text1);
            checkBox = v.findViewById(R.id.checkBox);
            priceView = v.findViewById(R.id.adapter_product_price);
            layout = v.findViewById(R.id.layoutMenuProducts);
        }
    }

    private final List<FormulaProduct> mItems;
    private final Context context;
    /**
     * Tax groupings offered by the supplement dialog, with a label entry at index 0.
     */
    public List<TaxGrouping> tvaCodes;

    public ChooseMenuProductAdapter(Context context, List<FormulaProduct> items) {
        mItems = items;
        this.context = context;
        tvaCodes = MyApplication.getInstance().getDatabase().tvaCodeHelper.get();
        // The list returned by the helper is changed in place: a rubric label entry with id -99 is
        // inserted ahead of the stored codes.
        tvaCodes.add(0, new TaxGrouping(-99, context.getString(R.string.rubric_tva_code), null, null, 0, 0));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_product_category, parent, false);

        // Return a new holder instance
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Get the data model based on position
        final FormulaProduct formulaProduct = mItems.get(position);

        // Set item views based on your views and data model

        holder.checkBox.setOnCheckedChangeListener(null);
        // Both listeners (the checkbox one on the line above and the row one here) are cleared
        // before state is set, so setChecked on a recycled holder does not toggle the quantity.
        holder.layout.setOnClickListener(null);

        holder.textView.setText(formulaProduct.getProduct().getShortName());
        // The sign is written by hand: points -1.5 show as "-1.50", 2 as "+2.00", and 0 as
        // "+0.00", each followed by the currency code.
        if (formulaProduct.getPoints() < 0)
            holder.priceView.setText("-"+ new DecimalFormat("0.00").format(Math.abs(formulaProduct.getPoints()))+ MerchantAccount.Companion.getInstance().currency.getCode());
        else
            holder.priceView.setText("+"+ new DecimalFormat("0.00").format(formulaProduct.getPoints())+ MerchantAccount.Companion.getInstance().currency.getCode());
        holder.priceView.setOnClickListener(v -> {
            final PromptSpinnerDialog promptDialogSupplementPrice = new PromptSpinnerDialog(context, R.string.define_supplement_price, formulaProduct, InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER, 2, tvaCodes) {
                @Override
                public void onOkClicked() {
                    ChooseMenuProductAdapter.this.notifyDataSetChanged();
                }
            };
            promptDialogSupplementPrice.show();
        });
        // INVISIBLE rather than GONE keeps the price's space in the row when the product is not
        // chosen.
        if (formulaProduct.getQuantity() > 0) {
            holder.priceView.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(true);
        } else {
            holder.priceView.setVisibility(View.INVISIBLE);
            holder.checkBox.setChecked(false);
        }

        holder.layout.setOnClickListener(v -> {
            // Only a quantity of exactly 1 becomes 0; any other value becomes 1, so a quantity of
            // 2 drops to 1 and the row stays checked.
            formulaProduct.setQuantity(formulaProduct.getQuantity() == 1 ? 0 : 1);
            // The position captured at bind time is rebound; the listeners are cleared again
            // during rebinding, so setChecked there does not start another toggle.
            notifyItemChanged(position);
        });
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            formulaProduct.setQuantity(formulaProduct.getQuantity() == 1 ? 0 : 1);
            notifyItemChanged(position);
        });
    }
}
