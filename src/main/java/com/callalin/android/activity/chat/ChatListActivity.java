package com.callalin.android.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callalin.android.R;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Conversation;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Lists the conversations stored on the device; a tap opens one.
 */
public class ChatListActivity extends Activity {

    private static final String EXTRA_REFERRER = "referrer";

    private long mInteractionId = -1;

    public static void startActivity(Context context, String referrer) {
        context.startActivity(getStartActivityIntent(context, referrer));
    }

    public static Intent getStartActivityIntent(Context context, String referrer) {
        Intent intent = new Intent(context, ChatListActivity.class);
        intent.putExtra(EXTRA_REFERRER, referrer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        setTitle(R.string.chat_list_title);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final ListView conversationsListView = (ListView) findViewById(R.id.conversationsListView);
        conversationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = (Conversation) parent.getItemAtPosition(position);
                startActivity(ChatActivity.getStartActivityIntent(ChatListActivity.this, conversation, null,
                        "chatListScreen"));
            }
        });

        if (savedInstanceState == null) {
            Pixalytics.get().trackEvent(this, new Event.Builder()
                            .name("didOpenChatList")
                            .property("referrer", getIntent().getStringExtra(EXTRA_REFERRER))
                            .build(),
                    TrackingPlatform.FLURRY.getId());
        }

        mInteractionId = HooksCore.getInstance().queryStorage(new Storage.Request(Conversation.class),
                new HooksCore.InteractionCallback() {
                    @Override
                    public void onInteractionCompletion(Object[] results) {
                        List<Conversation> conversations = new ArrayList<>((List<Conversation>) (List<?>) Arrays.asList(results));
                        findViewById(R.id.conversationsProgressBar).setVisibility(View.GONE);
                        conversationsListView.setEmptyView(findViewById(R.id.conversationsEmptyView));
                        conversationsListView.setAdapter(new ConversationsAdapter(ChatListActivity.this, conversations));
                    }

                    @Override
                    public void onInteractionException(Exception exception) {
                        Timber.e(exception, "Could not read the stored conversations");
                        findViewById(R.id.conversationsProgressBar).setVisibility(View.GONE);
                        conversationsListView.setEmptyView(findViewById(R.id.conversationsEmptyView));
                    }
                });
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
     * One row per conversation: its image and its name.
     */
    private static class ConversationsAdapter extends ArrayAdapter<Conversation> {

        ConversationsAdapter(Context context, List<Conversation> conversations) {
            super(context, R.layout.item_conversation, conversations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_conversation, parent, false);
            }
            Conversation conversation = getItem(position);
            ((TextView) convertView.findViewById(R.id.conversationName)).setText(conversation.getName());
            ImageView image = (ImageView) convertView.findViewById(R.id.conversationImage);
            String imageUrl = conversation.getImageUrl();
            if (imageUrl != null && !imageUrl.equals("")) {
                Picasso.with(getContext())
                        .load(imageUrl)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.loading_placeholder)
                        .error(R.drawable.error_placeholder)
                        .into(image);
            } else {
                Picasso.with(getContext()).cancelRequest(image);
                image.setImageDrawable(null);
            }
            return convertView;
        }
    }
}
