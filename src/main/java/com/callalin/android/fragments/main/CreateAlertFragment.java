/*
 * Shows alert categories and their hooks in an expandable list. It reads categories and then hooks
 * from local storage through HooksCore, and falls back to a full synchronization when storage
 * fails. Loading is a chain: fetchCategories, on success, calls fetchHooks, which reveals the list
 * and expands every group; any failure calls loadAllRemoteEntities, which syncs and then restarts
 * at fetchCategories. The fetchedCategories and fetchedHooks flags track that chain and gate both
 * state saving and live search filtering. A tapped hook is handed to the host activity through
 * OnHookSelectedListener, and search text goes through the adapter's filter, whose results
 * re-expand all groups.
 */
package com.callalin.android.fragments.main;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.callalin.android.R;
import com.callalin.android.adapters.AlertCategoriesAdapter;
import com.callalin.android.filters.OnFilterResultsListener;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.InputMethodManagerUtil;
import com.callalin.android.util.SharedPreferencesHelper;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Category;
import com.callalin.core.entities.Hook;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * A {@link Fragment} to display the list of categories and hooks.
 */
public class CreateAlertFragment extends BaseHooksFragment implements OnFilterResultsListener {

    /**
     * Bundle key for the categories list, written only after both loads have finished.
     */
    private static final String BUNDLE_CATEGORIES_LIST = "categories_list";
    /**
     * Bundle key for the hooks list, written under the same condition as the categories list.
     */
    private static final String BUNDLE_HOOKS_LIST = "hooks_list";

    /**
     * The host activity must implement this interface; onAttach casts the activity to it and
     * finishes the activity if the cast fails.
     */
    public interface OnHookSelectedListener {

        /**
         * Callback invoked after a {@link Hook} was selected.
         *
         * @param hook Selected {@link Hook}
         */
        void onHookSelected(Hook hook);
    }

    /**
     * Holds both categories and hooks, serves them to the expandable list and performs search
     * filtering.
     */
    private AlertCategoriesAdapter alertCategoriesAdapter;
    private ExpandableListView categoryExpandableListView;
    private OnHookSelectedListener listener;

    private View loadingView;
    private View errorView;
    /**
     * Set true once categories arrive from storage and reset by loadAllRemoteEntities; together
     * with fetchedHooks it marks that the adapter holds a complete data set.
     */
    private boolean fetchedCategories = false;
    private boolean fetchedHooks = false;

