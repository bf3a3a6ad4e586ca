// Stand-in for the Android support library's v7 ActionBar (the library can't be had here): it drives
// the framework action bar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

/**
 * Unlike the library's abstract ActionBar, this forwards every call to the framework bar.
 */
public class ActionBar {

    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeAsUpIndicator(Drawable indicator) {
        bar.setHomeAsUpIndicator(indicator);
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
