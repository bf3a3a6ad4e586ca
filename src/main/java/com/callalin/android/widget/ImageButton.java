package com.callalin.android.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

/**
 * Image button with the same press highlighting as Button, plus a tinted image while disabled.
 */
@SuppressWarnings("unused")
public class ImageButton extends android.widget.ImageButton {

    private HighlighterOnTouchListener mHighlighter;

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            mHighlighter = new HighlighterOnTouchListener();
            setOnTouchListener(mHighlighter);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            setAlpha(1f);
            // Without an image drawable, or in the layout editor with no highlighter, only the
            // alpha changes.
            if (getDrawable() != null) {
                getDrawable().clearColorFilter();
            }
        } else {
            setAlpha(0.8f);
            // The disabled image uses the same filter as the press highlight, on this button's own
            // copy of an image that other buttons may share.
            if (getDrawable() != null && mHighlighter != null) {
                getDrawable().mutate().setColorFilter(mHighlighter.getFilter());
            }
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
