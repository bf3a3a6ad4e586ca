/*
 * Builds and holds the grouped event list shown by the timeline, fetching events through HooksCore
 * and grouping them on a private background thread. computeTimelineGroups starts a storage query.
 * Its callback groups the events on the worker thread, then moves to the main thread to ask for
 * the minimum event date. That answer leads to a user-info request that sets the past-events flag
 * before the registered listener is told the work is done. onCreate must run before any
 * computation, since it creates both handlers. onDestroy cancels the pending request and stops the
 * thread.
 */
package com.callalin.android.fragments.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.callalin.android.fragments.main.TimelineEvent.OrderingType;
import com.callalin.core.HooksCore;
import com.callalin.core.HooksCore.InteractionCallback;
import com.callalin.core.boundaries.storage.Storage.Expression;
import com.callalin.core.boundaries.storage.Storage.ExpressionFunction;
import com.callalin.core.boundaries.storage.Storage.ExpressionResult;
import com.callalin.core.boundaries.storage.Storage.Request;
import com.callalin.core.boundaries.storage.Storage.SortDescriptor;
import com.callalin.core.entities.Event;
import com.callalin.core.entities.Event.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

@Deprecated
public class Timeline {

    // Static Attributes
    private static final int MAX_EVENTS_TO_SHOW = 1500;
    /**
     * The number of notifications of one alert that go straight into the visible group; further
     * seen ones are folded into the tail's children unless the user ungrouped them earlier.
     */
    private static final int TIMELINE_GROUP_MAX_ELEMENTS = 2;

    /**
     * Bundle keys; onCreate reads back exactly what onSaveInstanceState writes under them.
     */
    private static final String BUNDLE_TIMELINE_EVENTS = "bundle_timeline_events";
    private static final String BUNDLE_PAST_EVENTS_AVAILABLE = "bundle_past_events_available";
    private static final String BUNDLE_UNGROUPED_EVENTS = "bundle_ungrouped_events";

    private static final String THREAD_NAME = "com.callalin.timelinefragment.timeline";

    
    // Transient Properties
    private HandlerThread mHandlerThread;
    /**
     * Posts to the worker thread started in onCreate; grouping runs here, off the main thread.
     */
    private Handler mHandler;
    /**
     * Posts to the main looper; used to start the follow-up minimum-date query once grouping has
     * finished.
     */
    private Handler mUiHandler;
    /**
     * Identifier of the latest HooksCore request, kept so onDestroy and computeMoreEventsAvailable
     * can cancel it; each step of the chain overwrites it.
     */
    private long mInteractionId = 0;


    // Private Properties
    private ArrayList<TimelineEvent> mTimelineEvents = null;
    /**
     * Identifiers of notifications the user broke out of a group; computeTimelineGroup keeps these
     * in the visible group on every recompute, and the set is saved with the instance state.
     */
    private HashSet<String> mUngroupedEvents = new HashSet<String>();
    private boolean mPastEventsAvailable = false;

    /**
     * Number of events in the last fetch; compared with MAX_EVENTS_TO_SHOW when deciding whether
     * past events remain.
     */
    private int mTotalEventsCount = 0;
    private Date mMinimumEventDate = null;
    private boolean mAreGroupsComputed = false;

    /**
     * Listener for the running computation; it is cleared once notified, so each request fires it
     * at most once, and a later request replaces it.
     */
    private OnComputeTimelineGroups mOnComputeTimelineGroups = null;


    public interface OnComputeTimelineGroups {
        public void onComputeTimelineGroups();
    }


