/*
 * Shows a filterable list of alerts. Each row has a coloured circle, an icon, a title, and a
 * toggle for whether the alert is added, which a progress bar replaces while a change is loading.
 * setRemoteAlerts fills a full list, a displayed list, and two maps keyed by alert holding the
 * added and loading states. The filter is built over the full list and replaces the displayed list
 * with its results. Callers update each alert's two states through the setters, and each setter
 * redraws the list.
 */
package com.callalin.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.common.AlertCircleBitmapCache;
import com.callalin.android.filters.EntityFilter;
import com.callalin.android.filters.OnFilterResultsListener;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.FontHelper;
import com.callalin.core.entities.Alert;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import thirdparty.fontawesome.TextAwesome;

import timber.log.Timber;

public class RemoteAlertsAdapter extends BaseAdapter implements Filterable {

  /**
   * The unfiltered alerts, handed to the filter when it is first created; setRemoteAlerts refills
   * this same list object instead of replacing it.
   */
  private List<Alert> originalRemoteAlerts = new ArrayList<>();
  /**
   * The rows actually shown; publishResults replaces it with the filter's result list.
   */
  private List<Alert> remoteAlerts = new ArrayList<>();
  /**
   * Added and loading state per alert; these Boolean values are unboxed on read, so each displayed
   * alert needs an entry in both maps.
   */
  private Map<Alert, Boolean> remoteAlertsMap = new HashMap<>();
  private Map<Alert, Boolean> remoteAlertsLoadingMap = new HashMap<>();
  private Context context;

  private Filter alertsFilter;
  private OnFilterResultsListener filteredResultsListener;

  private static final AlertCircleBitmapCache popularCircleBitmapCache =
      new AlertCircleBitmapCache(Application.getApplication().getApplicationContext(),
          Application.getApplication().getResources().getDimension(R.dimen.hooks_image_size));

  public RemoteAlertsAdapter(Context context) {
    this.context = context;
  }

  public void setOnFilteredResultsListener(OnFilterResultsListener filteredResultsListener) {
    this.filteredResultsListener = filteredResultsListener;
  }

  public void setRemoteAlerts(List<Alert> newRemoteAlerts, Map<Alert, Boolean> remoteAlertsMap) {
    originalRemoteAlerts.clear();
    remoteAlerts.clear();
    this.remoteAlertsMap.clear();
    remoteAlertsLoadingMap.clear();
    // Both lists start with the same alerts, so the full set shows until a filter runs, and every
    // alert starts as not loading.
    originalRemoteAlerts.addAll(newRemoteAlerts);
    remoteAlerts.addAll(newRemoteAlerts);
    this.remoteAlertsMap.putAll(remoteAlertsMap);
    for (Alert alert : remoteAlerts) {
      remoteAlertsLoadingMap.put(alert, false);
    }
    notifyDataSetChanged();
  }

  public boolean isAddedAlert(Alert alert) {
    // Unboxes the stored Boolean, so an alert with no entry throws NullPointerException rather
    // than returning false.
    return remoteAlertsMap.get(alert);
  }

  public boolean isLoadingAlert(Alert alert) {
    return remoteAlertsLoadingMap.get(alert);
  }

