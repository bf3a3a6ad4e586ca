/*
 * Downloads popular alerts grouped under period keys and turns the list under the chosen key into
 * Alerts. The default key is "all_time_popular_alerts". Cancellation can stop the conversion part
 * way through.
 */
package com.callalin.core.interactors;

import com.callalin.core.entities.Alert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FetchPopularAlertsInteractor extends AbsInteractor {

    private String period;
    private Alert[] mAlerts;

    public FetchPopularAlertsInteractor() {
        super();
        period = "all_time_popular_alerts";
    }

    public FetchPopularAlertsInteractor(String period) {
        super();
        this.period = period;
    }

    @Override
    public void interact() throws Exception {
        Map response = getNetwork().fetchPopularAlerts();
        List<Alert> alerts = new ArrayList<>();

        if (!isCancelled()) {
            // If the response has no entry for the period key, this gives null and the loop below
            // then throws.
            List<Map> periodAlerts = (List<Map>) response.get(period);
            for (Map alertMap : periodAlerts) {
                if (isCancelled()) {
                    break;
                }
                alerts.add(new Alert(alertMap));
            }
        }
        // The array is always built, unlike in the notification fetchers, so a cancelled run
        // returns the alerts converted so far, possibly none.
        mAlerts = new Alert[alerts.size()];
        alerts.toArray(mAlerts);
    }

    @Override
    public Object[] getInteractionResults() {
        return mAlerts;
    }

    @Override
    public void onPostInteraction() {

    }
}
