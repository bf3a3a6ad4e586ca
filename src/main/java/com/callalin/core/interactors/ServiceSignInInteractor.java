/*
 * Signs the user in through an external service: the service name and its token go to the network,
 * and the returned user identifier and auth token are saved as a local account before that token
 * is set on the network for the requests that follow.
 */
package com.callalin.core.interactors;

import java.util.Map;

public class ServiceSignInInteractor extends AbsInteractor {

    private String mEmail;
    private String mService;
    private String mAuthToken;

    public ServiceSignInInteractor(String email, String service, String authToken) {
        mEmail = email;
        mService = service;
        mAuthToken = authToken;
    }

    @Override
    public void interact() throws Exception {
        Map responseMap = getNetwork().signInWithService(mService, mAuthToken);
        String userIdentifier = (String) responseMap.get("userIdentifier");
        String authToken = (String) responseMap.get("authToken");

        getAccountManager().addAccount(mEmail, authToken, userIdentifier, "facebook");
        getNetwork().setAuthorizationToken(authToken);
    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {

    }
}