    public void onCreate(Bundle bundle) {
        // Start internal thread
        mHandlerThread = new HandlerThread(THREAD_NAME);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mUiHandler = new Handler(Looper.getMainLooper());

        // Check for restoring state
        if (bundle != null) {
            mTimelineEvents = bundle.getParcelableArrayList(BUNDLE_TIMELINE_EVENTS);
            mPastEventsAvailable = bundle.getBoolean(BUNDLE_PAST_EVENTS_AVAILABLE);
            mUngroupedEvents = (HashSet<String>)bundle.getSerializable(BUNDLE_UNGROUPED_EVENTS);

            // A restored list counts as already grouped, letting the fragment show it without a
            // new fetch; the event count and minimum date are not restored, but the past-events
            // flag is.
            mAreGroupsComputed = true;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(BUNDLE_TIMELINE_EVENTS, mTimelineEvents);
        outState.putBoolean(BUNDLE_PAST_EVENTS_AVAILABLE, mPastEventsAvailable);
        outState.putSerializable(BUNDLE_UNGROUPED_EVENTS, mUngroupedEvents);
    }

    public void onDestroy() {
        // Cancel any pending operation
        HooksCore.getInstance().cancelInteraction(mInteractionId);
        // Stops the worker looper; grouping work still queued on mHandler is dropped.
        mHandlerThread.quit();
    }


    /**
     * Returns the shared list itself, not a copy, so callers see later changes made by
     * ungroupAtIndex; it is null before the first computation when nothing was restored.
     */
    public List<TimelineEvent> getTimelineEvents() {
        synchronized (this) {
            return mTimelineEvents;
        }
    }

    public void setAreGroupsComputed(boolean computed) {
        this.mAreGroupsComputed = computed;
    }

    public boolean areGroupsComputed() {
        return this.mAreGroupsComputed;
    }

    /**
     * Expands a collapsed group. Only a TAIL element carries hidden children; for any other
     * element nothing changes and 0 is returned. Example: a TAIL at index 5 with 3 children
     * becomes MIDDLE, the children go to indices 6, 7 and 8, and the one at 8 becomes the new
     * TAIL; the method returns 3.
     */
    public synchronized int ungroupAtIndex(int index) {
        int totalInsertedElements = 0;
        TimelineEvent timelineEvent = mTimelineEvents.get(index);

        if (timelineEvent.getOrderingType() == OrderingType.TAIL) {
            ArrayList<TimelineEvent> childEvents = timelineEvent.getChildEvents();
            int childEventsCount = childEvents.size();
            totalInsertedElements = childEventsCount;

            // Turn the current group tail into a middle element
            mTimelineEvents.get(index).setOrderingType(OrderingType.MIDDLE);
            mTimelineEvents.get(index).setChildEvents(null);

            // Add elements to main list
            for (int i=0;i<childEventsCount;i++) {
                TimelineEvent groupedEvent = childEvents.get(i);
                OrderingType orderingType = i != childEventsCount-1 ? OrderingType.MIDDLE : OrderingType.TAIL;
                int newGroupIndex = index + i + 1;

                groupedEvent.setOrderingType(orderingType);
                mTimelineEvents.add(newGroupIndex, groupedEvent);
                // Remembering the identifier keeps this event in the visible group when the groups
                // are rebuilt, through the check in computeTimelineGroup.
                mUngroupedEvents.add(groupedEvent.getEvent().getIdentifier());
            }
        }

        return totalInsertedElements;
    }

    /**
     * Scans backwards for the last element that starts a group (HEAD or UNGROUPED) and reports
     * whether index falls at or after it, that is, inside the final group; with no such element it
     * returns false. Example: HEAD, MIDDLE, TAIL, HEAD, TAIL gives i = 3, so indices 3 and 4
     * return true.
     */
    public synchronized boolean isLastGroupIndex(int index) {
        for (int i=mTimelineEvents.size()-1;i>=0;i--) {
            OrderingType orderingType = mTimelineEvents.get(i).getOrderingType();
            if (orderingType == OrderingType.HEAD || orderingType == OrderingType.UNGROUPED) {
                return index >= i;
            }
        }

        return false;
    }
    
    public synchronized boolean getPastEventsAvailable() {
        return mPastEventsAvailable;
    }


    /**
     * Starts the asynchronous chain; the listener is called later through
     * notifyComputeTimelineEventsCompletion, on whichever thread delivers the final HooksCore
     * callback. A null listener throws IllegalArgumentException.
     */
    public void computeTimelineGroups(OnComputeTimelineGroups onComputeTimelineGroups) {
        if (onComputeTimelineGroups == null)
            throw new IllegalArgumentException("onComputeTimelineGroups == null");

        mOnComputeTimelineGroups = onComputeTimelineGroups;

        // Fetch data
        Request dataRequest = new Request(Event.class);
        
            // computeTimelineGroup only merges runs of adjacent events with the same alert
            // identifier, so this createdAt ordering decides which events end up together.
            List<SortDescriptor> sortDescriptors = new ArrayList<SortDescriptor>();
                    sortDescriptors.add(new SortDescriptor("createdAt", false));
                dataRequest.setSortDescriptors(sortDescriptors);
            
        
        // The request id is kept so onDestroy can cancel the query.
        mInteractionId = HooksCore.getInstance().queryStorage(dataRequest, mFetchEventsCallback);
    }

    /**
     * Runs on the main thread after grouping; the flag is cleared first, so any error or empty
     * result later in the chain leaves it false.
     */
    private void computeMoreEventsAvailable() {
        // Reset flag
        mPastEventsAvailable = false;
        
        // Compute minimum date
        Expression minDateExpression = new Expression(Event.class);
        minDateExpression.setEntityKey("createdAt");
        minDateExpression.setExpressionFunction(ExpressionFunction.MIN);
        minDateExpression.setExpressionResult(ExpressionResult.DATE);
        
        // Cancel previous operation
        HooksCore.getInstance().cancelInteraction(mInteractionId);
        // The minimum createdAt over the stored events feeds mGetEventMinimumDateCallback, which
        // later compares it with the user info's minimum timestamp.
        mInteractionId = HooksCore.getInstance().applyExpression(minDateExpression, mGetEventMinimumDateCallback);
    }

    /**
     * Called at the end of the minimum-date and user-info steps, on success and on error; it marks
     * the groups computed before running the listener, so the listener sees that state.
     */
    private void notifyComputeTimelineEventsCompletion() {
        setAreGroupsComputed(true);
        if (mOnComputeTimelineGroups != null) {
            mOnComputeTimelineGroups.onComputeTimelineGroups();
            mOnComputeTimelineGroups = null;
        }
    }

    /**
     * Builds the group that starts at offset: it consumes the run of consecutive events sharing
     * that event's alert identifier and stops at the first different one. It returns null once
     * offset is past the end, which ends the loop in computeTimelineGroups.
     */
    private List<TimelineEvent> computeTimelineGroup(List<Event> events, int offset) {
        if (offset > events.size()-1)
            return null;

        ArrayList<TimelineEvent> group = new ArrayList<TimelineEvent>();
        ArrayList<TimelineEvent> subgroup = new ArrayList<TimelineEvent>();
        String groupAlertIdentifier = events.get(offset).getAlertIdentifier();
        int unseenCount = 0;
        int groupInsertedElements = 0;

        // Compute group
        for (int i=offset, j=events.size();i<j;i++) {
            Event event = events.get(i);
            if (event.getAlertIdentifier().equals(groupAlertIdentifier)) {
                TimelineEvent timelineEvent = new TimelineEvent(event);
                Type eventType = event.getType();

                if (eventType == Type.NOTIFICATION_RECEIVED) {
                    unseenCount = event.getUnseen() ? unseenCount+1 : unseenCount;

                    // An event enters the visible group while fewer than
                    // TIMELINE_GROUP_MAX_ELEMENTS notifications are in it, or when it is unseen,
                    // or when the user ungrouped it earlier; otherwise it waits in subgroup to
                    // become the tail's children. Unseen events added this way still count toward
                    // the limit.
                    if (groupInsertedElements < TIMELINE_GROUP_MAX_ELEMENTS || event.getUnseen().booleanValue() || mUngroupedEvents.contains(event.getIdentifier())) {
                        timelineEvent.setOrderingType(OrderingType.MIDDLE);
                        group.add(timelineEvent);

                        groupInsertedElements++;
                    } else {
                        subgroup.add(timelineEvent);
                    }

                } else if (eventType == Type.ALERT_CREATED) {
                    // The alert-creation event goes to the front so that it becomes the group's
                    // HEAD.
                    group.add(0, timelineEvent);
                }

            } else {
                break;
            }
        }

        // Check group size
        if (group.size() > 1) {
            // Example: a run N1 seen, N2 seen, N3 seen, N4 unseen, C alert-created gives group C,
            // N1, N2, N4 and subgroup N3; C becomes HEAD with unseen count 1, and N4 becomes TAIL
            // holding N3.
            group.get(0).setOrderingType(OrderingType.HEAD);
            group.get(group.size()-1).setOrderingType(OrderingType.TAIL);
            group.get(group.size()-1).setChildEvents(subgroup);

        } else {
            // A one-element group is UNGROUPED; its subgroup is empty here, because events only go
            // to the subgroup once the group already holds TIMELINE_GROUP_MAX_ELEMENTS
            // notifications.
            group.get(0).setOrderingType(OrderingType.UNGROUPED);
        }
        
        // The first element carries the count for the whole group, replacing the 0 or 1 that its
        // constructor set.
        group.get(0).setUnseenCount(unseenCount);

        return group;
    }

    /**
     * Synchronized on this, like ungroupAtIndex, isLastGroupIndex and getTimelineEvents, so those
     * calls wait while the list is replaced and filled.
     */
    private synchronized void computeTimelineGroups(List<Event> events) {
        mTimelineEvents = new ArrayList<TimelineEvent>(events.size());
        mTotalEventsCount = events.size();
        int offset = 0;

        // Compute groups
        List<TimelineEvent> timelineGroup = computeTimelineGroup(events, offset);
        while (timelineGroup != null) {
            mTimelineEvents.addAll(timelineGroup);
            // Offset advances by the visible elements plus the tail's hidden children, since both
            // were taken from events; in the example above that is 4 + 1 = 5.
            offset += timelineGroup.size();

            // Take in consideration subgroups
            List<TimelineEvent> subgroupEvents = timelineGroup.get(timelineGroup.size()-1).getChildEvents();
            // Only the last element can be a TAIL with children; an UNGROUPED single element has
            // null here.
            if (subgroupEvents != null)
                offset += subgroupEvents.size();

            timelineGroup = computeTimelineGroup(events, offset);
        }
    }

    private InteractionCallback mFetchEventsCallback = new InteractionCallback() {
        
        @SuppressWarnings("unchecked")
        @Override
        public void onInteractionCompletion(Object[] result) {
            // HooksCore delivers an Object array; the raw cast wraps it into a mutable list and
            // assumes every element is an Event.
            final List<Event> events = new ArrayList<Event>((List) Arrays.asList(result));

            // Grouping runs first on the worker thread, and only after it finishes does the main
            // thread start the follow-up query, so the past-events check sees the final
            // mTotalEventsCount.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    computeTimelineGroups(events);

                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            computeMoreEventsAvailable();
                        }
                    });
                }
            });
        }

        @Override
        public void onInteractionException(Exception exception) {
            // The error is only logged: the chain stops here, so the listener is not called and
            // areGroupsComputed is left unchanged.
            Timber.e(exception, "Error fetching events on timeline");
        }
    };

    private InteractionCallback mGetEventMinimumDateCallback = new InteractionCallback() {
        
        @Override
        public void onInteractionCompletion(Object[] result) {
            if (result.length > 0) {
                mMinimumEventDate = (Date)result[0];

                // Storing the new id keeps the newest request cancellable from onDestroy.
                mInteractionId = HooksCore.getInstance().getUserInfo(mGetUserInfoCallback);

            } else {
                notifyComputeTimelineEventsCompletion();
            }
        }

        @Override
        public void onInteractionException(Exception exception) {
            Timber.e(exception, "Error fetching event minimum date on timeline");
            notifyComputeTimelineEventsCompletion();
        }
    };

    private InteractionCallback mGetUserInfoCallback = new InteractionCallback() {
        @SuppressWarnings("unchecked")
        @Override
        public void onInteractionCompletion(Object[] result) {
            if (result.length > 0) {
                Map<String, Object> userInfo = (Map<String, Object>)result[0];
                String minimumTimestamp = (String)userInfo.get("min_timestamp");
                if (minimumTimestamp == null)
                    minimumTimestamp = "0";

                // A missing min_timestamp counts as "0". Integer division by 10000 scales the
                // value before the comparison with getTime(); for example "15000000000000" becomes
                // 1500000000, and "0" stays 0.
                Long minimumDate = Long.valueOf(minimumTimestamp) / 10000L;


                // Past events are flagged only when the fetch returned fewer than
                // MAX_EVENTS_TO_SHOW events and the scaled timestamp differs from the oldest
                // stored date; comparing the Long with a long unboxes it, so values are compared,
                // not references.
                mPastEventsAvailable = mTotalEventsCount < MAX_EVENTS_TO_SHOW && minimumDate != mMinimumEventDate.getTime();

            }

            // This runs whether or not a user-info map came back; an empty result leaves the flag
            // false.
            notifyComputeTimelineEventsCompletion();
        }

        @Override
        public void onInteractionException(Exception exception) {
            Timber.e(exception, "Error fetching user info on timeline");
            notifyComputeTimelineEventsCompletion();
        }
    };
}
