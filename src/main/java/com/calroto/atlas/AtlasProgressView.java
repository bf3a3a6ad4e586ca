/*
 * Draws a pie-style progress indicator: a filled wedge showing the part of the task still
 * remaining, ringed by a stroked circle, both in one translucent white. setProgress stores a
 * fraction and invalidates the view, and onDraw works out the wedge angles and ring geometry from
 * that fraction and the view size on each pass. When either measure spec is not EXACTLY, onMeasure
 * falls back to a square built from the same pie radius and spacing that onDraw uses.
 */
package com.calroto.atlas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * AtlasProgressView renders a device-agnostic, customizable progress view for use in
 * determining the relative progress of a task or process.
 * 
 */
public class AtlasProgressView extends View {

    private static final String TAG = AtlasProgressView.class.getSimpleName();
    private static final boolean debug = false;
    
    /**
     * Alpha 160 of 255 makes both shapes partly see-through; setupPaints reads it only at
     * construction, so a later change to this field does not reach the paints.
     */
    private int colorMain = Color.argb(160, 255, 255, 255);
    private float pieRadiusDp = 20;
    private float spacingWidthDp = 5;
    
    private Paint ringPaint;
    private Paint piePaint;
    /**
     * Reused by onDraw on every pass so that drawing allocates no new rectangle.
     */
    private RectF pieBounds = new RectF();
    
    /**
     * Fraction of completion, expected in 0..1; it starts at 0, which onDraw treats as nothing to
     * show.
     */
    private float progress;

    /**
     * Instantiates a new AtlasProgressView object.
     *
     * @param context the context
     */
    public AtlasProgressView(Context context) {
        super(context);
        setupPaints();
    }
    
    public AtlasProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaints();
    }
        
    public AtlasProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPaints();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        
        int defaultWidth = (int) Atlas.Tools.getPxFromDp(getDefaultWidthDp(), getContext());
        int defaultHeight = (int) Atlas.Tools.getPxFromDp(getDefaultHeightDp(), getContext());
        
        // The parent's size is used only when both dimensions are exact; wrap_content or AT_MOST
        // on either axis gives the default, e.g. 20dp*2 + 5dp*2 = 50dp square.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
              MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            setMeasuredDimension(w, h);
        } else {
            setMeasuredDimension(defaultWidth, defaultHeight);
        }
    }
        
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }
        
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private float getDefaultWidthDp() {
        return pieRadiusDp*2 + spacingWidthDp*2;
    }

    private float getDefaultHeightDp() {
        return pieRadiusDp*2 + spacingWidthDp*2;
    }

    private void setupPaints() {
        ringPaint = new Paint();
        ringPaint.setColor(colorMain);
        // No stroke width is set here; onDraw sets it on each pass from the current size.
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        
        piePaint = new Paint();
        piePaint.setStyle(Paint.Style.FILL);
        piePaint.setColor(colorMain);
        piePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Below 0.001 or above 0.999 nothing is drawn, which also covers negative values, so the
        // indicator is hidden before a task starts and once it is about finished.
        if (progress < 0.001f || progress > 0.999f) {
            return;
        }

        //Pie
        {
            float innerRadiusPx = Atlas.Tools.getPxFromDp(pieRadiusDp, getContext());
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;

            pieBounds.set(
                    centerX - innerRadiusPx,
                    centerY - innerRadiusPx,
                    centerX + innerRadiusPx,
                    centerY + innerRadiusPx);

            // Angles run clockwise from three o'clock, so -90 is twelve o'clock and the wedge
            // covers only what remains: for progress 0.25, start is 0 and sweep is 270, leaving
            // the quarter from twelve to three empty.
            float startAngle  = -90 + 360*progress;
            float sweepAngle = 360 - 360*progress;

            canvas.drawArc(pieBounds, startAngle, sweepAngle, true, piePaint);
        }
            


        //Circle
        {
            // A stroke is centred on its radius, so a radius midway between the inner and outer
            // edges and a width equal to their gap paint the band between them; with a 20dp pie,
            // 5dp spacing, density 1 and a 50x50 view, outer is 50, inner 25, radius 37.5 and
            // width 25.
            float outerRadiusPx = (getWidth() + getHeight()) / 2f;
            float middleRadiusPx = Atlas.Tools.getPxFromDp(pieRadiusDp, getContext());
            float innerRadiusPx = middleRadiusPx + Atlas.Tools.getPxFromDp(spacingWidthDp, getContext());
            float actualRingRadiusPx = (innerRadiusPx + outerRadiusPx) * 0.5f;
            float actualRingWidthPx = outerRadiusPx - innerRadiusPx;
            
            ringPaint.setStrokeWidth(actualRingWidthPx);

            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, actualRingRadiusPx, ringPaint);
        }
   }

    
    /**
     * Sets the progress view's new progress state as a fraction, where
     * 0 means no progress and 1 means complete progress.
     *
     * @param progress The new progress.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
    
    /**
     * Returns the progress view's current progress.
     *
     * @return The current progress.
     */
    public float getProgress() {
        return progress;
    }
}
