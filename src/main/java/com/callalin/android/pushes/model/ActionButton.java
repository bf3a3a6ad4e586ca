/*
 * Describes a notification button: icon, label, and a pending intent whose kind PendingIntentCall
 * names.
 */
package com.callalin.android.pushes.model;

import android.app.PendingIntent;
import android.content.Context;

public interface ActionButton {

    enum PendingIntentCall {
        ACTIVITY, BROADCAST, SERVICE;
    }

    int getIcon();
    String getText();
    PendingIntent getPendingIntent(Context ctx);

}
