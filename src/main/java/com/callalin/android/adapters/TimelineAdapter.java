/*
 * Turns a Timeline's list of TimelineEvent items into rows for an AdapterView, with an extra
 * progress row at the end when the timeline reports that past events are available. setTimeline
 * takes the events, the past-events flag and the run of trailing last-group indexes, then notifies
 * observers. getView then inflates or reuses a row and binds it by event type (notification
 * received or alert created), group ordering and position. Favourite and show-more clicks go to
 * listeners registered on the adapter, while share clicks go straight to ShareHelper. Circle
 * bitmaps come from one static cache that every instance shares.
 */
package com.callalin.android.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.common.AlertCircleBitmapCache;
import com.callalin.android.drawables.TimelineBackgroundDrawable;
import com.callalin.android.fragments.main.Timeline;
import com.callalin.android.fragments.main.TimelineEvent;
import com.callalin.android.util.DateFormatter;
import com.callalin.android.util.ShareHelper;
import com.callalin.android.widget.TextView;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Event;
import com.callalin.core.entities.Notification;
import com.callalin.core.util.GraphicUtils;

import java.util.HashSet;
import java.util.List;

import thirdparty.fontawesome.TextAwesome;

/**
 * Binds rows for an AdapterView from a Timeline set through setTimeline; until then the list is
 * null and getCount reports zero rows.
 */
@Deprecated
public class TimelineAdapter extends BaseAdapter {

    /**
     * Row view types; ListView expects each value to lie in the range 0 to getViewTypeCount() - 1.
     */
    private static final int TYPE_EVENT_ITEM = 0;
    private static final int TYPE_PROGRESS = 1;
    /**
     * Evaluates to 2, one more than the largest type, and getViewTypeCount returns it.
     */
    private static final int TYPE_MAX_COUNT = TYPE_PROGRESS + 1;

    /**
     * Built once, when the class is initialized, so Application.getApplication() must already
     * return a usable application at that point; the cache is keyed by colour and reused across
     * all rows and adapters.
     */
    private static final AlertCircleBitmapCache sCircleBitmapCache =
            new AlertCircleBitmapCache(Application.getApplication().getApplicationContext(),
                    Application.getApplication().getResources().getDimension(R.dimen.notification_image_size));

    private Context mContext;
    /**
     * Null until setTimeline is called; getCount, getItem, getItemViewType and isEnabled all check
     * for null before reading it.
     */
    private List<TimelineEvent> mTimelineEvents;
    /**
     * When true, one progress row follows the events, but only while there is at least one event.
     */
    private boolean mShowProgress = false;

    /**
     * Holds only the unbroken run of trailing indexes that the timeline reports as last-group;
     * getView uses it to hide the separator and to choose the LAST or NONE background.
     */
    private HashSet<Integer> mLastGroupIndexes = new HashSet<Integer>();
    private String mAlertCreatedString;
    private String mShowMoreString;
    private Drawable mFavouriteDrawable;
    private Drawable mFavouriteSelectedDrawable;
    private OnFavouritedListener mOnFavouritedListener = null;
    private OnBreakGroupListener mOnBreakGroupListener = null;

