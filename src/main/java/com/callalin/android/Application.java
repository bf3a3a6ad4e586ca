package com.callalin.android;

import android.app.Activity;
import android.os.Bundle;

import com.callalin.core.boundaries.network.HooksNetwork;
import com.parse.Parse;

import net.danlew.android.joda.JodaTimeAndroid;

import timber.log.Timber;

/**
 * The app process: published before anything else runs, so that the core and the screens can
 * reach the application context. Tells whether one of the app's screens is on the foreground.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {

    /** The one setting that points the app at its servers: a base URL, read as a system property. */
    public static final String SERVER_URL_SETTING = "hooks.server.url";

    private static final String ANNOUNCEMENT_PATH = "/announcements";

    private static final String PARSE_SERVER_URL = "https://api.parse.com/1/";

    private static Application sApplication;

    private int mStartedActivities;

    public Application() {
        sApplication = this;
    }

    public static Application getApplication() {
        return sApplication;
    }

    /**
     * The URL a service is reached at: the given default, unless the setting names the server that
     * answers for all of them, where the service sits at the given path.
     */
    public static String getServerUrl(String defaultUrl, String path) {
        String server = System.getProperty(SERVER_URL_SETTING);
        return server == null ? defaultUrl : server + path;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        Timber.plant(new Timber.DebugTree());
        JodaTimeAndroid.init(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getPackageName())
                .server(getServerUrl(PARSE_SERVER_URL, "/parse/"))
                .build());
        registerActivityLifecycleCallbacks(this);
    }

    public boolean isApplicationOnForeground() {
        return mStartedActivities > 0;
    }

    public String getAnnouncementDialogUrl() {
        return getServerUrl(HooksNetwork.BASE_URL + ANNOUNCEMENT_PATH, ANNOUNCEMENT_PATH);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
