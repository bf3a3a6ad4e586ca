/*
 * Lists the push actions and their wire strings; fromString returns the constant whose string
 * matches exactly and case-sensitively, and null for unknown text or null input.
 */
package com.callalin.android.pushes.model;

public enum Action {

    OPEN_NOTIFICATION("open_notification"),
    OPEN_CONVERSATION("open_conversation"),
    OPEN_CONVERSATION_LIST("open_conversation_list"),
    OPEN_NOTIFICATION_CONVERSATION("open_notification_conversation");

    private final String action;

    private Action(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public static Action fromString(String actionString) {
        for (Action action : values()) {
            if (action.getAction().equals(actionString)) {
                return action;
            }
        }
        return null;
    }

}
