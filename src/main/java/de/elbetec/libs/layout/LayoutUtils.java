package de.elbetec.libs.layout;

import android.content.res.Resources;

public class LayoutUtils {

    /**
     * Density-independent pixels to whole pixels of this display, e.g. dp(10) gives 30 at a
     * density of 3.
     */
    public static int dp(float dp) {
        // Uses the system display density and rounds to the nearest pixel, e.g. dp(0.5f) at
        // density 1 gives 1.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The thinnest line the display can draw: one physical pixel.
     */
    public static int hairline() {
        return 1;
    }
}
