/*
 * Signs in with email and password: the network reply supplies a user identifier and auth token,
 * which are saved as an email-type account and then set on the network so later requests carry the
 * token.
 */
package com.callalin.core.interactors;

import java.util.Map;

public class SignInInteractor extends AbsInteractor {
    private String mEmail;
    private String mPassword;

    public SignInInteractor(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    @Override
    public void interact() throws Exception {
        Map responseMap = getNetwork().signIn(mEmail, mPassword);
        String userIdentifier = (String) responseMap.get("userIdentifier");
        String authToken = (String) responseMap.get("authToken");

        // The account is saved before the token is set on the network, so if saving throws, the
        // network keeps whatever token it had before.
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
