/*
 * Registers the device push token with HooksCore again each time the InstanceID token is
 * refreshed.
 */
package com.callalin.android.services;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.callalin.core.HooksCore;

import timber.log.Timber;

public class HooksInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is updated; registers the device push token again.
     */
    @Override
    public void onTokenRefresh() {
        Timber.i("Refreshing token.");
        // Both callback methods are empty, so neither the result nor a failure of the registration
        // is acted on here.
        HooksCore.getInstance().addDevicePushToken(new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] result) {

            }

            @Override
            public void onInteractionException(Exception exception) {

            }
        });
    }
}
