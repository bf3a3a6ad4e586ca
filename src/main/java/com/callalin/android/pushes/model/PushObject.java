/*
 * Contract for one decoded push: the notification to post with its id and optional group id,
 * whether it is grouped, and the activity class and intent to open for a button id.
 */
package com.callalin.android.pushes.model;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

public interface PushObject {

    /**
     * Getters
     */
    public Object getObject();
    public int getGroupNotificationId();
    public Intent getStartActivityIntent(int actionButtonId);

    /**
     * Methods
     */
    public boolean isGrouped();
    public int getNotificationId();
    public Notification getNotification();
    public Class<? extends Activity> getActivity(int actionButtonId);

}
