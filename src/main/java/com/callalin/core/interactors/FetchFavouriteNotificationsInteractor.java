/*
 * Downloads the favourite notifications and turns each map into a Notification, checking for
 * cancellation before each one.
 */
package com.callalin.core.interactors;

import com.callalin.core.entities.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FetchFavouriteNotificationsInteractor extends AbsInteractor{

    private Notification[] mNotifications;

    @Override
    public void interact() throws Exception {
        List<Map> favouriteNotificationMaps = getNetwork().fetchFavouriteNotifications();
        ArrayList<Notification> notifications = new ArrayList<>(favouriteNotificationMaps.size());

        // The loop stops before the next conversion once cancel has been called.
        for (int i = 0; i < favouriteNotificationMaps.size() && !isCancelled(); i++) {

            notifications.add(new Notification(favouriteNotificationMaps.get(i)));

        }

        // Convert notifications array list to array
        if (!isCancelled()) {
            // Reached only when not cancelled; on cancel mNotifications stays null, so
            // getInteractionResults returns null rather than a partial array.
            mNotifications = new Notification[notifications.size()];
            notifications.toArray(mNotifications);
        }

    }

    @Override
    public Object[] getInteractionResults() {
        return mNotifications;
    }

    @Override
    public void onPostInteraction() {

    }
}
