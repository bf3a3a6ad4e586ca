/*
 * Backs a flat list of alerts; each row shows a colored circle, a font icon and a title. The
 * adapter keeps two references: the list given to the constructor, which getAlerts returns, and
 * the list currently shown, which starts as that same list. The filter is built lazily over the
 * original list. When it publishes, it swaps the shown list for its result, redraws and notifies
 * the listener.
 */
package com.callalin.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.common.AlertCircleBitmapCache;
import com.callalin.android.filters.EntityFilter;
import com.callalin.android.filters.OnFilterResultsListener;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.FontHelper;
import com.callalin.android.widget.TextView;
import com.callalin.core.entities.Alert;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.util.List;

import thirdparty.fontawesome.TextAwesome;

public class MyAlertsAdapter extends BaseAdapter implements Filterable {

    private OnFilterResultsListener filteredResultsListener;
    private Context mContext;
    /**
     * The list rows are drawn from; each filter result replaces it.
     */
    private List<Alert> mObjects;
    /**
     * Never reassigned after construction, so getAlerts returns the full list even while a search
     * narrows the rows.
     */
    private List<Alert> mOriginalValues;
    private Filter mFilter;

    private static final AlertCircleBitmapCache sCircleBitmapCache = new AlertCircleBitmapCache(Application.getApplication().getApplicationContext(), Application
            .getApplication().getResources().getDimension(R.dimen.my_alerts_image_size));

    /**
     * Stores the given list itself, not a copy, so later changes to it appear on the next redraw
     * until a filter result replaces the shown list.
     */
    public MyAlertsAdapter(Context context, List<Alert> objects) {

        mContext = context;
        mObjects = objects;
        mOriginalValues = objects;
    }

    public void setOnFilteredResultsListener(OnFilterResultsListener filteredResultsListener) { this.filteredResultsListener = filteredResultsListener; }

    public List<Alert> getAlerts(){
        return mOriginalValues;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list shows no rows.
        return mObjects != null ? mObjects.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mObjects != null ? mObjects.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Recycled rows are reused, but their views are looked up again on every bind.
        if (v == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inf.inflate(R.layout.item_my_alerts, null);
        }

        Alert alert = (Alert) getItem(position);

        ImageView iconImageView = (ImageView) v.findViewById(R.id.iconImageView);
        // The shared cache is asked for a bitmap of the parsed alert color; Color.parseColor
        // throws on a string it cannot parse.
        Bitmap colorBitmap = sCircleBitmapCache.getBitmapOfColor(Color.parseColor(alert.getColor()));
        iconImageView.setImageBitmap(colorBitmap);

        TextAwesome iconTextView = (TextAwesome) v.findViewById(R.id.iconTextView);
        FontHelper.setFontAwesomeIcon(mContext, iconTextView, alert.getIcon(), mContext.getPackageName());

        TextView alertTitleTextView = (TextView) v.findViewById(R.id.alertTitleText);
        alertTitleTextView.setText(alert.getTitle());

        return v;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            // Created once over the original list and reused for later queries.
            mFilter = new EntityFilter(mOriginalValues) {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Rows switch to the filter's result before the redraw; the listener is then
                    // called with no null check, so it must be set before any filtering completes.
                    mObjects = (List<Alert>) results.values;
                    notifyDataSetChanged();
                    filteredResultsListener.onComputedFilterResults();
                    // An empty result for a non-empty query is sent to analytics with the screen's
                    // class name, which requires the context to be an Activity.
                    if(mObjects.isEmpty() && constraint != null && !constraint.equals("")){
                        Pixalytics.get().trackEvent(mContext, new Event.Builder().name("emptySearchResultsQuery").property("search_query", constraint.toString()).property("referrer", ((Activity) mContext).getClass().getSimpleName()).build(), TrackingPlatform.FLURRY.getId());
                    }
                }
            };
        }

        return mFilter;
    }
}
