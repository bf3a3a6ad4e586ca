package com.callalin.android.activity.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.common.AlertCircleBitmapCache;
import com.callalin.android.pushes.PushFactory;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.DateFormatter;
import com.callalin.android.util.FontHelper;
import com.callalin.android.util.SearchAlertHelper;
import com.callalin.android.util.ShareHelper;
import com.callalin.android.util.ToastHelper;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Notification;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;
import com.squareup.picasso.Picasso;

import thirdparty.fontawesome.TextAwesome;

import timber.log.Timber;

/**
 * Shows one notification: its alert, message, image and time, with buttons to open its link, share
 * it and favourite it. Opened in share mode (from a push's share button) it dismisses the push and
 * offers the notification for sharing straight away.
 */
public class NotificationViewerActivity extends Activity {

    private static final String EXTRA_NOTIFICATION = "notification";
    private static final String EXTRA_REFERRER = "referrer";
    private static final String EXTRA_SHARE_MODE = "share_mode";
    private static final String EXTRA_PUSH_EXTRAS = "push_extras";

    private static final String BUNDLE_IS_FAVOURITED = "is_favourited";

    private static final String REFERRER = "notificationViewerScreen";

    /**
     * This cache is shared by every viewer. It is built from the application context when the
     * class loads, so each colour's circle is drawn once for all screens.
     */
    private static final AlertCircleBitmapCache sCircleBitmapCache = new AlertCircleBitmapCache(
            Application.getApplication().getApplicationContext(),
            Application.getApplication().getResources().getDimension(R.dimen.notification_image_size));

    private Notification mNotification;
    private String mReferrer;
    private ImageButton mFavouriteButton;

    public static void startActivity(Context context, Notification notification, String referrer) {
        context.startActivity(getStartActivityIntent(context, notification, referrer));
    }

    public static Intent getStartActivityIntent(Context context, Notification notification, String referrer) {
        Intent intent = new Intent(context, NotificationViewerActivity.class);
        // The cast picks the Parcelable overload of putExtra, which getParcelableExtra in onCreate
        // expects.
        intent.putExtra(EXTRA_NOTIFICATION, (Parcelable) notification);
        intent.putExtra(EXTRA_REFERRER, referrer);
        return intent;
    }

    /**
     * Opens the notification and offers it for sharing at once; the push's extras let the screen
     * dismiss the push it was opened from.
     */
    public static Intent getShareModeIntent(Context context, Bundle pushExtras, Notification notification) {
        // Every share-mode open reports "pushNotificationButton" as its referrer.
        Intent intent = getStartActivityIntent(context, notification, "pushNotificationButton");
        intent.putExtra(EXTRA_SHARE_MODE, true);
        intent.putExtra(EXTRA_PUSH_EXTRAS, pushExtras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_viewer);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mNotification = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
        mReferrer = getIntent().getStringExtra(EXTRA_REFERRER);
        // The intent still holds the notification as it was at launch. A favourite toggled since
        // then must come from the saved state, or it would be lost on recreation.
        if (savedInstanceState != null) {
            mNotification.setIsFavourited(savedInstanceState.getBoolean(BUNDLE_IS_FAVOURITED));
        }
        setTitle(mNotification.getAlertText());

        configureAlert();

        ((TextView) findViewById(R.id.notificationViewerMessage)).setText(mNotification.getMessage());
        ((TextView) findViewById(R.id.notificationViewerTime)).setText(
                DateFormatter.formatDateAsTimeAgo(mNotification.getCreatedAt()));

        ImageView image = (ImageView) findViewById(R.id.notificationViewerImage);
        String imageUrl = mNotification.getImageUrl();
        if (imageUrl != null && !imageUrl.equals("")) {
            image.setVisibility(View.VISIBLE);
            Picasso.with(this)
                    .load(imageUrl)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.loading_placeholder)
                    .error(R.drawable.error_placeholder)
                    .into(image);
        } else {
            image.setVisibility(View.GONE);
        }

