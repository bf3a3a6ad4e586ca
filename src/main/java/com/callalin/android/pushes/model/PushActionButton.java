/*
 * Notification button holding an icon, label, intent and the kind of PendingIntent to wrap it in.
 */
package com.callalin.android.pushes.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Random;

public class PushActionButton implements ActionButton {

    private final Intent intent;
    private final PendingIntentCall pendingIntentCall;
    private final int icon;
    private final String text;

    public PushActionButton(int icon, String text, Intent intent, PendingIntentCall pendingIntentCall) {
        this.icon = icon;
        this.text = text;
        this.intent = intent;
        this.pendingIntentCall = pendingIntentCall;
    }

    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public PendingIntent getPendingIntent(Context ctx) {
        PendingIntent pendingIntent;

        // Each call draws a new random request code, so buttons sharing an intent get separate
        // PendingIntents and FLAG_UPDATE_CURRENT does not rewrite another button's extras.
        // ACTIVITY and any unlisted value go to getActivity; a null pendingIntentCall throws when
        // switched on.
        switch (pendingIntentCall) {
            case BROADCAST:
                pendingIntent = PendingIntent.getBroadcast(ctx, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case SERVICE:
                pendingIntent = PendingIntent.getService(ctx, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case ACTIVITY:
            default:
                pendingIntent = PendingIntent.getActivity(ctx, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
        }

        return pendingIntent;
    }

}
