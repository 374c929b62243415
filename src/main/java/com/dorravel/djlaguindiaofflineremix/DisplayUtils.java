/*
 * Screen helpers for the grid: isLargeScreen masks the size bits of screenLayout and accepts large
 * and xlarge, because the size constants rise with size, and getBaseWidth reads a dimension
 * resource.
 */
package com.dorravel.djlaguindiaofflineremix;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The width in pixels that the grid's requested span count is meant for. */
    static int getBaseWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_base_width);
    }
}
