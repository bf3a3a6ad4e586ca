package com.callalin.android.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.android.R;
import com.callalin.android.activity.main.AlertDetailActivity;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Conversation;
import com.callalin.core.entities.Notification;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

/**
 * Shows a conversation: its name and image, the notification it was opened with (if any) and the
 * stored alerts it is about.
 */
public class ChatActivity extends Activity {

    private static final String EXTRA_CONVERSATION = "conversation";
    private static final String EXTRA_NOTIFICATION = "notification";
    private static final String EXTRA_REFERRER = "referrer";

    private static final String REFERRER = "chatScreen";

    private Conversation mConversation;
    private long mInteractionId = -1;

    /**
     * @param notification the notification the conversation is opened with, or null
     */
    public static Intent getStartActivityIntent(Context context, Conversation conversation,
                                                Notification notification, String referrer) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_CONVERSATION, (Parcelable) conversation);
        if (notification != null) {
            intent.putExtra(EXTRA_NOTIFICATION, (Parcelable) notification);
        }
        intent.putExtra(EXTRA_REFERRER, referrer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mConversation = getIntent().getParcelableExtra(EXTRA_CONVERSATION);
        setTitle(mConversation.getName());
        ((TextView) findViewById(R.id.chatConversationName)).setText(mConversation.getName());

        ImageView image = (ImageView) findViewById(R.id.chatConversationImage);
        String imageUrl = mConversation.getImageUrl();
        if (imageUrl != null && !imageUrl.equals("")) {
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

        final Notification notification = getIntent().getParcelableExtra(EXTRA_NOTIFICATION);
        if (notification != null) {
            View notificationLayout = findViewById(R.id.chatNotificationLayout);
            notificationLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.chatNotificationAlertText)).setText(notification.getAlertText());
            ((TextView) findViewById(R.id.chatNotificationMessage)).setText(notification.getMessage());
            notificationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationViewerActivity.startActivity(ChatActivity.this, notification, REFERRER);
                }
            });
        }

        loadRelatedAlerts();

        if (savedInstanceState == null) {
            Pixalytics.get().trackEvent(this, new Event.Builder()
                            .name("didOpenChat")
                            .property("chat_conversation_id", mConversation.getIdentifier())
                            .property("chat_conversation_name", mConversation.getName())
                            .property("referrer", getIntent().getStringExtra(EXTRA_REFERRER))
                            .build(),
                    TrackingPlatform.FLURRY.getId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HooksCore.getInstance().cancelInteraction(mInteractionId);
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
     * Lists the stored alerts whose ids the conversation names; a tap opens the alert's detail.
     */
    private void loadRelatedAlerts() {
        final List<String> relatedAlerts = mConversation.getRelatedAlerts();
        if (relatedAlerts == null || relatedAlerts.isEmpty()) {
            return;
        }
        mInteractionId = HooksCore.getInstance().queryStorage(new Storage.Request(Alert.class),
                new HooksCore.InteractionCallback() {
                    @Override
                    public void onInteractionCompletion(Object[] results) {
                        ViewGroup container = (ViewGroup) findViewById(R.id.chatRelatedAlertsContainer);
                        LayoutInflater inflater = LayoutInflater.from(ChatActivity.this);
                        for (Object result : results) {
                            final Alert alert = (Alert) result;
                            if (!relatedAlerts.contains(alert.getIdentifier())) {
                                continue;
                            }
                            TextView row = (TextView) inflater.inflate(R.layout.item_chat_related_alert, container, false);
                            row.setText(alert.getTitle());
                            row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDetailActivity.startActivity(ChatActivity.this, alert, REFERRER);
                                }
                            });
                            container.addView(row);
                        }
                        if (container.getChildCount() > 0) {
                            findViewById(R.id.chatRelatedAlertsLayout).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onInteractionException(Exception exception) {
                        Timber.e(exception, "Could not read the alerts related to the conversation");
                    }
                });
    }
}
