/*
 * Creates SuperToasts with a 2750 ms duration, the primary background, text size 16 and a dark
 * info icon on the left; the caller must show them.
 */
package com.callalin.android.util;

import android.content.Context;

import com.github.johnpersano.supertoasts.SuperToast;
import com.callalin.android.R;

public class ToastHelper {

    /**
     * The resource id is resolved to a string, then styled by the String overload.
     */
    public static SuperToast buildToast(Context context, int textId) {
        return buildToast(context, context.getString(textId));
    }

    public static SuperToast buildToast(Context context, String text) {
        final SuperToast superToast = new SuperToast(context);
        superToast.setDuration(2750);
        superToast.setText(text);
        superToast.setBackground(R.drawable.bg_supertoast_primary);
        superToast.setTextSize(16);
        superToast.setIcon(SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
        return superToast;
    }
}
