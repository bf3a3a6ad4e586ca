/*
 * Returns a SpannableString with one TypefaceSpan over the whole text; the one-argument overload
 * uses Open Sans Regular.
 */
package com.callalin.android.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;

import com.callalin.android.Application;

/**
 * Wraps text in a span that sets its font, loaded from the app's assets by path.
 */
public class TextHelper {
    public static final String OPEN_SANS_REGULAR_FONT = "font/OpenSans-Regular.otf";

    private static final String DEFAULT_FONT = OPEN_SANS_REGULAR_FONT;


    private TextHelper() {
    }

    public static SpannableString applyFont(String text) {
        return applyFont(DEFAULT_FONT, text);
    }

    public static SpannableString applyFont(String typeFaceName, String text) {
        SpannableString str = new SpannableString(text);
        // Each call loads a fresh Typeface from the assets of the global Application. The span is
        // exclusive at both ends, so text later inserted at the edges will not take the font.
        str.setSpan(new TypefaceSpan(Typeface.createFromAsset(Application.getApplication().getAssets(), typeFaceName)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }


}
