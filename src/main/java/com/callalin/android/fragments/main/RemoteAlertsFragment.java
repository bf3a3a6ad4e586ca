/*
 * Shows a list of remote alerts, marks the ones the user has already saved, and lets a tap add or
 * remove each one. computeRemoteAlerts starts two fetches: the subclass's fetchRemoteAlerts and a
 * storage query for saved alerts. Two flags make sure onFetchedRemoteAlerts runs only from
 * whichever callback completes second. setRemoteAlerts pairs each remote alert with whether a
 * saved alert has the same title, and passes both to the adapter. onLoading, onLoadCompleted and
 * onLoadingError switch which of the list, loading, empty and error views is visible.
 */
package com.callalin.android.fragments.main;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.helpshift.support.Support;
import com.callalin.android.R;
import com.callalin.android.ab.SafeTaplytics;
import com.callalin.android.activity.main.RelatedAlertsActivity;
import com.callalin.android.adapters.RemoteAlertsAdapter;
import com.callalin.android.filters.OnFilterResultsListener;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.InputMethodManagerUtil;
import com.callalin.android.util.ToastHelper;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Subclasses supply the remote fetch, the referrer name for tracking, and the empty-result policy.
 * The four view fields must be set before onActivityCreated, because it calls setAdapter on the
 * list view straight away.
 */
public abstract class RemoteAlertsFragment extends BaseHooksFragment implements OnFilterResultsListener {

    private static final String BUNDLE_REMOTE_ALERTS_LIST = "remote_alerts_list";
    private static final String BUNDLE_MY_ALERTS_LIST = "my_alerts_list";
    ListView remoteAlertsListView;
    View emptyView;
    View loadingView;
    View errorView;
    /**
     * These are set true by the matching fetch callback and reset to false at the start of each
     * computeRemoteAlerts round. Both must be true before the lists count as complete.
     */
    boolean fetchedMyAlerts = false;
    boolean fetchedRemoteAlerts = false;

    /**
     * remoteAlertsList is replaced whole on each fetch. myAlertsList is also changed by addAlert
     * and deleteAlert, so getSavedAlert always searches the current saved set.
     */
    List<Alert> remoteAlertsList = new ArrayList<>();
    List<Alert> myAlertsList = new ArrayList<>();

    /**
     * When true, an empty remote result shows the error view with retry instead of the empty view.
     */
    protected abstract boolean isEmptyResultsAnError();
    RemoteAlertsAdapter remoteAlertsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists are stored only when both fetches have finished. A restore that finds either
        // key missing gets null and fetches again.
        if (fetchedMyAlerts && fetchedRemoteAlerts) {
            // The cast holds for the ArrayList instances assigned in computeRemoteAlerts and for
            // lists read back from a bundle.
            outState.putSerializable(BUNDLE_REMOTE_ALERTS_LIST, (Serializable) remoteAlertsList);
            outState.putSerializable(BUNDLE_MY_ALERTS_LIST, (Serializable) myAlertsList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getResourceLayoutId(), container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Menus that have no search item skip the search setup entirely.
        if (searchItem != null) {
            final SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // When you submit the search
                    InputMethodManagerUtil.hideKeyboard(getActivity(), searchView);
                    // Submitting always filters, even before loading has finished.
                    remoteAlertsAdapter.getFilter().filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing before both fetches complete is ignored, because the adapter has no
                    // data to filter yet.
                    if (fetchedMyAlerts && fetchedRemoteAlerts) {
                        remoteAlertsAdapter.getFilter().filter(newText);
                    }

                    return true;
                }
            });
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        this.remoteAlertsAdapter = new RemoteAlertsAdapter(getActivity());
        this.remoteAlertsAdapter.setOnFilteredResultsListener(this);
        remoteAlertsListView.setAdapter(remoteAlertsAdapter);

        // A null bundle means first creation, so both lists are fetched.
        if (savedInstanceState == null) {
            computeRemoteAlerts();
        } else {
            remoteAlertsList = (List<Alert>) savedInstanceState.getSerializable(BUNDLE_REMOTE_ALERTS_LIST);
            myAlertsList = (List<Alert>) savedInstanceState.getSerializable(BUNDLE_MY_ALERTS_LIST);
            // Either list being null means the state was saved in the middle of a fetch, so the
            // restored data is discarded.
            if (remoteAlertsList != null && myAlertsList != null) {
                fetchedMyAlerts = true;
                fetchedRemoteAlerts = true;
                setRemoteAlerts(remoteAlertsList);
                onLoadCompleted();
            } else {
                computeRemoteAlerts();
            }
        }

        remoteAlertsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // While an add or delete for this alert is in flight, further taps on it are
                // ignored, so no duplicate request is sent.
                final Alert alert = (Alert) remoteAlertsAdapter.getItem(position);
                // if it's already loading the alert don't do anything
                if (!remoteAlertsAdapter.isLoadingAlert(alert)) {
                    // and if it's already an alert check state then delete it
                    if (remoteAlertsAdapter.isAddedAlert(alert)) {
                        deleteAlert(alert, new HooksCore.InteractionCallback() {
                            @Override
                            public void onInteractionCompletion(Object[] objects) {
                                remoteAlertsAdapter.setAlertCheckState(alert, false);
                            }

                            @Override
                            public void onInteractionException(Exception e) {
                                // If the user has already left, getActivity can be null and
                                // building the toast throws. The exception is logged, not
                                // rethrown.
                                try {
                                    ToastHelper.buildToast(getActivity(), R.string.remote_deleting_error).show();
                                } catch (Exception  ex) {
                                    Timber.w("The user left the activity, he is too fast");
                                }
                            }
                        });
                    } else {
                        addAlert(alert, new HooksCore.InteractionCallback() {
                            @Override
                            public void onInteractionCompletion(Object[] objects) {
                                remoteAlertsAdapter.setAlertCheckState(alert, true);
                            }

                            @Override
                            public void onInteractionException(Exception e) {
                                try {
                                    ToastHelper.buildToast(getActivity(), R.string.remote_adding_error).show();
                                } catch (Exception ex) {
                                    Timber.w("The user left the activity, he is too fast");
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The alert is cloned by identifier, and objects[0] is taken as the stored copy. That copy is
     * added to myAlertsList so a later delete can find it by title. The loading flag is cleared
     * after the caller's callback, so the check state is already updated when the row becomes
     * tappable again.
     */
    private void addAlert(final Alert alert, final HooksCore.InteractionCallback callback) {
        remoteAlertsAdapter.setLoadingAlertState(alert, true);
        HooksCore.getInstance().cloneAlert(alert.getIdentifier(), new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] objects) {
                final Alert savedAlert = (Alert) objects[0];

                SafeTaplytics.logEvent("CreatedAlert");
                Pixalytics.get().trackEvent(getActivity(), new Event.Builder()
                        .name("didCreateAlert")
                        .property("referrer", getReferrerName())
                        .property("alert_id", savedAlert.getIdentifier())
                        .property("alert_title", savedAlert.getTitle())
                        .property("category_id", savedAlert.getCategoryIdentifier())
                        .property("category_text", savedAlert.getCategoryText())
                        .build(), TrackingPlatform.FLURRY.getId());

                // Without this step, getSavedAlert would miss the new copy and a second tap would
                // add the alert again instead of deleting it.
                myAlertsList.add(savedAlert);
                callback.onInteractionCompletion(objects);

                remoteAlertsAdapter.setLoadingAlertState(alert, false);
            }

            @Override
            public void onInteractionException(Exception e) {
                callback.onInteractionException(e);
                remoteAlertsAdapter.setLoadingAlertState(alert, false);
            }
        });
    }

    /**
     * The stored counterpart is looked up by title because the remote alert is not the stored
     * object. That counterpart is what gets deleted and tracked.
     */
    private void deleteAlert(final Alert alert, final HooksCore.InteractionCallback callback) {
        final Alert savedAlert = getSavedAlert(alert);
        remoteAlertsAdapter.setLoadingAlertState(alert, true);
        HooksCore.getInstance().deleteAlert(savedAlert, new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] objects) {

                Pixalytics.get().trackEvent(getActivity(), new Event.Builder()
                        .name("didDeleteAlert")
                        .property("referrer", getReferrerName())
                        .property("alert_id", savedAlert.getIdentifier())
                        .property("alert_title", savedAlert.getTitle())
                        .property("category_id", savedAlert.getCategoryIdentifier())
                        .property("category_text", savedAlert.getCategoryText())
                        .build(), TrackingPlatform.FLURRY.getId());

                // Removes the same instance that getSavedAlert returned from this list.
                myAlertsList.remove(savedAlert);
                callback.onInteractionCompletion(objects);

                remoteAlertsAdapter.setLoadingAlertState(alert, false);
            }

            @Override
            public void onInteractionException(Exception e) {
                callback.onInteractionException(e);
                remoteAlertsAdapter.setLoadingAlertState(alert, false);
            }
        });
    }

    /**
     * Scans the saved alerts in order and returns the first one whose title matches, or null if
     * none does. For example, a remote "Rain Tomorrow" matches a saved "rain tomorrow".
     */
    private Alert getSavedAlert(final Alert popularAlert) {
        Alert savedAlert = null;
        for (Alert myAlert : myAlertsList) {
            if (isTheSameAlert(popularAlert, myAlert)) {
                savedAlert = myAlert;
                break;
            }
        }
        return savedAlert;
    }

    /**
     * Two different alerts with equal titles count as the same alert here.
     */
    private boolean isTheSameAlert(final Alert popularAlert, final Alert myAlert) {
        // alerts are matched by title, ignoring case
        return popularAlert.getTitle().equalsIgnoreCase(myAlert.getTitle());
    }

