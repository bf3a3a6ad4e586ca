/*
 * Sends a debug push request for a user, action and password through the network and keeps the
 * response string as the single result.
 */
package com.callalin.core.interactors;

public class SendDebugPushInteractor extends AbsInteractor{

    private String userId;
    private String action;
    private String password;
    private String response;

    public SendDebugPushInteractor(String userId, String action, String password) {
        this.userId = userId;
        this.action = action;
        this.password = password;
    }

    @Override
    public void interact() throws Exception {
        response = getNetwork().sendDebugPush(userId, action, password);
    }

    @Override
    public Object[] getInteractionResults() {
        // One-element array holding the response; that element is null if interact has not run or
        // threw.
        return new Object[]{response};
    }

    public void onPostInteraction() {}

}
