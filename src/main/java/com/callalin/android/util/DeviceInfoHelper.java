package com.callalin.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Facts about this device: its identifiers, its model and the apps installed on it.
 */
public class DeviceInfoHelper {

    /**
     * An identifier built from the device's build properties, the same on every call on this
     * device, with no permission needed.
     */
    public static String getUniquePseudoID() {
        // Only build properties are used, so every device of the same model and build gives the
        // same ID.
        String buildProperties = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // A name-based (MD5, version 3) UUID, so the same input always gives the same string.
        return UUID.nameUUIDFromBytes(buildProperties.getBytes()).toString();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isAppInstalled(PackageManager packageManager, String packageName) {
        try {
            // Flags 0 ask for no extra package details. Only presence matters.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
