/*
 * Reads the account from the account manager and returns it as the single result, if there is one.
 */
package com.callalin.core.interactors;

import android.accounts.Account;

public class GetUserAccountInteractor extends AbsInteractor {
    private Account mAccount;

    @Override
    public void interact() throws Exception {
        mAccount = getAccountManager().getAccount();

    }

    @Override
    public Object[] getInteractionResults() {
        // No account gives an empty array, not a one-element array holding null.
        if (mAccount!=null)
            return new Object[] {mAccount};
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {

    }
}
