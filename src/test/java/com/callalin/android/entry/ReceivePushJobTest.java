/*
 * Checks how a GCM push becomes a notification, using data the stub backend makes: the user signs
 * in, an alert is created, the backend's notification is fetched and then sent back as a push
 * through Host.gcm. The first test checks the shown notification's title, text, icons and share
 * action, that a helpshift-origin push goes to Core instead of showing, and that with the main
 * screen launched a push also syncs events. The second draws two pushes' large icons at xhdpi and
 * measures the glyph. Native graphics mode is used so the icon bitmaps hold drawn pixels for the
 * tests to read.
 */
package com.callalin.android.entry;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.network.Network;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Event;
import com.callalin.stub.backend.BackendStub;
import com.helpshift.Core;
import com.parse.ParseProcess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: a GCM push reaches HooksGcmListenerService and becomes a notification; support pushes go to Helpshift; an open app syncs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceivePushJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void endParse() {
        ParseProcess.end();
    }

    @Test
    public void aPushShowsItsAlertsNotification() throws Exception {
        HooksCore core = HooksCore.getInstance();
        String userId = backend.signUp("gus@example.com", "secret");
        await(cb -> core.signIn("gus@example.com", "secret", cb));
        // The stub gives the alert's id; pushNotifications then produces the user's notifications,
        // and newest fetches the first one for this alert.
        String alertId = backend.createAlert(userId, "13", Map.of("player", "Lionel Messi"));
        backend.pushNotifications(userId);
        com.callalin.core.entities.Notification made = newest(core, alertId);

        Host.gcm(Host.push("open_notification", "notification", Host.notification(made)));
        Notification shown = Host.onlyShown();
        // The title is the alert text and the body the message.
        assertEquals(made.getAlertText(), shadowOf(shown).getContentTitle());
        assertEquals(made.getMessage(), shadowOf(shown).getContentText());
        assertEquals(R.drawable.ic_notification_launcher, shown.getSmallIcon().getResId());
        Bitmap icon = shown.getLargeIcon().getBitmap();
        // Samples a pixel in the middle column, one eighth of the way down, which must be the
        // push's colour #1565C0.
        assertEquals(Color.parseColor("#1565C0"), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 8));
        Notification.Action share = shown.actions[0];
        assertEquals("Share", share.title);
        // The share button opens an activity directly, not a broadcast.
        assertTrue(shadowOf(share.actionIntent).isActivity());
        assertEquals(NotificationViewerActivity.class.getName(), shadowOf(share.actionIntent).getSavedIntent().getComponent().getClassName());

        Bundle support = new Bundle();
        support.putString("origin", "helpshift");
        support.putString("message", "We answered you");
        Host.gcm(support);
        // A push whose origin is helpshift goes to Core and adds no notification, so one stays
        // shown.
        assertEquals(1, Core.pushes.size());
        assertEquals("We answered you", Core.pushes.get(0).getString("message"));
        assertEquals(1, Host.shown().size());

        // With the app open, a push syncs the events first.
        Screens.launch();
        // Waits until storage holds the 2 events from launching, so that the count of 3 below
        // comes from the push.
        awaitEvents(core, 2);
        backend.pushNotifications(userId);
        com.callalin.core.entities.Notification next = newest(core, alertId);
        Host.gcm(Host.push("open_notification", "notification", Host.notification(next)));
        awaitEvents(core, 3);
        // The push that synced is still shown, beside the first.
        assertEquals(2, Host.shown().size());
    }

    /** Two pushes of one colour and icon (for two alerts): their icons are alike, the glyph 14dp high. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void eachPushDrawsItsOwnIcon() throws Exception {
        // Ids 1 and 2 give alert ids 71 and 72: two alerts with the same colour and icon.
        for (String id : new String[] {"1", "2"}) {
            Host.gcm(Host.push("open_notification", "notification", new JSONObject().put("id", id).put("alert_id", "7" + id)
                    .put("alert_text", "Goals " + id).put("message", "Goal").put("icon", "fa-user").put("color", "#1565C0")));
        }
        Bitmap first = Host.shown("1".hashCode()).getLargeIcon().getBitmap();
        // sameAs compares pixels, so the two alerts' icons must be drawn identically.
        assertTrue(first.sameAs(Host.shown("2".hashCode()).getLargeIcon().getBitmap()));
        int top = -1, bottom = -1;
        for (int y = 0; y < first.getHeight(); y++) {
            for (int x = 0; x < first.getWidth(); x++) {
                // The background's red channel is 0x15, so red above 128 marks glyph pixels; top
                // keeps the first such row and bottom the last.
                if (Color.red(first.getPixel(x, y)) > 128) {
                    if (top < 0) top = y;
                    bottom = y;
                }
            }
        }
        // At xhdpi 1dp is 2px, so 14dp is 28px and the glyph's span of rows must stay below that.
        assertTrue("glyph rows " + top + "-" + bottom, top >= 0 && bottom - top < 2 * 14);
    }

    private static com.callalin.core.entities.Notification newest(HooksCore core, String alertId) throws Exception {
        // Fetches the alert's notifications and takes the first result as the newest.
        return (com.callalin.core.entities.Notification) await(cb -> core.fetchNotifications(alertId, null, Network.Reference.NONE, cb))[0];
    }

    private static void awaitEvents(HooksCore core, int n) throws Exception {
        // Polls storage until it holds exactly n events, then asserts, so a timeout fails showing
        // the count.
        Host.until(() -> events(core) == n);
        assertEquals(n, events(core));
    }

    private static int events(HooksCore core) throws Exception {
        // Counts stored Event rows through the core's callback API.
        return (Integer) await(cb -> core.countStorage(new Storage.Request(Event.class), cb))[0];
    }
}
