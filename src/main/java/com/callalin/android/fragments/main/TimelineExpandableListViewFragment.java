/*
 * Shows the user's event timeline as an expandable list, reading events from local storage in
 * pages of 30 and refreshing them from the server. onActivityCreated wires the views, then either
 * restores saved events or starts loading. loadEvents picks a full sync or an events-only sync
 * from a shared-preferences flag, and the sync results come back through NotificationCenter into
 * didReceivedNotification, which reloads page 0 locally. loadLocalEvents appends each page to
 * loadedEventsList and hands it to the adapter; onLoading, onError and onLoadedEvents switch
 * between the loading, error, empty and list views. The flags refreshingAllData, justUpdatedData
 * and loadedLocalEvents are shared by these callbacks and decide what a retry does.
 */
package com.callalin.android.fragments.main;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.helpshift.support.Support;
import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.ab.Experiment;
import com.callalin.android.ab.Variation;
import com.callalin.android.activity.chat.ChatListActivity;
import com.callalin.android.activity.main.AlertDetailActivity;
import com.callalin.android.activity.main.CreateAlertActivity;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.android.activity.welcome.WelcomeActivity;
import com.callalin.android.adapters.TimelineExpandableAdapter;
import com.callalin.android.filters.OnFilterResultsListener;
import com.callalin.android.util.InputMethodManagerUtil;
import com.callalin.android.util.SearchAlertHelper;
import com.callalin.android.util.SharedPreferencesHelper;
import com.callalin.android.widget.EndlessScrollListener;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.network.Network;
import com.callalin.core.boundaries.storage.SQLiteStorage;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Event;
import com.callalin.core.entities.Notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Observes sync notifications from NotificationCenter and receives filter results from the
 * adapter; both paths end by re-expanding or reloading the list.
 */
public class TimelineExpandableListViewFragment extends Fragment implements NotificationCenter.Observer, OnFilterResultsListener {

    /**
     * Argument key; onActivityCreated compares its value with the WelcomeActivity simple name to
     * decide whether the loading frame starts hidden.
     */
    private static final String COMES_FROM_ARG = "comes_from";

    /**
     * Both bundle keys are written only once loadedEvents is true, so a restore before any
     * completed load finds no list and falls back to loadEvents.
     */
    private static final String BUNDLE_EVENTS_LIST = "events_list";
    private static final String BUNDLE_LAST_VISIBLE_ITEM = "last_visible_item";

    /**
     * Page size for every Storage request; the page index comes from 0 for a reload or from the
     * scroll listener for further pages.
     */
    private static final int NUM_EVENTS_PER_PAGE = 30;
    /**
     * Delay before the first page's unseen badges are cleared and the remote refresh starts.
     */
    public static final int BADGE_VIEW_SHOW_MILLIS = 1000;

    private TimelineExpandableAdapter mTimelineExpandableAdapter;

    private ExpandableListView timelineListView;
    private View frameLoading;
    private View frameError;
    private View frameEmpty;
    private Button retryButton;
    private Button chatWithUsButton;

    /**
     * Set by the scroll listener, saved in the bundle, and passed to setSelection only when the
     * list is restored from saved state.
     */
    private int lastVisibleItem = 0;
    /**
     * True from the start of a full sync until DidSynchronizeAll arrives; while it is true, other
     * notifications are ignored and retry restarts the full sync, including after a failed one.
     */
    private boolean refreshingAllData;
    /**
     * Set after a successful full sync or a DidSynchronizeEvents notification and never set back
     * to false here; once true, loadRemoteEvents only reads local data.
     */
    private boolean justUpdatedData = false;
    /**
     * Marks that onLoadedEvents has run at least once; it gates whether onSaveInstanceState stores
     * the list.
     */
    private boolean loadedEvents = false;

    /**
     * Holds every page loaded so far, in order; page 0 replaces it with a new list, and a restore
     * from a bundle without the key can leave it null.
     */
    private List<Event> loadedEventsList = new ArrayList<>();

