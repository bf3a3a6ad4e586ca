/*
 * Deletes an alert on the network, then from local storage, then starts a storage query through
 * HooksCore to remove the local events linked to that alert. The event cleanup runs in a callback.
 * Its failures are only logged and never reach the caller of interact. onPostInteraction posts
 * DidDeleteAlert with the alert identifier.
 */
package com.callalin.core.interactors;

import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Entity;
import com.callalin.core.entities.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class DeleteAlertInteractor extends AbsInteractor {

    private Alert mAlert;

    public DeleteAlertInteractor(Alert alert) {
        super();
        mAlert = alert;
    }

    @Override
    public void interact() throws Exception {
        // The remote delete comes first; if it throws, neither the local alert nor its events are
        // touched.
        getNetwork().deleteAlert(mAlert.getIdentifier());

        List<Entity> alertArray = new ArrayList<>();

        alertArray.add(mAlert);

        getStorage().deleteEntities(alertArray, Alert.class);


        // delete local events for the same alert

        HooksCore.getInstance().queryStorage(new Storage.Request(Event.class), new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {

                try {
                    // Results arrive as Object[]; the double cast views them as events through
                    // Arrays.asList without copying.
                    List<Event> events = (List<Event>) (List) Arrays.asList(results);

                    List<Entity> eventsArray = new ArrayList<>();

                    for (Event e:events)
                    {
                        // Events are matched by title, not by identifier: the alert's title when
                        // the event has an alert, otherwise the notification's alert text. For
                        // example, an event with no alert whose notification text is "Rain" is
                        // removed when deleting an alert titled "Rain". A null on the left side
                        // throws, and the catch below logs it.
                        if ((e.getAlert()!=null?e.getAlert().getTitle():e.getNotification().getAlertText()).equals(mAlert.getTitle()))
                        {

                            eventsArray.add(e);

                        }
                    }

                    Timber.i("Deleting: " + eventsArray.size() + "/" + events.size() + " events.");

                    getStorage().deleteEntities(eventsArray, Event.class);

                    // Posted after the delete so observers can reload their event lists.
                    NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidSynchronizeEvents);
                } catch (Exception ex)
                {
                    Timber.e(ex, "Error while deleting local events");
                }
            }

            @Override
            public void onInteractionException(Exception exception) {
                Timber.e(exception, "Error while loading local events");
            }
        });

    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidDeleteAlert, mAlert.getIdentifier());
    }
}
