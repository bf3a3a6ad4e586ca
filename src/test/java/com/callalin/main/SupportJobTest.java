/*
 * Opens the support conversation screen from the timeline's error frame, the left menu's feedback
 * button, the favourites' error frame and an alert detail's error frame. BackendGate sits in front
 * of the stub backend and refuses requests while its static down flag is set. The test sets the
 * flag to force each error frame and clears it so the timeline can load after "Try again". chat
 * taps a frame's "Chat with us" and checks that the next activity is a ConversationActivity with
 * the fixed message. All steps share one timeline activity and run in order, each starting from
 * the screen the previous step left.
 */
package com.callalin.main;

import android.app.Activity;
import android.view.View;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.stub.backend.BackendStub;
import com.helpshift.support.ConversationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import static com.callalin.main.Kit.laidOut;
import static com.callalin.main.Kit.rows;
import static com.callalin.main.Kit.until;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: support (the stand-in conversation screen) from the left menu's feedback button and from the
 * "chat with us" buttons of the error frames of the timeline, the favourites and an alert's detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupportJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void servers() throws Exception {
        backend = Backend.start();
        // The gate wraps the backend, so it is started after it.
        BackendGate.start(backend);
    }

    @Test
    public void support() throws Exception {
        String user = Kit.signUp(backend, "sasha@example.com");
        backend.createAlert(user, "13", Map.of("player", "Lionel Messi"));

        // Set before launch so that the first sync fails and the error frame shows.
        BackendGate.down = true;
        Activity timeline = Screens.launch();
        until(() -> BackendGate.refused("GET /events") == 4 && Kit.shown(laidOut(timeline).findViewById(R.id.frame_error)));
        chat(timeline, timeline.findViewById(R.id.frame_error));
        // Reopened before the retry so that "Try again" can load the single alert's row.
        BackendGate.down = false;
        Kit.withText(timeline, "Try again").performClick();
        until(() -> rows(timeline, Kit.TIMELINE).size() == 1);

        Kit.home(timeline);
        Kit.withText(timeline, "Send us your feedback").performClick();
        assertTrue(Screens.next(timeline) instanceof ConversationActivity);

        // Down again so that the favourites fetch fails into its error frame.
        BackendGate.down = true;
        Kit.tap(timeline.findViewById(R.id.menuListView), "Favourites");
        until(() -> Kit.shown(laidOut(timeline).findViewById(R.id.frame_error)));
        chat(timeline, timeline.findViewById(R.id.frame_error));

        Kit.menu(timeline, "Inbox");
        // The menu item is passed to onOptionsItemSelected directly instead of being tapped.
        timeline.onOptionsItemSelected(Kit.menuItem(timeline, R.id.action_my_alerts));
        until(() -> rows(timeline, R.id.myAlertsListView).size() == 1);
        Kit.tap(timeline.findViewById(R.id.myAlertsListView), "News about Lionel Messi");
        // The gate is still down, so the detail's fetch fails too.
        Activity detail = Screens.next(timeline);
        until(() -> Kit.shown(laidOut(detail).findViewById(R.id.frame_error)));
        chat(detail, detail.findViewById(R.id.frame_error));
    }

    /** Taps the frame's "Chat with us": the support screen opens. */
    private static void chat(Activity activity, View frame) throws Exception {
        Kit.find(frame, "Chat with us").performClick();
        Activity support = Screens.next(activity);
        assertTrue(support instanceof ConversationActivity);
        Kit.withText(support, "Support conversations are not available here: this is the Helpshift stand-in.");
    }
}
