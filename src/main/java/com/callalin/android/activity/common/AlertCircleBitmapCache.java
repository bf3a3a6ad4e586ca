package com.callalin.android.activity.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the filled circles behind alert icons, one bitmap per colour, and keeps each one so a
 * colour is drawn only once.
 */
public class AlertCircleBitmapCache {

    private final int mDiameter;
    private final Map<Integer, Bitmap> mBitmaps = new HashMap<>();

    /**
     * @param context  the context the cache is made for (only the diameter sets the drawing)
     * @param diameter the circle's diameter in pixels
     */
    public AlertCircleBitmapCache(Context context, float diameter) {
        mDiameter = Math.max(1, Math.round(diameter));
    }

    /**
     * Returns a square bitmap as wide as the diameter holding an anti-aliased circle of the given
     * colour that touches all four edges.
     */
    public synchronized Bitmap getBitmapOfColor(int color) {
        Bitmap bitmap = mBitmaps.get(color);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(mDiameter, mDiameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(color);
            float radius = mDiameter * 0.5f;
            canvas.drawCircle(radius, radius, radius, paint);
            mBitmaps.put(color, bitmap);
        }
        return bitmap;
    }
}
