// Stand-in for the Android support library's v4 Fragment (the library can't be had here): it is the
// framework Fragment, hosted by the framework FragmentManager.
package android.support.v4.app;

/**
 * Unlike the library's Fragment, this one extends the framework Fragment.
 */
public class Fragment extends android.app.Fragment {
}
