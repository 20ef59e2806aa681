package com.evvador.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.GlideImageOrderable;
import com.evvador.datas.Orderable;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.tools.Tools;

import java.util.ArrayList;

/**
 * Product grid of a sale screen. LoadOrderableTask fills arrayList, possibly off the main thread,
 * and then calls updateData, which copies it into the rows shown.
 */
public abstract class OrderableRecyclerAdapter extends RecyclerView.Adapter<OrderableRecyclerAdapter.ViewHolder> {

    /**
     * The loaded orderables; the grid only shows them after updateData.
     */
    public final ArrayList<Orderable> arrayList = new ArrayList<>();

    /**
     * Set while the favourites are listed: rows then show the order name they are sorted on.
     */
    public boolean favoriteMode = false;

    private final ArrayList<Orderable> rows = new ArrayList<>();

    public abstract void onOrderableClick(Orderable orderable);

    public void updateData() {
        rows.clear();
        rows.addAll(arrayList);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView price;

        ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.orderable_image);
            name = v.findViewById(R.id.orderable_name);
            price = v.findViewById(R.id.orderable_price);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_orderable, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Orderable orderable = rows.get(position);
        String name = orderable.getShortName();
        if (favoriteMode && orderable.getOrderName() != null && !orderable.getOrderName().isEmpty())
            name = orderable.getOrderName();
        holder.name.setText(name);
        holder.price.setText(Tools.roundDecimals(holder.itemView.getContext(), orderable.getBasePrice()) + MerchantAccount.Companion.getInstance().getCurrency().getSymbol());
        // Blocked products stay listed but dimmed; the screen refuses them on a tap.
        holder.itemView.setAlpha(orderable.isBlocked() ? 0.4f : 1f);
        GlideImageOrderable.Companion.execute(holder.itemView.getContext(), holder.image, orderable.getId(), true);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION)
                onOrderableClick(rows.get(pos));
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
