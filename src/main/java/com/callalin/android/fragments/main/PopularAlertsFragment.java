/*
 * Popular tab of the remote alerts screens. It puts its layout's loading, error, empty and list
 * views into the inherited fields and sets the error and empty texts. It fetches the alerts
 * through HooksCore.fetchPopularAlerts and reports empty results to the base class as an error.
 * Each time the tab becomes visible to the user, it sends a didOpenAlertList event to Flurry.
 */
package com.callalin.android.fragments.main;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.callalin.android.R;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.core.HooksCore;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

public class PopularAlertsFragment extends RemoteAlertsFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// These view fields must be set before super.onActivityCreated, which uses
		// them, so this call order must stay.
		loadingView = getView().findViewById(R.id.frame_loading);
		errorView = getView().findViewById(R.id.frame_error);
		emptyView = getView().findViewById(R.id.frame_alerts_empty);
		remoteAlertsListView = (ListView) getView().findViewById(R.id.popular_list);

		((TextView) getView().findViewById(R.id.loading_error_text)).setText(R.string.popular_loading_error);
		((TextView) getView().findViewById(R.id.alert_empty_text)).setText(R.string.popular_alerts_empty);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	int getResourceLayoutId()
	{
		// This layout must contain every id looked up in onActivityCreated.
		return R.layout.fragment_popular_alerts;
	}

	@Override
	void fetchRemoteAlerts(HooksCore.InteractionCallback callback)
	{
		// The callback comes from the base class and is passed on unchanged.
		HooksCore.getInstance().fetchPopularAlerts(callback);
	}

	@Override
	protected String getReferrerName()
	{
		return "popularScreen";
	}

	@Override
	public int getTitle()
	{
		return R.string.create_alert_tab_popular;
	}

	@Override
	protected boolean isEmptyResultsAnError()
	{
		// true here, while the recommended and related lists return false.
		return true;
	}

	@Override
	public void onComputedFilterResults() {}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// If this fragment is now visible, tell our tracker, that we have seen it!
		if (isVisibleToUser) {
			// Sent on every call with true; the list_style property carries the referrer name.
			Pixalytics.get().trackEvent(getActivity(), new Event.Builder().name("didOpenAlertList").property("list_style", getReferrerName()).build(),
					TrackingPlatform.FLURRY.getId());
		}
	}
}
