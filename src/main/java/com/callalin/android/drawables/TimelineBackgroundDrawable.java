/*
 * Draws one vertical segment of a timeline behind a list row, chosen by the Ordering set on it.
 * The ordering picks where the segment starts and ends vertically, so that rows drawn one above
 * another join into a continuous line. The hook variants also move the segment to a second x
 * position taken from resources. Callers set the ordering, and optionally the color, before the
 * drawable is drawn; both are read again on every draw.
 */
package com.callalin.android.drawables;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.callalin.android.R;
import com.callalin.core.util.GraphicUtils;

public class TimelineBackgroundDrawable extends Drawable {

    /**
     * Zero means no color was set, and draw then uses opaque light grey. Fully transparent black
     * (0) therefore can't be chosen as a color.
     */
    private int color = 0;
    private Paint mPaint = new Paint();
    private Ordering mOrdering = Ordering.NONE;
    /**
     * These dimensions are converted to pixels once, at construction. The usual line always sits
     * 30dp from the left edge.
     */
    private float mStrokeOriginX = GraphicUtils.getDpInPixels(30);
    private float mStrokeWidth = GraphicUtils.getDpInPixels(1);
    private float cache32DpInPixels = GraphicUtils.getDpInPixels(32);
    private float cache1DpInPixels = GraphicUtils.getDpInPixels(1);
    private float cache15DpInPixels = GraphicUtils.getDpInPixels(15);
    private final float mStrokeOriginXHooksPixels;

    public static enum Ordering {NONE, FIRST, MIDDLE, LAST, FIRST_HOOK, MIDDLE_HOOK, LAST_HOOK}

    public TimelineBackgroundDrawable(Resources res) {
        // Double margin plus half the hook image size, which is the horizontal centre of a box of
        // that size placed that far from the left edge.
        mStrokeOriginXHooksPixels = res.getDimension(R.dimen.default_margin_padding_double) +
                (res.getDimension(R.dimen.hooks_image_size) / 2);
    }

    public Ordering getOrdering() {
        return this.mOrdering;
    }

    public void setOrdering(Ordering mOrdering) {
        this.mOrdering = mOrdering;
    }


    @Override
    public void draw(Canvas canvas) {
        // NONE paints nothing, not even with the default color.
        if (Ordering.NONE == mOrdering) return;
        if (color != 0)
            mPaint.setColor(color);
        else
            mPaint.setARGB(255, 224, 224, 224);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.FILL);
        float startY, endY, strokeOriginX = mStrokeOriginX;
        switch (mOrdering) {
            case MIDDLE:
                startY = 0;
                endY = canvas.getHeight();
                break;
            // FIRST leaves the top 32dp empty and LAST covers only those 32dp. With 32dp = 64px on
            // a 100px canvas, FIRST draws from 64 to 100 and LAST from 0 to 64.
            case FIRST:
                startY = cache32DpInPixels;
                endY = canvas.getHeight();
                break;
            case LAST:
                startY = 0;
                endY = cache32DpInPixels;
                break;
            case MIDDLE_HOOK:
                // The hook cases move the line to the hook origin for this draw only, so a
                // drawable whose ordering changes back to a non-hook value draws at the usual x.
                // Their width is the same 1dp as the default.
                strokeOriginX = mStrokeOriginXHooksPixels;
                mStrokeWidth = cache1DpInPixels;
                startY = 0;
                endY = canvas.getHeight();
                break;
            case FIRST_HOOK:
                strokeOriginX = mStrokeOriginXHooksPixels;
                mStrokeWidth = cache1DpInPixels;
                // Starts at half the height, e.g. 50 on a 100px canvas. Integer division drops the
                // half pixel on odd heights.
                startY = canvas.getHeight() / 2;
                endY = canvas.getHeight();
                break;
            case LAST_HOOK:
                strokeOriginX = mStrokeOriginXHooksPixels;
                mStrokeWidth = cache1DpInPixels;
                startY = 0;
                endY = cache15DpInPixels;
                break;
            // Every constant is handled above and NONE has already returned, but Java's
            // definite-assignment rule still needs this branch before startY and endY are read.
            default:
                startY = 0;
                endY = 0;
        }
        canvas.drawLine(strokeOriginX, startY, strokeOriginX, endY, mPaint);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Only a thin line is painted over the rest of the bounds, so what lies beneath shows.
        return PixelFormat.TRANSLUCENT;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
