/*
 * Shows a list of InnerItem filters with one checkbox each. Tapping a row or its checkbox flips
 * that item's isChecked in place, so the caller learns the selection by reading the same list
 * afterwards. Items whose isEnabled is false show a disabled checkbox and get no listeners, so
 * they cannot be toggled.
 */
package com.evvador.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.utility.Debug;

import java.util.ArrayList;

public class CheckableFilterDialogAdapter extends RecyclerView.Adapter<CheckableFilterDialogAdapter.OrderLevelFilterViewHolder> {

    /**
     * Mutable row model; isEnabled starts true and can be set directly before the list is bound.
     */
    public static class InnerItem {
        public long id;
        public String title;
        public String subtitle;
        public boolean isChecked;
        public boolean isEnabled;

        public InnerItem(long id, String title, String subtitle, boolean isChecked) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.isChecked = isChecked;
            this.isEnabled = true;
        }
    }

    public static final String TAG = "CheckableFilterDialogAdapter";

    /**
     * Held by reference; checked state is written back into these objects.
     */
    private final ArrayList<InnerItem> list;

    public CheckableFilterDialogAdapter(ArrayList<InnerItem> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public OrderLevelFilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderLevelFilterViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.dialog_filter_tracing_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OrderLevelFilterViewHolder holder, int position) {
        InnerItem filter = list.get(holder.getBindingAdapterPosition());
        holder.textView.setText(filter.title.toUpperCase());
        // Listeners are cleared before the stored state is applied, so setChecked on a recycled
        // holder cannot fire the previous item's listener and flip its flag.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.itemView.setOnClickListener(null);
        holder.checkBox.setChecked(filter.isChecked);
        holder.checkBox.setEnabled(filter.isEnabled);

        if (filter.isEnabled) {
            holder.itemView.setOnClickListener(v -> {
                Debug.d(TAG, "setOnClickListener() is called");
                // A row tap only toggles the checkbox, which in turn fires the listener below, so
                // the model is updated in one place.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
            });
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Debug.d(TAG, "setOnCheckedChangeListener() is called");
                // Example: the item and box are unchecked; a tap checks the box, the flag flips to
                // true, and setChecked(true) changes nothing, so the listener does not fire again.
                filter.isChecked = !filter.isChecked;
                holder.checkBox.setChecked(filter.isChecked);
            });
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class OrderLevelFilterViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;
        private final TextView textView;

        OrderLevelFilterViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBoxOperation);
            textView = itemView.findViewById(R.id.nameOperation);
        }
    }
}
