/*
 * Lists alerts related to an alert the user has just created. newInstance stores that alert in the
 * fragment's arguments. onActivityCreated reads it back and draws a header with its colored round
 * icon, font icon and title. It then binds the shared loading, error, empty and list views before
 * the base class starts loading, and fetchRemoteAlerts uses the alert's identifier. When loading
 * completes, a non-empty list is tracked and handed to the base class, while an empty one finishes
 * the host activity.
 */
package com.callalin.android.fragments.main;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.common.AlertCircleBitmapCache;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.FontHelper;
import com.callalin.android.widget.TextView;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Alert;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import thirdparty.fontawesome.TextAwesome;

import timber.log.Timber;

public class RelatedAlertsFragment extends RemoteAlertsFragment {

	/**
	 * One cache shared by every instance; it is built when the class loads, from the application
	 * context and the large round icon size, so Application must be set up first.
	 */
	private static final AlertCircleBitmapCache roundIconBitmapCache = new AlertCircleBitmapCache(Application.getApplication().getApplicationContext(),
	                                                                                              Application.getApplication().getResources()
	                                                                                                .getDimension(R.dimen.round_icon_large));

	// Arguments
	private static final String CREATED_ALERT_ARG = "createdAlert";

	/**
	 * Set in onActivityCreated before super is called, because fetchRemoteAlerts needs its
	 * identifier.
	 */
	private Alert createdAlert;

	/**
	 * Arguments set here are kept by the system when it recreates the fragment, so the alert
	 * survives recreation.
	 */
	public static RelatedAlertsFragment newInstance(Alert createdAlert)
	{
		RelatedAlertsFragment fragment = new RelatedAlertsFragment();

		// Create arguments
		Bundle args = new Bundle();
		args.putParcelable(CREATED_ALERT_ARG, createdAlert);

		// Put arguments
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Requires the fragment to come from newInstance; otherwise there are no arguments to
		// read.
		createdAlert = getArguments().getParcelable(CREATED_ALERT_ARG);

		// Color.parseColor throws IllegalArgumentException if the alert's color string can't be
		// parsed.
		int circleBackgroundColor = Color.parseColor(createdAlert.getColor());
		((ImageView) getView().findViewById(R.id.round_icon_background))
			.setImageBitmap(roundIconBitmapCache.getBitmapOfColor(circleBackgroundColor));
		// The icon name is resolved together with the app's package name.
		FontHelper.setFontAwesomeIcon(getActivity(), ((TextAwesome) getView().findViewById(R.id.round_icon_foreground)),
		                              createdAlert.getIcon(), getActivity().getPackageName());

		((TextView) getView().findViewById(R.id.hook_title)).setText(createdAlert.getTitle());

		loadingView = getView().findViewById(R.id.frame_loading);
		errorView = getView().findViewById(R.id.frame_error);
		emptyView = getView().findViewById(R.id.frame_alerts_empty);
		remoteAlertsListView = (ListView) getView().findViewById(R.id.related_list);

		((android.widget.TextView) getView().findViewById(R.id.loading_error_text)).setText(R.string.related_loading_error);
		((android.widget.TextView) getView().findViewById(R.id.alert_empty_text)).setText(R.string.related_alerts_empty);

		// Called last so the header and the view fields are ready before the base class uses them.
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onLoadCompleted()
	{
		// Only a non-empty result is tracked and passed on to the base onLoadCompleted.
		if (remoteAlertsAdapter.getCount() > 0) {
			Pixalytics.get().trackEvent(getActivity(), new Event.Builder().name("didOpenAlertList").property("list_style", "relatedScreen").build(),
					TrackingPlatform.FLURRY.getId());
			super.onLoadCompleted();
		} else {
			// There are no related alerts to show, so the activity is finished
			Timber.w("We should finishing the activity of this fragment, but we are out of context");
			// getActivity is null once the fragment is detached, so finish is skipped then.
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}

	@Override
	int getResourceLayoutId()
	{
		return R.layout.fragment_related_alerts;
	}

	@Override
	void fetchRemoteAlerts(HooksCore.InteractionCallback callback)
	{
		// Depends on createdAlert, which onActivityCreated sets before the base class runs.
		HooksCore.getInstance().fetchRelatedAlerts(createdAlert.getIdentifier(), callback);
	}

	@Override
	protected String getReferrerName()
	{
		return "relatedScreen";
	}

	@Override
	public int getTitle()
	{
		return R.string.create_alert_tab_related;
	}

	@Override
	public void onComputedFilterResults() {}

	@Override
	protected boolean isEmptyResultsAnError()
	{
		// false: an empty result is not reported as an error, and onLoadCompleted closes the
		// screen when the count is zero.
		return false;
	}
}
