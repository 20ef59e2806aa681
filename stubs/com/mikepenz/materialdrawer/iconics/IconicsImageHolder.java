// Stand-in for com.mikepenz:materialdrawer-iconics's IconicsImageHolder (not served here): an
// ImageHolder that draws an Iconics font icon (FontAwesome, Google Material ...) instead of a
// bitmap or a drawable resource.
package com.mikepenz.materialdrawer.iconics;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.materialdrawer.holder.ImageHolder;

public class IconicsImageHolder extends ImageHolder {

    private static final int ICON_SIZE_DP = 24;

    private final IIcon icon;

    public IconicsImageHolder(IIcon icon) {
        super();
        this.icon = icon;
    }

    @Override
    public boolean applyTo(ImageView imageView, String tag) {
        imageView.setImageDrawable(new IconicsDrawable(imageView.getContext(), icon));
        imageView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * The icon always takes iconColor: a font icon has no colours of its own, so tint changes
     * nothing.
     */
    @Override
    public Drawable decideIcon(Context ctx, ColorStateList iconColor, boolean tint, int paddingDp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        IconicsDrawable drawable = new IconicsDrawable(ctx, icon);
        drawable.setColorList(iconColor);
        drawable.setSizeXPx(Math.round(ICON_SIZE_DP * density));
        drawable.setSizeYPx(Math.round(ICON_SIZE_DP * density));
        drawable.setPaddingPx(Math.round(paddingDp * density));
        return drawable;
    }
}
