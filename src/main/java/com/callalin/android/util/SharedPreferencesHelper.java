/*
 * Each read and write opens the private preferences file named by PREFERENCES_NAME through the
 * given context, so callers keep no preferences object and any context of the app reaches the same
 * values. Writes use apply, which updates the in-memory values at once and writes to disk in the
 * background.
 */
package com.callalin.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's values in its default shared preferences file. Absent strings read
 * as "" (or the given default), absent numbers as 0 and absent flags as false.
 */
public class SharedPreferencesHelper {

    /**
     * Changing this name makes every value saved so far unreachable, because reads would open
     * another file.
     */
    private static final String PREFERENCES_NAME = "hooks_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanValue(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveBooleanValue(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringValue(Context context, String key) {
        return getStringValue(context, key, "");
    }

    public static String getStringValue(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * Android's editor treats a null value as removing the key, so later reads return the default.
     */
    public static void saveStringValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getIntValue(Context context, String key) {
        return getIntValue(context, key, 0);
    }

    public static int getIntValue(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void saveIntValue(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Unlike the int and string readers, this one has no overload with a default: an absent key
     * reads as 0L.
     */
    public static long getLongValue(Context context, String key) {
        return getPreferences(context).getLong(key, 0L);
    }

    public static void saveLongValue(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * After removal, later reads return their defaults again.
     */
    public static void removeValue(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
