/*
 * Draws the large icon for a notification push: a colored circle from a shared cache with the
 * notification's FontAwesome icon rendered in white on top. The icon is laid out in an off-screen
 * TextAwesome view and drawn onto a transparent bitmap of the circle's size. That bitmap is then
 * composited onto a copy of the circle. Any failure falls back to the launcher notification
 * drawable.
 */
package com.callalin.android.pushes.hooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.common.AlertCircleBitmapCache;
import com.callalin.android.util.FontHelper;
import com.callalin.core.entities.Notification;

import thirdparty.fontawesome.TextAwesome;

import timber.log.Timber;

public class HooksNotificationHelper {

  /**
   * Built when the class is first loaded, so Application.getApplication() must already return the
   * running application at that point; the circle size is the push_notification_background_size
   * dimension.
   */
  private static final AlertCircleBitmapCache pushNotificationCircleBitmapCache = new AlertCircleBitmapCache(
    Application.getApplication().getApplicationContext(),
    Application.getApplication().getResources().getDimension(R.dimen.push_notification_background_size));




  public static Bitmap loadBitmapFromNotification(Context context, Notification notification) {
    Bitmap bmp;

    try{

      // Color.parseColor throws IllegalArgumentException for malformed strings, and the catch
      // handles that. The cached circle is copied, so each notification draws on its own bitmap.
      bmp = pushNotificationCircleBitmapCache.getBitmapOfColor(Color.parseColor(notification.getColor())).copy(Bitmap.Config.ARGB_8888, true);
      // A separate transparent layer of the same size receives the icon text, so the circle stays
      // untouched until the final composite.
      Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
      Canvas iconCanvas = new Canvas(bitmap);

      TextAwesome ta = new TextAwesome(context);
      FontHelper.setFontAwesomeIcon(context, ta, notification.getIcon(), context.getPackageName());

      ta.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
      ta.setTextColor(Color.WHITE);
      ta.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelsFromDp(context, 14f));
      // Top padding is a quarter of the circle height plus 2dp; e.g. a 96-pixel circle at density
      // 2 gets 96 / 4 + 4 = 28 pixels.
      ta.setPadding(0, bmp.getHeight() / 4 + getPixelsFromDp(context, 2f), 0, 0);
      ta.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      // Layout is done by hand because the view is never attached to a window; without it the view
      // has zero size and draws nothing.
      ta.layout(0, 0, bmp.getWidth(), bmp.getHeight());
      ta.draw(iconCanvas);

      // This draws on the copy of the cached circle, so the bitmap given back is that copy with
      // the icon drawn on it.
      Canvas canvas = new Canvas(bmp);
      canvas.drawBitmap(bitmap, new Matrix(), null);

    }catch (Throwable e){
      Timber.e(e, "Error loading notification icon");
      bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_launcher);
    }
    return bmp;
  }


  /**
   * The float result is truncated to int; e.g. 2dp at density 1.5 gives 3, and 14dp at density
   * 1.33 gives 18.62, which becomes 18.
   */
  private static int getPixelsFromDp(Context context, float dp) {
    return (int) TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

}
