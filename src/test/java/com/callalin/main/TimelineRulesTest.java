package com.callalin.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.callalin.android.R;
import com.callalin.android.adapters.TimelineExpandableAdapter;
import com.callalin.android.drawables.TimelineBackgroundDrawable;
import com.callalin.android.fragments.main.Timeline;
import com.callalin.android.widget.EndlessScrollListener;
import com.callalin.core.entities.Event;
import com.parse.ParseProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules the timeline rests on: which page scrolling asks for, and how events make groups. */
@RunWith(RobolectricTestRunner.class)
public class TimelineRulesTest {

    @After
    public void endParse() {
        ParseProcess.end();
    }

    /** Each page once, in order, when the end comes near after the last one has come in; none while searching. */
    @Test
    public void scrollingAsksForEachNextPage() {
        List<Integer> asked = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(boolean scrollEnded, int page, int firstVisibleItem) {
                if (scrollEnded) asked.add(page);
            }
        };
        listener.reset();
        listener.onScroll(null, 0, 8, 40);      // page 0 in, the end far off
        listener.onScroll(null, 26, 8, 40);     // 40 - 8 > 5 + 26
        assertEquals(Arrays.asList(), asked);
        listener.onScroll(null, 27, 8, 40);     // 40 - 8 <= 5 + 27
        listener.onScroll(null, 28, 8, 40);     // still waiting for page 1
        assertEquals(Arrays.asList(1), asked);
        listener.onScroll(null, 28, 8, 70);     // page 1 in
        listener.onScroll(null, 57, 8, 70);
        assertEquals(Arrays.asList(1, 2), asked);
        listener.onScroll(null, 62, 8, 70);     // page 2 brought nothing: no more asked
        listener.reset();
        listener.setSearching(true);
        listener.onScroll(null, 0, 8, 10);
        assertEquals(Arrays.asList(1, 2), asked);
        listener.setSearching(false);
        listener.onScroll(null, 0, 8, 10);      // a fresh page 0, its end in view
        assertEquals(Arrays.asList(1, 2, 1), asked);
    }

    /**
     * A run of notifications of the same alert text (whatever its case) is a group that shows two and
     * counts all its unseen; an "alert created" event is a group of its own and breaks a run; events of
     * other types are left out.
     */
    @Test
    public void eventsMakeGroups() {
        TimelineExpandableAdapter adapter = new TimelineExpandableAdapter(RuntimeEnvironment.getApplication());
        adapter.setEvents(Arrays.asList(
                notification("7", "News about Lionel Messi", true),
                notification("6", "news about LIONEL MESSI", false),
                notification("5", "News about Lionel Messi", true),
                alertCreated("4", "News about Lionel Messi"),
                notification("3", "News about Lionel Messi", false),
                unknown(),
                notification("2", "News about Kylian Mbappé", false)));
        assertEquals(4, adapter.getGroupCount());
        assertEquals(Arrays.asList("7.0", "4.1", "3.0", "2.0"), Arrays.asList(id(adapter.getGroup(0)), id(adapter.getGroup(1)),
                id(adapter.getGroup(2)), id(adapter.getGroup(3))));
        assertEquals(Arrays.asList(2, 0, 1, 1), Arrays.asList(adapter.getChildrenCount(0), adapter.getChildrenCount(1),
                adapter.getChildrenCount(2), adapter.getChildrenCount(3)));
        assertEquals("6.0", id(adapter.getChild(0, 1)));
        assertEquals(2, adapter.getNumOfUnseenEvents(0));
        assertEquals(0, adapter.getNumOfUnseenEvents(2));
    }

    /** The older timeline's worker thread ends when the timeline is destroyed. */
    @Test
    public void olderTimelineEndsItsThread() throws Exception {
        Timeline timeline = new Timeline();
        timeline.onCreate(null);
        timeline.onDestroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("com.callalin.timelinefragment.timeline")) thread.join(5000);
        }
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("com.callalin.timelinefragment.timeline")));
    }

    /** An icon the app has no glyph for shows the bell, on a notification's group and on an alert's. */
    @Test
    public void unknownIconsShowTheBell() {
        TimelineExpandableAdapter adapter = new TimelineExpandableAdapter(RuntimeEnvironment.getApplication());
        Event note = notification("2", "News", false), alert = alertCreated("1", "News");
        note.getNotification().setIcon("fa-unknown");
        alert.getAlert().setIcon("fa-unknown");
        adapter.setEvents(Arrays.asList(note, alert));
        for (int g = 0; g < 2; g++) {
            TextView icon = adapter.getGroupView(g, false, null, null).findViewById(R.id.notificationIconText);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fa_bell_o), icon.getText().toString());
        }
    }

    /** A row background drawn as a hook's and then as a timeline row's draws its line where a timeline row's goes. */
    @Test
    public void aBackgroundDrawsItsLineWhereItsOrderingSays() {
        TimelineBackgroundDrawable background = new TimelineBackgroundDrawable(RuntimeEnvironment.getApplication().getResources());
        List<Float> xs = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                xs.add(startX);
            }
        };
        for (TimelineBackgroundDrawable.Ordering o : new TimelineBackgroundDrawable.Ordering[] {TimelineBackgroundDrawable.Ordering.MIDDLE,
                TimelineBackgroundDrawable.Ordering.MIDDLE_HOOK, TimelineBackgroundDrawable.Ordering.MIDDLE}) {
            background.setOrdering(o);
            background.draw(canvas);
        }
        assertEquals(xs.get(0), xs.get(2));
    }

    private static String id(Object event) {
        return ((Event) event).getIdentifier();
    }

    private static Event notification(String id, String alertText, boolean unseen) {
        return new Event(Map.of("type", "notification_received", "timestamp", id + "0000000000000", "data", Map.of("notification",
                Map.of("id", id, "message", "Story " + id, "favorited", "0", "alert_id", "1", "alert_text", alertText,
                        "icon", "fa-user", "color", "#1565C0"))), unseen);
    }

    private static Event alertCreated(String id, String title) {
        return new Event(Map.of("type", "user_created_alert", "timestamp", id + "0000000000000", "data", Map.of("alert",
                Map.of("id", id, "alert_text", title, "created_at", "1420070400", "icon", "fa-user", "color", "#1565C0"))));
    }

    private static Event unknown() {
        return new Event(Map.of("type", "user_signed_up", "timestamp", "10000000000000", "data", Map.of()));
    }
}
