/*
 * Sets a Font Awesome glyph on a TextAwesome from an icon name such as "fa-bell-o", which is
 * looked up as the string resource "fa_bell_o". If setting the text fails, it logs the error and
 * falls back to fa_bell_o.
 */
package com.callalin.android.util;

import android.content.Context;

import thirdparty.fontawesome.TextAwesome;

import timber.log.Timber;

public class FontHelper {

  public static void setFontAwesomeIcon(Context context, TextAwesome textAwesome,
                                        String iconIdentifier, String packageName) {
    // getIdentifier returns 0 when no resource matches, and setText(0) then throws, which triggers
    // the fallback.
    int iconId = context.getResources().getIdentifier(
          iconIdentifier.replace("-", "_"), "string", packageName);
    try {
      textAwesome.setText(iconId);
    }catch (Exception e){
      Timber.e(e, "The icon could not be found in textawesome: " + iconIdentifier);
      iconId = context.getResources().getIdentifier("fa_bell_o", "string",
                                                    packageName);
      textAwesome.setText(iconId);
    }
  }
}
