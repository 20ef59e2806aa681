/*
 * Lists loyalty history entries, each with a date, old and new balance, amount and description,
 * plus a button that prints the linked ticket as an A4 page. The adapter keeps the caller's list
 * by reference and reads the item at the bound position for every field.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.clients.HistoryFidelity;
import com.evvador.printing.A4Printing;
import com.evvador.tools.FontManager;

import java.util.List;

public class HistoryFidelityAdapter extends RecyclerView.Adapter<HistoryFidelityAdapter.ViewHolder> {

    private final String TAG = "HistoryFidelityAdapter";
    private final Activity ctx;
    private final List<HistoryFidelity> list;

    public HistoryFidelityAdapter(Activity ctx, List<HistoryFidelity> list) {
        this.ctx = ctx;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_history_fidelity, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position read at bind time fills every field and is also captured by the print
        // listener.
        int index = holder.getBindingAdapterPosition();
        holder.date.setText(list.get(index).getDate());
        holder.cashflow_old.setText(list.get(index).getCashflow_old());
        holder.cashflow_now.setText(list.get(index).getCashflow_now());
        holder.amount.setText(list.get(index).getAmount());
        holder.description.setText(list.get(index).getDescription());
        holder.printInvoice.setOnClickListener(view -> {
            // The ticket id is parsed from a string to a long only on click, so an id that is not
            // numeric throws NumberFormatException at that point.
            A4Printing a4Printing = new A4Printing(ctx, Long.parseLong(list.get(index).getIdTicket()));
            a4Printing.doWebViewPrint();
        });
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    /**
     * The class is non-static so its constructor can reach the adapter's ctx and set the print
     * button's typeface once for each created holder, not on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView date;
        private final TextView cashflow_old;
        private final TextView cashflow_now;
        private final TextView amount;
        private final TextView description;
        private final Button printInvoice;

        private ViewHolder(View itemView) {
            super(itemView);
            this.date = (TextView) itemView.findViewById(R.id.date);
            this.cashflow_old = (TextView) itemView.findViewById(R.id.cashflow_old);
            // The view with id cashflow_new holds the current balance.
            this.cashflow_now = (TextView) itemView.findViewById(R.id.cashflow_new);
            this.amount = (TextView) itemView.findViewById(R.id.amount);
            this.description = (TextView) itemView.findViewById(R.id.description);
            this.printInvoice = (Button) itemView.findViewById(R.id.printInvoice);
            this.printInvoice.setTypeface(FontManager.getFontAwesome(ctx));
        }
    }
}
