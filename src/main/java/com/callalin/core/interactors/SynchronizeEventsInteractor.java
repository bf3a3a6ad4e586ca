/*
 * Fetches events relative to those already stored and synchronizes them locally. For SINCE, the
 * newest stored createdAt is the reference date; for any other reference except NONE, the oldest;
 * NONE fetches with no date. Events of known type get the requested unseen flag and are stored.
 * The synchronization info that comes back is both the interaction result and the payload of the
 * DidSynchronizeEvents notification.
 */
package com.callalin.core.interactors;

import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.network.Network;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SynchronizeEventsInteractor extends AbsInteractor {
    private Network.Reference mReferenceType;
    /**
     * Set only after interact reaches the storage write; it stays null otherwise and is returned
     * and posted as it stands.
     */
    Storage.SynchronizationInfo mSynchronizationInfo;
    private boolean mMarkNewContentAsUnseen;

    public SynchronizeEventsInteractor(Network.Reference referenceType, boolean markNewContentAsUnseen) {
        mReferenceType = referenceType;
        mMarkNewContentAsUnseen = markNewContentAsUnseen;
    }

    @Override
    public void interact() throws Exception {
        List<Map> eventMaps;
        if (mReferenceType != Network.Reference.NONE) {
            Storage.Expression expression = new Storage.Expression(Event.class);
            expression.setEntityKey("createdAt");
            // Example: with stored events created at times 100 and 500, SINCE uses 500 as the
            // reference, while any other non-NONE reference uses 100.
            expression.setExpressionFunction(mReferenceType == Network.Reference.SINCE ?
                                             Storage.ExpressionFunction.MAX : Storage.ExpressionFunction.MIN);
            expression.setExpressionResult(Storage.ExpressionResult.DATE);
            Date referenceDate = (Date) getStorage().applyExpression(expression);

            eventMaps = getNetwork().fetchEvents(referenceDate, mReferenceType);
        } else {
            eventMaps = getNetwork().fetchEvents(null, Network.Reference.NONE);
        }
        List<Event> events = new ArrayList<>(eventMaps.size());
        // Cancellation only ends this conversion loop early; the events converted so far are still
        // synchronized below.
        for (int i=0; i<eventMaps.size() && !isCancelled(); i++) {
            Event event = new Event(eventMaps.get(i));
            // Events of UNKNOWN type are left out, so they are never stored and never marked.
            if (event.getType() != Event.Type.UNKNOWN) {
                event.setUnseen(mMarkNewContentAsUnseen);
                events.add(event);
            }
        }
        mSynchronizationInfo = getStorage().synchronizeEntities((List) events, Event.class);
    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[] {mSynchronizationInfo};
    }

    @Override
    public void onPostInteraction() {
        // Sends the synchronization info with DidSynchronizeEvents so listeners can see what changed.
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidSynchronizeEvents, mSynchronizationInfo);
    }
}
