package com.evvador.tools;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.evvador.R;

/**
 * The icon font text views use for Font Awesome glyphs.
 */
public class FontManager {

    public static Typeface getFontAwesome(Context context) {
        return ResourcesCompat.getFont(context, R.font.fontawesome_font_v5_9_0);
    }
}
