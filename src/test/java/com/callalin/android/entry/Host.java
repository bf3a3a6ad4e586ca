package com.callalin.android.entry;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.UserHandle;

import com.callalin.Interactions;
import com.callalin.core.boundaries.gcm.GcmRegistrationBroadcastReceiver;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the jobs that start outside the screens: Google's push service delivering a message,
 * the system running the component its manifest names for an intent, showing notifications and sending
 * their pending intents.
 */
final class Host {

    /**
     * The context the system hands a receiver. Robolectric records no activities started as a task stack
     * (TaskStackBuilder.startActivities) from an application context, so this one keeps each stack.
     */
    static final class ReceiverContext extends ContextWrapper {
        /**
         * One list per startActivities call, in call order.
         */
        final List<List<Intent>> stacks = new ArrayList<>();

        ReceiverContext() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public int startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
            // Records the stack instead of starting it.
            stacks.add(Arrays.asList(intents));
            return 0;
        }

        /** The last stack started: its top screen's intent. */
        Intent top() {
            // Throws if nothing was started; the last intent of a stack is the screen on top.
            List<Intent> stack = stacks.get(stacks.size() - 1);
            return stack.get(stack.size() - 1);
        }
    }

    /** Idles the main looper while background work goes on, until the condition holds (10 s at most). */
    static void until(Callable<Boolean> condition) throws Exception {
        // Checks before each settle, so a condition already true returns at once. After 10 s it
        // returns without failing, leaving the next assertion to report it.
        for (long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end; ) {
            Interactions.settle(20);
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A message's "data": the push the backend sends, {"alert": ..., "action": ..., part: {...}, ...}. */
    static Bundle push(String action, Object... parts) throws Exception {
        JSONObject push = new JSONObject().put("alert", "New").put("action", action);
        // Parts are key, value pairs; an odd count throws.
        for (int i = 0; i < parts.length; i += 2) push.put((String) parts[i], parts[i + 1]);
        Bundle data = new Bundle();
        data.putString("data", push.toString());
        return data;
    }

    /** A notification as the backend sends it in a push. */
    static JSONObject notification(com.callalin.core.entities.Notification n) throws Exception {
        return new JSONObject().put("id", n.getIdentifier()).put("message", n.getMessage())
                .put("alert_id", n.getAlertIdentifier()).put("alert_text", n.getAlertText())
                .put("icon", n.getIcon()).put("color", n.getColor()).put("favorited", "0")
                .put("created_at", "" + n.getCreatedAt().getTime() / 1000);
    }

    /** Google's service delivers a message: the app's GcmReceiver hands it on, and the service it names runs. */
    static void gcm(Bundle data) throws Exception {
        // Messages for this app carry its package name as category.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtras(data).putExtra("from", "YOUR_GCM_SENDER_ID");
        new GcmRegistrationBroadcastReceiver().onReceive(app(), message);
        // The receiver only starts a service; it runs here.
        runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Runs a started service as the system would: the class the manifest names for the intent, created and started. */
    @SuppressWarnings("unchecked")
    static void runService(Intent intent) throws Exception {
        // Resolved from the manifest; an intent no service answers throws.
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        Class<?> service = Class.forName(info.serviceInfo.name);
        if (IntentService.class.isAssignableFrom(service)) {
            // An IntentService handles the intent on this thread. Any other service gets
            // onStartCommand with flags 0 and start id 1. Both are destroyed afterwards.
            Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1).destroy();
        }
    }

    /** The system sends a broadcast to the receivers the manifest names for it. */
    static void broadcast(Context context, Intent intent) throws Exception {
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        assertTrue("no receiver for " + intent, !receivers.isEmpty());
        for (ResolveInfo r : receivers) {
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(context, new Intent(intent));
        }
    }

    /** A person taps what carries this pending intent: a broadcast's receivers get its intent, in a receiver context. */
    static ReceiverContext send(PendingIntent pending) throws Exception {
        // Only broadcast pending intents are handled.
        assertTrue(shadowOf(pending).isBroadcast());
        ReceiverContext context = new ReceiverContext();
        broadcast(context, shadowOf(pending).getSavedIntent());
        return context;
    }

    /** The notifications shown. */
    static List<Notification> shown() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification shown under this id, or null. */
    static Notification shown(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The one notification shown. */
    static Notification onlyShown() {
        assertEquals(1, shown().size());
        return shown().get(0);
    }
}
