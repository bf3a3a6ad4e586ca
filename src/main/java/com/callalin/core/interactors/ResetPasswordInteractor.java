/*
 * Asks the network to reset the account for the given email; there are no results and no follow-up
 * step.
 */
package com.callalin.core.interactors;

public class ResetPasswordInteractor extends AbsInteractor {

    private String mEmail;

    public ResetPasswordInteractor(String email) {
        mEmail = email;
    }

    @Override
    public void interact() throws Exception {
        getNetwork().resetAccount(mEmail);
    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {

    }
}
