/*
 * Wraps keyboard show/hide and clipboard copying. The two keyboard methods swallow any Throwable,
 * so a null view or missing service has no effect; the clipboard method catches nothing.
 */
package com.callalin.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodManagerUtil {

  public static void hideKeyboard(Context context, View view) {
    try {
      InputMethodManager imm = (InputMethodManager) context.getSystemService(
            Context.INPUT_METHOD_SERVICE);
      // The window token ties the request to the window holding the view; a flag value of 0 passes
      // no extra hide options.
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    } catch (Throwable ignored) {}
  }

  public static void showKeyboard(Context context) {
    try {
      InputMethodManager imm = (InputMethodManager)context.getSystemService(
            Context.INPUT_METHOD_SERVICE);
      // toggleSoftInput switches state, so if the keyboard is already showing this call hides it.
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    } catch (Throwable ignored) {}
  }

  public static void setTextInClipboard(Context context, String text, String label, String toast) {
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText(label, text);
    clipboard.setPrimaryClip(clip);

    // The toast is shown only when a non-empty message is given; null or "" copies silently.
    if (toast != null && !toast.isEmpty()) {
      ToastHelper.buildToast(context, toast).show();
    }
  }
}
