/*
 * Sends changed alert fields for the given alert identifier to the network, builds an Alert from
 * the server's reply and updates it in local storage. The stored alert is the interaction result,
 * and its identifier is posted with DidUpdateAlert.
 */
package com.callalin.core.interactors;

import com.callalin.core.HooksCore;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdateAlertInteractor extends AbsInteractor {

    private Map mAlertInfo;
    private String mAlertIdentifier;
    private Alert mAlert;

    public UpdateAlertInteractor(Map alertInfo, String alertIdentifier) {
        mAlertInfo = alertInfo;
        mAlertIdentifier = alertIdentifier;
    }

    @Override
    public void interact() throws Exception {
        // The server's reply, not the sent fields, becomes the stored alert, so any values the
        // server changes or adds reach local storage.
        Map updatedAlertMap = getNetwork().updateAlert(mAlertInfo, mAlertIdentifier);
        mAlert = new Alert(updatedAlertMap);
        List<Entity> alertArray = new ArrayList<>();
        alertArray.add(mAlert);
        getStorage().updateEntities(alertArray, Alert.class);
    }

    @Override
    public Object[] getInteractionResults() {
        // An empty array is returned when interact did not get as far as building the alert.
        return mAlert != null ? new Object[] {mAlert} : new Object[0];
    }

    @Override
    public void onPostInteraction() {
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidUpdateAlert, mAlert.getIdentifier());
    }
}
