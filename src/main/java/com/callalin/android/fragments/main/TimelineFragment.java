/*
 * Shows the timeline list in a retained fragment, using a Timeline for the data and a
 * TimelineAdapter for the rows. On first creation it asks the Timeline to group events and swaps
 * the progress bar for the list when the listener fires. If the groups are already computed, as
 * after a restore, it shows them at once. Each DidSynchronizeEvents notification recomputes the
 * groups. Row actions open a notification, toggle its favourite state through HooksCore, or expand
 * a collapsed group.
 */
package com.callalin.android.fragments.main;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.callalin.android.R;
import com.callalin.android.activity.main.CreateAlertActivity;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.android.adapters.TimelineAdapter;
import com.callalin.core.HooksCore;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Notification;

@Deprecated
public class TimelineFragment extends Fragment implements NotificationCenter.Observer {

    private Timeline mTimeline;
    private TimelineAdapter mTimelineAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With setRetainInstance below, onCreate and onDestroy are skipped on configuration
        // changes, so this Timeline and its worker thread outlive the recreated activity.
        mTimeline = new Timeline();
        mTimeline.onCreate(savedInstanceState);

        // Disallow soft restarts
        setRetainInstance(true);

        // HOOKS NotificationCenter
        NotificationCenter.getInstance().addObserver(this, HooksCore.Notifications.DidSynchronizeEvents);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering matches the registration in onCreate; the Timeline is then shut down,
        // which cancels its pending request.
        NotificationCenter.getInstance().removeObserver(this, HooksCore.Notifications.DidSynchronizeEvents);

        mTimeline.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Delegates so the grouped list and ungrouped identifiers come back through
        // Timeline.onCreate when the fragment is recreated.
        mTimeline.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Made for each activity, so the retained fragment keeps no destroyed activity's context.
        mTimelineAdapter = new TimelineAdapter(getActivity());

        ImageButton addAlarm = (ImageButton)getView().findViewById(R.id.add_new_alert);
        addAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimelineActivity activity = (TimelineActivity)getActivity();
                Intent intent = new Intent(activity, CreateAlertActivity.class);
                activity.startActivity(intent);
            }
        });

        final ListView timelineListView = (ListView)getView().findViewById(R.id.timelineListView);
        timelineListView.setAdapter(mTimelineAdapter);
        timelineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TimelineEvent event = (TimelineEvent)mTimelineAdapter.getItem(position);
                
                Notification notification = event.getEvent().getNotification();
                NotificationViewerActivity.startActivity(getActivity(), notification, "timelineScreen");
            }
        });

        mTimelineAdapter.setOnFavouritedListener(new TimelineAdapter.OnFavouritedListener() {
            @Override
            public void onFavouriteListener(View view, boolean isFavorite) {
                // The row's list position is used directly as an index into the Timeline's list,
                // and the local Notification is updated before the HooksCore call.
                int position = timelineListView.getPositionForView(view);
                TimelineEvent timelineEvent = mTimeline.getTimelineEvents().get(position);

                Notification notification = timelineEvent.getEvent().getNotification();
                notification.setIsFavourited(isFavorite);
                if (isFavorite) {
                    HooksCore.getInstance().favouriteNotification(notification.getIdentifier(), null, "timelineScreen");
                } else {
                    HooksCore.getInstance().unfavouriteNotification(notification.getIdentifier(), null, "timelineScreen");
                }
            }
        });

        mTimelineAdapter.setOnBreakGroupListener(new TimelineAdapter.OnBreakGroupListener() {
            @Override
            public void onBreakGroup(View view) {
                int position = timelineListView.getPositionForView(view);

                // Expanding inserts the hidden children after the tapped tail; handing the
                // timeline to the adapter again makes it pick up the changed list.
                mTimeline.ungroupAtIndex(position);
                mTimelineAdapter.setTimeline(mTimeline);
            }
        });

        // A Timeline that is already grouped, as after a restore, is shown directly; otherwise the
        // asynchronous computation runs first while the progress bar stays visible.
        if (!mTimeline.areGroupsComputed()) {
            reloadTimelineGroups();
        } else {
            loadTimelineEvents();
        }
    }

    private void reloadTimelineGroups() {
        // If several computations overlap, the listener set last runs at the first completion and
        // is then cleared by Timeline.
        mTimeline.computeTimelineGroups(new Timeline.OnComputeTimelineGroups() {
            
            @Override
            public void onComputeTimelineGroups() {
                TimelineActivity slidingMenuActivity = (TimelineActivity)getActivity();
                // The callback can arrive after the fragment has left its activity or lost its
                // view (kept on the back stack), and then getView would be unusable.
                if (slidingMenuActivity != null && getView() != null)
                    loadTimelineEvents();
            }
        });
    }

    private void loadTimelineEvents() {
        // Gives the adapter the current Timeline and reveals the list; this needs a live view,
        // which reloadTimelineGroups checks before calling it.
        mTimelineAdapter.setTimeline(mTimeline);

        ((ProgressBar)getView().findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
        ((ListView)getView().findViewById(R.id.timelineListView)).setVisibility(View.VISIBLE);
    }

    @Override
    public void didReceivedNotification(int id, Object... parameters) {
        // Only DidSynchronizeEvents was registered, so every notification received here triggers a
        // full refetch and regroup.
        reloadTimelineGroups();
    }
}
