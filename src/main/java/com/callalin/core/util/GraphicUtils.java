package com.callalin.core.util;

import android.util.TypedValue;

import com.callalin.android.Application;

/**
 * A class containing commonly used utility methods related to display
 * graphics.
 */
public class GraphicUtils {

    /**
     * Converts a dimension in dp to a dimension in pixels, based on the
     * device screen density.
     */
    public static float getDpInPixels(final float dp) {
        // Density comes from the application-wide display metrics; at density 2.0, 10dp returns
        // 20px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Application.getApplication().getResources().getDisplayMetrics());
    }
}
