/*
 * Signs in using a device identifier, saves the returned token and user identifier as an account,
 * and sets that token on the network for later calls.
 */
package com.callalin.core.interactors;

import com.callalin.android.util.DeviceInfoHelper;

import java.util.Map;

public class DeviceSignInInteractor extends AbsInteractor {

    public void interact() throws Exception {

        // The response map must hold "userIdentifier" and "authToken" as strings, or the casts
        // below throw.
        Map responseMap = getNetwork().signInWithService("device_uuid",
                DeviceInfoHelper.getUniquePseudoID());

        String userIdentifier = (String) responseMap.get("userIdentifier");
        String authToken = (String) responseMap.get("authToken");

        getAccountManager().addAccount("HooksDeviceIdentification", authToken, userIdentifier, "device_uuid");

        // Set only after the account is saved, so a failure when adding the account leaves the
        // network token unchanged.
        getNetwork().setAuthorizationToken(authToken);

    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[0];
    }

    public void onPostInteraction() {

    }
}
