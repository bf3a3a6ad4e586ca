/*
 * Sets or clears the favourite flag of one notification, first on the network and then on every
 * locally stored event whose notificationIdentifier equals it. If the network call throws, the
 * local events are left as they were.
 */
package com.callalin.core.interactors;

import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Event;

import java.util.ArrayList;
import java.util.List;

public class FavouriteNotificationInteractor extends AbsInteractor {


    private String mNotificationId;
    private boolean mFavourite;

    public FavouriteNotificationInteractor(String notificationIdentifier, boolean favourite) {

        this.mNotificationId = notificationIdentifier;
        this.mFavourite = favourite;

    }

    @Override
    public void interact() throws Exception {


        // sync on remote
        if (mFavourite) {
            getNetwork().favouriteNotification(mNotificationId);
        } else {
            getNetwork().unfavouriteNotification(mNotificationId);
        }

        // on local
        Storage.Request request = new Storage.Request(Event.class);
        // A single EQUAL condition on notificationIdentifier limits the request to events for this
        // notification.
        List<Storage.ConditionDescriptor> conditionDescriptors = new ArrayList<Storage.ConditionDescriptor>();

        conditionDescriptors.add(new Storage.ConditionDescriptor("notificationIdentifier", Storage.Comparator.EQUAL, mNotificationId));

        request.setConditionDescriptors(conditionDescriptors);

        List<Event> events = (List<Event>) (List<?>) getStorage().executeRequest(request);

        // Skips the write when no local event matches, for example a notification that was never
        // stored locally.
        if (!events.isEmpty()) {
            for (Event event : events) {
                // Changes only the loaded objects; updateEntities below writes them back to
                // storage.
                event.getNotification().setIsFavourited(mFavourite);
            }

            getStorage().updateEntities((List) events, Event.class);
        }


    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {

    }
}
