/*
 * Binds one row per DeviceMultipos in the given list, read by position at bind time. Each row
 * shows the device name, a formatted line with its model and ip, and the operator name only when
 * nLog has text.
 */
package com.evvador.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.multipos.DeviceMultipos;

import java.util.List;

/**
 * The tills connected to this multi-till server: name, model and address, and the operator
 * logged on each when known.
 */
public class MultiPOSPocketAdapter extends RecyclerView.Adapter<MultiPOSPocketAdapter.ViewHolder> {

    private final Context context;
    /**
     * Kept by reference, so changes to the caller's list appear once the adapter is notified.
     */
    private final List<DeviceMultipos> devices;

    public MultiPOSPocketAdapter(Context context, List<DeviceMultipos> devices) {
        this.context = context;
        this.devices = devices;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView device;
        final TextView operator;

        ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.pocket_name);
            device = v.findViewById(R.id.pocket_device);
            operator = v.findViewById(R.id.pocket_operator);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are inflated with the adapter's own context rather than the parent's.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.adapter_multipos_pocket, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceMultipos device = devices.get(position);
        holder.name.setText(device.deviceName);
        // model and ip fill the two placeholders of multipos_pocket_device, in that order.
        holder.device.setText(context.getString(R.string.multipos_pocket_device, device.model, device.ip));
        // A null or empty nLog hides the operator line. The GONE branch also resets a recycled row
        // that showed an operator before.
        if (device.nLog != null && !device.nLog.isEmpty()) {
            holder.operator.setText(device.nLog);
            holder.operator.setVisibility(View.VISIBLE);
        } else {
            holder.operator.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