    /**
     * False until the first local page is shown; it selects the fade-in effect, the one-time badge
     * timer and the first retry branch.
     */
    private boolean loadedLocalEvents = false;
    private Timer badgeTimer;

    /**
     * Forwards scroll paging to loadLocalEvents; page numbers and hasMorePages come from
     * EndlessScrollListener.
     */
    private EndlessScrollListener infiniteScrollListener = new EndlessScrollListener() {

        @Override
        public void onLoadMore(boolean hasMorePages, int page, int lastVisibleItem) {
            // The position is stored even when no page is loaded, so a saved state reflects the
            // latest scroll.
            TimelineExpandableListViewFragment.this.lastVisibleItem = lastVisibleItem;
            if (hasMorePages) {
                loadLocalEvents(page);
            }
        }
    };

    /**
     * Puts the caller's origin into the arguments; passing the WelcomeActivity simple name skips
     * the initial loading frame.
     */
    public static TimelineExpandableListViewFragment newInstance(String comesFromLoginScreen) {
        Bundle bundle = new Bundle();
        bundle.putString(COMES_FROM_ARG, comesFromLoginScreen);
        TimelineExpandableListViewFragment fragment = new TimelineExpandableListViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTimelineExpandableAdapter = new TimelineExpandableAdapter(getActivity());
        mTimelineExpandableAdapter.setOnFilteredResultsListener(this);

        // With a retained instance, onCreate and onDestroy are not repeated on activity
        // recreation, so the adapter and the two observer registrations live as long as the
        // fragment.
        setRetainInstance(true);

        // DidSynchronizeEvents and DidSynchronizeAll drive didReceivedNotification and must be
        // removed with the same ids in onDestroy.
        NotificationCenter.getInstance().addObserver(this, HooksCore.Notifications.DidSynchronizeEvents);
        NotificationCenter.getInstance().addObserver(this, HooksCore.Notifications.DidSynchronizeAll);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.getInstance().removeObserver(this, HooksCore.Notifications.DidSynchronizeEvents);
        NotificationCenter.getInstance().removeObserver(this, HooksCore.Notifications.DidSynchronizeAll);
        // Stops a pending badge task so it cannot run after the fragment is gone.
        if (badgeTimer != null) badgeTimer.cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before the first completed load there is nothing to save, and the restore path then
        // treats the list as missing.
        if (loadedEvents) {
            // The list is always an ArrayList in this class, so the Serializable cast holds.
            outState.putSerializable(BUNDLE_EVENTS_LIST, (Serializable) loadedEventsList);
            outState.putInt(BUNDLE_LAST_VISIBLE_ITEM, lastVisibleItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline_notifications, container, false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // getActivity is needed for the search service, so the menu is only set up while the
        // fragment is attached.
        if (isAdded()) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            // The search item exists only if the host's menu inflated it; without it, no search is
            // wired.
            if (searchItem != null) {
                final SearchView searchView = (SearchView) searchItem.getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Submit hides the keyboard and re-runs the same filter; typing alone
                        // filters on every change.
                        InputMethodManagerUtil.hideKeyboard(getActivity(), searchView);
                        // The adapter's filter reports back through onComputedFilterResults, which
                        // re-expands the groups.
                        mTimelineExpandableAdapter.getFilter().filter(s);
                        infiniteScrollListener.setSearching(true);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        mTimelineExpandableAdapter.getFilter().filter(s);
                        infiniteScrollListener.setSearching(true);
                        return true;
                    }
                });
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {

                    @Override
                    public boolean onClose() {
                        // Returning false keeps SearchView's default close behaviour of clearing
                        // and collapsing the field; paging resumes and the groups are expanded
                        // again.
                        infiniteScrollListener.setSearching(false);
                        expandAllGroups();
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Declared here, after the views exist, so onCreateOptionsMenu can run against an attached
        // fragment.
        setHasOptionsMenu(true);

        FloatingActionButton addAlert = (FloatingActionButton) getView().findViewById(R.id.timelinenotifications_add_alert_floating_button);
        addAlert.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The cast assumes the host is a TimelineActivity; any other host throws
                // ClassCastException on tap.
                TimelineActivity activity = (TimelineActivity) getActivity();
                activity.startActivity(new Intent(activity, CreateAlertActivity.class));
            }
        });

