/*
 * Searches alerts on the network by term and turns each returned map into an Alert. Cancellation
 * is checked before each conversion.
 */
package com.callalin.core.interactors;

import com.callalin.core.entities.Alert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchAlertsInteractor extends AbsInteractor {

    private List<Alert> mAlerts;
    private String mSearchTerm;

    public SearchAlertsInteractor(String searchTerm) {
        super();
        // Created in the constructor and appended to in interact, so running interact twice on one
        // instance returns both searches' alerts combined.
        mAlerts = new ArrayList<>();
        mSearchTerm = searchTerm;
    }


    @Override
    public void interact() throws Exception {
        List alertMaps = getNetwork().searchAlerts(mSearchTerm);
        for (Object o: alertMaps) {
            if (isCancelled()) {
                break;
            }
            mAlerts.add(new Alert((Map)o));
        }

    }

    @Override
    public Object[] getInteractionResults() {
        // Sized to the list, so toArray fills it exactly; the array type is Object[], not Alert[].
        Object[] alerts = new Object[mAlerts.size()];

        mAlerts.toArray(alerts);

        return alerts;
    }

    @Override
    public void onPostInteraction() {

    }
}
