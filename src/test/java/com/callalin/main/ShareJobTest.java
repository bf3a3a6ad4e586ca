/*
 * Drives the share buttons of a timeline row and of the left menu, and reads each started Intent
 * off the activity's Robolectric shadow instead of launching anything. A stub backend started once
 * for the class supplies a signed-up user with one alert and pushed notifications. Activity
 * checking is on, so an intent starts only if a fake installed package resolves it. Packages are
 * installed partway through to move each button from its fallback (the chooser or Twitter's web
 * page) to the dedicated app. Every tap consumes the next started intent in order, and lastShare
 * reads the tracked analytics events to check the sharer and referrer.
 */
package com.callalin.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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
    /**
     * The text every app share sends; the row's Twitter button also puts it in the web fallback's
     * URL instead of the notification text.
     */
    private static final String APP_TEXT = "I get alerts for what I care about with Hooks. Try it!";
    private static BackendStub backend;
    private Activity timeline;

    @BeforeClass
    public static void servers() throws Exception {
        // Started once in @BeforeClass, so the field must be static and is shared by every test in
        // the class.
        backend = Backend.start();
    }

    @Test
    public void share() throws Exception {
        String user = Kit.signUp(backend, "shira@example.com");
        // Creates one alert for the user so that the pushes that follow have a player to report
        // on.
        backend.createAlert(user, "13", Map.of("player", "Lionel Messi"));
        Kit.push(user, "all");
        // As on a phone: what no installed app handles can't be started, but the system's chooser and a browser are there.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Registers the system chooser so that ACTION_CHOOSER intents resolve while WhatsApp,
        // Messenger and Twitter are absent.
        Kit.install("android", "com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER, null);
        // A browser for https VIEW intents lets Twitter's web page open when the Twitter app is
        // not installed.
        Kit.install("org.example.browser", "org.example.browser.Browser", Intent.ACTION_VIEW, "https");

        timeline = Screens.launch();
        until(() -> rows(timeline, Kit.TIMELINE).size() == 3);
        View row = Kit.row((ListView) timeline.findViewById(Kit.TIMELINE), "Lionel Messi is in the news: story 1");
        Intent send = chosen(tap(row.findViewById(R.id.shareButton)));
        String link = text(send).replaceAll(".*(https://alerts\\.example/n/\\d+).*", "$1");
        assertEquals("Lionel Messi is in the news: story 1 " + link + " (via Hooks)", text(send));
        assertEquals("text/plain", send.getType());
        // The generic share is tracked with the timeline screen as referrer.
        assertEquals("generic timelineScreen", lastShare());

        // Twitter is not installed yet, so the button opens the tweet-intent web page through the
        // browser installed above.
        Intent web = tap(row.findViewById(R.id.shareTwitterButton));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=" + APP_TEXT, web.getData().toString());
        Kit.install("com.twitter.android", "com.twitter.android.composer.ComposerActivity", Intent.ACTION_SEND, "text/plain");
        // The same button again, now that Twitter's composer handles text/plain SEND, targets that
        // component with the notification text and link.
        Intent tweet = tap(row.findViewById(R.id.shareTwitterButton));
        assertEquals("com.twitter.android.composer.ComposerActivity", tweet.getComponent().getClassName());
        assertEquals("Lionel Messi is in the news: story 1 " + link + " via @hooks", text(tweet));
        assertEquals("twitter timelineScreen", lastShare());

        // The app, from the left menu: without WhatsApp or Messenger the chooser offers it; with them, they take it.
        Kit.home(timeline);
        laidOut(timeline);
        // Neither WhatsApp nor Messenger is installed, so both buttons fall back to a chooser
        // wrapping the app text.
        assertEquals(APP_TEXT, text(chosen(tap(timeline.findViewById(R.id.shareAppWithFriendsWhatsApp)))));
        assertEquals(APP_TEXT, text(chosen(tap(timeline.findViewById(R.id.shareAppWithFriendsMessenger)))));
        Kit.install("com.whatsapp", "com.whatsapp.ContactPicker", Intent.ACTION_SEND, "text/plain");
        Kit.install("com.facebook.orca", "com.facebook.messenger.ShareActivity", Intent.ACTION_SEND, "text/plain");
        Intent whatsApp = tap(timeline.findViewById(R.id.shareAppWithFriendsWhatsApp));
        assertEquals("com.whatsapp " + APP_TEXT, whatsApp.getPackage() + " " + text(whatsApp));
        // Messenger is started for a result, so it is read from the for-result queue to get its
        // request code.
        timeline.findViewById(R.id.shareAppWithFriendsMessenger).performClick();
        ShadowActivity.IntentForResult messenger = shadowOf(timeline).getNextStartedActivityForResult();
        assertEquals("com.facebook.orca 10001 " + APP_TEXT, messenger.intent.getPackage() + " " + messenger.requestCode + " " + text(messenger.intent));
        // Robolectric also records a for-result start among plain started activities; popping it
        // here keeps the final assertNull meaningful.
        assertEquals(messenger.intent, shadowOf(timeline).getNextStartedActivity());
        // Twitter was installed for the row share above, so the app share now goes to its package
        // directly.
        tweet = tap(timeline.findViewById(R.id.shareAppWithFriendsTwitter));
        assertEquals("com.twitter.android " + APP_TEXT, tweet.getComponent().getPackageName() + " " + text(tweet));
        // The "other" button goes through the chooser even with every app installed.
        assertEquals(APP_TEXT, text(chosen(tap(timeline.findViewById(R.id.shareAppWithFriendsOther)))));
        // Every intent the taps started has been consumed, so no button started more than the one
        // checked.
        assertNull(shadowOf(timeline).getNextStartedActivity());
    }

    private Intent tap(View button) {
        button.performClick();
        // Pops the oldest started intent not yet read, or null when the click started none.
        return shadowOf(timeline).getNextStartedActivity();
    }

    private static String text(Intent intent) {
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The send intent a chooser offers. */
    private static Intent chosen(Intent chooser) {
        // Fails unless the tapped button started a chooser, then unwraps the SEND intent it
        // carries.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The sharer and referrer of the last share tracked. */
    private static String lastShare() {
        Event last = null;
        // Scans every tracked event and keeps the last "didShareNotification" one; with none, last
        // stays null and the next line throws.
        for (Event e : Pixalytics.get().events) if (e.name.equals("didShareNotification")) last = e;
        return last.properties.get("sharer") + " " + last.properties.get("referrer");
    }
}
