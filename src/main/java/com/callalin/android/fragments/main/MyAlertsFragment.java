/*
 * Shows the user's own alerts in a searchable list. The list is read from local storage once a
 * full synchronization has been recorded in shared preferences; otherwise a sync runs first.
 * onCreate rebuilds the adapter from saved state and subscribes to four alert notifications.
 * onActivityCreated wires the search view and list, then either shows the restored adapter or
 * calls fetchAlerts. fetchAlerts and loadAllRemoteEntities call each other: a successful sync sets
 * the flag and queries again, and each query result replaces mAlertsAdapter before loadAlerts
 * shows it. mInteractionId tracks the latest pending call so onDestroy can cancel it.
 */
package com.callalin.android.fragments.main;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.callalin.android.R;
import com.callalin.android.activity.main.AlertDetailActivity;
import com.callalin.android.adapters.MyAlertsAdapter;
import com.callalin.android.filters.OnFilterResultsListener;
import com.callalin.android.util.SharedPreferencesHelper;
import com.callalin.android.widget.TextView;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Alert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class MyAlertsFragment extends Fragment implements NotificationCenter.Observer, OnFilterResultsListener {

	/**
	 * The ids subscribed to in onCreate, unsubscribed from in onDestroy and checked in
	 * didReceivedNotification; any one of them triggers a reload.
	 */
	private static final List<Integer> notifications = Arrays.asList(
			HooksCore.Notifications.DidSynchronizeAlerts, HooksCore.Notifications.DidInsertAlert,
			HooksCore.Notifications.DidUpdateAlert, HooksCore.Notifications.DidDeleteAlert);
	/**
	 * Bundle key under which onSaveInstanceState stores the adapter's alerts and onCreate reads
	 * them back.
	 */
	private static final String BUNDLE_MY_ALERTS = "bundle_my_alerts";

	private SearchView          searchView;
	private TextView            noResultsTextView;
	private ListView            alertsListView;
	private ProgressBar         progressBar;
	/**
	 * A new instance replaces this on every successful storage query, so a reference kept
	 * elsewhere goes stale; each new instance gets this fragment as its filter listener.
	 */
	private MyAlertsAdapter     mAlertsAdapter;
	/**
	 * Layout width read once in onActivityCreated, so the search view can shrink back to it when
	 * it loses focus.
	 */
	private int                 mOriginalSearchViewWidth;
	/**
	 * Each new storage query or sync overwrites this, so only the most recent one can be cancelled
	 * in onDestroy.
	 */
	private long                mInteractionId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With the instance retained, the fragment object and its fields, including the adapter,
		// survive configuration changes.
		setRetainInstance(true);

		// When a previous instance saved its alerts, rebuilding the adapter here lets
		// onActivityCreated show them without a fetch.
		if (savedInstanceState != null) {
			ArrayList<Alert> alerts = savedInstanceState.getParcelableArrayList(BUNDLE_MY_ALERTS);
			mAlertsAdapter = new MyAlertsAdapter(getActivity(), alerts);
			mAlertsAdapter.setOnFilteredResultsListener(this);
		}

		for (int notificationId : notifications) {
			NotificationCenter.getInstance().addObserver(this, notificationId);
		}
	}

	@Override
	public void didReceivedNotification(int id, Object... args)
	{
		// Any of the four alert changes reloads from storage, or runs a sync first if none has
		// completed.
		if (notifications.contains(id)) {
			fetchAlerts();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		for (int notificationId : notifications) {
			NotificationCenter.getInstance().removeObserver(this, notificationId);
		}

		// Cancels a pending storage query or sync so its callback does not touch views after
		// destruction. If neither was ever started the id is still 0.
		HooksCore.getInstance().cancelInteraction(mInteractionId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// putParcelableArrayList takes an ArrayList, so the adapter's list is copied into one.
		outState.putParcelableArrayList(BUNDLE_MY_ALERTS, new ArrayList<Alert>(mAlertsAdapter.getAlerts()));
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Clear filter
		mAlertsAdapter.getFilter().filter(null);

		// getView is null if the view was never created or is already gone.
		if (getView() != null) {
			SearchView searchView = (SearchView) getView().findViewById(R.id.searchView);
			searchView.clearFocus();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_my_alerts, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		final TextView myAlertsTextView = (TextView) getView().findViewById(R.id.myAlertsTextView);

		// The search view expands to the full width while focused and hides the title
		searchView = (SearchView) getView().findViewById(R.id.searchView);
		mOriginalSearchViewWidth = searchView.getLayoutParams().width;
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				ViewGroup.LayoutParams params = searchView.getLayoutParams();

				if (hasFocus) {
					// Expanding or collapsing the iconified state keeps the text field in step
					// with the width change.
					if (searchView.isIconified()) {
						searchView.setIconified(false);
					}
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					myAlertsTextView.setVisibility(View.INVISIBLE);
				} else {
					if (!searchView.isIconified()) {
						searchView.setIconified(true);
					}
					params.width = mOriginalSearchViewWidth;
					myAlertsTextView.setVisibility(View.VISIBLE);
				}
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s)
			{
				// Returning false leaves submit handling to the SearchView itself.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s)
			{
				// Filters on every keystroke; results are reported through
				// onComputedFilterResults, which does nothing here.
				mAlertsAdapter.getFilter().filter(s);
				return false;
			}
		});
		noResultsTextView = (TextView) getView().findViewById(R.id.noResultsTextView);
		progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		alertsListView = (ListView) getView().findViewById(R.id.myAlertsListView);
		alertsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// On a fresh start mAlertsAdapter is still null here; loadAlerts attaches the real adapter
		// later.
		alertsListView.setAdapter(mAlertsAdapter);
		alertsListView.setVerticalFadingEdgeEnabled(true);
		alertsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Alert alert = (Alert) mAlertsAdapter.getItem(position);
				// "myAlertsScreen" is passed to the detail activity as the referrer for this list.
				AlertDetailActivity.startActivity(getActivity(), alert, "myAlertsScreen");
			}
		});

		setSearchViewHint(searchView);

		// These ids belong to the SearchView's own layout; its icons are swapped for the platform
		// menu icons.
		ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
		ImageView closeIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);

		searchIcon.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.ic_menu_search));
		closeIcon.setImageDrawable(getActivity().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));

		progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
		// Start state: only the progress bar shows, while the list and the no-results text stay
		// hidden until loadAlerts runs.
		progressBar.setVisibility(View.VISIBLE);

		noResultsTextView = (TextView) getView().findViewById(R.id.noResultsTextView);
		noResultsTextView.setVisibility(View.GONE);

		// No empty view yet, so the no-results text cannot appear while loading; loadAlerts sets
		// it again.
		alertsListView.setEmptyView(null);
		alertsListView.setVisibility(View.GONE);

		/*
		 * If the adapter was restored from the saved state, we just show it,
		 * otherwise we fetch the alerts.
		 */
		if (mAlertsAdapter != null) {
			// false: if the restored alerts can't be shown, the failure is only logged and no sync
			// starts.
			loadAlerts(false);
		} else {
			// An empty adapter gives the search listener a filter to call before the first query
			// returns.
			mAlertsAdapter = new MyAlertsAdapter(getActivity(), new ArrayList<Alert>());
			mAlertsAdapter.setOnFilteredResultsListener(this);

			fetchAlerts();
		}
	}

	private void fetchAlerts()
	{
		// Set to true by a successful loadAllRemoteEntities and false by a failed one.
		if (SharedPreferencesHelper.getBooleanValue(getActivity(), "synchronization_all_completed")) {
			final Storage.Request request = new Storage.Request(Alert.class);
			ArrayList<Storage.SortDescriptor> sortDescriptors = new ArrayList<>();
			// Sorts on createdAt; the false argument picks the direction.
			sortDescriptors.add(new Storage.SortDescriptor("createdAt", false));
			request.setSortDescriptors(sortDescriptors);

			mInteractionId = HooksCore.getInstance().queryStorage(request, new HooksCore.InteractionCallback() {
				@Override
				public void onInteractionCompletion(Object[] results)
				{
					// Results arrive as Object[]; the cast through List<?> lets Java accept them
					// as List<Alert> without checking the elements, and the copy makes the list
					// mutable.
					List<Alert> alerts = new ArrayList<>((List<Alert>) (List<?>) Arrays.asList(results));
					mAlertsAdapter = new MyAlertsAdapter(getActivity(), alerts);
					mAlertsAdapter.setOnFilteredResultsListener(MyAlertsFragment.this);

					// true: if showing the new adapter fails, a full sync runs again.
					loadAlerts(true);
				}

				@Override
				public void onInteractionException(Exception exception)
				{
					// If it fails, we synchronize all again
					Timber.e(exception, "Error fetching Alerts from storage");
					// After a successful sync, fetchAlerts runs the storage query again.
					loadAllRemoteEntities();
				}
			});
		} else {
			loadAllRemoteEntities();
		}
	}

	private void loadAllRemoteEntities()
	{
		// Shows progress and hides the list for the length of the sync.
		loadingAlerts();

		mInteractionId = HooksCore.getInstance().synchronizeAll(false, false, true, new HooksCore.InteractionCallback() {
			@Override
			public void onInteractionCompletion(Object[] results)
			{
				// Recording completion makes the following fetchAlerts take the storage branch.
				SharedPreferencesHelper.saveBooleanValue(getActivity(), "synchronization_all_completed",
				                                         true);
				fetchAlerts();
			}

			@Override
			public void onInteractionException(Exception exception)
			{
				// Clearing the flag means the next fetch, for example one triggered by a
				// notification, tries a full sync again.
				SharedPreferencesHelper.saveBooleanValue(getActivity(), "synchronization_all_completed",
				                                         false);
				Timber.e(exception, "Error syncing all after fetchAlerts fail");
			}
		});
	}

	private void loadAlerts(boolean syncAllOnFail)
	{
		// Any exception, for example views not yet found after the user left quickly, is handled
		// according to syncAllOnFail.
		try {
			// Set adapter only if it's different from the current one
			if (alertsListView.getAdapter() != mAlertsAdapter) {
				alertsListView.setAdapter(mAlertsAdapter);
			}
			progressBar.setVisibility(View.INVISIBLE);
			noResultsTextView.setVisibility(View.VISIBLE);
			// Once set as the empty view, the ListView shows the no-results text only while the
			// adapter has no items.
			alertsListView.setEmptyView(noResultsTextView);
			alertsListView.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			if (syncAllOnFail) {
				Timber.e(ex, "Error in Alerts adapter, syncing all again");
				loadAllRemoteEntities();
			} else {
				Timber.w(ex, "The user left the activity quickly after showing the fragment");
			}
		}
	}

	private void loadingAlerts()
	{
		progressBar.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the list's layout space during loading.
		alertsListView.setVisibility(View.INVISIBLE);
	}

	private void setSearchViewHint(SearchView searchView)
	{
		// Put a search icon into the hint of the search edit text
		SearchView.SearchAutoComplete editText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		editText.setTextColor(Color.WHITE);
		editText.setHintTextColor(Color.LTGRAY);

		Drawable searchIcon = getActivity().getResources().getDrawable(android.R.drawable.ic_menu_search);
		// Icon is a square 1.25 times the text size, so 16 px text gives a 20 px icon.
		int textSize = (int) (editText.getTextSize() * 1.25F);
		searchIcon.setBounds(0, 0, textSize, textSize);

		// Move the hint to make room for the icon
		SpannableStringBuilder spannableHint = new SpannableStringBuilder("   " + getActivity().getString(R.string.search_alerts_hint));
		// The icon replaces the middle one of the three leading spaces (index 1 to 2), leaving one
		// space on each side of it.
		spannableHint.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		editText.setHint(spannableHint);
	}

	@Override
	public void onComputedFilterResults() {}

	/**
	 * Callable by the host; does nothing until onActivityCreated has found the search view, and
	 * losing focus collapses the search view and shows the title again.
	 */
	public void clearSearchFocus()
	{
		if (searchView != null) {
			searchView.clearFocus();
		}
	}
}
