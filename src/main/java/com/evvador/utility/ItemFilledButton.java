package com.evvador.utility;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.evvador.R;
import com.google.android.material.button.MaterialButton;

/**
 * Builds a filled MaterialButton from a layout, in the given background colour. Text and icon are
 * white on a dark colour and black on a light one. The caller adds getRootView() to its own view
 * tree.
 */
public class ItemFilledButton {

    private final View rootView;
    private final MaterialButton btnView;

    /**
     * @param iconRes a drawable resource id, or 0 for no icon
     * @param color   the background colour (ARGB, not a resource id)
     * @param action  run on a click, or null to leave the click to the caller
     */
    public ItemFilledButton(Activity activity, String label, int iconRes, int color, Runnable action) {
        rootView = View.inflate(activity, R.layout.material_button_filled, null);
        btnView = rootView.findViewById(R.id.btn);

        btnView.setBackgroundTintList(ColorStateList.valueOf(color));
        int foreground = ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
        btnView.setTextColor(foreground);
        btnView.setIconTint(ColorStateList.valueOf(foreground));

        if (label != null) {
            btnView.setText(label);
            btnView.setTag(label);
        }
        if (iconRes != 0)
            btnView.setIconResource(iconRes);

        if (action != null)
            btnView.setOnClickListener(v -> action.run());
    }

    public MaterialButton getBtnView() {
        return btnView;
    }

    public View getRootView() {
        return rootView;
    }
}
