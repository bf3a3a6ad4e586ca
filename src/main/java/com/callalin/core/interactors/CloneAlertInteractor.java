/*
 * Asks the network to clone an alert by identifier and builds an Alert from the returned map. It
 * then inserts that alert into local storage. After the interaction it posts DidInsertAlert with
 * the new alert's identifier.
 */
package com.callalin.core.interactors;

import com.callalin.core.HooksCore;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloneAlertInteractor extends AbsInteractor {

    private String mAlertIdentifier;
    private Alert mAlert;

    public CloneAlertInteractor(String alertIdentifier) {
        mAlertIdentifier = alertIdentifier;
    }

    @Override
    public void interact() throws Exception {
        Map newAlertMap =  getNetwork().cloneAlert(mAlertIdentifier);
        mAlert = new Alert(newAlertMap);

        // insertEntities takes a list, so the single alert is wrapped in a one-element list.
        List<Entity> alertArray = new ArrayList<>();

        alertArray.add(mAlert);

        getStorage().insertEntities(alertArray, Alert.class);
    }

    @Override
    public Object[] getInteractionResults() {
        if (mAlert!=null)
            return new Object[] {mAlert};
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {
        // Needs interact to have completed, because mAlert is only set there.
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidInsertAlert, mAlert.getIdentifier());
    }
}
