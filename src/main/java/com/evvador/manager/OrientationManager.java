package com.evvador.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen class of the device: the large 720p (and up) screens of counter tills run in landscape,
 * the others (phones, handhelds) in portrait.
 */
public class OrientationManager {

    private static final int MIN_SHORT_SIDE_PX = 720;

    public static boolean isLandscape720p(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE && shortSide >= MIN_SHORT_SIDE_PX;
    }
}
