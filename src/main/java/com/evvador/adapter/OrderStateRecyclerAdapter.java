/*
 * Lists order levels in a RecyclerView, each row showing the level's name beside a swatch of its
 * colour. Rows are read straight from the list passed in, so any change the caller makes shows
 * only after it notifies the adapter. Taps and long presses go through the ClickAdapterListener
 * declared in TimeSlotRecyclerAdapter, which the order configuration screens share. The caller
 * then uses get or getArray with that position to find the level.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.webshop.OrderLevel;

import java.util.ArrayList;

/**
 * Order levels, each with its colour. A tap and a long press go to the listener with the row's
 * position. The list is the caller's, which refills it and notifies.
 */
public class OrderStateRecyclerAdapter extends RecyclerView.Adapter<OrderStateRecyclerAdapter.ViewHolder> {

    private final Activity activity;
    /**
     * Typed on the time slot adapter's interface, so one screen listener can serve both lists.
     */
    private final TimeSlotRecyclerAdapter.ClickAdapterListener listener;
    private final ArrayList<OrderLevel> orderLevels;

    public OrderStateRecyclerAdapter(Activity activity, TimeSlotRecyclerAdapter.ClickAdapterListener listener, ArrayList<OrderLevel> orderLevels) {
        this.activity = activity;
        this.listener = listener;
        this.orderLevels = orderLevels;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View color;
        final TextView name;

        ViewHolder(View v) {
            super(v);
            color = v.findViewById(R.id.order_level_color);
            name = v.findViewById(R.id.order_level_name);
        }
    }

    public OrderLevel get(int position) {
        return orderLevels.get(position);
    }

    public ArrayList<OrderLevel> getArray() {
        return orderLevels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the activity's context; attachToRoot is false because the RecyclerView
        // adds the row itself.
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_order_level, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OrderLevel orderLevel = orderLevels.get(position);
        holder.name.setText(orderLevel.getName());
        holder.color.setBackgroundColor(orderLevel.getColorInt());
        // The position is read when the row is tapped, not when it is bound, so a row that has
        // moved since reports where it now stands.
        holder.itemView.setOnClickListener(v -> listener.onRowClicked(holder.getBindingAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onRowLongClicked(holder.getBindingAdapterPosition());
            // Returning true consumes the long press, so it does not also fire the tap listener.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return orderLevels.size();
    }
}
