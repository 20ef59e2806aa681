package com.evvador.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.TakeOrderInterface;
import com.evvador.datas.Rubric;

import java.util.List;

/**
 * Rubric grid of the order screen. The row layout is the caller's; it holds a TextView
 * R.id.rubric_name and a view R.id.rubric_color. One rubric is highlighted in its colour: a tap
 * highlights it and calls onSelected. The rubric with id -5 is the way back to the parent list.
 */
public abstract class RubricRecyclerAdapter extends RecyclerView.Adapter<RubricRecyclerAdapter.ViewHolder> {

    // Id of the entry leading back from a list of sub-rubrics to the parent list.
    private static final long BACK_ENTRY_ID = -5;
    // Alpha of the highlight behind the selected rubric, out of 255.
    private static final int SELECTED_ALPHA = 60;

    private final List<Rubric> rubrics;
    @LayoutRes
    private final int layout;
    private int selected = RecyclerView.NO_POSITION;

    /**
     * @param activity the order screen showing the grid; the rows draw with their own context
     */
    public RubricRecyclerAdapter(TakeOrderInterface activity, List<Rubric> rubrics, @LayoutRes int layout) {
        this.rubrics = rubrics;
        this.layout = layout;
    }

    public abstract void onSelected(int position, Rubric r);

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View color;

        ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.rubric_name);
            color = v.findViewById(R.id.rubric_color);
        }
    }

    /**
     * Highlights the rubric at position and calls onSelected for it. Out of range, nothing
     * happens.
     */
    public void setSelected(int position) {
        if (position < 0 || position >= rubrics.size())
            return;
        setFocused(position);
        onSelected(position, rubrics.get(position));
    }

    /**
     * Only highlights the rubric at position, without calling onSelected.
     */
    public void setFocused(int position) {
        int previous = selected;
        selected = position;
        if (previous != RecyclerView.NO_POSITION)
            notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Rubric rubric = rubrics.get(position);

        int color = rubric.getId() == BACK_ENTRY_ID ? Color.GRAY : rubric.getColorInt();
        holder.name.setText(rubric.getId() == BACK_ENTRY_ID ? holder.itemView.getContext().getString(R.string.rubric_back_entry) : rubric.getName());
        if (holder.color != null)
            holder.color.setBackgroundColor(color);
        holder.itemView.setBackgroundColor(position == selected ? ColorUtils.setAlphaComponent(color, SELECTED_ALPHA) : Color.TRANSPARENT);

        holder.itemView.setOnClickListener(v -> setSelected(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return rubrics.size();
    }
}
