/*
 * Each typeface is created on its first request and cached in a static field for the life of the
 * process. The methods are synchronized, so two threads can't both create the same typeface.
 */
package com.callalin.android.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's Open Sans typefaces, loaded from the assets once and shared by every screen.
 */
public class TypefaceUtil {

    private static final String OPEN_SANS_BOLD_FONT = "font/OpenSans-Bold.otf";

    private static Typeface sApplicationTypeface;
    private static Typeface sApplicationBoldTypeface;

    private TypefaceUtil() {
    }

    public static synchronized Typeface applicationTypeface(Context context) {
        if (sApplicationTypeface == null) {
            // Loaded through the application context's assets. If the asset can't be read,
            // createFromAsset throws, the field stays null and the next call tries again.
            sApplicationTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    TextHelper.OPEN_SANS_REGULAR_FONT);
        }
        return sApplicationTypeface;
    }

    public static synchronized Typeface applicationBoldTypeface(Context context) {
        if (sApplicationBoldTypeface == null) {
            sApplicationBoldTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    OPEN_SANS_BOLD_FONT);
        }
        return sApplicationBoldTypeface;
    }
}
