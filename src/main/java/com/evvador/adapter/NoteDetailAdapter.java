/*
 * Abstract adapter over the lines of one NoteTicket; subclasses decide what a tap or a long press
 * does with the OrderDetail. Binding reads note.getDetails() by position and shows the quantity,
 * the name with a free marker, one line for each attribute, the comment, the TTC total, and a
 * dimmed row for lines already sent. setNote swaps the note and notifyDataChanged forces a full
 * rebind. A null note gives an empty list.
 */
package com.evvador.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.tools.Tools;

import java.util.ArrayList;

/**
 * The lines of the note being taken, one row per top-level line with its options or menu
 * choices underneath. The rows follow note.getDetails(); call notifyDataChanged after a change.
 */
public abstract class NoteDetailAdapter extends RecyclerView.Adapter<NoteDetailAdapter.ViewHolder> {

    /**
     * May be null; getItemCount then returns 0, so onBindViewHolder is not reached without a note.
     */
    private NoteTicket note;

    public NoteDetailAdapter(NoteTicket note) {
        this.note = note;
    }

    public abstract void onDetailClick(OrderDetail detail);

    public abstract void onDetailLongClick(OrderDetail detail);

    /**
     * The screen replaces its note after each save; the rows follow the new one.
     */
    public void setNote(NoteTicket note) {
        this.note = note;
        // Every row is rebound, because nothing tracks which lines differ between the two notes.
        notifyDataSetChanged();
    }

    public void notifyDataChanged() {
        // The same full rebind as setNote, for when the current note's lines changed in place.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView quantity;
        final TextView name;
        final TextView attributes;
        final TextView comment;
        final TextView total;

        ViewHolder(View v) {
            super(v);
            quantity = v.findViewById(R.id.detail_quantity);
            name = v.findViewById(R.id.detail_name);
            attributes = v.findViewById(R.id.detail_attributes);
            comment = v.findViewById(R.id.detail_comment);
            total = v.findViewById(R.id.detail_total);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_note_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OrderDetail detail = note.getDetails().get(position);

        // Shows the raw value of getQuantity.
        holder.quantity.setText(String.valueOf(detail.getQuantity()));

        // The name carries the discount and the fraction already.
        String name = detail.getName(note);
        if (detail.isFree())
            name += " (" + holder.itemView.getContext().getString(R.string.screens_free) + ")";
        holder.name.setText(name);

        ArrayList<String> attributes = new ArrayList<>();
        for (OrderDetail attribute : detail.getAttributes())
            attributes.add("+ " + attribute.getQuantity() + " " + attribute.getShortName());
        holder.attributes.setText(Tools.implode("\n", attributes));
        holder.attributes.setVisibility(attributes.isEmpty() ? View.GONE : View.VISIBLE);

        holder.comment.setText(detail.getComment());
        // An empty comment hides the line, and a recycled row is made visible again when there is
        // one.
        holder.comment.setVisibility(detail.getComment().isEmpty() ? View.GONE : View.VISIBLE);

        // The total comes from getDynamicTotalTTC(true), rounded by Tools.roundDecimals, with the
        // currency symbol appended.
        holder.total.setText(Tools.roundDecimals(holder.itemView.getContext(), detail.getDynamicTotalTTC(true)) + MerchantAccount.Companion.getInstance().getCurrency().getSymbol());

        // Lines already sent to the kitchen are shown dimmed.
        holder.itemView.setAlpha(detail.isNotSended() ? 1f : 0.6f);

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind, so a row shifted by
            // later changes reports the line it now shows. NO_POSITION, for a row being removed or
            // not yet laid out, is ignored.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION)
                onDetailClick(note.getDetails().get(pos));
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION)
                onDetailLongClick(note.getDetails().get(pos));
            // Returning true consumes the long press, so no regular click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return note == null ? 0 : note.getDetails().size();
    }
}
