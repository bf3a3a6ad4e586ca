/*
 * Recommended tab of the remote alerts screens. It puts its layout's loading, error, empty and
 * list views into the inherited fields, sets its own error and empty texts, and fetches the alerts
 * through HooksCore.fetchRecommendedAlerts. An empty result is not reported as an error. Each time
 * the tab becomes visible, it sends a didOpenAlertList event with the referrer name to Flurry.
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

public class RecommendedAlertsFragment extends RemoteAlertsFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// These fields must be set before super.onActivityCreated at the end, which uses them.
		loadingView = getView().findViewById(R.id.frame_loading);
		errorView = getView().findViewById(R.id.frame_error);
		emptyView = getView().findViewById(R.id.frame_alerts_empty);
		remoteAlertsListView = (ListView) getView().findViewById(R.id.recommended_list);

		((TextView) getView().findViewById(R.id.loading_error_text)).setText(R.string.recommended_loading_error);
		((TextView) getView().findViewById(R.id.alert_empty_text)).setText(R.string.recommended_alerts_empty);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	int getResourceLayoutId()
	{
		// This layout must hold recommended_list and the shared frame and text ids used above.
		return R.layout.fragment_recommended_alerts;
	}

	@Override
	void fetchRemoteAlerts(HooksCore.InteractionCallback callback)
	{
		HooksCore.getInstance().fetchRecommendedAlerts(callback);
	}

	@Override
	protected String getReferrerName()
	{
		return "recommendedScreen";
	}

	@Override
	public int getTitle()
	{
		return R.string.create_alert_tab_recommended;
	}

	@Override
	public void onComputedFilterResults() {}

	@Override
	protected boolean isEmptyResultsAnError()
	{
		// false: an empty result is not reported to the base class as an error.
		return false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// If this fragment is now visible, tell our tracker, that we have seen it!
		if (isVisibleToUser) {
			// Fires on each call with true, so the event repeats whenever the tab becomes visible
			// again.
			Pixalytics.get().trackEvent(getActivity(), new Event.Builder().name("didOpenAlertList").property("list_style", getReferrerName()).build(),
					TrackingPlatform.FLURRY.getId());
		}
	}
}