    /**
     * Both flags are reset first, then both fetches start. Suppose saved alerts arrive first:
     * fetchedMyAlerts becomes true but nothing happens. When the remote alerts then arrive,
     * fetchedMyAlerts is already true, so onFetchedRemoteAlerts runs exactly once from that
     * callback.
     */
    protected void computeRemoteAlerts() {
        fetchedMyAlerts = false;
        fetchedRemoteAlerts = false;
        fetchRemoteAlerts(new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] objects) {
                // Arrays.asList gives a fixed-size view of the array. Copying it into an ArrayList
                // gives a list that can be saved in the bundle.
                remoteAlertsList = new ArrayList(Arrays.asList(objects));
                fetchedRemoteAlerts = true;
                if (fetchedMyAlerts) {
                    onFetchedRemoteAlerts();
                }
            }

            @Override
            public void onInteractionException(Exception e) {
                // Inside RelatedAlertsActivity, a remote fetch failure closes the activity.
                // Anywhere else it shows the error view.
                if (getActivity() instanceof RelatedAlertsActivity) {
                    Timber.w(e, "Error fetching RemoteAlerts.");
                    getActivity().finish();
                } else {
                    onLoadingError();
                    Timber.e(e, "Error fetching RemoteAlerts.");
                }
            }
        });

        fetchMyAlerts(new HooksCore.InteractionCallback() {

            @Override
            public void onInteractionCompletion(Object[] objects) {
                myAlertsList = new ArrayList(Arrays.asList(objects));
                fetchedMyAlerts = true;
                if (fetchedRemoteAlerts) {
                    onFetchedRemoteAlerts();
                }
            }

            @Override
            public void onInteractionException(Exception e) {
                // A failure to read saved alerts always shows the error view, whatever the host
                // activity.
                onLoadingError();
                Timber.e(e, "Error fetching MyAlerts.");
            }
        });
    }

    /**
     * Each remote alert is mapped to true when a saved alert has the same title, via a linear
     * getSavedAlert scan. The adapter uses this map as the initial check state.
     */
    private void setRemoteAlerts(List<Alert> remoteAlerts) {
        final Map<Alert, Boolean> remoteAlertsMap = new HashMap<>();
        for (Alert remoteAlert : remoteAlerts) {

            // whether the alert is already stored in my alerts
            remoteAlertsMap.put(remoteAlert, getSavedAlert(remoteAlert) != null);
        }
        remoteAlertsAdapter.setRemoteAlerts(remoteAlerts, remoteAlertsMap);
    }

    private void fetchMyAlerts(final HooksCore.InteractionCallback callback) {
        // Asks storage for the stored Alert entities. The callback receives them as the objects
        // array.
        final Storage.Request request = new Storage.Request(Alert.class);
        HooksCore.getInstance().queryStorage(request, callback);
    }

    abstract void fetchRemoteAlerts(HooksCore.InteractionCallback callback);

    protected void onLoading() {
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        remoteAlertsListView.setVisibility(View.GONE);
    }

    /**
     * Shows the list when the adapter has any rows, and the empty view otherwise. Either way the
     * loading and error views are hidden.
     */
    protected void onLoadCompleted() {
        if (remoteAlertsAdapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            remoteAlertsListView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            remoteAlertsListView.setVisibility(View.GONE);
        }
    }

    protected void onLoadingError() {
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        // The null checks cover layouts without these buttons and a fragment whose view is gone.
        // Each call replaces the previous click listener rather than adding another.
        if(getView() != null && getView().findViewById(R.id.error_retry_button) != null) {
            getView().findViewById(R.id.error_retry_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Retry shows the loading view and starts a new round with fresh flags.
                    onLoading();
                    computeRemoteAlerts();
                }
            });
        }

        if(getView() != null && getView().findViewById(R.id.error_chat_with_us_button) != null) {
            getView().findViewById(R.id.error_chat_with_us_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Support.showConversation(getActivity());
                }
            });
        }
        remoteAlertsListView.setVisibility(View.GONE);
    }

    /**
     * Public entry point for reloading: shows the loading view first, then refetches both lists.
     */
    public void refreshAlerts() {
        onLoading();
        computeRemoteAlerts();
    }

    private void onFetchedRemoteAlerts() {
        // The list is shown when it is non-null and either non-empty or allowed to be empty. For
        // example, an empty result with isEmptyResultsAnError false goes through setRemoteAlerts
        // with no rows, and onLoadCompleted then shows the empty view.
        if (remoteAlertsList != null && (!remoteAlertsList.isEmpty() || !isEmptyResultsAnError())) {
            setRemoteAlerts(remoteAlertsList);
            onLoadCompleted();
        } else {
            if(remoteAlertsList == null) {
                Timber.e("Something is really weird, remoteAlertsList was fetched but it is null?");
            }
            onLoadingError();
        }
    }

    /**
     * Sent as the "referrer" property on the create and delete tracking events.
     */
    protected abstract String getReferrerName();
}
