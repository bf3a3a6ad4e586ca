package com.callalin.main;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.callalin.Backend;
import com.callalin.Interactions;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.AlertDetailActivity;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Event;
import com.callalin.core.entities.Notification;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static com.callalin.main.Kit.laidOut;
import static com.callalin.main.Kit.row;
import static com.callalin.main.Kit.rows;
import static com.callalin.main.Kit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 4: favourite and unfavourite from the rows of the timeline (a spinner while the backend answers,
 * rolled back with a toast when it fails), of the favourites screen and of an alert's detail; the
 * favourites screen lists them, or its error frame (no retry) when the backend fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavouriteJobTest {
    private static final String STORY_1 = "Lionel Messi is in the news: story 1";
    private static final String STORY_2 = "Lionel Messi is in the news: story 2";
    private static BackendStub backend;

    @BeforeClass
    public static void servers() throws Exception {
        backend = Backend.start();
        BackendGate.start(backend);
    }

    @Test
    public void favouriteAndUnfavourite() throws Exception {
        String user = Kit.signUp(backend, "fabia@example.com");
        backend.createAlert(user, "13", Map.of("player", "Lionel Messi"));
        Kit.nextSecond();
        Kit.push(user, "all");
        Kit.nextSecond();
        Kit.push(user, "all");

        // The two pushes above give story 1 and story 2 for the one alert.
        Activity timeline = Screens.launch();
        ListView list = timeline.findViewById(Kit.TIMELINE);
        until(() -> rows(timeline, Kit.TIMELINE).size() == 4);
        // A second after it first shows its rows the timeline loads them again: a tap waits for that.
        Interactions.settle(2000);
        View tapped = row(list, STORY_2);
        tapped.findViewById(R.id.favouriteButton).performClick();
        // The spinner shows right after the tap, while the backend has not yet answered.
        assertTrue(Kit.shown(tapped.findViewById(R.id.favouriteLoading)));
        // The heart shows again once the backend has answered.
        until(() -> Kit.shown(heart(list, STORY_2)));
        assertTrue(heart(list, STORY_2).isSelected());
        assertEquals(Collections.singletonList(STORY_2), Kit.favourites());
        // The backend's favourites and the stored events agree.
        assertEquals(Collections.singletonList(STORY_2), storedFavourites());

        // While down, every request is answered 503.
        BackendGate.down = true;
        heart(list, STORY_1).performClick();
        until(() -> Kit.shown(heart(list, STORY_1)));
        // The failed favourite is rolled back to unselected.
        assertFalse(heart(list, STORY_1).isSelected());
        assertEquals(Collections.singletonList("The favourite could not be saved."), Kit.toasts());
        BackendGate.down = false;
        // The failed favourite never reached the backend.
        assertEquals(Collections.singletonList(STORY_2), Kit.favourites());

        // The favourites screen lists it; its heart unfavourites and favourites again.
        Kit.menu(timeline, "Favourites");
        until(() -> rows(timeline, R.id.favoritesListView).equals(Collections.singletonList(STORY_2 + " | now")));
        View heart = heart(timeline.findViewById(R.id.favoritesListView), STORY_2);
        assertTrue(heart.isSelected());
        heart.performClick();
        // The heart flips at once; the wait below is for the backend.
        assertFalse(heart.isSelected());
        until(() -> Kit.favourites().isEmpty());
        heart.performClick();
        until(() -> Kit.favourites().equals(Collections.singletonList(STORY_2)));

        // Opened again while the backend fails: the error frame, without a retry button.
        BackendGate.down = true;
        // Going to the Inbox and back makes the favourites screen load again while the gate is
        // down.
        Kit.menu(timeline, "Inbox");
        Kit.menu(timeline, "Favourites");
        until(() -> Kit.shown(laidOut(timeline).findViewById(R.id.frame_error)));
        // The retry button is hidden with INVISIBLE, not GONE, so it still takes its space.
        assertEquals(View.INVISIBLE, timeline.findViewById(R.id.frame_error).findViewById(R.id.error_retry_button).getVisibility());
        BackendGate.down = false;

        // From an alert's detail (a tap on its group in the timeline) the other one is favourited.
        Kit.menu(timeline, "Inbox");
        // The timeline is waited for again before tapping, since it reloads after switching
        // screens.
        until(() -> rows(timeline, Kit.TIMELINE).size() == 4);
        Kit.tap(timeline.findViewById(Kit.TIMELINE), "News about Lionel Messi");
        Activity detail = Screens.next(timeline);
        assertTrue(detail instanceof AlertDetailActivity);
        ListView detailList = detail.findViewById(R.id.notificationListView);
        until(() -> rows(detail, R.id.notificationListView).size() == 2);
        // The detail shows the favourite made on the favourites screen.
        assertTrue(heart(detailList, STORY_2).isSelected());
        heart(detailList, STORY_1).performClick();
        until(() -> Kit.favourites().size() == 2);
        heart(detailList, STORY_2).performClick();
        until(() -> Kit.favourites().equals(Collections.singletonList(STORY_1)));
    }

    private static View heart(ListView list, String story) {
        return row(list, story).findViewById(R.id.favouriteButton);
    }

    /** The messages of the favourite notifications among the stored timeline events. */
    private static List<String> storedFavourites() throws Exception {
        List<String> out = new ArrayList<>();
        for (Object e : await(cb -> HooksCore.getInstance().queryStorage(new Storage.Request(Event.class), cb))) {
            Notification n = ((Event) e).getNotification();
            // Events may carry no notification; those are skipped.
            if (n != null && n.getIsFavourited()) out.add(n.getMessage());
        }
        return out;
    }
}
