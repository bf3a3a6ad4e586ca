/*
 * TextView subclass whose constructor only hands context and attributes to the framework TextView.
 */
package com.callalin.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!isInEditMode()) {
        }

    }
}
