/*
 * Draws a filled, anti-aliased circle of the given colour on a transparent square bitmap whose
 * side comes from the round_icon_large dimension.
 */
package com.callalin.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.callalin.android.Application;
import com.callalin.android.R;

public class BitmapHelper {

    public static Bitmap drawBitmapOfColor(Integer color) {
        Application application = Application.getApplication();
        float size = application.getResources().getDimension(R.dimen.round_icon_large);

        // The float size is truncated for the bitmap but not for the circle. A size of 48.5 gives
        // a 48-pixel bitmap with a circle of radius 24.25 centred at 24.25.
        Bitmap bmp = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();

        // smooths out edges of what is drawn without affecting shape
        p.setAntiAlias(true);
        p.setColor(color);

        c.drawCircle(size * 0.5f, size * 0.5f, size * 0.5f, p);
        return bmp;
    }
}
