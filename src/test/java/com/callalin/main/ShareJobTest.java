package com.callalin.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.stub.backend.BackendStub;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import static com.callalin.main.Kit.laidOut;
import static com.callalin.main.Kit.row;
import static com.callalin.main.Kit.rows;
import static com.callalin.main.Kit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: a notification shared from its row (the chooser, Twitter) and the app shared from the left
 * menu's buttons (WhatsApp, Messenger, Twitter, other), read as the intents they start; an app that is
 * not installed gives way to the chooser, or to Twitter's web page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareJobTest {
    private static final String APP_TEXT = "I get alerts for what I care about with Hooks. Try it!";
    private static BackendStub backend;

    @BeforeClass
    public static void servers() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void share() throws Exception {
        String user = Kit.signUp(backend, "shira@example.com");
        backend.createAlert(user, "13", Map.of("player", "Lionel Messi"));
        Kit.push(user, "all");
        // As on a phone: what no installed app handles can't be started, but the system's chooser and a browser are there.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install("android", "com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER, null);
        install("org.example.browser", "org.example.browser.Browser", Intent.ACTION_VIEW, "https");

        Activity timeline = Screens.launch();
        ListView list = timeline.findViewById(R.id.timelineNotificationsExpandableListView);
        until(() -> rows(laidOut(timeline).findViewById(R.id.timelineNotificationsExpandableListView)).size() == 3);
        row(list, "Lionel Messi is in the news: story 1").findViewById(R.id.shareButton).performClick();
        Intent send = chosen(shadowOf(timeline).getNextStartedActivity());
        String link = send.getStringExtra(Intent.EXTRA_TEXT).replaceAll(".*(https://alerts\\.example/n/\\d+).*", "$1");
        assertEquals("Lionel Messi is in the news: story 1 " + link + " (via Hooks)", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());
        assertEquals("generic", lastShare().properties.get("sharer"));
        assertEquals("timelineScreen", lastShare().properties.get("referrer"));

        row(list, "Lionel Messi is in the news: story 1").findViewById(R.id.shareTwitterButton).performClick();
        Intent web = shadowOf(timeline).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=" + APP_TEXT, web.getData().toString());
        install("com.twitter.android", "com.twitter.android.composer.ComposerActivity", Intent.ACTION_SEND, "text/plain");
        row(list, "Lionel Messi is in the news: story 1").findViewById(R.id.shareTwitterButton).performClick();
        Intent tweet = shadowOf(timeline).getNextStartedActivity();
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity"), tweet.getComponent());
        assertEquals("Lionel Messi is in the news: story 1 " + link + " via @hooks", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("twitter", lastShare().properties.get("sharer"));

        // The app, from the left menu: without WhatsApp or Messenger the chooser offers it; with them, they take it.
        Kit.home(timeline);
        laidOut(timeline);
        timeline.findViewById(R.id.shareAppWithFriendsWhatsApp).performClick();
        assertEquals(APP_TEXT, chosen(shadowOf(timeline).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
        timeline.findViewById(R.id.shareAppWithFriendsMessenger).performClick();
        assertEquals(APP_TEXT, chosen(shadowOf(timeline).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
        install("com.whatsapp", "com.whatsapp.ContactPicker", Intent.ACTION_SEND, "text/plain");
        install("com.facebook.orca", "com.facebook.messenger.ShareActivity", Intent.ACTION_SEND, "text/plain");
        timeline.findViewById(R.id.shareAppWithFriendsWhatsApp).performClick();
        Intent whatsApp = shadowOf(timeline).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(APP_TEXT, whatsApp.getStringExtra(Intent.EXTRA_TEXT));
        timeline.findViewById(R.id.shareAppWithFriendsMessenger).performClick();
        ShadowActivity.IntentForResult messenger = shadowOf(timeline).getNextStartedActivityForResult();
        assertEquals("com.facebook.orca", messenger.intent.getPackage());
        assertEquals(10001, messenger.requestCode);
        assertEquals(APP_TEXT, messenger.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(messenger.intent, shadowOf(timeline).getNextStartedActivity());
        timeline.findViewById(R.id.shareAppWithFriendsTwitter).performClick();
        tweet = shadowOf(timeline).getNextStartedActivity();
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        assertEquals(APP_TEXT, tweet.getStringExtra(Intent.EXTRA_TEXT));
        timeline.findViewById(R.id.shareAppWithFriendsOther).performClick();
        assertEquals(APP_TEXT, chosen(shadowOf(timeline).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
        assertNull(shadowOf(timeline).getNextStartedActivity());
    }

    /** The send intent a chooser offers. */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static Event lastShare() {
        Event last = null;
        for (Event e : Pixalytics.get().events) if (e.name.equals("didShareNotification")) last = e;
        return last;
    }

    /** Installs an app's activity that handles the action (and a MIME type, or else a URI scheme). */
    private static void install(String pkg, String cls, String action, String type) throws Exception {
        ComponentName component = new ComponentName(pkg, cls);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null && type.contains("/")) filter.addDataType(type);
        else if (type != null) filter.addDataScheme(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
