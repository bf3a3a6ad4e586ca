/*
 * Downloads recommended alerts and turns each returned map into an Alert. Cancellation can stop
 * the conversion part way through, and the alerts converted so far are still returned as an array.
 */
package com.callalin.core.interactors;

import com.callalin.core.entities.Alert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FetchRecommendedAlertsInteractor extends AbsInteractor {

    private String period;
    private Alert[] recommendedAlerts;


    public FetchRecommendedAlertsInteractor() {
        super();
        period = "all_time_popular_alerts";
    }

    public FetchRecommendedAlertsInteractor(String period) {
        super();
        this.period = period;
    }

    @Override
    public void interact() throws Exception {

        List<Map> alertMaps = getNetwork().fetchRecommendedAlerts();
        List<Alert> alertsList = new ArrayList<>();

        // The outer check skips the conversion entirely if cancel came during the fetch, and the
        // inner check stops partway through the list.
        if (!isCancelled()) {
            for (Map alertMap: alertMaps) {
                if (isCancelled()) {
                    break;
                }
                alertsList.add(new Alert(alertMap));
            }
        }

        // Always built, so the result is never null after a successful fetch; a cancelled run
        // yields a partial or empty array.
        recommendedAlerts = new Alert[alertsList.size()];
        alertsList.toArray(recommendedAlerts);

    }

    @Override
    public Object[] getInteractionResults() {
        return recommendedAlerts;
    }

    @Override
    public void onPostInteraction() {

    }
}
