/*
 * Converts dp to pixels for the size checks and supplies the shared background colour.
 */
package com.obdanex.cgatead;

import android.content.res.Resources;
import android.graphics.Color;

/**
 * Size and colour helpers of the ad views
 */
public class ObdanexUtil {

    /**
     * No Context is passed, so the system display density converts dp to pixels.
     */
    public static float dpToPx(int dp) {
        // No rounding: 25 dp at density 1.5 gives 37.5, so callers truncate or compare floats.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Background of the ad view and its web view
     */
    public static int color() {
        return Color.TRANSPARENT;
    }
}