  /**
   * An implementation of {@link android.widget.Filterable}
   * which uses {@link com.callalin.android.filters.EntityFilter}
   *
   * @return a filter object used to filter a list of {@link Alert}
   */
  @Override public Filter getFilter() {
    // Created on first request and reused for every later query.
    if (alertsFilter == null) {
      alertsFilter = new EntityFilter(originalRemoteAlerts) {
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
          remoteAlerts = (List<Alert>) results.values;
          notifyDataSetChanged();
          // The results listener is called without a null check, so setOnFilteredResultsListener
          // has to be called before any filtering.
          filteredResultsListener.onComputedFilterResults();

          // An empty result for a non-empty query is sent as an analytics event carrying the query
          // and the host activity's simple class name, so the context must be an Activity.
          if (remoteAlerts.isEmpty() && constraint != null && !constraint.equals("")) {
            Pixalytics.get()
                .trackEvent(context,
                    new Event.Builder().name("emptySearchResultsQuery")
                        .property("search_query", constraint.toString())
                        .property("referrer",
                            ((Activity) context).getClass().getSimpleName())
                        .build(), TrackingPlatform.FLURRY.getId());
          }
        }
      };
    }
    return alertsFilter;
  }

  @Override public int getCount() {
    return remoteAlerts.size();
  }

  @Override public Object getItem(int position) {
    return remoteAlerts.get(position);
  }

  /**
   * Ids are positions, and with hasStableIds false the list does not expect an id to keep pointing
   * at the same alert after a filter change.
   */
  @Override public long getItemId(int position) {
    return position;
  }

  @Override public boolean hasStableIds() {
    return false;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    // Any exception while binding, such as a bad colour string, is logged, and the view is
    // returned as far as it was set up.
    try {
      RemoteAlertViewHolder remoteAlertViewHolder;
      if (convertView == null) {
        LayoutInflater inflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        convertView = inflater.inflate(R.layout.item_remote_alert, null);

        remoteAlertViewHolder = new RemoteAlertViewHolder();

        remoteAlertViewHolder.background =
            (ImageView) convertView.findViewById(R.id.remote_alert_background);

        remoteAlertViewHolder.icon = (TextView) convertView.findViewById(R.id.remote_alert_icon);

        remoteAlertViewHolder.title = (TextView) convertView.findViewById(R.id.remote_alert_title);

        remoteAlertViewHolder.addAlert =
            (ToggleButton) convertView.findViewById(R.id.remote_add_toggle_button);

        remoteAlertViewHolder.addLoadingView =
            (ProgressBar) convertView.findViewById(R.id.remote_add_loading);

        convertView.setTag(remoteAlertViewHolder);
      } else {
        remoteAlertViewHolder = (RemoteAlertViewHolder) convertView.getTag();
      }
      Alert alert = (Alert) getItem(position);

      remoteAlertViewHolder.title.setText(alert.getTitle());
      // Color.parseColor turns a string such as "#FF0000" into 0xFFFF0000 and throws
      // IllegalArgumentException for formats it does not accept; the colour then picks the
      // background bitmap from the shared cache.
      int color = Color.parseColor(alert.getColor());
      remoteAlertViewHolder.background.setImageBitmap(
          popularCircleBitmapCache.getBitmapOfColor(color));

      // The icon view is cast to TextAwesome, so the layout's icon view has to be of that type.
      FontHelper.setFontAwesomeIcon(context, (TextAwesome) remoteAlertViewHolder.icon,
          alert.getIcon(), context.getPackageName());

      remoteAlertViewHolder.addAlert.setChecked(remoteAlertsMap.get(alert));

      // While loading, INVISIBLE keeps the toggle's layout space, so the row does not shift when
      // the spinner takes its place.
      if (remoteAlertsLoadingMap.get(alert)) {
        remoteAlertViewHolder.addLoadingView.setVisibility(View.VISIBLE);
        remoteAlertViewHolder.addAlert.setVisibility(View.INVISIBLE);
      } else {
        remoteAlertViewHolder.addLoadingView.setVisibility(View.INVISIBLE);
        remoteAlertViewHolder.addAlert.setVisibility(View.VISIBLE);
        // The text colour follows the checked state: white when the alert is added, black
        // otherwise.
        if (remoteAlertViewHolder.addAlert.isChecked()) {
          remoteAlertViewHolder.addAlert.setTextColor(
              context.getResources().getColor(android.R.color.white));
        } else {
          remoteAlertViewHolder.addAlert.setTextColor(
              context.getResources().getColor(android.R.color.black));
        }
      }
    } catch (Exception e) {
      Timber.w(e, "Skipping getView call");
    }
    return convertView;
  }

  /**
   * Records the added state and redraws; setLoadingAlertState does the same for the loading state.
   */
  public void setAlertCheckState(Alert alert, boolean checkState) {
    remoteAlertsMap.put(alert, checkState);
    notifyDataSetChanged();
  }

  public void setLoadingAlertState(Alert alert, boolean loadingState) {
    remoteAlertsLoadingMap.put(alert, loadingState);
    notifyDataSetChanged();
  }

  /**
   * Holds one row's child views, stored as that row's tag.
   */
  private class RemoteAlertViewHolder {

    ImageView background;
    TextView icon;
    TextView title;
    ToggleButton addAlert;
    ProgressBar addLoadingView;
  }
}
