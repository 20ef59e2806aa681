package com.evvador.preferences;

import android.content.Context;

/**
 * Column counts of the grids, from the width of the screen.
 */
public final class GridSizeSettings {

    /** Width given to one payment terminal (or helpdesk) card, in dp. */
    private static final int TPE_COLUMN_WIDTH_DP = 300;

    private GridSizeSettings() {
    }

    /**
     * As many cards as fit in the screen width, at least one: 1 on a phone, 2 on a 7" tablet in
     * portrait, 4 on a 10" tablet in landscape.
     */
    public static int getTPEColumns(Context context) {
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        return Math.max(1, widthDp / TPE_COLUMN_WIDTH_DP);
    }
}
