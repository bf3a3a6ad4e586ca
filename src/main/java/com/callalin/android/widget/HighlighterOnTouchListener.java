/*
 * Tints a view's background with a ColorFilter on ACTION_DOWN. The tint clears on up, on cancel,
 * or when a move leaves the bounds recorded at press time. It returns false, so the view still
 * handles the touch itself.
 */
package com.callalin.android.widget;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class HighlighterOnTouchListener implements View.OnTouchListener {

    /**
     * Each RGB channel is scaled by 0xCC/0xFF and then 1 is added; for example, white 255 becomes
     * 204 + 1 = 205, a slight darkening.
     */
    static final ColorFilter DEFAULT_FILTER = new LightingColorFilter(0xFFCCCCCC, 0x00000001);

    private ColorFilter mFilter = DEFAULT_FILTER;
    private Rect mViewRect;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startHighlighting(v);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                endHighlighting(v);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Stop highlighting once the touch leaves the view bounds
                if (mViewRect != null) {
                    // getX and getY are relative to the view, so adding left and top converts them
                    // to the parent coordinates stored in mViewRect. For example, left 100 plus
                    // touch x 30 gives 130.
                    if (!mViewRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        endHighlighting(v);
                    }
                }
                break;
        }
        return false;
    }

    public void setFilter(ColorFilter color) {
        mFilter = color;
    }

    public ColorFilter getFilter() {
        return mFilter;
    }

    private void startHighlighting(View v) {
        mViewRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        // The view must have a background drawable, or this throws NullPointerException.
        v.getBackground().setColorFilter(mFilter);
        v.invalidate();
    }

    private void endHighlighting(View v) {
        mViewRect = null;
        v.getBackground().clearColorFilter();
        v.invalidate();
    }
}
