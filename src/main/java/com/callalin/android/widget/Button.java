/*
 * Button that drops to 80% alpha when disabled and tints its background while pressed, through a
 * HighlighterOnTouchListener whose filter can be replaced.
 */
package com.callalin.android.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class Button extends android.widget.Button {

    private HighlighterOnTouchListener mHighlighter;

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no listener is created, so the filter getter and setter would throw
        // NullPointerException there.
        if (!isInEditMode()) {
            mHighlighter = new HighlighterOnTouchListener();
            setOnTouchListener(mHighlighter);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            setAlpha(1f);
        } else {
            setAlpha(0.8f);
        }
        super.setEnabled(enabled);
    }

    public void setHighlighterFilter(ColorFilter filter) {
        mHighlighter.setFilter(filter);
    }

    public ColorFilter getHighlighterFilter() {
        return mHighlighter.getFilter();
    }
}
