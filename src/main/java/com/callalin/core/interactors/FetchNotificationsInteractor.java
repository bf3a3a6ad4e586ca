/*
 * Fetches notifications for a reference (an identifier plus a Network.Reference type), which an
 * alert identifier and a limit can narrow further. Each returned map becomes a Notification, and
 * the list is handed back as an array. A cancelled run leaves the result null.
 */
package com.callalin.core.interactors;

import com.callalin.core.boundaries.network.Network;
import com.callalin.core.entities.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FetchNotificationsInteractor extends AbsInteractor {


    private Notification[] mNotifications;
     private String mAlertIdentifier;
     private String mReferenceIdentifier;
     private Network.Reference mReferenceType;
     /**
      * Kept as text for the network call and left null when no limit is given; for example, a
      * limit of 20 becomes "20".
      */
     private String mLimit;

     public FetchNotificationsInteractor(String alertIdentifier, String referenceIdentifier, Network.Reference referenceType, Integer limit) {
         super();
         mAlertIdentifier = alertIdentifier;
         mReferenceIdentifier = referenceIdentifier;
         mReferenceType = referenceType;
         if (limit != null) {
             mLimit = limit.toString();
         }
     }


    @Override
    public void interact() throws Exception {

        // The argument order differs from the constructor's: reference identifier, reference type,
        // alert identifier, then limit.
        List<Map> notificationMaps = getNetwork().fetchNotifications(mReferenceIdentifier, mReferenceType, mAlertIdentifier, mLimit);
        ArrayList<Notification> notifications = new ArrayList<>(notificationMaps.size());

        // The loop stops before the next conversion once cancel has been called.
        for (int i = 0; i < notificationMaps.size() && !isCancelled(); i++) {

            notifications.add(new Notification(notificationMaps.get(i)));

        }

        // Convert notifications array list to array
        if (!isCancelled()) {
            // Reached only when not cancelled; otherwise results stay null instead of holding a
            // partial array.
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
