/*
 * Shows a client's addresses as two-line rows, with the name on top and "address, postal city"
 * below, all in upper case. The edit and delete buttons pass the address back to the owning
 * EditClientAddressesFragment, which makes the change. The list is shared by reference, so changes
 * the fragment makes to it appear once the adapter is notified.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.clients.Addresse;
import com.evvador.fragments.EditClientAddressesFragment;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class ClientAddressRecyclerAdapter extends RecyclerView.Adapter<ClientAddressRecyclerAdapter.ViewHolder> {

    public static String TAG = "ClientAddressRecyclerAdapter";

    private final ArrayList<Addresse> addresses;
    private final Activity activity;
    private final EditClientAddressesFragment fragment;

    public ClientAddressRecyclerAdapter(EditClientAddressesFragment fragment, ArrayList<Addresse> addresses) {
        this.addresses = addresses;
        this.fragment = fragment;

        // Read once here; each holder uses it to load the row icon.
        activity = fragment.getActivity();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_datas_2_lines_2_buttons, parent, false);
        return new ViewHolder(v, activity);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Addresse adresse = addresses.get(position);

        holder.textView.setText(adresse.getName().toUpperCase());
        // The three parts are joined as "address, postal city"; a null part would throw when it is
        // upper-cased.
        holder.textView2.setText(String.format("%s, %s %s",
                adresse.getAddress().toUpperCase(),
                adresse.getPostal().toUpperCase(),
                adresse.getCity().toUpperCase()
        ));

        // The default address cannot be deleted; its listener is cleared as well so that a
        // recycled button does not act on an address bound earlier.
        if (adresse.isDefault()) {
            holder.deleteLog.setVisibility(View.GONE);
            holder.deleteLog.setOnClickListener(null);
        } else {
            holder.deleteLog.setVisibility(View.VISIBLE);
            holder.deleteLog.setOnClickListener(v -> fragment.delete(adresse));
        }

        // Every row can be edited, so the button is shown again and rebound on each bind.
        holder.editLog.setVisibility(View.VISIBLE);
        holder.editLog.setOnClickListener(v -> fragment.editAddress(adresse));
        // The tag lets code holding the row view get back to its address.
        holder.itemView.setTag(adresse);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView, textView2;
        public ImageView imageView;
        public MaterialButton editLog, deleteLog;

        public ViewHolder(View v, Context context) {
            super(v);
            textView = v.findViewById(R.id.adapter_datas_title);
            textView2 = v.findViewById(R.id.adapter_datas_subtitle);
            imageView = v.findViewById(R.id.imageView1);
            // The icon is the same for every row, so it is set once when the holder is created
            // rather than on each bind.
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_list_addresse));
            editLog = v.findViewById(R.id.editLog);
            deleteLog = v.findViewById(R.id.deleteLog);
        }
    }
}
