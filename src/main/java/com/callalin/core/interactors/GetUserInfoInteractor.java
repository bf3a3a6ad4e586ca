/*
 * Loads the JSON string stored under "user_info" on the current account and turns it into a Map
 * with JSONUtils. That map is the single result.
 */
package com.callalin.core.interactors;

import android.accounts.Account;

import com.callalin.core.util.JSONUtils;

import java.util.Map;

import org.json.JSONObject;

public class GetUserInfoInteractor extends AbsInteractor {

    Map mUserInfo = null;

    @Override
    public void interact() throws Exception {
        Account account = getAccountManager().getAccount();
        String userInfoJSON = getAccountManager().getAccountData(account, "user_info");
        // Malformed JSON makes the JSONObject constructor throw JSONException, and mUserInfo then
        // stays null.
        mUserInfo = (Map) JSONUtils.fromJson( new JSONObject(userInfoJSON));
    }

    @Override
    public Object[] getInteractionResults() {
        if (mUserInfo!=null)
            return new Object[] {mUserInfo};
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {

    }
}