        Button openLinkButton = (Button) findViewById(R.id.notificationViewerOpenLinkButton);
        final String link = getLink();
        if (link != null) {
            openLinkButton.setVisibility(View.VISIBLE);
            openLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(link);
                }
            });
        } else {
            openLinkButton.setVisibility(View.GONE);
        }

        findViewById(R.id.notificationViewerShareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.shareNotificationGeneric(NotificationViewerActivity.this, mNotification, REFERRER);
            }
        });

        mFavouriteButton = (ImageButton) findViewById(R.id.notificationViewerFavouriteButton);
        mFavouriteButton.setSelected(mNotification.getIsFavourited());
        mFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavourite();
            }
        });

        // Tracking and share mode run only on a fresh start. A rotation then neither counts a
        // second open nor dismisses and shares again.
        if (savedInstanceState == null) {
            Pixalytics.get().trackEvent(this, new Event.Builder()
                            .name("didOpenNotification")
                            .property("referrer", mReferrer)
                            .property("notification_id", mNotification.getIdentifier())
                            .property("notification_message", mNotification.getMessage())
                            .property("alert_id", mNotification.getAlertIdentifier())
                            .property("alert_title", mNotification.getAlertText())
                            .property("category_id", mNotification.getCategoryIdentifier())
                            .property("category_text", mNotification.getCategoryText())
                            .build(),
                    TrackingPlatform.FLURRY.getId());

            if (getIntent().getBooleanExtra(EXTRA_SHARE_MODE, false)) {
                // The push is dismissed before the share chooser opens.
                dismissPush();
                // This share reports the launch referrer, while the share button always reports
                // REFERRER.
                ShareHelper.shareNotificationGeneric(this, mNotification, mReferrer);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_IS_FAVOURITED, mNotification.getIsFavourited());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the notification's alert; a tap opens the alert's detail.
     */
    private void configureAlert() {
        int color;
        try {
            // A colour that fails to parse, for any reason, falls back to the primary colour
            // instead of ending onCreate.
            color = Color.parseColor(mNotification.getColor());
        } catch (Exception e) {
            color = getResources().getColor(R.color.hooks_primary_color);
        }
        Bitmap circle = sCircleBitmapCache.getBitmapOfColor(color);
        ((ImageView) findViewById(R.id.notificationViewerAlertIcon)).setImageBitmap(circle);
        // With no icon, the icon text is left as the layout has it.
        if (mNotification.getIcon() != null) {
            FontHelper.setFontAwesomeIcon(this, (TextAwesome) findViewById(R.id.notificationViewerAlertIconText),
                    mNotification.getIcon(), getPackageName());
        }
        ((TextView) findViewById(R.id.notificationViewerAlertTitle)).setText(mNotification.getAlertText());

        findViewById(R.id.notificationViewerAlert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchAlertHelper.searchAlert(mNotification.getAlertText(), new SearchAlertHelper.SearchAlertCallback() {
                    @Override
                    public void onSearchSuccess(Alert alert) {
                        // The search answers later, so a screen that is already closing opens no
                        // detail.
                        if (!isFinishing()) {
                            AlertDetailActivity.startActivity(NotificationViewerActivity.this, alert, REFERRER);
                        }
                    }

                    @Override
                    public void onSearchFails(Exception error) {
                        Timber.e(error, "Could not get the alert of this notification");
                    }
                });
            }
        });
    }

    /**
     * The notification's link, or its URL when it has no link; null when it has neither.
     */
    private String getLink() {
        // For example, an empty link with the URL "u" gives "u". A link and a URL that are both
        // null or empty give null, which hides the button.
        String link = mNotification.getLink();
        if (link == null || link.equals("")) {
            link = mNotification.getUrl();
        }
        return link == null || link.equals("") ? null : link;
    }

    private void openLink(String link) {
        try {
            // The open is tracked only when an activity accepted the link.
            // ActivityNotFoundException skips the event and shows a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            Pixalytics.get().trackEvent(this, new Event.Builder()
                            .name("didOpenNotificationURL")
                            .property("referrer", mReferrer)
                            .property("notification_id", mNotification.getIdentifier())
                            .property("link", link)
                            .property("alert_id", mNotification.getAlertIdentifier())
                            .property("alert_title", mNotification.getAlertText())
                            .build(),
                    TrackingPlatform.FLURRY.getId());
        } catch (ActivityNotFoundException e) {
            Timber.e(e, "Could not open the notification's link " + link);
            ToastHelper.buildToast(this, R.string.notification_error_opening_content).show();
        }
    }

    /**
     * Sends the change to the core; the heart shows the new state once the core has taken it, and
     * stays as it was on an error.
     */
    private void toggleFavourite() {
        // The new state comes from the model, which changes only on success. The button stays
        // disabled until the callback, so a second tap cannot send the same request again.
        final boolean newFavouriteState = !mNotification.getIsFavourited();
        mFavouriteButton.setEnabled(false);
        HooksCore.InteractionCallback callback = new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                mNotification.setIsFavourited(newFavouriteState);
                mFavouriteButton.setSelected(newFavouriteState);
                mFavouriteButton.setEnabled(true);
            }

            @Override
            public void onInteractionException(Exception exception) {
                Timber.e(exception, "Could not change the favourite state of the notification");
                // On an error the model and the heart keep the old state. Only the button is
                // enabled again.
                mFavouriteButton.setEnabled(true);
                ToastHelper.buildToast(NotificationViewerActivity.this, R.string.timeline_favourite_error).show();
            }
        };
        if (newFavouriteState) {
            HooksCore.getInstance().favouriteNotification(mNotification.getIdentifier(), callback, REFERRER);
        } else {
            HooksCore.getInstance().unfavouriteNotification(mNotification.getIdentifier(), callback, REFERRER);
        }
    }

    /**
     * A push's action button leaves the push in place, so the push is dismissed here.
     */
    private void dismissPush() {
        Bundle pushExtras = getIntent().getBundleExtra(EXTRA_PUSH_EXTRAS);
        // Without push extras nothing is dismissed. A failure is only logged, so the share still
        // goes ahead.
        if (pushExtras != null) {
            try {
                PushFactory.getPush(this, pushExtras).dismissNotification();
            } catch (Exception e) {
                Timber.e(e, "Could not dismiss the push of the shared notification");
            }
        }
    }
}
