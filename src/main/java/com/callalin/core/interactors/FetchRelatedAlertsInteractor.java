/*
 * Fetches the alerts related to one alert identifier and turns each returned map into an Alert.
 * Cancellation is checked before and during the conversion.
 */
package com.callalin.core.interactors;

import com.callalin.core.entities.Alert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FetchRelatedAlertsInteractor extends AbsInteractor {

    private String mAlertIdentifier;
    private Alert[] mRelatedAlerts;

    public FetchRelatedAlertsInteractor(String alertIdentifier) {
        super();
        mAlertIdentifier = alertIdentifier;
    }

    @Override
    public void interact() throws Exception {
        List<Map> relatedAlerts = getNetwork().fetchRelatedAlerts(mAlertIdentifier);
        List<Alert> alertsList = new ArrayList<>();

        // If cancel came during the network call, no maps are converted and the result is an empty
        // array.
        if (!isCancelled()) {
            for (Map alertMap: relatedAlerts) {
                if (isCancelled()) {
                    break;
                }
                alertsList.add(new Alert(alertMap));
            }
        }

        // Built even after a cancel, so callers get the alerts converted so far rather than null.
        mRelatedAlerts = new Alert[alertsList.size()];
        alertsList.toArray(mRelatedAlerts);

    }

    @Override
    public Object[] getInteractionResults() {
        return mRelatedAlerts;
    }

    @Override
    public void onPostInteraction() {

    }
}
