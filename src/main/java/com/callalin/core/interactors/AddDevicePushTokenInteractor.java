/*
 * Links a device push token to the backend account, first asking the push token provider for a
 * token if none was supplied. After the interaction it also registers the same token with the
 * Helpshift Core library. The token chosen in interact is kept in a field, so the results and
 * onPostInteraction use that same value.
 */
package com.callalin.core.interactors;

import com.helpshift.Core;
import com.callalin.android.Application;

import timber.log.Timber;

public class AddDevicePushTokenInteractor extends AbsInteractor {

    private String mDeviceToken;

    public AddDevicePushTokenInteractor() {}

    /**
     * Links a token that the caller already has, instead of registering for one.
     */
    public AddDevicePushTokenInteractor(String deviceToken) {
        mDeviceToken = deviceToken;
    }

    @Override
    public void interact() throws Exception {

        Timber.d("New token. Will add the device push token now");
        // Only the no-argument constructor leaves the token null, so only then is a fresh token
        // requested.
        if (mDeviceToken == null) {
            mDeviceToken = getPushTokenProvider().register();
        }

        getNetwork().linkDevicePushToken(mDeviceToken);

        Timber.d("Registered the device token. GCM marked as registered");

    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[] {mDeviceToken};
    }

    public void onPostInteraction() {
        // Any failure here is logged and swallowed, so the token already linked on the network
        // stays linked.
        try {
            Core.registerDeviceToken(Application.getApplication().getApplicationContext(), mDeviceToken);
        } catch (Exception ex) {
            Timber.e(ex, "Silent error while registering the device token in Helpshitf");
        }
    }
}
