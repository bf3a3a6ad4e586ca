/*
 * Sends a debug push from the debug settings screen, reached through the timeline's side menu, for
 * a user with one alert. A wrong password must come back as an error text. The backend's
 * debug-push password must come back as a success naming one created notification and the user id.
 * The test then fetches that notification through the core and launches the timeline again,
 * waiting until its message appears among the screen's texts.
 */
package com.callalin.android.entry;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.DebugSettingsActivity;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.network.Network;
import com.callalin.core.entities.Notification;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: a debug user sends a debug push from the debug settings; the answer shows; the next sync brings its notification. */
@RunWith(RobolectricTestRunner.class)
public class DebugPushJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void aDebugPushReachesTheTimeline() throws Exception {
        HooksCore core = HooksCore.getInstance();
        String userId = backend.signUp("dev@company.example", "secret");
        await(cb -> core.signIn("dev@company.example", "secret", cb));
        // One alert, so the "all" push creates exactly one notification, as the success text
        // checks.
        String alertId = backend.createAlert(userId, "13", Map.of("player", "Lionel Messi"));

        Activity timeline = Screens.launch();
        ListView menu = timeline.findViewById(R.id.menuListView);
        // Entry 2 of the side menu must be the debug settings item; its view comes from the
        // adapter, and the click passes the adapter's id for that position.
        View item = menu.getAdapter().getView(2, null, menu);
        assertEquals("Debug settings", ((TextView) item).getText().toString());
        menu.performItemClick(item, 2, menu.getAdapter().getItemId(2));
        Activity debug = Screens.next(timeline);
        assertEquals(DebugSettingsActivity.class, debug.getClass());

        TextView answer = debug.findViewById(R.id.debugPushResponseTextView);
        ((EditText) debug.findViewById(R.id.debugPushActionEditText)).setText("all");
        ((EditText) debug.findViewById(R.id.debugPushPasswordEditText)).setText("guess");
        debug.findViewById(R.id.debugPushSendButton).performClick();
        // The answer arrives later, so the test waits for the ERROR prefix before checking the
        // full text.
        Host.until(() -> answer.getText().toString().startsWith("ERROR"));
        assertEquals("ERROR: wrong password", answer.getText().toString());
        ((EditText) debug.findViewById(R.id.debugPushPasswordEditText)).setText(BackendStub.DEBUG_PUSH_PASSWORD);
        debug.findViewById(R.id.debugPushSendButton).performClick();
        Host.until(() -> answer.getText().toString().startsWith("OK"));
        // startsWith leaves room for whatever the answer adds after the user id.
        assertTrue(answer.getText().toString(), answer.getText().toString().startsWith("OK: 1 notification(s) created for user " + userId));

        // Fetched first so its message is known before the timeline is launched again.
        Notification made = (Notification) await(cb -> core.fetchNotifications(alertId, null, Network.Reference.NONE, cb))[0];
        Activity next = Screens.launch();
        // A fresh timeline is launched so it loads the new notification; the wait polls every text
        // under its window.
        Host.until(() -> texts(next.getWindow().getDecorView()).contains(made.getMessage()));
        assertTrue(texts(next.getWindow().getDecorView()).contains(made.getMessage()));
    }

    /**
     * Collects the text of each TextView under the view, depth first; unlike Person.texts, hidden
     * and empty ones are kept.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
