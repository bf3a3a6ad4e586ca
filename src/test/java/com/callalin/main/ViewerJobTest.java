/*
 * Opens the notification viewer from the timeline, the favourites list and an alert's detail, and
 * checks what it shows and does. A stub backend behind BackendGate, which refuses requests while
 * down is set, supplies one alert and two pushes, giving four timeline rows. Activity checking
 * plus a fake browser install decide whether "Open link" starts a VIEW intent or shows a toast,
 * and the share button yields a chooser whose link carries the same id. Favouriting goes through
 * the backend and is read back with Kit.favourites. The steps depend on order: the favourite set
 * in the first viewer is the one the favourites list later shows and clears.
 */
package com.callalin.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.AlertDetailActivity;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static com.callalin.main.Kit.laidOut;
import static com.callalin.main.Kit.rows;
import static com.callalin.main.Kit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: a notification opened from the timeline, the favourites and an alert's detail: the viewer shows
 * it; its link opens (a toast when nothing can open it); it is offered for sharing; it is favourited and
 * unfavourited on the backend (the heart unchanged and a toast when the backend fails).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewerJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void servers() throws Exception {
        backend = Backend.start();
        BackendGate.start(backend);
    }

    @Test
    public void viewer() throws Exception {
        String user = Kit.signUp(backend, "vera@example.com");
        backend.createAlert(user, "13", Map.of("player", "Lionel Messi"));
        // Going by the timeline test's note on shared seconds, pushes a second apart get their own
        // timestamps, so story 1 and story 2 keep a fixed order.
        Kit.nextSecond();
        Kit.push(user, "all");
        Kit.nextSecond();
        Kit.push(user, "all");

        Activity timeline = Screens.launch();
        ListView list = timeline.findViewById(Kit.TIMELINE);
        // Two pushes for the one alert fill four rows, so the wait covers both pushes reaching the
        // list.
        until(() -> rows(timeline, Kit.TIMELINE).size() == 4);
        Kit.tap(list, "Lionel Messi is in the news: story 2");
        Activity viewer = Screens.next(timeline);
        assertTrue(viewer instanceof NotificationViewerActivity);
        assertEquals("News about Lionel Messi", viewer.getTitle().toString());
        // The first four texts on the viewer's content: the alert title, the time, the message and
        // the link button.
        assertEquals(Arrays.asList("News about Lionel Messi", "now", "Lionel Messi is in the news: story 2", "Open link"),
                Kit.texts(laidOut(viewer).findViewById(android.R.id.content)).subList(0, 4));

        // Nothing here opens web links yet: a toast says so. With a browser, the link opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Kit.withText(viewer, "Open link").performClick();
        // With checking on and nothing to handle https, the VIEW intent cannot start, so the
        // viewer shows a toast instead.
        assertEquals(Collections.singletonList("The content could not be opened."), Kit.toasts());
        shadowOf(viewer.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the toast's time on the screen
        assertEquals(Collections.emptyList(), Kit.toasts());
        // The failed open left no started intent behind.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        Kit.install("org.example.browser", "org.example.browser.Browser", Intent.ACTION_VIEW, "https");
        Kit.withText(viewer, "Open link").performClick();
        Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getData().toString().matches("https://alerts\\.example/n/\\d+"));
        String id = opened.getData().getLastPathSegment();
        // Checking is turned off again so that the later chooser and screen starts are recorded
        // without resolvers being installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        viewer.findViewById(R.id.notificationViewerShareButton).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // startsWith, because the share text can go on after the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Lionel Messi is in the news: story 2 https://alerts.example/n/" + id));

        viewer.findViewById(R.id.notificationViewerFavouriteButton).performClick();
        // Favouriting finishes asynchronously, so the test waits for the heart to turn selected.
        until(() -> viewer.findViewById(R.id.notificationViewerFavouriteButton).isSelected());
        assertEquals(Collections.singletonList("Lionel Messi is in the news: story 2"), Kit.favourites());
        // While the backend fails, the heart stays as it was and a toast says so.
        BackendGate.down = true;
        // With the gate down, the test waits for the button to be enabled again as the sign that
        // the request has ended.
        viewer.findViewById(R.id.notificationViewerFavouriteButton).performClick();
        until(() -> viewer.findViewById(R.id.notificationViewerFavouriteButton).isEnabled());
        // The heart keeps its earlier state because the save failed.
        assertTrue(viewer.findViewById(R.id.notificationViewerFavouriteButton).isSelected());
        assertEquals(Collections.singletonList("The favourite could not be saved."), Kit.toasts());
        BackendGate.down = false;
        // Read with the gate back up, the backend still holds the one favourite.
        assertEquals(Collections.singletonList("Lionel Messi is in the news: story 2"), Kit.favourites());
        // The viewer is finished so that the rest of the test works from the timeline.
        viewer.finish();

        // From the favourites (left menu), the same notification, favourited; unfavourited there.
        Kit.menu(timeline, "Favourites");
        // Waits both for the favourites list to show and for its one row to load.
        until(() -> Kit.shown(laidOut(timeline).findViewById(R.id.favoritesListView))
                && rows(timeline.findViewById(R.id.favoritesListView)).size() == 1);
        Kit.tap(timeline.findViewById(R.id.favoritesListView), "Lionel Messi is in the news: story 2");
        Activity fromFavourites = Screens.next(timeline);
        assertEquals("Lionel Messi is in the news: story 2", ((TextView) fromFavourites.findViewById(R.id.notificationViewerMessage)).getText().toString());
        // Opened from favourites, the viewer starts with the heart selected, and one tap removes
        // it on the backend.
        assertTrue(fromFavourites.findViewById(R.id.notificationViewerFavouriteButton).isSelected());
        fromFavourites.findViewById(R.id.notificationViewerFavouriteButton).performClick();
        until(() -> !fromFavourites.findViewById(R.id.notificationViewerFavouriteButton).isSelected());
        assertEquals(Collections.emptyList(), Kit.favourites());

        // From the alert's detail, reached from the viewer's alert header.
        fromFavourites.findViewById(R.id.notificationViewerAlert).performClick();
        Activity detail = Screens.next(fromFavourites);
        assertTrue(detail instanceof AlertDetailActivity);
        ListView detailList = detail.findViewById(R.id.notificationListView);
        // The detail lists both stories of the alert; story 1 was never favourited, so its heart
        // is off.
        until(() -> rows(detail, R.id.notificationListView).size() == 2);
        Kit.tap(detailList, "Lionel Messi is in the news: story 1");
        Activity fromDetail = Screens.next(detail);
        assertEquals("Lionel Messi is in the news: story 1", ((TextView) fromDetail.findViewById(R.id.notificationViewerMessage)).getText().toString());
        assertFalse(fromDetail.findViewById(R.id.notificationViewerFavouriteButton).isSelected());
    }
}
