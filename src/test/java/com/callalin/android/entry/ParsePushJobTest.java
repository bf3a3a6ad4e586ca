/*
 * Drives the Parse push path against a stubbed backend. A signed-in user's Parse RECEIVE, OPEN and
 * DELETE broadcasts go to the receivers the manifest names, and the test checks the notification
 * shown, the screen opened and the dismissal. It then sends a GCM REGISTRATION broadcast, runs the
 * service that starts, and waits until the backend records the device token and one installation.
 * Last, it starts GcmRegisterService with no token and expects a retry alarm. Every step shares
 * one Robolectric application, so started services, shown notifications and alarms carry over from
 * step to step in order.
 */
package com.callalin.android.entry;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.callalin.Backend;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.gcm.GcmRegisterService;
import com.callalin.stub.backend.BackendStub;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the Parse path. PushNotificationsReceiver receives, opens and dismisses a Parse push;
 * GcmRegistrationBroadcastReceiver → GcmRegisterService saves the installation, then links the token; a retry
 * that finds no token schedules its alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsePushJobTest {
    /**
     * Started once for the class; the sign-up, device and installation checks all read this one
     * stub.
     */
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void parsePushesAndRegistration() throws Exception {
        HooksCore core = HooksCore.getInstance();
        String userId = backend.signUp("pat@example.com", "secret");
        // Signing in first gives the later token link a user to attach to; devicesOf(userId) is
        // what the registration step waits on.
        await(cb -> core.signIn("pat@example.com", "secret", cb));

        JSONObject note = new JSONObject().put("id", "201").put("alert_id", "9").put("alert_text", "Rafa Nadal")
                .put("message", "Nadal wins").put("icon", "fa-user").put("color", "#1565C0");
        // The same JSON string feeds RECEIVE, OPEN and DELETE below, so all three act on one
        // notification.
        String data = new JSONObject().put("alert", "Nadal wins").put("action", "open_notification").put("notification", note).toString();
        Host.broadcast(Host.app(), parse("RECEIVE", data));
        Notification shown = Host.onlyShown();
        assertEquals("Nadal wins", shadowOf(shown).getContentText());
        // A ReceiverContext rather than the application, so the task stack the OPEN receiver
        // starts is recorded and top() can read the screen it opens.
        Host.ReceiverContext open = new Host.ReceiverContext();
        Host.broadcast(open, parse("OPEN", data));
        assertEquals(NotificationViewerActivity.class.getName(), open.top().getComponent().getClassName());
        // The DELETE broadcast must leave nothing shown; the chat section below counts from zero.
        Host.broadcast(Host.app(), parse("DELETE", data));
        assertTrue(Host.shown().isEmpty());

        // Outside the chat experiment a push with a chat is shown as its notification alone, one only for a chat not at all.
        JSONObject chat = new JSONObject().put("id", "56").put("conversation_name", "Tennis talk");
        Host.broadcast(Host.app(), parse("RECEIVE", new JSONObject().put("action", "open_notification_conversation")
                .put("notification", note).put("conversation", chat).toString()));
        // A push carrying both a notification and a chat yields one notification with exactly one
        // action.
        assertEquals(1, Host.onlyShown().actions.length);
        Host.broadcast(Host.app(), parse("RECEIVE", new JSONObject().put("action", "open_conversation").put("conversation", chat).toString()));
        // A chat-only push adds nothing, so the count stays at one.
        assertEquals(1, Host.shown().size());

        // Clears the services earlier pushes started, so getNextStartedService below returns the
        // one the registration broadcast starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Host.broadcast(Host.app(), new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(Host.app().getPackageName())
                .setPackage(Host.app().getPackageName()).putExtra("registration_id", "parse-token-1"));
        Host.runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The link is made by background work, so the main looper is idled for up to 10 s until
        // the backend lists a device.
        Host.until(() -> !backend.devicesOf(userId).isEmpty());
        assertEquals("parse-token-1", backend.devicesOf(userId).get(0).get("deviceToken"));
        List<Map<String, Object>> installations = backend.installations();
        assertEquals(1, installations.size());
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), installations.get(0).get("installationId"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        // A registration that succeeds schedules no retry.
        assertNull(alarms.peekNextScheduledAlarm());

        // The alarm's own start carries no token, and the installation holds none: it is tried again in 30 s.
        Host.runService(new Intent(Host.app(), GcmRegisterService.class));
        // The tokenless start schedules its alarm from background work, so this polls until one
        // appears.
        Host.until(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
        // The trigger time is set against elapsedRealtime and must be exactly 30000 ms ahead of
        // it.
        assertEquals(30000, retry.getTriggerAtMs() - SystemClock.elapsedRealtime());
        assertEquals(GcmRegisterService.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Builds a Parse push intent for RECEIVE, OPEN or DELETE, limited to this app's package, with
     * the JSON under com.parse.Data.
     */
    private static Intent parse(String action, String data) {
        return new Intent("com.parse.push.intent." + action).setPackage(Host.app().getPackageName()).putExtra("com.parse.Data", data);
    }
}
