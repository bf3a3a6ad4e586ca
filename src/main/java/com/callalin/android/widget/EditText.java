/*
 * EditText subclass whose constructor only hands context and attributes to the framework EditText.
 */
package com.callalin.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {

        }
    }
}
