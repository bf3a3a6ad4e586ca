/*
 * Sends the given time zone identifier to the network in a single call, storing nothing locally
 * and posting no notification afterwards.
 */
package com.callalin.core.interactors;

public class SetTimezoneInteractor extends AbsInteractor {

    private String mTimeZoneId;

    public SetTimezoneInteractor(String timeZoneId) {
        mTimeZoneId = timeZoneId;
    }

    @Override
    public void interact() throws Exception {
        getNetwork().setTimezone(mTimeZoneId);
    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[] {0};
    }

    @Override
    public void onPostInteraction() {

    }
}
