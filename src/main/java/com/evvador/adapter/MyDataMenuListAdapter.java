/*
 * Shows MyDataMenu entries as a RecyclerView list in which each row has an uppercased title and
 * its drawable. The adapter keeps the caller's list by reference, so a change to it appears only
 * after the caller notifies the adapter.
 */
package com.evvador.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.MyDataMenu;

import java.util.List;
import java.util.Locale;

public class MyDataMenuListAdapter extends RecyclerView.Adapter<MyDataMenuListAdapter.ViewHolder> {

    private final Context context;
    private final List<MyDataMenu> mobileValues;

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);

            this.textView = (TextView) itemView.findViewById(R.id.adapter_datas_title);
            this.imageView = (ImageView) itemView.findViewById(R.id.imageView1);

        }

    }

    public MyDataMenuListAdapter(Context context, List<MyDataMenu> mobileValues) {
        this.context = context;
        this.mobileValues = mobileValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against parent for its layout params but not attached, because
        // RecyclerView attaches rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_list_datas, parent, false);
        return new ViewHolder(v);
    }

    /**
     * The title is uppercased with the device's default locale, so the result can differ between
     * locales, for example with the Turkish dotted i.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        //Définition du texte principal
        holder.textView.setText(mobileValues.get(position).getTitle().toUpperCase(Locale.getDefault()));

        //Définition de l'image
        holder.imageView.setImageDrawable(mobileValues.get(position).getImg());

    }

    @Override
    public int getItemCount() {
        return this.mobileValues.size();
    }
}
