/*
 * Operations a received push supports: post, dismiss, and open the activity for a button.
 */
package com.callalin.android.pushes.model;

public interface Push {

    public void launchNotification();
    public void dismissNotification();
    public void launchActivity(int actionButtonId);

}
