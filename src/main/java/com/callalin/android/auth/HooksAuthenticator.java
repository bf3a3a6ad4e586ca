/*
 * Answers the system account manager for the app's accounts. Each request that needs a person goes
 * to the welcome screen, and so does a token request with no cached token: it gets the bundle from
 * getSignInBundle, whose intent the account manager then starts. A cached token is returned as it
 * is, with no network call, and a feature query always answers false.
 */
package com.callalin.android.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.callalin.android.R;
import com.callalin.android.activity.welcome.WelcomeActivity;

/**
 * The authenticator of the com.callalin.hooks accounts. The app adds its accounts itself when a
 * person signs in, so adding one from the system settings, confirming or updating its credentials,
 * or asking for a token that is not stored, leads to the welcome screen, where the person signs in.
 */
public class HooksAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to reach the account manager and the string resources, and to build the welcome intent.
     */
    private final Context mContext;

    public HooksAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Editing the account type's properties is not offered, so the call fails with
     * UnsupportedOperationException.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        return getSignInBundle();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return getSignInBundle();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        // peekAuthToken only reads the token already stored for this account and token type and
        // fetches nothing, so a null or empty result sends the person to sign in again.
        String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {
            return getSignInBundle();
        }

        // These three keys are what the account manager reads from a successful token result.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    /**
     * Every token type gets the same label, the app name.
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return mContext.getString(R.string.app_name);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return getSignInBundle();
    }

    /**
     * Because the answer is always false, any account lookup filtered by features leaves these
     * accounts out.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    private Bundle getSignInBundle() {
        Intent intent = new Intent(mContext, WelcomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
