/*
 * Marks the stored events linked to a notification entity as seen or unseen. It queries events
 * whose notificationIdentifier equals the entity's identifier, sets the flag on each and writes
 * them all back in one update. Entities that are not notifications are ignored, so interact does
 * nothing for them.
 */
package com.callalin.core.interactors;

import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Entity;
import com.callalin.core.entities.Event;
import com.callalin.core.entities.Notification;

import java.util.ArrayList;
import java.util.List;

public class UnseenEntityInteractor extends AbsInteractor {

    /**
     * The flag value written onto every matched event; true marks them unseen.
     */
    private boolean unseen;
    private Entity mEntity;

    public UnseenEntityInteractor(Entity entity, boolean unseen) {
        mEntity = entity;
        this.unseen = unseen;
    }

    @Override
    public void interact() throws Exception {
        if (mEntity instanceof Notification) {
            Storage.Request request = new Storage.Request(Event.class);
            List<Storage.ConditionDescriptor> conditionDescriptors = new ArrayList<>();
            conditionDescriptors.add(new Storage.ConditionDescriptor("notificationIdentifier",
                    Storage.Comparator.EQUAL, mEntity.getIdentifier()));
            request.setConditionDescriptors(conditionDescriptors);
            List<Event> eventsList = (List<Event>) (List) getStorage().executeRequest(request);
            // The update is skipped when no event matches, so storage is written only when at
            // least one event is changed.
            if (!eventsList.isEmpty()) {
                for (Event e : eventsList) {
                    e.setUnseen(unseen);
                }
                getStorage().updateEntities((List) eventsList, Event.class);
            }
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
