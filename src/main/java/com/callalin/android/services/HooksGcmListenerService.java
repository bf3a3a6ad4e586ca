/*
 * Receives push messages and routes them by their "origin" extra. Messages marked as from
 * Helpshift go straight to Core.handlePush. Every other message is logged, triggers an event sync
 * when the app is in the foreground, and is then turned into a notification through PushFactory.
 */
package com.callalin.android.services;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.helpshift.Core;
import com.callalin.android.Application;
import com.callalin.android.pushes.PushFactory;
import com.callalin.android.pushes.hooks.HooksPush;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.network.Network;

import timber.log.Timber;

public class HooksGcmListenerService extends GcmListenerService {

    public static final String KEY_PUSH_DATA = "data";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String origin = data.getString("origin");
        // Checking for null first avoids a NullPointerException when the extra is absent, and a
        // missing origin takes the else branch.
        boolean fromHelpshift = origin != null && origin.equals("helpshift");
        if (fromHelpshift) {
            Core.handlePush(this, data);
        } else {
            Timber.d("notification received from: " + from);
            Application application = Application.getApplication();

            // If the application is open, synchronize all the needed alerts/chat conversations
            if (application.isApplicationOnForeground()) {
                HooksCore.getInstance().synchronizeEvents(Network.Reference.SINCE, true, null);
            }
            try {
                // The cast expects PushFactory to return a HooksPush. A ClassCastException, or any
                // failure while building or showing the notification, is caught below, so one bad
                // message only logs an error.
                HooksPush push = (HooksPush) PushFactory.getPush(this, data);
                push.launchNotification();
            } catch (Exception exception) {
                Timber.e(exception, "Can't process notification.");
            }
        }
    }
}
