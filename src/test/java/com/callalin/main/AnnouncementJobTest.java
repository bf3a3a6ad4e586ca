package com.callalin.main;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.settle;
import static com.callalin.main.Kit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the main screen shows the announcement the announcement route serves, full screen, once; it
 * asks the route again only after six hours; of a list it shows the first announcement that is enabled,
 * meant for this version, for this many uses and for an app not installed; a blocking one stays and
 * comes back at every check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnnouncementJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void servers() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void announcements() throws Exception {
        Kit.signUp(backend, "ana@example.com");
        // Setting "id" to the id it already has changes no field, so this is a plain announcement
        // for everyone.
        backend.setAnnouncements(List.of(announcement("popular-1", "Popular alerts now show what everyone follows.", "id", "popular-1")));

        Activity first = Screens.launch();
        DialogFragment dialog = shown(first);
        assertEquals(Arrays.asList("Popular alerts now show what everyone follows.", "Show me"),
                Kit.texts(dialog.getDialog().getWindow().getDecorView()));
        // A non-blocking announcement can be dismissed.
        assertTrue(dialog.isCancelable());
        Kit.find(dialog.getDialog().getWindow().getDecorView(), "Show me").performClick();
        Intent opened = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The button opens the announcement's uri.
        assertEquals("https://alerts.example/popular-1", opened.getData().toString());
        settle(100);
        assertFalse(dialog.isAdded());
        // The route has been asked exactly once so far.
        assertEquals(1, checks());

        // Within six hours the route is not asked again; after them it is, but what was shown does not come back.
        Screens.launch();
        // The pause gives the second launch time to ask. A count still at 1 shows it did not.
        settle(1000);
        assertEquals(1, checks());
        sixHoursLater();
        Activity third = Screens.launch();
        // The route is asked again, but the announcement already shown once is not shown a second
        // time.
        until(() -> checks() == 2);
        settle(1000);
        assertNull(third.getFragmentManager().findFragmentByTag("dialog"));

        // Each of the first four breaks one condition: disabled, version, uses, or a package name
        // of this app. "blocking" is the first to pass, so "next" must never show.
        backend.setAnnouncements(List.of(announcement("off", "Disabled", "enabled", false),
                announcement("newer", "For a newer version", "moreThanVersionCode", 1),
                announcement("later", "After more uses", "showAfterNumUses", 99),
                announcement("installed", "For people without this app", "packageName", "com.callalin.android"),
                announcement("blocking", "Update the app to go on.", "blocking", true),
                announcement("next", "Never reached", "id", "next")));
        sixHoursLater();
        Activity fourth = Screens.launch();
        DialogFragment blocked = shown(fourth);
        assertEquals(Arrays.asList("Update the app to go on.", "Show me"), Kit.texts(blocked.getDialog().getWindow().getDecorView()));
        assertFalse(blocked.isCancelable());
        Kit.find(blocked.getDialog().getWindow().getDecorView(), "Show me").performClick();
        settle(100);
        // A blocking announcement stays after its button is pressed.
        assertTrue(blocked.isAdded());
        sixHoursLater();
        // It also comes back at the next check.
        assertEquals("Update the app to go on.", Kit.texts(shown(Screens.launch()).getDialog().getWindow().getDecorView()).get(0));
    }

    /** An announcement for every version and use, with one field set. */
    private static Map<String, Object> announcement(String id, String text, String key, Object value) {
        // The ten defaults are as many pairs as Map.of takes, and Map.of is immutable. Copying
        // into a HashMap lets the put below override one of them.
        Map<String, Object> a = new HashMap<>(Map.of("id", id, "enabled", true, "blocking", false, "title", "News", "text", text,
                "buttonTitle", "Show me", "uri", "https://alerts.example/" + id, "moreThanVersionCode", 0,
                "lessThanVersionCode", 1000000, "numTimesShowUntilOK", 1));
        // This replaces the default under the same key, or adds a key.
        a.put(key, value);
        return a;
    }

    /** Waits for the main screen's announcement dialog. */
    private static DialogFragment shown(Activity main) throws Exception {
        until(() -> main.getFragmentManager().findFragmentByTag("dialog") != null);
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
    }

    private static long checks() {
        return backend.requests().stream().filter(r -> r.equals("GET /announcements")).count();
    }

    /** Moves the last check six hours and a minute back, as if that time had passed. */
    private static void sixHoursLater() {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences preferences = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("hooks_preferences", 0);
        long last = preferences.getLong("timeAnnouncementLastCheck", 0);
        // 6 * 3,600,000 + 60,000 = 21,660,000 ms, six hours and a minute. It still works when no
        // check was stored (0), since the value just goes negative.
        preferences.edit().putLong("timeAnnouncementLastCheck", last - 6 * 3600000L - 60000).commit();
    }
}
