package com.callalin.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

import timber.log.Timber;

/**
 * Keeps count of how often the app is opened and which versions it has run as, in the shared
 * preferences.
 */
public class ApplicationVersionHelper {

    private static final String NUM_USES = "application_num_uses";
    private static final String FIRST_VERSION_CODE = "application_first_version_code";
    private static final String CURRENT_VERSION_CODE = "application_current_version_code";
    private static final String LAST_TIME_OPENED_APP = "application_last_time_opened";

    private ApplicationVersionHelper() {
    }

    /**
     * The number of uses saved so far; 0 on a new install.
     */
    public static int getNumUses(Context context) {
        return SharedPreferencesHelper.getIntValue(context, NUM_USES);
    }

    public static void saveNewUse(Context context) {
        // Counts from 0, so the first use saves 1.
        SharedPreferencesHelper.saveIntValue(context, NUM_USES, getNumUses(context) + 1);
    }

    public static void saveFirstVersionCode(Context context) {
        // Each call overwrites the stored value with the installed version, so this must be called
        // only on the first run for the value to stay the first one.
        SharedPreferencesHelper.saveIntValue(context, FIRST_VERSION_CODE, getApplicationVersionCode(context));
    }

    public static void saveCurrentVersionCode(Context context) {
        // Read the stored value before calling this to compare it with the installed version.
        SharedPreferencesHelper.saveIntValue(context, CURRENT_VERSION_CODE, getApplicationVersionCode(context));
    }

    public static void saveLastTimeOpenedApp(Context context) {
        // Wall-clock milliseconds since the epoch, so it moves when the device clock is changed.
        SharedPreferencesHelper.saveLongValue(context, LAST_TIME_OPENED_APP, System.currentTimeMillis());
    }

    /**
     * The version code of the installed app, or 0 if the package can't be read.
     */
    public static int getApplicationVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Could not read the application version code");
            // 0 is also what reading an absent key returns, so a stored failure looks like "never
            // saved".
            return 0;
        }
    }
}
