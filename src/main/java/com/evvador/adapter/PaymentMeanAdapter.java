/*
 * Shows the available payment means as rows, each with an upper-cased name, a circle-cropped image
 * loaded by Glide and an optional second line. The second line shows the client's account text for
 * the mean with id -15 when a client is set, or else the given total converted by the mean's rate.
 * setClient only swaps the field, so rows already bound keep their old text until they are bound
 * again.
 */
package com.evvador.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.evvador.R;
import com.evvador.datas.clients.Client;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;

import java.util.ArrayList;

public class PaymentMeanAdapter extends RecyclerView.Adapter<PaymentMeanAdapter.ViewHolder> {

    public static final String TAG = "PaymentMeanAdapter";
    /**
     * Zero, as set by the short constructor, hides the converted amount on every row.
     */
    private final float total;
    private final Context ctx;
    private final ArrayList<PaymentMean> arrayList;
    private Client client;

    public PaymentMeanAdapter(Context context, Client client, ArrayList<PaymentMean> paymentMeanList) {
        this(context, client, paymentMeanList, 0);
    }

    /**
     *
     * @param total Si renseigné, indique le montant total pour génerer son conversion en devise étrangère
     */
    public PaymentMeanAdapter(Context ctx, Client client, ArrayList<PaymentMean> paymentMeanList, float total) {
        this.ctx = ctx;
        this.arrayList = paymentMeanList;
        this.client = client;
        this.total = total;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public ArrayList<PaymentMean> getList() {
        return arrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_datas_payment_mean, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Hidden first because holders are reused, so a row that needs no second line does not
        // keep an earlier one's text.
        holder.textView2.setVisibility(View.GONE);
        holder.textView.setText(arrayList.get(position).getName().toUpperCase());

        Glide.with(ctx)
                .load(arrayList.get(position).getRessource())
                .apply(RequestOptions.circleCropTransform())
                .format(DecodeFormat.PREFER_ARGB_8888)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imageView);

        if(arrayList.get(position).getId() == -15L && client != null) {
            holder.textView2.setVisibility(View.VISIBLE);
            holder.textView2.setText(client.getAccountText(ctx));
        }
        else if(arrayList.get(position).getConversion() != 1 && total != 0) {
            holder.textView2.setVisibility(View.VISIBLE);
            holder.textView2.setText(String.valueOf(Tools.round(total / arrayList.get(position).getConversion(), 2)));
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;
        private final TextView textView2;
        private final ImageView imageView;

        public ViewHolder(View v) {
            super(v);

            // Name and second line use the platform's text1 and text2 ids inside the inflated
            // layout.
            textView = (TextView) v.findViewById(android.R.id.text1);
            textView2 = (TextView) v.findViewById(android.R.id.text2);
            imageView =  (ImageView) v.findViewById(R.id.imageView1);

        }

    }
}
