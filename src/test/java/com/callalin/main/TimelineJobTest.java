package com.callalin.main;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Event;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static com.callalin.Interactions.settle;
import static com.callalin.main.Kit.laidOut;
import static com.callalin.main.Kit.push;
import static com.callalin.main.Kit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1, the timeline: the error frame on a first open the backend fails, retry, the empty frame;
 * then notifications from the debug-push route grouped by alert with the "alert created" events,
 * newest first, the older page loaded on scrolling, unseen marks, the incremental sync on open, and what
 * is stored when that sync fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimelineJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void servers() throws Exception {
        backend = Backend.start();
        BackendGate.start(backend);
    }

    @Test
    public void timeline() throws Exception {
        String user = Kit.signUp(backend, "tina@example.com");

        BackendGate.down = true;
        Activity timeline = Screens.launch();
        assertTrue(timeline instanceof TimelineActivity);
        // Both full syncs (the my-alerts panel's at once, the timeline's a second later) fail, each tried twice.
        until(() -> BackendGate.refused("GET /events") == 4 && frame(timeline) == R.id.frame_error);
        Kit.withText(timeline, "Something went wrong. Please try again.");
        BackendGate.down = false;
        Kit.withText(timeline, "Try again").performClick();
        until(() -> frame(timeline) == R.id.frame_empty);
        Kit.withText(timeline, "You have no notifications yet. Tap + to create your first alert.");

        String haaland = backend.createAlert(user, "13", Map.of("player", "Erling Haaland"));
        String messi = backend.createAlert(user, "13", Map.of("player", "Lionel Messi"));
        String mbappe = backend.createAlert(user, "13", Map.of("player", "Kylian Mbappé"));
        // The pushes come a second after the alerts, so every notification is newer than every
        // "alert created" event.
        Kit.nextSecond();
        // All 27 of Haaland's pushes can land in the same second, so their order among themselves
        // is not fixed.
        for (int i = 0; i < 27; i++) push(user, haaland);
        Kit.nextSecond();
        // Each of Messi's pushes gets its own second, so stories 1 to 3 are in a fixed order.
        for (int i = 0; i < 3; i++) {
            push(user, messi);
            Kit.nextSecond();
        }
        push(user, mbappe);

        // Opened again, it fetches the events it has not got; they come in unseen. Scrolled to the end, the list
        // loads the older page: the last of Haaland's notifications (seen at once) and the "alert created" events.
        Activity second = Screens.launch();
        ExpandableListView list = second.findViewById(Kit.TIMELINE);
        until(() -> {
            // Each round scrolls 2000 px towards the end, which is what makes the list load the
            // older page.
            list.scrollListBy(2000);
            // More than eight rows means the older page has arrived after the three groups.
            return frame(second) == Kit.TIMELINE && rows(second).size() > 8;
        });
        List<String> all = rows(second);
        assertEquals(Arrays.asList(
                "● News about Kylian Mbappé", "Kylian Mbappé is in the news: story 1 | now",
                "● News about Lionel Messi | 3", "Lionel Messi is in the news: story 3 | now", "Lionel Messi is in the news: story 2 | now | Show more (1)",
                "● News about Erling Haaland | 26", "Erling Haaland is in the news: story … | now", "Erling Haaland is in the news: story … | now | Show more (25)"),
                all.subList(0, 8));
        // Sorted because the three alerts were created in the same second, so their order is not
        // fixed.
        assertEquals(Arrays.asList("News about Erling Haaland | Alert created now", "News about Kylian Mbappé | Alert created now",
                "News about Lionel Messi | Alert created now"), sorted(all.subList(8, all.size())));

        // Seen once shown: opened again, the marks clear after a second, and the newer notification comes in unseen on
        // top. "Show more" opens the rest of a group.
        Kit.nextSecond();
        push(user, messi);
        Activity third = Screens.launch();
        until(() -> rows(third).size() > 2 && rows(third).get(0).equals("● News about Lionel Messi"));
        // This open fetched only the newer events, using "since=".
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("GET /events?since=")));
        assertEquals(Arrays.asList("● News about Lionel Messi", "Lionel Messi is in the news: story 4 | now",
                "News about Kylian Mbappé", "Kylian Mbappé is in the news: story 1 | now",
                "News about Lionel Messi", "Lionel Messi is in the news: story 3 | now", "Lionel Messi is in the news: story 2 | now | Show more (1)"),
                rows(third).subList(0, 7));
        ((View) Kit.withText(third, "Show more (1)").getParent()).performClick();
        assertEquals(Arrays.asList("Lionel Messi is in the news: story 3 | now", "Lionel Messi is in the news: story 2 | now",
                "Lionel Messi is in the news: story 1 | now", "News about Erling Haaland"), rows(third).subList(5, 9));
        List<String> unseen = new ArrayList<>();
        for (Object e : await(cb -> HooksCore.getInstance().queryStorage(new Storage.Request(Event.class), cb))) {
            Event event = (Event) e;
            if (event.getType() == Event.Type.NOTIFICATION_RECEIVED && event.getUnseen()) unseen.add(event.getNotification().getMessage());
        }
        assertEquals(Arrays.asList("Lionel Messi is in the news: story 4"), unseen);

        // Opened while the backend fails after all this: what is stored shows, without the error frame.
        BackendGate.down = true;
        // The count is taken before the launch, so only refusals from this open are counted.
        int refused = BackendGate.refused("");
        Activity offline = Screens.launch();
        // The failed sync is given time to fail. The later settle lets any switch to the error
        // frame happen before the frame is checked.
        settle(1500);
        until(() -> BackendGate.refused("") > refused + 2 && rows(offline).size() > 2);
        settle(500);
        assertEquals(Kit.TIMELINE, frame(offline));
        assertEquals(Arrays.asList("News about Lionel Messi", "Lionel Messi is in the news: story 4 | now",
                "News about Kylian Mbappé", "Kylian Mbappé is in the news: story 1 | now"), rows(offline).subList(0, 4));
    }

    /** Which of the timeline's frames is shown: the list, loading, error or empty. */
    private static int frame(Activity timeline) {
        laidOut(timeline);
        int shown = 0;
        for (int id : new int[] {Kit.TIMELINE, R.id.frame_loading, R.id.frame_error, R.id.frame_empty}) {
            if (timeline.findViewById(id).getVisibility() == View.VISIBLE) {
                // If two frames are visible at once the result is -1. If none is visible it is 0.
                if (shown != 0) return -1;
                shown = id;
            }
        }
        return shown;
    }

    /** The timeline's rows; Haaland's notifications share a second, so their order among themselves is the backend's. */
    private static List<String> rows(Activity timeline) {
        List<String> rows = new ArrayList<>();
        for (String row : Kit.rows(timeline, Kit.TIMELINE)) {
            // Haaland's story numbers become "…", because their order within one second is the
            // backend's.
            rows.add(row.replaceAll("(Haaland is in the news: story )\\d+", "$1…"));
        }
        return rows;
    }

    private static List<String> sorted(List<String> rows) {
        List<String> out = new ArrayList<>(rows);
        // A null comparator means the strings' natural order.
        out.sort(null);
        return out;
    }
}
