/*
 * Binds MyListDialog options to rows: the name, bold or regular by the option's flag, and the
 * subtitle only when it has text. The icon comes from the option's imageHolder: first decideIcon
 * with a tint, then applyTo when that yields no drawable, and otherwise the icon stays hidden.
 * Disabled options get a lower alpha. No listeners are set here.
 */
package com.evvador.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.dialogs.MyListDialog;

import java.util.List;

/**
 * Rows of a MyListDialog: an icon, the option's name (bold when asked) and its subtitle when it
 * has one. The option's colour tints the icon. A disabled option is drawn faded; the click
 * handling is the dialog's.
 */
public class OptionListAdapter extends RecyclerView.Adapter<OptionListAdapter.ViewHolder> {

    /**
     * Alpha for disabled rows; every bind resets enabled rows to 1.
     */
    private static final float DISABLED_ALPHA = 0.4f;

    private final Context context;
    private final List<MyListDialog.MyListOption> options;

    public OptionListAdapter(Context context, List<MyListDialog.MyListOption> options) {
        this.context = context;
        this.options = options;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView subtitle;

        ViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.option_icon);
            name = v.findViewById(R.id.option_name);
            subtitle = v.findViewById(R.id.option_subtitle);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_option_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MyListDialog.MyListOption option = options.get(position);

        holder.name.setText(option.name);
        holder.name.setTypeface(option.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        // A null or empty subtitle hides the line, which also resets recycled rows.
        if (option.subtitle != null && !option.subtitle.isEmpty()) {
            holder.subtitle.setText(option.subtitle);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            holder.subtitle.setVisibility(View.GONE);
        }

        // The icon is cleared and hidden first, so a recycled row keeps no icon from an earlier
        // option when this one has none or none can be made.
        holder.icon.setImageDrawable(null);
        holder.icon.setVisibility(View.GONE);
        if (option.imageHolder != null) {
            // Without a colour of its own, a font icon takes the colour of the name.
            boolean hasColor = option.color != null && !option.color.isEmpty();
            // A colour string goes through Color.parseColor, for example "#FF0000". Without one,
            // the name's current text colours are used and hasColor is false.
            ColorStateList iconColor = hasColor ? ColorStateList.valueOf(Color.parseColor(option.color)) : holder.name.getTextColors();
            Drawable drawable = option.imageHolder.decideIcon(context, iconColor, hasColor, 1);
            if (drawable != null) {
                holder.icon.setImageDrawable(drawable);
                holder.icon.setVisibility(View.VISIBLE);
            } else if (option.imageHolder.applyTo(holder.icon)) {
                holder.icon.setVisibility(View.VISIBLE);
            }
        }

        // The alpha is set on the whole row, so the icon, name and subtitle fade together.
        holder.itemView.setAlpha(option.disabled ? DISABLED_ALPHA : 1f);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }
}
