/*
 * Creates an alert on the network from the given info map and wraps the response as an Alert. It
 * stores that alert locally and, after the interaction, posts DidInsertAlert with its identifier.
 */
package com.callalin.core.interactors;

import com.callalin.core.HooksCore;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateAlertInteractor extends AbsInteractor {

    private Map mAlertInfo;
    private Alert mAlert;

    public CreateAlertInteractor(Map alertInfo) {
        mAlertInfo = alertInfo;
    }

    @Override
    public void interact() throws Exception {
       // The local copy is built from the server's response, not from mAlertInfo, so it holds
       // whatever fields the server returned.
       Map newAlertMap =  getNetwork().createAlert(mAlertInfo);
        mAlert = new Alert(newAlertMap);

        // insertEntities takes a list, so the one alert is wrapped in a single-element list.
        List<Entity> alertArray =  new ArrayList<Entity>();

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
