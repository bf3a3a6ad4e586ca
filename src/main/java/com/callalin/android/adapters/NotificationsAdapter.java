/*
 * Feeds a list view with notification rows and can add one progress row after the last
 * notification. Each row shows the message, a relative creation time, an optional remote image,
 * and favourite and share buttons. The list and the progress flag together decide the row count
 * and each position's row type. getView inflates a row only when no recycled view is given, and
 * keeps that row's child views in a holder stored as its tag. Favourite taps go out through an
 * optional listener, while share taps find their notification from the position each bind writes
 * into the button's tag.
 */
package com.callalin.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.common.AlertCircleBitmapCache;
import com.callalin.android.util.DateFormatter;
import com.callalin.android.util.ShareHelper;
import com.callalin.core.entities.Notification;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NotificationsAdapter extends BaseAdapter {

  private final static int TYPE_NOTIFICATION_ITEM = 0;
  private final static int TYPE_PROGRESS = 1;
  private final static int TYPE_MAX_COUNT = 2;

  private static final AlertCircleBitmapCache sCircleBitmapCache =
      new AlertCircleBitmapCache(Application.getApplication().getApplicationContext(),
          Application.getApplication().getResources().getDimension(R.dimen.notification_image_size));

  private Context mContext;
  private List<Notification> mObjects;

  /**
   * When true and the list is non-empty, getCount reserves one extra position after the last
   * notification, and getItemViewType turns that position into a progress row.
   */
  private boolean mShowProgress = false;
  private boolean mHideTitle = false;

  /**
   * Null means a favourite tap only toggles the button's selected state, with no one notified.
   */
  private OnFavouritedListener mOnFavouritedListener = null;

  public NotificationsAdapter(Context context, List<Notification> notifications) {
    this(context, notifications, false, false);
  }

  public NotificationsAdapter(Context context, List<Notification> notifications,
      boolean showProgress) {
    this(context, notifications, showProgress, false);
  }

  public NotificationsAdapter(Context context, List<Notification> notifications,
      boolean showProgress, boolean hideTitle) {
    mContext = context;
    mObjects = notifications;
    mShowProgress = showProgress;
    mHideTitle = hideTitle;
  }

  /**
   * Replaces the list reference itself, not its contents, then redraws the list.
   */
  public void setNotifications(List<Notification> notifications) {
    mObjects = notifications;
    notifyDataSetChanged();
  }

  public void setOnFavouritedListener(OnFavouritedListener onFavouritedListener) {
    mOnFavouritedListener = onFavouritedListener;
  }

  public OnFavouritedListener getOnFavouritedListener() {
    return mOnFavouritedListener;
  }

  public List<Notification> getNotifications() {
    return mObjects;
  }

  /**
   * Only stores the flag, with no redraw; the row count changes at the next notifyDataSetChanged
   * or redraw, such as the one setNotifications triggers.
   */
  public void setShowProgress(boolean showProgress) {
    mShowProgress = showProgress;
  }

  public boolean getShowProgress() {
    return mShowProgress;
  }

  public void setHideTitle(boolean hideTitle) {
    mHideTitle = hideTitle;
  }

  public boolean getHideTitle() {
    return mHideTitle;
  }

  @Override
  public int getCount() {
    // A null or empty list gives zero rows even with progress on, so the progress row never shows
    // alone; 5 notifications with progress on give 6 rows.
    int count = 0;
    if (mObjects != null && !mObjects.isEmpty()) {
      count = mObjects.size();
      if (mShowProgress) {
        count ++;
      }
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    return mObjects != null ? mObjects.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    // Two view types keep item rows and progress rows in separate recycling pools, so a reused
    // convertView matches the type of its position.
    return TYPE_MAX_COUNT;
  }

  @Override
  public int getItemViewType(int position) {
    // Positions past the last notification are progress rows: with 5 notifications, positions 0 to
    // 4 are items and position 5 is progress; a null list makes every position a progress row.
    return (mObjects != null && position < mObjects.size() ) ?
        TYPE_NOTIFICATION_ITEM
        : TYPE_PROGRESS;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    int type = getItemViewType(position);

    NotificationViewHolder notificationViewHolder = null;

    // Child views are looked up and listeners attached only when a row is first inflated; later
    // binds reuse them through the holder.
    if (convertView == null) {

      LayoutInflater inflater = (LayoutInflater) mContext
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      switch (type) {
        case TYPE_NOTIFICATION_ITEM:

          convertView = inflater.inflate(R.layout.item_notification_info, null);

          notificationViewHolder = new NotificationViewHolder();

          // The show-more section of the shared layout stays hidden in this list.
          convertView.findViewById(R.id.showMoreLayout).setVisibility(View.GONE);

          notificationViewHolder.notificationImage = (ImageView)
              convertView.findViewById(R.id.notificationImage);

          notificationViewHolder.favouriteButton = (ImageButton)
              convertView.findViewById(R.id.favouriteButton);
          notificationViewHolder.shareButton =
              (ImageButton) convertView.findViewById(R.id.shareButton);
          notificationViewHolder.shareTwitterButton =
              (TextView) convertView.findViewById(R.id.shareTwitterButton);
          // Fixed styling is applied once per inflated row, since binding never changes it.
          notificationViewHolder.shareTwitterButton.setTextColor(Color.LTGRAY);

          notificationViewHolder.favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
              // The new state is the opposite of the current selection, and it is read before the
              // toggle below so the listener receives the state the button is about to show.
              boolean isFavourited = !v.isSelected();
              if (mOnFavouritedListener != null) {
                mOnFavouritedListener.onFavouriteListener(v, isFavourited);
              }
              v.setSelected(!v.isSelected());
            }
          });

          notificationViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The position is read from the button's tag, which each bind sets, so a recycled
              // view shares the notification it now shows.
              ShareHelper.shareNotificationGeneric(mContext, (Notification) getItem((Integer) v.getTag()),
                  "alertDetailScreen");
            }
          });

          notificationViewHolder.shareTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              ShareHelper.shareNotificationTwitter(mContext, (Notification) getItem((Integer) v.getTag()),
                  "alertDetailScreen");
            }
          });

          notificationViewHolder.notificationTextView = (com.callalin.android.widget.TextView)
              convertView.findViewById(R.id.notificationText);

          notificationViewHolder.clockImageView =
              (ImageView) convertView.findViewById(R.id.clockImageView);
          notificationViewHolder.clockImageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

          notificationViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);

          // Only item rows get a holder tag; progress rows carry none, and the binding below
          // touches only item rows.
          convertView.setTag(notificationViewHolder);
          break;
        case TYPE_PROGRESS:
          convertView = inflater.inflate(R.layout.item_progress, null);
          break;
      }
    }

    if (type == TYPE_NOTIFICATION_ITEM) {

      // Runs for both new and recycled item rows, so each field below is reset on every bind and
      // overwrites values left over from the previous position.
      notificationViewHolder = (NotificationViewHolder) convertView.getTag();
      // Apply view data

      Notification notification = (Notification) getItem(position);

      notificationViewHolder.notificationTextView.setText(notification.getMessage());
      // Saves the position for the share click handlers set up at inflation.
      notificationViewHolder.shareButton.setTag(position);
      notificationViewHolder.shareTwitterButton.setTag(position);

      notificationViewHolder.timeTextView.setText(DateFormatter.formatDateAsTimeAgo(
          notification.getCreatedAt()));

      String imageUrl = notification.getImageUrl();
      // A null or empty URL hides the image with GONE, so it takes no space in the row.
      if (imageUrl != null && !imageUrl.equals("")) {
        notificationViewHolder.notificationImage.setVisibility(View.VISIBLE);

        // fit() waits until the image view is measured and scales to its size, and centerCrop
        // fills it without distortion. RGB_565 uses two bytes per pixel instead of four, and the
        // two drawables show while loading and on failure.
        Picasso.with(mContext)
            .load(imageUrl)
            .fit()
            .centerCrop()
            .config(Bitmap.Config.RGB_565)
            .placeholder(mContext.getResources().getDrawable(R.drawable.loading_placeholder))
            .error(mContext.getResources().getDrawable(R.drawable.error_placeholder))
            .into(notificationViewHolder.notificationImage);
      } else {
        notificationViewHolder.notificationImage.setVisibility(View.GONE);
      }

      // Both branches set the state explicitly, so a recycled row never keeps the previous
      // notification's favourite mark.
      if (notification.getIsFavourited()) {
        notificationViewHolder.favouriteButton.setSelected(true);
      } else {
        notificationViewHolder.favouriteButton.setSelected(false);
      }
    }

    return convertView;
  }

  /**
   * Caches one item row's child views, so binding needs no repeated findViewById lookups.
   */
  private static class NotificationViewHolder {
    ImageView notificationImage;
    com.callalin.android.widget.TextView notificationTextView;
    TextView timeTextView;
    ImageButton favouriteButton;
    ImageButton shareButton;
    TextView shareTwitterButton;
    ImageView clockImageView;
  }

  /**
   * Receives the tapped favourite button and the state it is switching to.
   */
  public interface OnFavouritedListener {
    public void onFavouriteListener(View view, boolean isFavourited);
  }
}
