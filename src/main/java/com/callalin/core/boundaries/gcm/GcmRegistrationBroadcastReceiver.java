package com.callalin.core.boundaries.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;
import com.helpshift.Helpshift;

import timber.log.Timber;

public class GcmRegistrationBroadcastReceiver extends GcmReceiver {

    private static final String REGISTRATION_ID = "registration_id";
    private static final String ORIGIN = "origin";
    private static final String HELPSHIFT_ORIGIN = "helpshift";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base GcmReceiver still handles every intent; the checks below only add extra
        // routing.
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
            }else if(intent.hasExtra(ORIGIN)) {
                // Only pushes whose origin is exactly "helpshift" are handed to Helpshift.
                if(intent.getExtras().getString(ORIGIN).equals(HELPSHIFT_ORIGIN)){
                    Timber.d("Helpshift push received");
                    Helpshift.handlePush(context, intent);
                }
            }
        }
    }
}
