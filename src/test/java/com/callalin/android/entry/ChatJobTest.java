/*
 * Follows both ways into chat with the chat experiment forced on, for a signed-in user whose
 * backend holds one alert and one conversation linked to it. The timeline's header button opens
 * the chat list once the conversation reaches storage, and its single row shows the conversation
 * name. Then a push is built from a real notification of that alert plus the conversation's JSON,
 * and it is delivered. The first action of the shown notification is fired, and the intent it
 * leads to opens the conversation screen. That screen must show the name, the notification's
 * message and the stored alert's title as its related alert.
 */
package com.callalin.android.entry;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.ab.Experiment;
import com.callalin.android.ab.Variation;
import com.callalin.android.activity.chat.ChatActivity;
import com.callalin.android.activity.chat.ChatListActivity;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.network.Network;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Conversation;
import com.callalin.core.entities.Notification;
import com.callalin.stub.backend.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;

/** Job: with the chat experiment on, the timeline's header opens the chat list; a push's "Open chat" button opens the conversation. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void chatsOpenFromTheTimelineAndFromPushes() throws Exception {
        // Set before the timeline launches, so the screens below are built with the chat feature
        // on.
        Experiment.CHAT_FEATURE.setVariation(Variation.ENABLE);
        HooksCore core = HooksCore.getInstance();
        String userId = backend.signUp("carla@example.com", "secret");
        await(cb -> core.signIn("carla@example.com", "secret", cb));
        String alertId = backend.createAlert(userId, "13", Map.of("player", "Lionel Messi"));
        // The conversation lists the alert created just before as its only related alert.
        String chatId = backend.addConversation(userId, "Football talk", null, Arrays.asList(alertId));

        Activity timeline = Screens.launch();
        // The header is clicked only after the conversation is stored, so the list it opens has a
        // row to show.
        Host.until(() -> stored(core, Conversation.class).length > 0);
        timeline.findViewById(R.id.header_open_chat).performClick();
        Activity list = Screens.next(timeline);
        assertEquals(ChatListActivity.class, list.getClass());
        ListView listView = list.findViewById(R.id.conversationsListView);
        // Waiting for the adapter to be set keeps the row count from being read before loading
        // ends.
        Host.until(() -> listView.getAdapter() != null);
        ListAdapter rows = listView.getAdapter();
        assertEquals(1, rows.getCount());
        View row = rows.getView(0, null, listView);
        assertEquals("Football talk", ((TextView) row.findViewById(R.id.conversationName)).getText().toString());

        // The backend makes notifications for the user, and the first one fetched for the alert
        // becomes the push's notification payload, so its message can be compared on the chat
        // screen.
        backend.pushNotifications(userId);
        Notification made = (Notification) await(cb -> core.fetchNotifications(alertId, null, Network.Reference.NONE, cb))[0];
        // Conversation fields the push carries: its id, its name and the ids of its related
        // alerts.
        JSONObject chat = new JSONObject().put("id", chatId).put("conversation_name", "Football talk")
                .put("related_alerts", new JSONArray().put(alertId));
        // A push of type open_notification_conversation is delivered, and the test takes the one
        // notification it shows.
        Host.gcm(Host.push("open_notification_conversation", "notification", Host.notification(made), "conversation", chat));
        android.app.Notification shown = Host.onlyShown();
        assertEquals("Open chat", shown.actions[0].title);
        // The action's pending intent is sent, and the intent it leads to must name ChatActivity.
        Host.ReceiverContext tap = Host.send(shown.actions[0].actionIntent);
        Intent open = tap.top();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        Activity conversation = Screens.open(open);
        ViewGroup related = conversation.findViewById(R.id.chatRelatedAlertsContainer);
        // The related-alerts container fills after loading; its first child's text is compared
        // with the title of the first stored alert, the user's only one.
        Host.until(() -> related.getChildCount() > 0);
        assertEquals("Football talk", text(conversation, R.id.chatConversationName));
        assertEquals(made.getMessage(), text(conversation, R.id.chatNotificationMessage));
        String title = ((Alert) stored(core, Alert.class)[0]).getTitle();
        assertEquals(title, ((TextView) related.getChildAt(0)).getText().toString());
    }

    /**
     * All entities of the class that the app's storage holds, as the core's storage query returns
     * them.
     */
    private static Object[] stored(HooksCore core, Class<?> cls) throws Exception {
        return await(cb -> core.queryStorage(new Storage.Request(cls), cb));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
