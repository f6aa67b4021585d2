package app.dimen;

import android.content.res.Resources;

/**
 * Converts sizes given in dp to pixels with the density of the device's display.
 */
public final class DensityUtils {
    private DensityUtils() {
    }

    /** The size in whole pixels, rounded to the nearest. */
    public static int dp(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
