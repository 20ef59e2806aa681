/*
 * Shows clients from an ArrayList that the caller owns and fills. The adapter keeps that same
 * list, so getClients hands it back to be extended before the caller notifies. Each row shows the
 * client's name, and the phone, mail and balance lines appear only when they have text.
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
import com.evvador.datas.clients.Client;

import java.util.ArrayList;

/**
 * Client grid: name, phone numbers and mail, and the account balance when it is not zero. The
 * list is the caller's; it fills it page by page and notifies.
 */
public class ClientRecyclerAdapter extends RecyclerView.Adapter<ClientRecyclerAdapter.ViewHolder> {

    private final Activity activity;
    /**
     * Held by reference and read live by getItemCount and binding.
     */
    private final ArrayList<Client> clients;

    public ClientRecyclerAdapter(Activity activity, ArrayList<Client> clients) {
        this.activity = activity;
        this.clients = clients;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView coordinates;
        final TextView mail;
        final TextView account;

        ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.client_name);
            coordinates = v.findViewById(R.id.client_coordinates);
            mail = v.findViewById(R.id.client_mail);
            account = v.findViewById(R.id.client_account);
        }
    }

    public ArrayList<Client> getClients() {
        return clients;
    }

    public Client getItem(int position) {
        return clients.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_client_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Client client = clients.get(position);
        // The name line is whatever Client.toString returns.
        holder.name.setText(client.toString());
        setOptionalText(holder.coordinates, client.getCoordinates());
        setOptionalText(holder.mail, client.getMail());
        // A total credit of exactly 0 passes null, which hides the balance line. Any other total,
        // including a negative one, shows getAccountText.
        setOptionalText(holder.account, client.getTotalCreditAmount() != 0 ? client.getAccountText(activity) : null);
    }

    /**
     * Null and empty text both hide the view with GONE, so it takes no space. A value sets VISIBLE
     * again, which a recycled holder needs after showing a client without that field.
     */
    private static void setOptionalText(TextView textView, String text) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return clients.size();
    }
}