    /**
     * Rejects a null context and resolves the string and drawable resources once, so getView does
     * not look them up on every bind.
     */
    public TimelineAdapter(Context context) {
        if (context == null) throw new IllegalArgumentException("context == null");
        mContext = context;
        mAlertCreatedString = mContext.getResources().getString(R.string.alert_created);
        mShowMoreString = mContext.getResources().getString(R.string.show_more);

        mFavouriteDrawable = context.getResources().getDrawable(R.drawable.heart);
        mFavouriteDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        mFavouriteSelectedDrawable = context.getResources().getDrawable(R.drawable.heart);
        mFavouriteSelectedDrawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Replaces the data source and rebuilds the derived state. It throws on a null timeline
     * instead of clearing the adapter.
     */
    public void setTimeline(Timeline timeline) {
        if (timeline == null) throw new IllegalArgumentException("timeline == null");
        mTimelineEvents = timeline.getTimelineEvents();
        mShowProgress = timeline.getPastEventsAvailable();

        mLastGroupIndexes.clear();
        // Scans backward from the end and stops at the first index that is not last-group.
        // Example: with 5 events where indexes 4 and 3 qualify and 2 does not, the set becomes {3,
        // 4}, and index 1 is never checked even if it would qualify.
        for (int i = mTimelineEvents.size() - 1; i >= 0; i--) {
            if (timeline.isLastGroupIndex(i)) {
                mLastGroupIndexes.add(i);
            } else {
                break;
            }
        }

        // Without this call the attached list keeps showing the previous rows and counts.
        notifyDataSetChanged();
    }

    public void setOnFavouritedListener(OnFavouritedListener listener) {
        mOnFavouritedListener = listener;
    }

    public OnFavouritedListener getOnFavouritedListener() {
        return mOnFavouritedListener;
    }

    public void setOnBreakGroupListener(OnBreakGroupListener listener) {
        mOnBreakGroupListener = listener;
    }

    public OnBreakGroupListener getOnBreakGroupListener() {
        return mOnBreakGroupListener;
    }

    /**
     * Example: 3 events with past events available gives 4 rows. An empty or null list gives 0
     * rows even when the progress flag is set.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (mTimelineEvents != null && !mTimelineEvents.isEmpty()) {
            count = mTimelineEvents.size();
            if (mShowProgress) count++;
        }
        return count;
    }

    /**
     * getView calls this only for event rows, whose positions are below the list size; the
     * progress row sits at position size.
     */
    @Override
    public Object getItem(int position) {
        return mTimelineEvents != null ? mTimelineEvents.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Any position at or past the event count, which in practice is only the last row, is the
     * progress row.
     */
    @Override
    public int getItemViewType(int position) {
        return mTimelineEvents != null && position < mTimelineEvents.size() ? TYPE_EVENT_ITEM : TYPE_PROGRESS;
    }

    /**
     * Only notification-received rows respond to clicks; alert-created rows and the progress row
     * are disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        if (mTimelineEvents != null && position < mTimelineEvents.size()) {
            TimelineEvent timelineEvent = mTimelineEvents.get(position);
            Event event = timelineEvent.getEvent();
            if (event.getType() == Event.Type.NOTIFICATION_RECEIVED) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // A recycled convertView is reused as is. The holder, background drawable, tints and the
        // favourite and show-more listeners are set up only here, once per inflated row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (type) {
                case TYPE_EVENT_ITEM:
                    convertView = inflater.inflate(R.layout.item_notification, null);
                    TimelineBackgroundDrawable backgroundDrawable = new TimelineBackgroundDrawable(mContext.getResources());
                    // setBackground exists only from API 16; the SDK check guards that call, and
                    // the NewApi suppression on the method covers it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        convertView.setBackgroundDrawable(backgroundDrawable);
                    } else {
                        convertView.setBackground(backgroundDrawable);
                    }

                    TimelineEventViewHolder timelineEventViewHolder = new TimelineEventViewHolder();
                    timelineEventViewHolder.notificationIconView = (ImageView) convertView.findViewById(R.id.notificationIconView);
                    timelineEventViewHolder.notificationSubtitleTextView = (TextView) convertView.findViewById(R.id.subtitleTextView);
                    timelineEventViewHolder.notificationIconTextView = (TextAwesome) convertView.findViewById(R.id.notificationIconText);
                    timelineEventViewHolder.notificationTitleTextView = (TextView) convertView.findViewById(R.id.notificationTitleText);
                    timelineEventViewHolder.notificationTextView = (TextView) convertView.findViewById(R.id.notificationText);
                    timelineEventViewHolder.clockImageView = (ImageView) convertView.findViewById(R.id.clockImageView);
                    timelineEventViewHolder.clockImageView.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                    timelineEventViewHolder.timeTextView = (android.widget.TextView) convertView.findViewById(R.id.timeTextView);
                    timelineEventViewHolder.timeTextView.setTextColor(Color.LTGRAY);
                    timelineEventViewHolder.favouriteButton = (ImageButton) convertView.findViewById(R.id.favouriteButton);
                    timelineEventViewHolder.shareButton = (ImageButton) convertView.findViewById(R.id.shareButton);
                    timelineEventViewHolder.shareButton.getDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                    timelineEventViewHolder.shareTwitter = (TextAwesome) convertView.findViewById(R.id.shareTwitterButton);
                    timelineEventViewHolder.shareTwitter.setTextColor(Color.LTGRAY);
                    timelineEventViewHolder.separatorImageView = convertView.findViewById(R.id.separatorImageView);
                    // Set once per row; it reads mOnFavouritedListener at click time, so a
                    // listener registered later still receives clicks from existing rows.
                    timelineEventViewHolder.favouriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new state is computed before the toggle and passed to the
                            // listener while the view still shows the old state. Example: an
                            // unselected button reports true and is then selected.
                            boolean isFavourited = !v.isSelected();
                            if (mOnFavouritedListener != null) {
                                mOnFavouritedListener.onFavouriteListener(v, isFavourited);
                            }

                            v.setSelected(!v.isSelected());
                        }
                    });

                    timelineEventViewHolder.showMoreLayout = (LinearLayout) convertView.findViewById(R.id.showMoreLayout);
                    // Like the favourite listener, it reads mOnBreakGroupListener at click time
                    // and passes the show-more layout as the view.
                    timelineEventViewHolder.showMoreLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnBreakGroupListener != null) {
                                mOnBreakGroupListener.onBreakGroup(v);
                            }
                        }
                    });
                    timelineEventViewHolder.showMoreArrowImageView = (ImageView) timelineEventViewHolder.showMoreLayout.findViewById(R.id.downArrowImageView);
                    timelineEventViewHolder.showMoreArrowImageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    timelineEventViewHolder.showMoreTextView = (TextView) timelineEventViewHolder.showMoreLayout.findViewById(R.id.showMoreTextView);
                    timelineEventViewHolder.showMoreTextView.setTextColor(Color.GRAY);

                    //normal state
                    timelineEventViewHolder.notificationTitleTextView.setVisibility(View.VISIBLE);
                    timelineEventViewHolder.notificationSubtitleTextView.setTextColor(Color.GRAY);
                    // The holder is stored in the tag, and the bind step below reads it back to
                    // avoid repeated findViewById lookups.
                    convertView.setTag(timelineEventViewHolder);
                    break;
                case TYPE_PROGRESS:
                    convertView = inflater.inflate(R.layout.item_progress, null);
                    break;
            }
        }

        if (type == TYPE_EVENT_ITEM) {
            TimelineEventViewHolder holder = (TimelineEventViewHolder) convertView.getTag();
            final TimelineEvent timelineEvent = (TimelineEvent) getItem(position);
            // Decides both which header parts are shown and, with mLastGroupIndexes, the separator
            // and background shape.
            TimelineEvent.OrderingType orderingType = timelineEvent.getOrderingType();

            //hide icon and title for the middle and tail items of a group
            if (orderingType == TimelineEvent.OrderingType.MIDDLE || orderingType == TimelineEvent.OrderingType.TAIL) {
                holder.notificationIconTextView.setVisibility(View.GONE);
                holder.notificationTitleTextView.setVisibility(View.GONE);
                // INVISIBLE keeps the icon's space in the layout, unlike the GONE icon text and
                // title.
                holder.notificationIconView.setVisibility(View.INVISIBLE);
            } else {
                holder.notificationIconTextView.setVisibility(View.VISIBLE);
                holder.notificationTitleTextView.setVisibility(View.VISIBLE);
                holder.notificationIconView.setVisibility(View.VISIBLE);
            }

            // A separator appears only below rows that end a group or stand alone, and not in the
            // trailing last-group run.
            if (orderingType == TimelineEvent.OrderingType.TAIL || orderingType == TimelineEvent.OrderingType.UNGROUPED) {
                if (!mLastGroupIndexes.contains(position)) {
                    holder.separatorImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.separatorImageView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.separatorImageView.setVisibility(View.INVISIBLE);
            }

            // Each of the two event-type branches fills these two values; the colour and icon code
            // after them reads both.
            String hexColor = null;
            String icon = null;
            Event event = timelineEvent.getEvent();
            if (event.getType() == Event.Type.NOTIFICATION_RECEIVED) {
                Notification notification = event.getNotification();
                hexColor = notification.getColor();
                icon = notification.getIcon();

                holder.notificationTitleTextView.setText(notification.getAlertText());
                holder.notificationSubtitleTextView.setVisibility(View.GONE);
                holder.timeTextView.setVisibility(View.VISIBLE);

                holder.notificationTextView.setVisibility(View.VISIBLE);
                holder.notificationTextView.setText(notification.getMessage());
                holder.clockImageView.setVisibility(View.VISIBLE);
                holder.timeTextView.setVisibility(View.VISIBLE);
                holder.timeTextView.setText(DateFormatter.formatDateAsTimeAgo(notification.getCreatedAt()));

                //notification state
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.favouriteButton.setVisibility(View.VISIBLE);
                holder.shareTwitter.setVisibility(View.VISIBLE);

                //configure click actions
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimelineEvent timelineEvent = (TimelineEvent) getItem(position);
                        ShareHelper.shareNotificationGeneric(mContext, timelineEvent.getEvent().getNotification(), "timelineScreen");
                    }
                });

                holder.shareTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimelineEvent timelineEvent = (TimelineEvent) getItem(position);
                        ShareHelper.shareNotificationTwitter(mContext, timelineEvent.getEvent().getNotification(), "timelineScreen");
                    }
                });

                // Example: 3 child events show the show-more row with mShowMoreString formatted
                // with 3, and the favourite button's bottom margin drops to 0. Without children
                // the margin is 5 dp and the row is hidden.
                List<TimelineEvent> childEvents = timelineEvent.getChildEvents();
                if (childEvents != null && !childEvents.isEmpty()) {
                    ViewGroup.MarginLayoutParams favouriteMarginLayoutParams = (ViewGroup.MarginLayoutParams) holder.favouriteButton.getLayoutParams();
                    favouriteMarginLayoutParams.bottomMargin = 0;
                    holder.favouriteButton.setLayoutParams(favouriteMarginLayoutParams);
                    holder.showMoreLayout.setVisibility(View.VISIBLE);
                    holder.showMoreTextView.setText(String.format(mShowMoreString, childEvents.size()));
                } else {
                    ViewGroup.MarginLayoutParams favouriteMarginLayoutParams = (ViewGroup.MarginLayoutParams) holder.favouriteButton.getLayoutParams();
                    favouriteMarginLayoutParams.bottomMargin = (int) GraphicUtils.getDpInPixels(5f);
                    holder.favouriteButton.setLayoutParams(favouriteMarginLayoutParams);
                    holder.showMoreLayout.setVisibility(View.GONE);
                }

                // Set in both branches, because a recycled button otherwise keeps the previous
                // row's selection.
                if (notification.getIsFavourited()) {
                    holder.favouriteButton.setSelected(true);
                } else {
                    holder.favouriteButton.setSelected(false);
                }
            } else if (event.getType() == Event.Type.ALERT_CREATED) {
                Alert alert = event.getAlert();
                hexColor = alert.getColor();
                icon = alert.getIcon();

                // Example: the alert-created string followed by a space and the relative time that
                // DateFormatter returns for the alert's creation date.
                String subtitle = mAlertCreatedString + " " + DateFormatter.formatDateAsTimeAgo(alert.getCreatedAt(), true);
                holder.notificationSubtitleTextView.setText(subtitle);
                holder.notificationSubtitleTextView.setVisibility(View.VISIBLE);
                // Alert rows never show the show-more row, even when a recycled view had it
                // visible.
                holder.showMoreLayout.setVisibility(View.GONE);

                //alert state
                holder.notificationTitleTextView.setText(alert.getTitle());
                holder.clockImageView.setVisibility(View.GONE);
                holder.notificationTextView.setVisibility(View.GONE);
                holder.timeTextView.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.GONE);
                holder.favouriteButton.setVisibility(View.GONE);
                holder.shareTwitter.setVisibility(View.GONE);
            }

            //notification image view
            Bitmap bitmap = sCircleBitmapCache.getBitmapOfColor(Color.parseColor(hexColor));
            holder.notificationIconView.setImageBitmap(bitmap);

            //set notification icon
            String packageName = mContext.getPackageName();
            // Resource names cannot contain '-', so an icon such as "arrow-up" is looked up as the
            // string resource "arrow_up". getIdentifier returns 0 when no such resource exists, and
            // the bell icon is shown instead.
            int resourceId = mContext.getResources().getIdentifier(icon.replace("-", "_"), "string", packageName);
            holder.notificationIconTextView.setText(resourceId != 0 ? resourceId : R.string.fa_bell_o);

            //configure the background
            TimelineBackgroundDrawable convertViewBackgroundDrawable = (TimelineBackgroundDrawable) convertView.getBackground();
            // With a single event the row always gets NONE. Otherwise position 0 gets FIRST, a
            // trailing last-group index gets LAST if it is HEAD or UNGROUPED and NONE if not, and
            // every other row gets MIDDLE. Example: 4 events with trailing set {3} and index 3
            // UNGROUPED gives FIRST, MIDDLE, MIDDLE, LAST.
            if (mTimelineEvents.size() > 1) {
                if (position == 0) {
                    convertViewBackgroundDrawable.setOrdering(TimelineBackgroundDrawable.Ordering.FIRST);
                } else if (mLastGroupIndexes.contains(position)) {
                    if (orderingType == TimelineEvent.OrderingType.HEAD ||
                        orderingType == TimelineEvent.OrderingType.UNGROUPED) {
                        convertViewBackgroundDrawable.setOrdering(TimelineBackgroundDrawable.Ordering.LAST);
                    } else {
                        convertViewBackgroundDrawable.setOrdering(TimelineBackgroundDrawable.Ordering.NONE);
                    }
                } else {
                    convertViewBackgroundDrawable.setOrdering(TimelineBackgroundDrawable.Ordering.MIDDLE);
                }
            } else {
                convertViewBackgroundDrawable.setOrdering(TimelineBackgroundDrawable.Ordering.NONE);
            }
        }

        return convertView;
    }

    /**
     * Keeps the child views of one inflated event row. The subtitle, title and text use the app's
     * TextView, while the time uses the platform one.
     */
    private static class TimelineEventViewHolder {
        ImageView notificationIconView;
        TextView notificationSubtitleTextView;
        TextAwesome notificationIconTextView;
        TextView notificationTitleTextView;
        TextView notificationTextView;
        ImageView clockImageView;
        android.widget.TextView timeTextView;
        ImageButton favouriteButton;
        ImageButton shareButton;
        TextAwesome shareTwitter;
        LinearLayout showMoreLayout;
        TextView showMoreTextView;
        ImageView showMoreArrowImageView;
        View separatorImageView;
    }

    /**
     * Called with the favourite button and the state it is about to take, before the button
     * toggles its own selection.
     */
    public interface OnFavouritedListener {
        public void onFavouriteListener(View v, boolean favourited);
    }

    /**
     * Called with the show-more layout that was clicked. Which group it belongs to is left for the
     * listener to work out.
     */
    public interface OnBreakGroupListener {
        public void onBreakGroup(View v);
    }
}
