package com.evvador.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;

/**
 * The preset amounts of a payment mean (a banknote, a voucher value ...), one per row, in the
 * mean's own unit: with the currency symbol only when the mean has no conversion. The click is
 * handled by the caller.
 */
public class PaymentMeanValuesAdapter extends RecyclerView.Adapter<PaymentMeanValuesAdapter.ViewHolder> {

    private final Context context;
    private final PaymentMean paymentMean;

    public PaymentMeanValuesAdapter(Context context, PaymentMean paymentMean) {
        this.context = context;
        this.paymentMean = paymentMean;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView value;

        ViewHolder(View v) {
            super(v);
            value = v.findViewById(R.id.payment_mean_value);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_payment_mean_value, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        float value = paymentMean.getValues().get(position);
        // A mean with a conversion counts in its own unit, so its values carry no currency.
        boolean inCurrency = paymentMean.getConversion() == 0 || paymentMean.getConversion() == 1;
        holder.value.setText(Tools.roundDecimals(context, value) + (inCurrency ? MerchantAccount.Companion.getInstance().currency.getSymbol() : ""));
    }

    @Override
    public int getItemCount() {
        return paymentMean.getValues().size();
    }
}
