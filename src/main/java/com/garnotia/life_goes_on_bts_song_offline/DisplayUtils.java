/*
 * Static helpers that read screen configuration and display metrics from the given context's
 * resources.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * A screen counts as a tablet when its smallest width is at least 600 dp.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        // In pixels, not dp, unlike the tablet test.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
