/*
 * Registers a new user with email and password: the network reply supplies a user identifier and
 * auth token, which are saved as an email-type account and then set on the network for later
 * requests.
 */
package com.callalin.core.interactors;

import java.util.Map;

public class SignUpInteractor extends AbsInteractor {
    private String mEmail;
    private String mPassword;

    public SignUpInteractor(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    @Override
    public void interact() throws Exception {
        Map responseMap = getNetwork().signUp(mEmail, mPassword);
        String userIdentifier = (String) responseMap.get("userIdentifier");
        String authToken = (String) responseMap.get("authToken");

        getAccountManager().addAccount(mEmail, authToken, userIdentifier, "email");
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