        // Hide the loading frame when the fragment comes from the login screen.
        frameLoading = getView().findViewById(R.id.frame_loading);
        // Only the WelcomeActivity simple name hides the loading frame; any other value, or no
        // argument, leaves it as laid out.
        if (getArguments() != null && getArguments().containsKey(COMES_FROM_ARG) && getArguments().getString(COMES_FROM_ARG).equals(WelcomeActivity.class.getSimpleName())) {
            frameLoading.setVisibility(View.GONE);
        }

        frameError = getView().findViewById(R.id.frame_error);
        frameEmpty = getView().findViewById(R.id.frame_empty);

        // Tint the empty-state arrow with the optional text color.
        int grayColor = getActivity().getResources().getColor(R.color.hooks_optional_text_color);
        Drawable arrowDrawable = getActivity().getResources().getDrawable(R.drawable.timeline_empty_arrow);
        arrowDrawable.setColorFilter(grayColor, PorterDuff.Mode.MULTIPLY);
        ((ImageView) getView().findViewById(R.id.timeline_empty_arrow)).setImageDrawable(arrowDrawable);

        retryButton = (Button) getView().findViewById(R.id.error_retry_button);
        chatWithUsButton = (Button) getView().findViewById(R.id.error_chat_with_us_button);

        timelineListView = (ExpandableListView) getView().findViewById(R.id.timelineNotificationsExpandableListView);

        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView after an adapter is set.
        configureListHeader();
        timelineListView.setAdapter(mTimelineExpandableAdapter);

        timelineListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {

                // Children are Events; only those carrying a Notification are marked seen and
                // opened, and returning true consumes every child click.
                Event event = (Event) mTimelineExpandableAdapter.getChild(groupPosition, childPosition);
                Notification clickedNotification = event.getNotification();

                if (clickedNotification != null) {
                    mTimelineExpandableAdapter.markEventAsSeen(groupPosition, childPosition);
                    NotificationViewerActivity.startActivity(getActivity(), clickedNotification, "timelineScreen");
                }

                return true;
            }
        });

        timelineListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long selectedId) {
                // Returning true consumes the click, so tapping a group never collapses it; it
                // looks up the related alert instead.
                Event event = (Event) mTimelineExpandableAdapter.getGroup(position);
                if (event != null) {

                    String alertText;
                    // Received notifications supply their alert text, and every other event type
                    // supplies its alert's title as the search text.
                    if (event.getType().equals(Event.Type.NOTIFICATION_RECEIVED)) {
                        Notification notification = event.getNotification();
                        alertText = notification.getAlertText();
                    } else {
                        Alert alert = event.getAlert();
                        alertText = alert.getTitle();
                    }

                    SearchAlertHelper.searchAlert(alertText, new SearchAlertHelper.SearchAlertCallback() {
                        @Override
                        public void onSearchSuccess(Alert alert) {
                            // The search answers asynchronously, so the fragment may already be
                            // detached when it does.
                            if (getActivity() != null) {
                                AlertDetailActivity.startActivity(getActivity(), alert, "timelineScreen");
                            }
                        }

                        @Override
                        public void onSearchFails(Exception e) {
                            Timber.e(e, "Could not get the alert associated with this notification");
                        }
                    });
                }
                return true;
            }
        });

        timelineListView.setOnScrollListener(infiniteScrollListener);

        // A fresh start shows local page 0 first; the remote refresh follows from the badge timer.
        if (savedInstanceState == null) {
            loadLocalEvents(0);
        } else {
            // Unchecked cast of the list saved by onSaveInstanceState; it is null if nothing was
            // saved.
            loadedEventsList = (List<Event>) savedInstanceState.getSerializable(BUNDLE_EVENTS_LIST);
            lastVisibleItem = savedInstanceState.getInt(BUNDLE_LAST_VISIBLE_ITEM);

            if (loadedEventsList != null) {
                try {
                    // If the adapter or the view update throws on restored data, the code falls
                    // back to a full sync.
                    mTimelineExpandableAdapter.setEvents(loadedEventsList);
                    expandAllGroups();
                    onLoadedEvents(true, true);
                } catch (Exception e) {
                    Timber.e(e, "Error after reopen activity events, syncing all again.");
                    loadAllRemoteEntities();
                }
            } else {
                // No saved list means no load had finished, so the normal remote-or-full decision
                // runs.
                loadEvents();
            }
        }

        // Conversation sync is started on every view setup; only its failures are logged.
        HooksCore.getInstance().synchronizeConversations(new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] result) {
            }

            @Override
            public void onInteractionException(Exception e) {
                Timber.e(e, "Something wrong while refreshing conversations from the server.");
            }
        });
    }

    /**
     * A full sync runs until one has succeeded (flag saved as true); after that only events are
     * refreshed.
     */
    private void loadEvents() {
        if (!SharedPreferencesHelper.getBooleanValue(getActivity(), "synchronization_all_completed")) {
            loadAllRemoteEntities();
        } else {
            loadRemoteEvents();
        }
    }

    /**
     * Shows the loading frame and starts a full sync. Success only saves the flag and sets
     * justUpdatedData; the list is reloaded when DidSynchronizeAll reaches
     * didReceivedNotification. Failure clears the flag and shows the error, leaving
     * refreshingAllData true so retry repeats the full sync.
     */
    private void loadAllRemoteEntities() { // Sync all Entities
        refreshingAllData = true;
        onLoading();
        HooksCore.getInstance().synchronizeAll(false, false, true, new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] result) {
                SharedPreferencesHelper.saveBooleanValue(Application.getApplication(), "synchronization_all_completed", true);
                justUpdatedData = true;
            }

            @Override
            public void onInteractionException(Exception e) {
                SharedPreferencesHelper.saveBooleanValue(Application.getApplication(), "synchronization_all_completed", false);
                onError();
            }
        });
    }

    private void loadRemoteEvents() { // Sync only Events

        // A remote round runs only if no fresh data has arrived yet and a full sync has completed;
        // otherwise local page 0 is shown again.
        if (!justUpdatedData && SharedPreferencesHelper.getBooleanValue(getActivity(), "synchronization_all_completed")) {

            // Refresh events from the server
            HooksCore.getInstance().synchronizeEvents(Network.Reference.SINCE, true, new HooksCore.InteractionCallback() {
                @Override
                public void onInteractionCompletion(Object[] result) {
                }

                @Override
                public void onInteractionException(Exception e) {
                    Timber.w(e, "Something wrong while refreshing data from the server.");
                    loadLocalEvents(0);
                }
            });

            // Refresh hooks and categories from the server
            HooksCore.getInstance().synchronizeHooksAndCategories(new HooksCore.InteractionCallback() {
                @Override
                public void onInteractionCompletion(Object[] result) {
                }

                @Override
                public void onInteractionException(Exception e) {
                    Timber.e(e, "Something wrong while refreshing Hooks and Categories from the server.");
                }
            });

            // Refresh User Parameters from the server
            HooksCore.getInstance().synchronizeUserParameters(new HooksCore.InteractionCallback() {
                @Override
                public void onInteractionCompletion(Object[] result) {

                }

                @Override
                public void onInteractionException(Exception e) {
                    Timber.w(e, "Something wrong while refreshing UserParameters from the server.");
                }
            });
        } else {
            loadLocalEvents(0);
        }
    }

    /**
     * Queries one page of Events, newest first, and appends it to loadedEventsList before
     * refreshing the adapter and views. Page 0 starts a new list.
     */
    private void loadLocalEvents(final int numPage) {

        // Local database was upgraded: synchronize everything again
        if (SharedPreferencesHelper.getBooleanValue(getActivity(), SQLiteStorage.UPGRADED_HOOKS_DATABASE)) {
            loadAllRemoteEntities();
            return;
        }

        Storage.Request request = new Storage.Request(Event.class);

        List<Storage.SortDescriptor> sortDescriptors = new ArrayList<>();
        // Sorting by createdAt descending puts the newest events in page 0.
        sortDescriptors.add(new Storage.SortDescriptor("createdAt", false));
        request.setSortDescriptors(sortDescriptors);
        // Page index is 0-based
        request.setPageIndex(numPage);
        // Number of events per page
        request.setElementsPerPage(NUM_EVENTS_PER_PAGE);

        HooksCore.getInstance().queryStorage(request, new HooksCore.InteractionCallback() {

            @Override
            public void onInteractionCompletion(Object[] result) {
                // Arrays.asList gives a fixed-size view of the result; addAll below copies it into
                // the growable list.
                List<Event> newLoadedEvents = (List) Arrays.asList(result);

                // Page 0, or a list lost in a restore, starts a new list and resets the scroll
                // listener so paging begins again at page 1.
                if (numPage == 0 || loadedEventsList == null) {
                    if(loadedEventsList == null) {
                        Timber.e("We are reading local events, we are in page " +  numPage + " and local events are null");
                    }
                    loadedEventsList = new ArrayList<>();
                    // Reset
                    infiniteScrollListener.reset();
                }

                loadedEventsList.addAll(newLoadedEvents);

                try {
                    mTimelineExpandableAdapter.setEvents(loadedEventsList);
                    expandAllGroups();
                    // The first time the screen is loaded a big effect is applied to show the content.
                    onLoadedEvents((numPage == 0 && !loadedLocalEvents), false);

                    if (!loadedLocalEvents) {
                        loadedLocalEvents = true;
                        // Runs only once per fragment instance: after BADGE_VIEW_SHOW_MILLIS (1000
                        // ms) the unseen badges are cleared and loadEvents starts a remote
                        // refresh, unless onDestroy cancels the timer first; the timer's thread
                        // ends with its one task. The timer task runs off the main thread, so the
                        // callback must not touch views directly.
                        badgeTimer = new Timer();
                        badgeTimer.schedule(new TimerTask() {
                                                 @Override
                                                 public void run() {
                                                     badgeTimer.cancel();
                                                     // It marks the whole list as loaded at that moment,
                                                     // which is just page 0 unless more pages came in
                                                     // during that second.
                                                     mTimelineExpandableAdapter.markEventsAsSeen(loadedEventsList, new TimelineExpandableAdapter.UnseenEventsCallback() {
                                                         @Override
                                                         public void done() {
                                                             // The fragment may have been replaced or
                                                             // its activity closed within that second.
                                                             if (getActivity() != null) {
                                                                 loadEvents();
                                                             }
                                                         }
                                                     });
                                                 }
                                             }
                                , BADGE_VIEW_SHOW_MILLIS);
                    }

                    // Pages after the first are marked seen at once, because the badge delay
                    // covers only the initial screen.
                    if (numPage > 0) {
                        mTimelineExpandableAdapter.markEventsAsSeen(newLoadedEvents, null);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Error after load data base events, syncing all again.");
                    loadAllRemoteEntities();
                }
            }

            @Override
            public void onInteractionException(Exception e) {
                // The error frame is shown, then loadAllRemoteEntities switches straight back to
                // the loading frame while the full sync runs.
                onError();
                loadAllRemoteEntities();
            }
        });
    }

    /**
     * Expands each group without animation; it runs after every setEvents, every filter result and
     * on search close, because those can rebuild the groups.
     */
    private void expandAllGroups() {
        for (int i = 0; i < mTimelineExpandableAdapter.getGroupCount(); i++) {
            timelineListView.expandGroup(i, false);
        }
    }

    /**
     * Shows data only once a full sync has succeeded; otherwise it shows the error frame even if
     * local events exist. With zero groups the empty frame is shown, and any count above zero
     * shows the list.
     */
    private void onLoadedEvents(boolean loadEffect, boolean moveToPosition) {
        loadedEvents = true;

        if (SharedPreferencesHelper.getBooleanValue(getActivity(), "synchronization_all_completed")) {
            frameLoading.setVisibility(View.GONE);
            frameError.setVisibility(View.GONE);

            if (mTimelineExpandableAdapter.getGroupCount() == 0) {
                timelineListView.setVisibility(View.GONE);

                if (loadEffect) {
                    // The fade-ins last 500 ms; the empty frame fades out over 200 ms when content
                    // replaces it.
                    YoYo.with(Techniques.FadeIn).duration(500).playOn(frameEmpty);
                }

                frameEmpty.setVisibility(View.VISIBLE);
            } else {
                if (loadEffect) {
                    YoYo.with(Techniques.FadeOut).duration(200).playOn(frameEmpty);
                    YoYo.with(Techniques.FadeIn).duration(500).playOn(timelineListView);
                }

                frameEmpty.setVisibility(View.GONE);
                timelineListView.setVisibility(View.VISIBLE);

                if (moveToPosition) {
                    // Only the restore path passes true, so the saved position is applied once
                    // after recreation.
                    timelineListView.setSelection(lastVisibleItem);
                }
            }
        } else {
            onError();
        }
    }

    /**
     * Shows only the error frame and rebinds both buttons on each call; retry reads the flags at
     * click time.
     */
    private void onError() {
        frameLoading.setVisibility(View.GONE);
        frameError.setVisibility(View.VISIBLE);
        frameEmpty.setVisibility(View.GONE);
        timelineListView.setVisibility(View.GONE);

        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onLoading();

                // Retry order: an unfinished full sync is restarted; otherwise, before any local
                // load, page 0 is read; otherwise, without fresh data, a remote round runs;
                // otherwise page 0 is read again.
                if (refreshingAllData) {
                    loadAllRemoteEntities();
                } else if (!loadedLocalEvents) {
                    loadLocalEvents(0);
                } else if (!justUpdatedData) {
                    loadRemoteEvents();
                } else {
                    loadLocalEvents(0);
                }
            }
        });

        chatWithUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support.showConversation(getActivity());
            }
        });
    }

    /**
     * Shows only the loading frame, hiding error, empty and list.
     */
    private void onLoading() {
        frameLoading.setVisibility(View.VISIBLE);
        frameError.setVisibility(View.GONE);
        frameEmpty.setVisibility(View.GONE);
        timelineListView.setVisibility(View.GONE);
    }

    private void configureListHeader() {
        // The chat promo header exists only when the CHAT_FEATURE variation is ENABLE; both the
        // header and its button open the chat list.
        if (Experiment.CHAT_FEATURE.getVariation(getActivity()).equals(Variation.ENABLE)) {
            View view = View.inflate(getActivity(), R.layout.header_promo_chats, null);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatListActivity.startActivity(getActivity(), "timelineScreen");
                }
            };
            view.findViewById(R.id.header_open_chat).setOnClickListener(listener);
            view.setOnClickListener(listener);
            // Added as non-selectable, so the list's own item selection skips it.
            timelineListView.addHeaderView(view, null, false);
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // While a full sync is in progress only DidSynchronizeAll is acted on; it ends the
        // full-sync phase and reloads from page 0. Every other id is ignored until then.
        if (refreshingAllData) {
            if (id == HooksCore.Notifications.DidSynchronizeAll) {
                refreshingAllData = false;
                loadLocalEvents(0);
            }
        } else {
            // DidSynchronizeEvents also sets justUpdatedData, which stops loadRemoteEvents from
            // starting another remote round and makes retry reload local data only.
            if (id == HooksCore.Notifications.DidSynchronizeEvents) {
                justUpdatedData = true;
                loadLocalEvents(0);
            } else {
                // Outside a full sync, a DidSynchronizeAll notification also reloads page 0, but
                // without setting justUpdatedData.
                loadLocalEvents(0);
            }
        }
    }

    @Override
    public void onComputedFilterResults() {
        expandAllGroups();
    }

}
