/*
 * Follows what happens when a person taps a push's notification, dismisses it or uses its share
 * button. Each push arrives through Host.gcm, and its pending intent is sent with Host.send, which
 * runs the broadcast receiver in a ReceiverContext that records the task stack it starts; the top
 * of that stack shows which screen opens. The run covers a single notification, a grouped alert,
 * conversations and a conversation list, one after another on the same notification manager.
 */
package com.callalin.android.entry;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import com.callalin.android.R;
import com.callalin.android.activity.chat.ChatActivity;
import com.callalin.android.activity.chat.ChatListActivity;
import com.callalin.android.activity.main.AlertDetailActivity;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.core.entities.Conversation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: tapping, dismissing and the share button of a push's notification, through PushBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTapJobTest {

    @Test
    public void aNotificationOpensWhatItsPushNames() throws Exception {
        Host.gcm(Host.push("open_notification", "notification", note(101, "Messi scores")));
        Host.ReceiverContext tap = Host.send(Host.onlyShown().contentIntent);
        // The tap starts a stack with the timeline at its bottom, under the viewer.
        assertEquals(TimelineActivity.class.getName(), tap.stacks.get(0).get(0).getComponent().getClassName());
        assertEquals(NotificationViewerActivity.class.getName(), tap.top().getComponent().getClassName());
        // The viewer built from the tapped intent shows the push's message.
        ActivityController<NotificationViewerActivity> viewer = Robolectric.buildActivity(NotificationViewerActivity.class, tap.top()).setup();
        assertEquals("Messi scores", ((TextView) viewer.get().findViewById(R.id.notificationViewerMessage)).getText().toString());
        viewer.pause().stop().destroy();

        // Three more for the alert: one grouped notification; dismissing it clears the group.
        for (int id = 102; id <= 104; id++) Host.gcm(Host.push("open_notification", "notification", note(id, "Goal " + id)));
        // Pushes 101 to 104 make four for alert 7, so only the group remains.
        Notification group = Host.onlyShown();
        Host.send(group.deleteIntent);
        // Sending the group's delete intent clears it; a new push for alert 7 then shows on its
        // own under its id rather than joining a group.
        assertTrue(Host.shown().isEmpty());
        Host.gcm(Host.push("open_notification", "notification", note(105, "Messi again")));
        Notification single = Host.shown("105".hashCode());
        assertNotNull(single);

        // Its share button opens the viewer in share mode, which dismisses the push and offers it for sharing.
        Intent share = shadowOf(single.actions[0].actionIntent).getSavedIntent();
        ActivityController<NotificationViewerActivity> sharing = Robolectric.buildActivity(NotificationViewerActivity.class, share).setup();
        // Opening the viewer in share mode removes the push's notification.
        assertNull(Host.shown("105".hashCode()));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(sharing.get()).getNextStartedActivity().getAction());
        sharing.pause().stop().destroy();

        for (int id = 106; id <= 108; id++) Host.gcm(Host.push("open_notification", "notification", note(id, "Goal " + id)));
        // After three more pushes, alert 7 is grouped again; tapping the group opens the alert's
        // details with the alert text as alert_title.
        tap = Host.send(Host.shown("7".hashCode()).contentIntent);
        assertEquals(AlertDetailActivity.class.getName(), tap.top().getComponent().getClassName());
        assertEquals("Lionel Messi", tap.top().getStringExtra("alert_title"));

        JSONObject chat = new JSONObject().put("id", "55").put("conversation_name", "Football talk")
                .put("alert_title", "Football talk").put("alert_body", "Someone wrote");
        Host.gcm(Host.push("open_conversation", "conversation", chat));
        // A conversation push is shown under the hash of the conversation id.
        tap = Host.send(Host.shown("55".hashCode()).contentIntent);
        assertEquals(ChatActivity.class.getName(), tap.top().getComponent().getClassName());
        assertEquals("Football talk", ((Conversation) tap.top().getParcelableExtra("conversation")).getName());
        // A conversation whose name comes as null takes the push's title.
        Host.gcm(Host.push("open_conversation", "conversation", chat.put("id", "57").put("conversation_name", JSONObject.NULL)));
        tap = Host.send(Host.shown("57".hashCode()).contentIntent);
        assertEquals("Football talk", ((Conversation) tap.top().getParcelableExtra("conversation")).getName());

        JSONObject context = new JSONObject().put("alert_title", "Chats").put("alert_body", "People talk about Messi");
        Host.gcm(Host.push("open_conversation_list", "context", context));
        // With no id to use, a conversation-list push is shown under the hash of alert_title
        // followed by alert_body.
        tap = Host.send(Host.shown("ChatsPeople talk about Messi".hashCode()).contentIntent);
        assertEquals(ChatListActivity.class.getName(), tap.top().getComponent().getClassName());
    }

    /**
     * Every note shares alert 7 and its text, so they all count towards one group.
     */
    private static JSONObject note(int id, String message) throws Exception {
        return new JSONObject().put("id", "" + id).put("alert_id", "7").put("alert_text", "Lionel Messi")
                .put("message", message).put("icon", "fa-user").put("color", "#1565C0");
    }
}
