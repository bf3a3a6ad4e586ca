package com.callalin.core.boundaries.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;

import timber.log.Timber;

public class GcmRegistrationBroadcastReceiver extends GcmReceiver {

    private static final String REGISTRATION_ID = "registration_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base GcmReceiver hands every message to HooksGcmListenerService, which also routes
        // Helpshift's pushes; only a registration is handled here.
        super.onReceive(context, intent);

        if (intent != null) {
            if(intent.hasExtra(REGISTRATION_ID)){
                String gcmToken = intent.getStringExtra(REGISTRATION_ID);
                // Empty or null registration ids are ignored so no registration runs without a
                // token.
                if (gcmToken != null && !gcmToken.equals("")) {
                    //update parse registration
                    Timber.d("Parse token received");
                    GcmRegisterService.startService(context, gcmToken);
                }
            }
        }
    }
}
