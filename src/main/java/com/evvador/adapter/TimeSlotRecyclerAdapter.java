/*
 * Shows the order time slots, each row with a name and a line of hours built from a string
 * resource with two placeholders. Start and end hours are trimmed to hours and minutes. Rows read
 * the caller's list directly, and the caller refills it and notifies. The adapter declares
 * ClickAdapterListener, which takes the row position on a tap or a long press. This adapter and
 * the order level adapter both use it, so the caller maps the position back through get or
 * getArray.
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
import com.evvador.datas.webshop.TimeSlot;

import java.util.ArrayList;

/**
 * Time slots of the orders, each with its hours. Its listener is also the row listener of the
 * other order configuration lists (order levels). The list is the caller's, which refills it and
 * notifies.
 */
public class TimeSlotRecyclerAdapter extends RecyclerView.Adapter<TimeSlotRecyclerAdapter.ViewHolder> {

    private final Activity activity;
    private final ClickAdapterListener listener;
    private final ArrayList<TimeSlot> timeSlots;

    public TimeSlotRecyclerAdapter(Activity activity, ClickAdapterListener listener, ArrayList<TimeSlot> timeSlots) {
        this.activity = activity;
        this.listener = listener;
        this.timeSlots = timeSlots;
    }

    /**
     * Receives the row's binding position, read at the moment of the tap.
     */
    public interface ClickAdapterListener {
        void onRowClicked(int position);

        void onRowLongClicked(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView hours;

        ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.time_slot_name);
            hours = v.findViewById(R.id.time_slot_hours);
        }
    }

    public TimeSlot get(int position) {
        return timeSlots.get(position);
    }

    public ArrayList<TimeSlot> getArray() {
        return timeSlots;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.adapter_time_slot, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TimeSlot timeSlot = timeSlots.get(position);
        holder.name.setText(timeSlot.getName());
        // A slot from "08:15:00" to "14:30:00" fills the resource's placeholders with "08:15" and
        // "14:30".
        holder.hours.setText(activity.getString(R.string.office_time_slot_hours, shortHour(timeSlot.getStartHour()), shortHour(timeSlot.getEndHour())));
        holder.itemView.setOnClickListener(v -> listener.onRowClicked(holder.getBindingAdapterPosition()));
        // The long press returns true so the tap listener is not called as well.
        holder.itemView.setOnLongClickListener(v -> {
            listener.onRowLongClicked(holder.getBindingAdapterPosition());
            return true;
        });
    }

    /**
     * "12:30:00" shows as "12:30".
     */
    private static String shortHour(String hour) {
        // A missing hour shows as an empty string rather than failing.
        if (hour == null)
            return "";
        // Only strings longer than five characters are cut; a short value such as "9:30" is kept
        // whole.
        return hour.length() > 5 ? hour.substring(0, 5) : hour;
    }

    @Override
    public int getItemCount() {
        return timeSlots.size();
    }
}
