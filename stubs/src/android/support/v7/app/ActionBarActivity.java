// Stand-in for the Android support library's v7 ActionBarActivity (the library can't be had here): a
// framework Activity whose support action bar is the framework action bar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        // This is null whenever the framework bar is. The library supplies its own bar instead.
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.bar != bar) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }
}
