/*
 * Logs out in four steps: unregisters the push token, removes the account, drops local storage and
 * clears the network token. It then posts DidLogOut after the interaction.
 */
package com.callalin.core.interactors;

import com.callalin.core.HooksCore;
import com.callalin.core.common.NotificationCenter;

public class LogOutInteractor extends AbsInteractor {

    @Override
    public void interact() throws Exception {

        // An exception at any step stops the later ones, leaving the steps before it done.
        getPushTokenProvider().unregister();
        getAccountManager().removeAccount();
        getStorage().drop();
        getNetwork().setAuthorizationToken(null);

    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidLogOut);
    }
}
