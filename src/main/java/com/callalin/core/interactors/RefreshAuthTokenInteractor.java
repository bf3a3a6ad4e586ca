/*
 * Copies the current account's stored auth token onto the network. If there is no account but
 * local storage exists, it only clears the network token and logs an error. With neither an
 * account nor storage, nothing changes.
 */
package com.callalin.core.interactors;

import android.accounts.Account;

import timber.log.Timber;

public class RefreshAuthTokenInteractor extends AbsInteractor {

    private Account mAccount;

    @Override
    public void interact() throws Exception {

        mAccount = getAccountManager().getAccount();

        // Only this branch gives the network a token.
        if (mAccount !=null)
        {
            getNetwork().setAuthorizationToken(getAccountManager().getAccountAuthToken(mAccount));
        }
        else if (getStorage().storageExists()) {
            // The storage is kept even though no account is set; only the token is cleared
            Timber.e("We were going to drop the database because the account was not set, but we did not by precaution");
            // Storage is kept here; only the network's token is cleared.
            getNetwork().setAuthorizationToken(null);
        }

    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {

    }
}