    /**
     * Replaced wholesale by each storage result or by the restored bundle value, and the adapter
     * receives that same list instance.
     */
    private List<Category> categoriesList = new ArrayList<>();
    private List<Hook> hooksList = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the cast fails, the failure is logged and the activity is finished, so listener
            // is left unassigned.
            listener = (OnHookSelectedListener) activity;
        } catch (ClassCastException exception) {
            Timber.e(exception, "Activity " + getActivity().getLocalClassName() + " must implement "
                    + "OnHookSelectedListener");
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lists are saved only after a complete load; otherwise the bundle lacks both keys,
        // onActivityCreated reads null for them and loads again.
        if (fetchedCategories && fetchedHooks) {
            // The cast relies on the lists being Serializable; every assignment in this class
            // creates an ArrayList or restores the saved one.
            outState.putSerializable(BUNDLE_CATEGORIES_LIST, (Serializable) categoriesList);
            outState.putSerializable(BUNDLE_HOOKS_LIST, (Serializable) hooksList);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // If the menu has no action_search item, no search handling is wired.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null) {
            final SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting hides the keyboard and filters at once, without the loaded-data
                    // check applied to text changes.
                    InputMethodManagerUtil.hideKeyboard(getActivity(), searchView);
                    alertCategoriesAdapter.getFilter().filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Live filtering waits until both lists are in the adapter, so typing during a
                    // load changes nothing.
                    if (fetchedHooks && fetchedCategories) {
                        alertCategoriesAdapter.getFilter().filter(newText);
                    }
                    return true;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Expands the groups again when search closes; returning false leaves the
                    // default close handling to the SearchView.
                    expandAllGroups();
                    return false;
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the onCreateOptionsMenu callback, which wires up search.
        setHasOptionsMenu(true);
        categoryExpandableListView = (ExpandableListView) getView().findViewById(R.id.categories_list);

        loadingView = getView().findViewById(R.id.frame_loading);
        errorView = getView().findViewById(R.id.frame_error);
        Button retryButton = (Button) getView().findViewById(R.id.error_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the error frame goes straight to a full synchronization rather than
                // to local storage.
                loadAllRemoteEntities();
            }
        });

        alertCategoriesAdapter = new AlertCategoriesAdapter(getActivity());
        // The adapter reports each finished filter pass back through onComputedFilterResults.
        alertCategoriesAdapter.setOnFilteredResultsListener(this);
        categoryExpandableListView.setAdapter(alertCategoriesAdapter);

        // On a fresh start, local storage is tried first.
        if (savedInstanceState == null) {
            fetchCategories();
        } else {
            categoriesList = (List<Category>) savedInstanceState.getSerializable(BUNDLE_CATEGORIES_LIST);
            hooksList = (List<Hook>) savedInstanceState.getSerializable(BUNDLE_HOOKS_LIST);

            // Both lists restored means they were saved after a complete load, so they are shown
            // without a storage query. Otherwise the saved preference decides: after a completed
            // sync storage is read, else a sync runs first.
            if ((categoriesList != null) && (hooksList != null)) {
                fetchedCategories = true;
                fetchedHooks = true;
                alertCategoriesAdapter.setCategories(categoriesList);
                alertCategoriesAdapter.setHooks(hooksList);
                onLoadCompleted();
                expandAllGroups();
            } else if (SharedPreferencesHelper.getBooleanValue(getActivity(),
                    "synchronization_all_completed")) {
                fetchCategories();
            } else {
                loadAllRemoteEntities();
            }
        }

        categoryExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                // The child at (groupPosition, childPosition) is passed to the activity as a Hook;
                // returning true marks the click as consumed.
                listener.onHookSelected((Hook) alertCategoriesAdapter.getChild(groupPosition, childPosition));
                return true;
            }
        });
    }

    /**
     * Queries all Category entities from storage. On success it stores them, passes them to the
     * adapter and chains into fetchHooks, so hooks load only after categories. An exception while
     * handling the result, or a storage exception, falls back to loadAllRemoteEntities.
     */
    private void fetchCategories() {
        Storage.Request request = new Storage.Request(Category.class);
        HooksCore.getInstance().queryStorage(request, new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                try {
                    // Arrays.asList returns a fixed-size view, so it is copied into a new
                    // ArrayList that can be replaced or serialized.
                    categoriesList = new ArrayList(Arrays.asList(results));
                    alertCategoriesAdapter.setCategories(categoriesList);
                    fetchedCategories = true;
                    fetchHooks();
                } catch (Exception exception) {
                    Timber.e(exception, "Error fetching categories, syncing all again");
                    loadAllRemoteEntities();
                }
            }

            @Override
            public void onInteractionException(Exception exception) {
                Timber.e(exception, "Error fetching categories, syncing all again");
                loadAllRemoteEntities();
            }
        });
    }

    /**
     * Second step of the chain: loads Hook entities, hands them to the adapter, then shows the
     * list and expands every group. A failure restarts with a full synchronization, which reloads
     * categories as well.
     */
    private void fetchHooks() {
        Storage.Request request = new Storage.Request(Hook.class);
        HooksCore.getInstance().queryStorage(request, new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                try {
                    hooksList = new ArrayList(Arrays.asList(results));
                    alertCategoriesAdapter.setHooks(hooksList);
                    fetchedHooks = true;
                    onLoadCompleted();
                    expandAllGroups();
                } catch (Exception exception) {
                    Timber.e(exception, "Error fetching hooks, syncing all again");
                    loadAllRemoteEntities();
                }
            }

            @Override
            public void onInteractionException(Exception exception) {
                Timber.e(exception, "Error fetching hooks, syncing all again");
                loadAllRemoteEntities();
            }
        });
    }

    /**
     * Shows the loading frame and clears both flags, which pauses search filtering and state
     * saving, then asks HooksCore to synchronize. On success it records the completed sync in
     * shared preferences and restarts at fetchCategories. On failure it clears that preference and
     * shows the error frame. Both callbacks return early when the fragment is no longer attached
     * to an activity.
     */
    private void loadAllRemoteEntities() {
        onLoading();
        fetchedCategories = false;
        fetchedHooks = false;
        HooksCore.getInstance().synchronizeAll(false, false, true, new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                if (getActivity() == null) {
                    return;
                }
                SharedPreferencesHelper.saveBooleanValue(getActivity(),
                        "synchronization_all_completed", true);
                fetchCategories();
            }

            @Override
            public void onInteractionException(Exception exception) {
                if (getActivity() == null) {
                    return;
                }
                SharedPreferencesHelper.saveBooleanValue(getActivity(),
                        "synchronization_all_completed", false);
                onLoadingError();
                Timber.e(exception, "Error loading all remote entities after fetch local storage");
            }
        });
    }

    /**
     * Expands each group without animation. An exception on one group is logged as a warning and
     * the loop continues, so the remaining groups still expand.
     */
    private void expandAllGroups() {
        for (int i = 0; i < alertCategoriesAdapter.getGroupCount(); ++i) {
            try {
                categoryExpandableListView.expandGroup(i, false);
            } catch (Exception exception) {
                Timber.w("Could not expand the group " + i + " (count: " + alertCategoriesAdapter.getGroupCount()
                        + ")");
            }
        }
    }

    /**
     * Each of these three state methods leaves exactly one of the loading frame, the error frame
     * and the list visible.
     */
    private void onLoading() {
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        categoryExpandableListView.setVisibility(View.GONE);
    }

    private void onLoadCompleted() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        categoryExpandableListView.setVisibility(View.VISIBLE);
    }

    private void onLoadingError() {
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        categoryExpandableListView.setVisibility(View.GONE);
    }

    /**
     * Expands all groups after every filter pass the adapter reports.
     */
    @Override
    public void onComputedFilterResults() {
        expandAllGroups();
    }

    @Override
    public int getTitle() {
        return R.string.create_alert_tab_all;
    }

    @Override
    int getResourceLayoutId() {
        return R.layout.fragment_create_alert;
    }

    /**
     * Sends a didOpenAlertList event to the tracking platform each time the fragment becomes
     * visible to the user; hiding it sends nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Pixalytics.get().trackEvent(
                    getActivity(),
                    new Event.Builder()
                            .name("didOpenAlertList")
                            .property("list_style", "allAlertsScreen")
                            .build(),
                    TrackingPlatform.FLURRY.getId());
        }
    }
}
