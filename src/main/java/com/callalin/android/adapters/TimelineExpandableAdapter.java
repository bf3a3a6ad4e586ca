package com.callalin.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.common.AlertCircleBitmapCache;
import com.callalin.android.drawables.TimelineBackgroundDrawable;
import com.callalin.android.filters.EntityFilter;
import com.callalin.android.filters.OnFilterResultsListener;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.DateFormatter;
import com.callalin.android.util.ShareHelper;
import com.callalin.android.util.ToastHelper;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Event;
import com.callalin.core.entities.Notification;
import com.pixable.pixalytics.core.Pixalytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows events grouped for an expandable list. A run of consecutive notifications with the same
 * alert text forms one group, and each alert forms its own group with no children. Each group
 * keeps a full child list and a short child list, and the list view only sees the short one until
 * "show more" is tapped.
 */
public class TimelineExpandableAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Most children a notification group shows before "show more". The group event itself counts
     * as one of them.
     */
    private static final int SHOW_MORE_EVENTS_LIMIT = 2;

    /**
     * The view type ids must stay within 0 to getGroupTypeCount() - 1 and getChildTypeCount() - 1,
     * which is why they are 0 and 1.
     */
    private static final int ALERT_TYPE = 0;
    private static final int NOTIFICATION_TYPE = 1;

    private Context context;

    /**
     * Holds the unfiltered input. This list object is cleared and refilled in place rather than
     * replaced, because the filter is built once on top of it.
     */
    private List<Event> originalEventsList = new ArrayList<>();
    /**
     * Holds the currently visible events. It starts as a copy of the original list, and
     * publishResults swaps it for the filter output.
     */
    private List<Event> eventsList = new ArrayList<>();
    private List<Event> groupEventsList = new ArrayList<>();

    /**
     * Maps each group to the children actually shown, which is at most SHOW_MORE_EVENTS_LIMIT
     * until that group is expanded through "show more".
     */
    private Map<Event, List<Event>> shortChildEventsMap = new HashMap<>();
    /**
     * Maps each group to all of its children, which the unseen count and the "show more" remainder
     * are taken from.
     */
    private Map<Event, List<Event>> childEventsMap = new HashMap<>();
    /**
     * Marks which events have a favourite request in flight, so repeated taps do not send a second
     * request.
     */
    private Map<Event, Boolean> eventsFavouriteLoadingMap = new HashMap<>();

    private OnFilterResultsListener filteredResultsListener;

    private LayoutInflater inflater;

    /**
     * Built once when the class loads, from the application context, and shared by every adapter
     * instance.
     */
    private static final AlertCircleBitmapCache sCircleBitmapCache = new AlertCircleBitmapCache(Application.getApplication().getApplicationContext(), Application.getApplication().getResources().getDimension(R.dimen.notification_image_size));

    private final IconIdentifierCache iconIdentifierCache;
    private final ColorCache colorCache;

    private final String showMoreText;
    private Filter eventsFilter;


    public void setOnFilteredResultsListener(OnFilterResultsListener filteredResultsListener) {
        this.filteredResultsListener = filteredResultsListener;
    }

    /**
     * Marks the event's favourite request as in flight or finished, then redraws.
     */
    public void setFavouriteEventLoading(Event event, boolean isLoading) {
        this.eventsFavouriteLoadingMap.put(event, isLoading);
        this.notifyDataSetChanged();
    }

    public List<Event> getEvents() {
        return this.eventsList;
    }

    /**
     * Copies the given list into both the original and the visible lists, so the caller's list is
     * not held, and then rebuilds the groups.
     */
    public void setEvents(List<Event> newEventsList) {
        this.originalEventsList.clear();
        this.eventsList.clear();
        this.originalEventsList.addAll(newEventsList);
        this.eventsList.addAll(newEventsList);

        this.computeEvents();
    }

    /**
     * Rebuilds every group structure from eventsList. Any "show more" expansion and any in-flight
     * favourite flags are lost, because every event is reset to not loading.
     */
    private void computeEvents() {
        this.groupEventsList.clear();
        this.childEventsMap.clear();
        this.shortChildEventsMap.clear();
        this.eventsFavouriteLoadingMap.clear();
        this.groupNotifications();
        for (Event e : this.eventsList) {
            this.eventsFavouriteLoadingMap.put(e, false);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns true if the provided child position is the last of it's group.
     *
     * @param groupPosition the position of the group
     * @param childPosition the position of the child in the group
     * @return true if the child is the last element of its group, false otherwise
     */
    public boolean isLastChild(int groupPosition, int childPosition) {
        // Compares against the short child count, so before expansion the "last" child is the last
        // one shown and not the last one in the group.
        return this.getChildrenCount(groupPosition) - 1 == childPosition;
    }

    public boolean isLastGroup(int groupPosition) {
        return this.getGroupCount() - 1 == groupPosition;
    }

    /**
     * Counts unseen events over the full child list, so the badge includes children hidden behind
     * "show more". The group must be in childEventsMap.
     */
    public int getNumOfUnseenEvents(int groupPosition) {
        int unSeenCount = 0;
        Event group = (Event) this.getGroup(groupPosition);

        List<Event> events = this.childEventsMap.get(group);
        for (Event child : events) {
            if (child.getUnseen()) {
                unSeenCount++;
            }
        }
        return unSeenCount;
    }

    /**
     * Clears the unseen flag on notification events off the main thread and reports each of them
     * to HooksCore. Events of other types are skipped.
     */
    public void markEventsAsSeen(final List<Event> eventsToMarkAsSeen, final UnseenEventsCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                boolean changedData = false;
                for (Event e : eventsToMarkAsSeen) {
                    if (e.getType().equals(Event.Type.NOTIFICATION_RECEIVED)) {
                        if (e.getUnseen()) {
                            e.setUnseen(false);

                            HooksCore.getInstance().unseenEntity(e.getNotification(), false, null);
                            changedData = true;
                        }
                    }
                }
                return changedData;
            }

            // Runs on the main thread, so redrawing the list here is allowed. The callback runs
            // even when nothing changed.
            @Override
            protected void onPostExecute(Boolean changedData) {
                super.onPostExecute(changedData);
                if (changedData) {
                    notifyDataSetChanged();
                }
                if (callback != null) {
                    callback.done();
                }
            }
        }.execute();
    }

    /**
     * Changes only the local flag and redraws, without reporting anything to HooksCore.
     */
    public void markEventAsSeen(int groupPosition, int childPosition) {
        Event event = (Event) this.getChild(groupPosition, childPosition);
        event.setUnseen(false);

        this.notifyDataSetChanged();
    }

    /**
     * Returns an integer indicating the type of object the group at the specified position is.
     * All groups of the same type must return the same id. Two groups are of the same type if every
     * child in the first group could be displayed (literally,
     * plugged into getGroupView(int, boolean, View, ViewGroup)) as a child of the second, and vice versa.
     */
    @Override
    public int getGroupType(int groupPosition) {
        Event event = (Event) this.getGroup(groupPosition);
        // Event types other than notifications and alerts give -1, and for those getGroupView and
        // getChildView hand back convertView without binding it.
        return event.getType().equals(Event.Type.NOTIFICATION_RECEIVED) ? NOTIFICATION_TYPE : (event.getType().equals(Event.Type.ALERT_CREATED) ? ALERT_TYPE : -1);
    }

    /**
     * Returns the number of group types in this adapter.
     */
    @Override
    public int getGroupTypeCount() {
        // Two types, matching ALERT_TYPE and NOTIFICATION_TYPE.
        return 2;
    }

    /**
     * Returns an integer indicating the type of object the child at the specified position is.
     * All children of the same type must return the same id. Two children are of the same type if
     * they could be displayed (literally, plugged into getChildView(int, int, boolean, View, ViewGroup))
     * in the same child view.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Event event = (Event) this.getChild(groupPosition, childPosition);
        // Uses the same mapping as getGroupType.
        return event.getType().equals(Event.Type.NOTIFICATION_RECEIVED) ? NOTIFICATION_TYPE : (event.getType().equals(Event.Type.ALERT_CREATED) ? ALERT_TYPE : -1);
    }

    /**
     * Returns the number of child types in this adapter.
     */
    @Override
    public int getChildTypeCount() {
        return 2;
    }

    private class EventViewHolder {

    }

    private class AlertViewHolder extends EventViewHolder {
        ImageView alertIconView;
        TextView alertIconText;
        TextView alertTitleText;
        TextView alertSubtitleText;
        View emptyView;
    }

    private class NotificationGroupViewHolder extends EventViewHolder {
        ImageView notificationIconView;
        TextView notificationIconText;
        TextView notificationTitleText;
        TextView subtitleTextView;
        TextView numUnseenTextView;
        View badgeView;
        View emptyView;
    }

    private class NotificationViewHolder extends EventViewHolder {
        TextView notificationText;
        ImageView notificationImage;
        ImageButton shareButton;
        TextView shareTwitterButton;
        ImageButton favouriteButton;
        View favouriteLoading;
        TextView timeTextView;
        ImageView clockImageView;
        View separatorImageView;
        View showMoreLayout;
    }

    public interface UnseenEventsCallback {
        void done();
    }

    public TimelineExpandableAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.iconIdentifierCache = new IconIdentifierCache(context);
        this.colorCache = new ColorCache();
        this.showMoreText = context.getResources().getString(R.string.show_more);
    }

    /**
     * Gets the number of groups.
     *
     * @return the number of groups
     */
    @Override
    public int getGroupCount() {
        return this.groupEventsList.size();
    }

    /**
     * Gets the number of events in a specified group.
     *
     * @param groupPosition the position of the group for which the children count should be returned
     * @return the children count in the specified group
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts from the short map, so a collapsed group of 5 reports 2 children.
        return this.shortChildEventsMap.get(this.getGroup(groupPosition)).size();
    }

    /**
     * Gets the data associated with the given group.
     *
     * @param groupPosition the position of the group
     * @return the data child for the specified group
     */
    @Override
    public Object getGroup(int groupPosition) {
        return this.groupEventsList.get(groupPosition);
    }

    /**
     * Gets the data associated with the given child within the given group.
     *
     * @param groupPosition the position of the group that the child resides in
     * @param childPosition the position of the child with respect to other
     *                      children in the group
     * @return the data of the child
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.shortChildEventsMap.get(this.getGroup(groupPosition)).get(childPosition);
    }

    /**
     * Gets the ID for the group at the given position.
     *
     * @param groupPosition groupPosition the position of the group for which the ID is wanted
     * @return the ID associated with the group
     */
    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions and change when the data changes, which is why hasStableIds returns
        // false.
        return groupPosition;
    }

    /**
     * Gets the ID for the given child within the given group.
     *
     * @param groupPosition groupPosition the position of the group that contains the child
     * @param childPosition childPosition the position of the child within the group for which
     *                      the ID is wanted
     * @return the ID associated with the child
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Indicates whether the child and group IDs are stable across changes to the
     * underlying data.
     *
     * @return whether or not the same ID always refers to the same object
     * @see Adapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Gets a View that displays the given group.
     *
     * @param groupPosition the position of the group for which the View is returned
     * @param isExpanded    whether the group is expanded or collapsed
     * @param convertView   the old view to reuse, if possible. You should check
     *                      that this view is non-null and of an appropriate type before
     *                      using. If it is not possible to convert this view to display
     *                      the correct data, this method can create a new view.
     * @param parent        the parent that this view will eventually be attached to
     * @return the View corresponding to the group at the specified position
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Recycled views are assumed to match the group type. This is safe because the list only
        // hands back views of the same type.
        EventViewHolder eventViewHolder = null;
        switch (this.getGroupType(groupPosition)) {
            case ALERT_TYPE:
                if (convertView == null) {
                    // Alert groups and notification groups share one layout. Their holders differ
                    // in which views they fill.
                    convertView = this.inflater.inflate(R.layout.item_notification_group, null);

                    eventViewHolder = new AlertViewHolder();
                    ((AlertViewHolder) eventViewHolder).alertIconView = (ImageView) convertView.findViewById(R.id.notificationIconView);
                    ((AlertViewHolder) eventViewHolder).alertIconText = (TextView) convertView.findViewById(R.id.notificationIconText);
                    ((AlertViewHolder) eventViewHolder).alertTitleText = (TextView) convertView.findViewById(R.id.notificationTitleText);
                    ((AlertViewHolder) eventViewHolder).alertSubtitleText = (TextView) convertView.findViewById(R.id.subtitleTextView);
                    ((AlertViewHolder) eventViewHolder).emptyView = convertView.findViewById(R.id.emptyView);
                    // Each row gets its own background drawable, so its ordering can be set for
                    // each bind through getBackground().
                    convertView.setBackground(new TimelineBackgroundDrawable(this.context.getResources()));

                    convertView.setTag(eventViewHolder);
                } else {
                    eventViewHolder = (AlertViewHolder) convertView.getTag();
                }
                this.configureGroupByEventType(groupPosition, (Event) this.getGroup(groupPosition), (TimelineBackgroundDrawable) convertView.getBackground(), eventViewHolder);
                break;
            case NOTIFICATION_TYPE:
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.item_notification_group, null);

                    eventViewHolder = new NotificationGroupViewHolder();
                    ((NotificationGroupViewHolder) eventViewHolder).notificationIconView = (ImageView) convertView.findViewById(R.id.notificationIconView);
                    ((NotificationGroupViewHolder) eventViewHolder).notificationIconText = (TextView) convertView.findViewById(R.id.notificationIconText);
                    ((NotificationGroupViewHolder) eventViewHolder).notificationTitleText = (TextView) convertView.findViewById(R.id.notificationTitleText);
                    ((NotificationGroupViewHolder) eventViewHolder).subtitleTextView = (TextView) convertView.findViewById(R.id.subtitleTextView);
                    ((NotificationGroupViewHolder) eventViewHolder).badgeView = convertView.findViewById(R.id.notification_badge_unseen);
                    ((NotificationGroupViewHolder) eventViewHolder).numUnseenTextView = (TextView) convertView.findViewById(R.id.notification_badge_number_unseen);
                    ((NotificationGroupViewHolder) eventViewHolder).emptyView = convertView.findViewById(R.id.emptyView);
                    convertView.setBackground(new TimelineBackgroundDrawable(this.context.getResources()));

                    convertView.setTag(eventViewHolder);
                } else {
                    eventViewHolder = (NotificationGroupViewHolder) convertView.getTag();
                }

                this.configureGroupByEventType(groupPosition, (Event) this.getGroup(groupPosition), (TimelineBackgroundDrawable) convertView.getBackground(), eventViewHolder);
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Gets a View that displays the data for the given child within the given group.
     *
     * @param groupPosition the position of the group that contains the child
     * @param childPosition the position of the child (for which the View is
     *                      returned) within the group
     * @param isLastChild   Whether the child is the last child within the group
     * @param convertView   the old view to reuse, if possible. You should check
     *                      that this view is non-null and of an appropriate type before
     *                      using. If it is not possible to convert this view to display
     *                      the correct data, this method can create a new view.
     * @param parent        the parent that this view will eventually be attached to
     * @return the View corresponding to the child at the specified position
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        EventViewHolder eventViewHolder = null;
        // Switches on the group type. Alert groups always have empty child lists, so their child
        // branch is not reached for data built by groupNotifications.
        switch (this.getGroupType(groupPosition)) {
            case ALERT_TYPE:
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.item_notification_group, null);

                    eventViewHolder = new AlertViewHolder();
                    ((AlertViewHolder) eventViewHolder).alertIconView = (ImageView) convertView.findViewById(R.id.notificationIconView);
                    ((AlertViewHolder) eventViewHolder).alertIconText = (TextView) convertView.findViewById(R.id.notificationIconText);
                    ((AlertViewHolder) eventViewHolder).alertTitleText = (TextView) convertView.findViewById(R.id.notificationTitleText);
                    ((AlertViewHolder) eventViewHolder).alertSubtitleText = (TextView) convertView.findViewById(R.id.subtitleTextView);
                    convertView.setBackground(new TimelineBackgroundDrawable(this.context.getResources()));

                    convertView.setTag(eventViewHolder);
                } else {
                    eventViewHolder = (AlertViewHolder) convertView.getTag();
                }
                this.configureGroupByEventType(groupPosition, (Event) this.getGroup(groupPosition), (TimelineBackgroundDrawable) convertView.getBackground(), eventViewHolder);
                break;
            case NOTIFICATION_TYPE:
                if (convertView == null) {
                    // Notification children use their own layout, unlike the groups.
                    convertView = this.inflater.inflate(R.layout.item_notification, null);

                    eventViewHolder = new NotificationViewHolder();
                    ((NotificationViewHolder) eventViewHolder).notificationText = (TextView) convertView.findViewById(R.id.notificationText);
                    ((NotificationViewHolder) eventViewHolder).notificationImage = (ImageView) convertView.findViewById(R.id.notificationImage);
                    ((NotificationViewHolder) eventViewHolder).favouriteButton = (ImageButton) convertView.findViewById(R.id.favouriteButton);
                    ((NotificationViewHolder) eventViewHolder).favouriteLoading = convertView.findViewById(R.id.favouriteLoading);
                    ((NotificationViewHolder) eventViewHolder).shareButton = (ImageButton) convertView.findViewById(R.id.shareButton);
                    ((NotificationViewHolder) eventViewHolder).shareTwitterButton = (TextView) convertView.findViewById(R.id.shareTwitterButton);
                    ((NotificationViewHolder) eventViewHolder).shareTwitterButton.setTextColor(Color.LTGRAY);
                    ((NotificationViewHolder) eventViewHolder).clockImageView = (ImageView) convertView.findViewById(R.id.clockImageView);
                    ((NotificationViewHolder) eventViewHolder).timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                    ((NotificationViewHolder) eventViewHolder).separatorImageView = convertView.findViewById(R.id.separatorImageView);
                    ((NotificationViewHolder) eventViewHolder).showMoreLayout = convertView.findViewById(R.id.showMoreLayout);
                    convertView.setBackground(new TimelineBackgroundDrawable(this.context.getResources()));

                    convertView.setTag(eventViewHolder);
                } else {
                    eventViewHolder = (NotificationViewHolder) convertView.getTag();
                }

                this.configureChildByEventType(groupPosition, childPosition, (Event) this.getChild(groupPosition, childPosition), (TimelineBackgroundDrawable) convertView.getBackground(), eventViewHolder);
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Whether the child at the specified position is selectable.
     *
     * @param groupPosition the position of the group that contains the child
     * @param childPosition the position of the child within the group
     * @return whether the child is selectable
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Binds the group row: the coloured circle, the icon glyph, the title, the unseen badge and
     * the timeline connector position.
     */
    private void configureGroupByEventType(int groupPosition, final Event event, TimelineBackgroundDrawable tb, EventViewHolder eventViewHolder) {
        switch (event.getType()) {
            case NOTIFICATION_RECEIVED:
                final Notification notification = event.getNotification();
                NotificationGroupViewHolder notificationGroupViewHolder = (NotificationGroupViewHolder) eventViewHolder;
                Bitmap notificationBitmap = sCircleBitmapCache.getBitmapOfColor(this.colorCache.getColor(notification.getColor()));
                notificationGroupViewHolder.notificationIconView.setImageBitmap(notificationBitmap);
                // Resource names cannot contain '-', so the icon name is rewritten before the
                // lookup, for example "bell-ring" becomes "bell_ring". An unknown name shows the
                // bell icon.
                int notificationIconId = this.iconIdentifierCache.getIconResId(notification.getIcon().replace("-", "_"));
                notificationGroupViewHolder.notificationIconText.setText(notificationIconId != 0 ? notificationIconId : R.string.fa_bell_o);
                notificationGroupViewHolder.notificationTitleText.setText(notification.getAlertText());

                // Alert groups hide this view, so each bind sets it again for the recycled row.
                notificationGroupViewHolder.emptyView.setVisibility(View.VISIBLE);

                int unseenEvents = this.getNumOfUnseenEvents(groupPosition);
                if (unseenEvents > 0) {
                    notificationGroupViewHolder.badgeView.setVisibility(View.VISIBLE);
                    // One unseen event shows the badge with no number. Two or more show the count.
                    if (unseenEvents > 1) {
                        notificationGroupViewHolder.numUnseenTextView.setText("" + unseenEvents);
                    } else {
                        notificationGroupViewHolder.numUnseenTextView.setText("");
                    }
                } else {
                    notificationGroupViewHolder.badgeView.setVisibility(View.GONE);
                }

                // A single group sits at position 0 and gets FIRST, not LAST.
                if (groupPosition == 0) {
                    tb.setOrdering(TimelineBackgroundDrawable.Ordering.FIRST);
                } else if ((groupPosition > 0) && (!this.isLastGroup(groupPosition))) {
                    tb.setOrdering(TimelineBackgroundDrawable.Ordering.MIDDLE);
                } else {
                    tb.setOrdering(TimelineBackgroundDrawable.Ordering.LAST);
                }
                notificationGroupViewHolder.subtitleTextView.setVisibility(View.GONE);
                break;
            case ALERT_CREATED:
                final Alert alert = event.getAlert();
                AlertViewHolder alertViewHolder = (AlertViewHolder) eventViewHolder;
                Bitmap alertBitmap = sCircleBitmapCache.getBitmapOfColor(this.colorCache.getColor(alert.getColor()));
                alertViewHolder.alertIconView.setImageBitmap(alertBitmap);
                int alertIconId = this.iconIdentifierCache.getIconResId(alert.getIcon().replace("-", "_"));
                alertViewHolder.alertIconText.setText(alertIconId != 0 ? alertIconId : R.string.fa_bell_o);
                alertViewHolder.alertTitleText.setText(alert.getTitle());
                alertViewHolder.alertSubtitleText.setText(this.context.getString(R.string.alert_created) + " " + DateFormatter.formatDateAsTimeAgo(alert.getCreatedAt(), true));
                alertViewHolder.alertSubtitleText.setTextColor(Color.LTGRAY);
                alertViewHolder.alertSubtitleText.setVisibility(View.VISIBLE);

                // Alert groups have no children below them, so the empty spacer is hidden.
                alertViewHolder.emptyView.setVisibility(View.GONE);
                if (groupPosition == 0) {
                    tb.setOrdering(TimelineBackgroundDrawable.Ordering.FIRST);
                } else if ((groupPosition > 0) && (!this.isLastGroup(groupPosition))) {
                    tb.setOrdering(TimelineBackgroundDrawable.Ordering.MIDDLE);
                } else {
                    tb.setOrdering(TimelineBackgroundDrawable.Ordering.LAST);
                }
                break;
            default:
                break; // do nothing
        }
    }

    /**
     * Binds one notification child: its text, image, time, "show more" row, separator and
     * favourite and share buttons. Listeners are set again on every bind, so each one captures the
     * current event and positions.
     */
    private void configureChildByEventType(final int groupPosition, final int childPosition, final Event event, TimelineBackgroundDrawable tb, EventViewHolder eventViewHolder) {
        switch (event.getType()) {
            case NOTIFICATION_RECEIVED:
                final Notification notification = event.getNotification();
                final NotificationViewHolder notificationViewHolder = (NotificationViewHolder) eventViewHolder;

                // Children of the last group get no connector below them. Children of other groups
                // continue the line.
                if (this.isLastGroup(groupPosition)) {
                    tb.setOrdering(TimelineBackgroundDrawable.Ordering.NONE);
                } else {
                    tb.setOrdering(TimelineBackgroundDrawable.Ordering.MIDDLE);
                }

                notificationViewHolder.notificationText.setText(notification.getMessage());
                String imageUrl = notification.getImageUrl();
                // A null or empty URL hides the image. Otherwise the recycled view is made visible
                // again.
                if (imageUrl != null && !imageUrl.equals("")) {
                    notificationViewHolder.notificationImage.setVisibility(View.VISIBLE);
                    // RGB_565 drops the alpha channel and uses half the memory of ARGB_8888. fit()
                    // waits until the ImageView has been measured.
                    Picasso.with(this.context)
                            .load(imageUrl)
                            .fit()
                            .centerCrop()
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(this.context.getResources().getDrawable(R.drawable.loading_placeholder))
                            .error(this.context.getResources().getDrawable(R.drawable.error_placeholder))
                            .into(notificationViewHolder.notificationImage);
                } else {
                    notificationViewHolder.notificationImage.setVisibility(View.GONE);
                }
                notificationViewHolder.timeTextView.setText(DateFormatter.formatDateAsTimeAgo(notification.getCreatedAt()));

                // Only the last shown child carries the "show more" row and a visible separator.
                if (this.isLastChild(groupPosition, childPosition)) {
                    // Hidden remainder, the full count minus the shown count. For example 5 - 2 =
                    // 3 gives "show more (3)", and after expansion 5 - 5 = 0 hides the row.
                    int moreEventsCount = this.childEventsMap.get(this.getGroup(groupPosition)).size() - this.getChildrenCount(groupPosition);
                    if (moreEventsCount > 0) {
                        notificationViewHolder.showMoreLayout.setVisibility(View.VISIBLE);
                        ((TextView) notificationViewHolder.showMoreLayout.findViewById(R.id.showMoreTextView)).setText(String.format(this.showMoreText, moreEventsCount));
                        notificationViewHolder.showMoreLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Event eventGroup = (Event) TimelineExpandableAdapter.this.getGroup(groupPosition);

                                // Expands the group by pointing the short list at the full list,
                                // until computeEvents rebuilds the groups.
                                shortChildEventsMap.put(eventGroup, childEventsMap.get(eventGroup));
                                TimelineExpandableAdapter.this.notifyDataSetChanged();
                            }
                        });
                    } else {
                        notificationViewHolder.showMoreLayout.setVisibility(View.GONE);
                    }
                    notificationViewHolder.separatorImageView.setVisibility(View.VISIBLE);
                } else {
                    notificationViewHolder.showMoreLayout.setVisibility(View.GONE);
                    // INVISIBLE rather than GONE, so the row keeps its height.
                    notificationViewHolder.separatorImageView.setVisibility(View.INVISIBLE);
                }

                if (notification != null) {
                    notificationViewHolder.favouriteButton.setSelected(notification.getIsFavourited());
                }

                notificationViewHolder.favouriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The event must be in eventsFavouriteLoadingMap, which computeEvents
                        // fills for every visible event. A true value means a request is already
                        // running.
                        if (notification != null && !TimelineExpandableAdapter.this.eventsFavouriteLoadingMap.get(event)) {
                            TimelineExpandableAdapter.this.setFavouriteEventLoading(event, true);

                            notificationViewHolder.favouriteButton.setVisibility(View.GONE);
                            notificationViewHolder.favouriteLoading.setVisibility(View.VISIBLE);

                            // The target state is fixed now, so each callback can apply it or roll
                            // it back.
                            final boolean newFavouriteState = !notification.getIsFavourited();

                            if (newFavouriteState) {
                                HooksCore.getInstance().favouriteNotification(event.getNotification().getIdentifier(), new HooksCore.InteractionCallback() {
                                    @Override
                                    public void onInteractionCompletion(Object[] results) {
                                        TimelineExpandableAdapter.this.onUpdatedEventFavouriteState(event, newFavouriteState, notificationViewHolder);
                                    }

                                    @Override
                                    public void onInteractionException(Exception exception) {
                                        // On failure, the state from before the tap is restored
                                        // and a toast is shown.
                                        TimelineExpandableAdapter.this.onUpdatedEventFavouriteState(event, !newFavouriteState, notificationViewHolder);
                                        ToastHelper.buildToast(TimelineExpandableAdapter.this.context, R.string.timeline_favourite_error).show();
                                    }
                                }, "timelineScreen");
                            } else {
                                HooksCore.getInstance().unfavouriteNotification(event.getNotification().getIdentifier(), new HooksCore.InteractionCallback() {
                                    @Override
                                    public void onInteractionCompletion(Object[] results) {
                                        TimelineExpandableAdapter.this.onUpdatedEventFavouriteState(event, newFavouriteState, notificationViewHolder);
                                    }

                                    @Override
                                    public void onInteractionException(Exception exception) {
                                        TimelineExpandableAdapter.this.onUpdatedEventFavouriteState(event, !newFavouriteState, notificationViewHolder);
                                        ToastHelper.buildToast(TimelineExpandableAdapter.this.context, R.string.timeline_favourite_error).show();
                                    }
                                }, "timelineScreen");
                            }
                        }
                    }
                });

                notificationViewHolder.shareTwitterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notification != null) {
                            ShareHelper.shareNotificationTwitter(context, notification, "timelineScreen");
                        }
                    }
                });

                notificationViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (notification != null) {
                            ShareHelper.shareNotificationGeneric(context, notification, "timelineScreen");
                        }
                    }
                });
                break;
            default:
                break; // do nothing
        }
    }

    /**
     * Clears the loading flag, stores the new state on the notification, and puts the button back
     * in place of the spinner.
     */
    private void onUpdatedEventFavouriteState(Event event, boolean favouriteState, NotificationViewHolder viewHolder) {
        setFavouriteEventLoading(event, false);
        event.getNotification().setIsFavourited(favouriteState);

        viewHolder.favouriteButton.setVisibility(View.VISIBLE);
        viewHolder.favouriteLoading.setVisibility(View.GONE);
    }

    /**
     * Walks eventsList in order. A notification joins the current group when the current group is
     * a notification with the same alert text, ignoring case. Otherwise it starts a new group that
     * holds itself as the first child. An alert always starts a group with no children. Other
     * event types are skipped. For example N(a), N(a), N(a), A, N(a) gives the groups N1 [N1, N2 |
     * full N1, N2, N3], A [], and N5 [N5].
     */
    private void groupNotifications() {
        if (this.eventsList != null && !this.eventsList.isEmpty()) {
            // Seeded with the first event, so the first matching notification lands in the branch
            // that creates the group.
            Event groupEvent = this.eventsList.get(0);
            for (Event actualEvent : this.eventsList) {
                if (actualEvent.getType().equals(Event.Type.NOTIFICATION_RECEIVED)) {
                    if (groupEvent.getType().equals(actualEvent.getType()) && (actualEvent.getNotification().getAlertText().equalsIgnoreCase(groupEvent.getNotification().getAlertText()))) {
                        if (this.childEventsMap.containsKey(groupEvent)) {
                            this.childEventsMap.get(groupEvent).add(actualEvent);
                            // The full list takes every match, but the short list stops at
                            // SHOW_MORE_EVENTS_LIMIT.
                            if (this.shortChildEventsMap.get(groupEvent).size() < SHOW_MORE_EVENTS_LIMIT) {
                                this.shortChildEventsMap.get(groupEvent).add(actualEvent);
                            }
                        } else {
                            this.groupEventsList.add(groupEvent);
                            // Separate list copies, so expanding one map never changes the other.
                            this.childEventsMap.put(groupEvent, new ArrayList<Event>(Arrays.asList(groupEvent)));
                            this.shortChildEventsMap.put(groupEvent, new ArrayList<Event>(Arrays.asList(groupEvent)));
                        }
                    } else {
                        groupEvent = actualEvent;
                        this.groupEventsList.add(groupEvent);
                        this.childEventsMap.put(groupEvent, new ArrayList<Event>(Arrays.asList(groupEvent)));
                        this.shortChildEventsMap.put(groupEvent, new ArrayList<Event>(Arrays.asList(groupEvent)));
                    }
                } else if (actualEvent.getType().equals(Event.Type.ALERT_CREATED)) {
                    groupEvent = actualEvent;
                    this.groupEventsList.add(groupEvent);
                    this.childEventsMap.put(groupEvent, new ArrayList<Event>());
                    this.shortChildEventsMap.put(groupEvent, new ArrayList<Event>());
                }
            }
        }
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so it keeps filtering originalEventsList, which setEvents
        // refills in place.
        if (eventsFilter == null) {
            eventsFilter = new EntityFilter(originalEventsList) {
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the visible list with the filter output and rebuilds the groups. A
                    // listener must be set before filtering, because it is called without a null
                    // check.
                    eventsList = (List<Event>) results.values;
                    computeEvents();
                    filteredResultsListener.onComputedFilterResults();

                    // Empty results for a non-empty query are tracked. This requires the context
                    // to be an Activity, because it is cast to one.
                    if (eventsList.isEmpty() && constraint != null && !constraint.equals("")) {
                        Pixalytics.get().trackEvent(context, new com.pixable.pixalytics.core.Event.Builder()
                                        .name("emptySearchResultsQuery")
                                        .property("search_query", constraint.toString())
                                        .property("referrer", ((Activity) context).getClass().getSimpleName()).build(),
                                TrackingPlatform.FLURRY.getId());
                    }
                }
            };
        }

        return eventsFilter;
    }

    /**
     * Caches resource ids looked up by name, because getIdentifier is a slow reflective lookup. A
     * missing name yields 0, and that 0 is cached too.
     */
    private class IconIdentifierCache {
        private final String packageName;
        private final Resources resources;
        private Context context;

        private Map<String, Integer> cache;

        IconIdentifierCache(Context context) {
            this.cache = new HashMap<String, Integer>();
            this.context = context;
            this.packageName = this.context.getPackageName();
            this.resources = this.context.getResources();
        }

        int getIconResId(String id) {
            int identifierInteger;

            if (this.cache.containsKey(id)) {
                identifierInteger = this.cache.get(id);
            } else {
                identifierInteger = this.resources.getIdentifier(id, "string", this.packageName);
                this.cache.put(id, identifierInteger);
            }

            return identifierInteger;
        }
    }

    /**
     * Caches parsed colour strings. Color.parseColor throws IllegalArgumentException on unknown
     * formats, and a failed parse is never cached.
     */
    private class ColorCache {

        private Map<String, Integer> cache;

        ColorCache() {
            this.cache = new HashMap<String, Integer>();
        }

        int getColor(String color) {
            int parsedColor;

            if (this.cache.containsKey(color)) {
                parsedColor = this.cache.get(color);
            } else {
                parsedColor = Color.parseColor(color);
                this.cache.put(color, parsedColor);
            }

            return parsedColor;
        }
    }
}
