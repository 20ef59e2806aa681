/*
 * Builds a Material outlined button from a layout and styles it in one go. The constructor
 * inflates the view and applies the optional stroke, tint, text, icon and click action. getBtnView
 * then hands the configured button to the caller, who places it. Colour arguments are resource
 * ids, and zero or a negative value leaves the layout's default in place.
 */
package com.evvador.utility;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.evvador.R;
import com.google.android.material.button.MaterialButton;

public class ItemOutlinedButton {

    public static final String TAG = "ItemOutlinedButton";

    private View rootView;
    private MaterialButton btnView;

    public ItemOutlinedButton(Activity activity, String label, Drawable icon, int colorRes, int strokeColor, Runnable action) {
        try {
            // Inflate the layout for a button (icon-only, or with text)
            if (label == null) {
                // A null label selects the icon-only layout; any non-null label uses the text
                // layout, whether or not an icon is given.
                rootView = View.inflate(activity, R.layout.material_icon_button_outlined, null);
            } else if (icon != null) {
                rootView = View.inflate(activity, R.layout.material_button_outlined, null);
            } else {
                rootView = View.inflate(activity, R.layout.material_button_outlined, null);
            }

            btnView = rootView.findViewById(R.id.btn);

            // strokeColor is a colour resource id, not a packed colour, and only positive values
            // are resolved and applied.
            if (strokeColor > 0)
                btnView.setStrokeColor(ColorStateList.valueOf(activity.getResources().getColor(strokeColor)));

            if (colorRes > 0) {
                // The four state sets map to the same colour at alpha 50 of 255, giving a faint
                // fill in those states. They are checked and pressed, pressed, checked, and not
                // enabled, where the minus sign negates state_enabled.
                ColorStateList oldTf = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked, android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_checked},
                                new int[]{-android.R.attr.state_enabled}
                        },
                        new int[]{ColorUtils.setAlphaComponent(activity.getResources().getColor(colorRes), 50),
                                ColorUtils.setAlphaComponent(activity.getResources().getColor(colorRes), 50),
                                ColorUtils.setAlphaComponent(activity.getResources().getColor(colorRes), 50),
                                ColorUtils.setAlphaComponent(activity.getResources().getColor(colorRes), 50)}
                );
                btnView.setBackgroundTintList(oldTf);

                // Text, icon tint and ripple use the same colour at full opacity.
                btnView.setTextColor(ColorStateList.valueOf(activity.getResources().getColor(colorRes)));
                btnView.setIconTint(ColorStateList.valueOf(activity.getResources().getColor(colorRes)));
                btnView.setRippleColor(ColorStateList.valueOf(activity.getResources().getColor(colorRes)));
            }

            if (label != null) {
                btnView.setText(label);
                // The label doubles as the view tag, so the button can be found by its text.
                btnView.setTag(label);
            }
            if (icon != null)
                btnView.setIcon(icon);

            if (action != null)
                btnView.setOnClickListener(v -> action.run());
        } catch (Exception e) {
            // A failure is only logged. btnView may then still be null, and getBtnView returns
            // that null.
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }

    public MaterialButton getBtnView() {
        return btnView;
    }
}
