/*
 * Checks the main screen's menus against the backend. A regular user gets a two-option left menu,
 * a Favourites screen without the my-alerts action, and a right panel that lists alerts newest
 * first and opens one's detail. A second, debug user is then signed up in the same run and
 * relaunched; that user gets two more options, sends a debug push with the right and a wrong
 * password, and logs out. After the logout, HooksCore must report no account and no stored alerts.
 * The steps depend on this order: the logout waits for the relaunched screen's backend traffic to
 * stop.
 */
package com.callalin.main;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.callalin.Backend;
import com.callalin.Interactions;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.AlertDetailActivity;
import com.callalin.android.activity.main.DebugSettingsActivity;
import com.callalin.android.activity.welcome.WelcomeActivity;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import static com.callalin.Interactions.await;
import static com.callalin.main.Kit.laidOut;
import static com.callalin.main.Kit.rows;
import static com.callalin.main.Kit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 6: the main screen's left menu (inbox and favourites; debug settings, with its debug push, and log
 * out for debug users only; the feedback and share buttons) and its right my-alerts panel, newest first,
 * opening an alert's detail; in favourites the right panel is off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void servers() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void menus() throws Exception {
        String user = Kit.signUp(backend, "mona@example.com");
        backend.createAlert(user, "13", Map.of("player", "Lionel Messi"));
        // The backend dates alerts to the second; waiting makes the second alert strictly newer,
        // which fixes the newest-first order asserted below.
        Kit.nextSecond();
        backend.createAlert(user, "13", Map.of("player", "Kylian Mbappé"));

        Activity timeline = Screens.launch();
        assertEquals("Inbox", timeline.getActionBar().getTitle().toString());
        ListView menu = timeline.findViewById(R.id.menuListView);
        // The left menu is closed until the home button is pressed.
        assertFalse(Kit.shown(laidOut(timeline).findViewById(R.id.menuListView)));
        Kit.home(timeline);
        assertTrue(Kit.shown(laidOut(timeline).findViewById(R.id.menuListView)));
        assertEquals(Arrays.asList("Inbox", "Favourites"), rows(menu));
        // withText throws when the text is not visible, so this line is itself the check for the
        // feedback button.
        Kit.withText(timeline, "Send us your feedback");

        Kit.tap(menu, "Favourites");
        // No notification has been favourited, so the Favourites screen shows its empty view.
        until(() -> Kit.shown(laidOut(timeline).findViewById(R.id.favoritesEmptyView)));
        assertEquals("Favourites", timeline.getActionBar().getTitle().toString());
        assertFalse(Kit.shown(menu));
        // A null item means the my-alerts action is gone in Favourites, so the right panel cannot
        // be opened there.
        assertNull(Kit.menuItem(timeline, R.id.action_my_alerts));
        Kit.menu(timeline, "Inbox");
        // Only the two "Alert created" rows show, newest first, since nothing was pushed to this
        // user.
        until(() -> rows(timeline, Kit.TIMELINE).equals(Arrays.asList(
                "News about Kylian Mbappé | Alert created now", "News about Lionel Messi | Alert created now")));
        assertEquals("Inbox", timeline.getActionBar().getTitle().toString());

        timeline.onOptionsItemSelected(Kit.menuItem(timeline, R.id.action_my_alerts));
        until(() -> Kit.shown(laidOut(timeline).findViewById(R.id.myAlertsListView))
                && rows(timeline, R.id.myAlertsListView).equals(Arrays.asList("News about Kylian Mbappé", "News about Lionel Messi")));
        Kit.tap(timeline.findViewById(R.id.myAlertsListView), "News about Lionel Messi");
        Activity detail = Screens.next(timeline);
        assertTrue(detail instanceof AlertDetailActivity);
        // Polls because the detail screen fills its title after it has opened.
        until(() -> ((TextView) laidOut(detail).findViewById(R.id.alertTitleTextView)).getText().toString().equals("News about Lionel Messi"));

        // A debug user (an address of the company's domain) also has debug settings and log out.
        String developer = Kit.signUp(backend, "dev@company.example");
        backend.createAlert(developer, "21", Map.of("director", "Greta Gerwig"));
        // A fresh main screen for the newly signed-up debug account.
        Activity debugTimeline = Screens.launch();
        Kit.home(debugTimeline);
        ListView debugMenu = debugTimeline.findViewById(R.id.menuListView);
        assertEquals(Arrays.asList("Inbox", "Favourites", "Debug settings", "Log out"), rows(debugMenu));
        Kit.tap(debugMenu, "Debug settings");
        Activity debug = Screens.next(debugTimeline);
        assertTrue(debug instanceof DebugSettingsActivity);
        ((EditText) debug.findViewById(R.id.debugPushActionEditText)).setText("all");
        TextView answer = debug.findViewById(R.id.debugPushResponseTextView);
        // The right password goes first and the wrong one second; each send waits for its own
        // answer text before the next.
        for (String password : new String[] {BackendStub.DEBUG_PUSH_PASSWORD, "guess"}) {
            ((EditText) debug.findViewById(R.id.debugPushPasswordEditText)).setText(password);
            debug.findViewById(R.id.debugPushSendButton).performClick();
            // The developer has one alert and the action is "all", so a correct password creates
            // exactly 1 notification.
            until(() -> answer.getText().toString().startsWith(password.equals("guess") ? "ERROR: wrong password"
                    : "OK: 1 notification(s) created for user " + developer));
        }

        // Once the main screen's syncs are done: logging out while one runs lets it enrol the device again.
        for (int requests = -1; requests != Backend.start().requests().size(); ) {
            // Starts at -1 so the loop runs at least once, and stops only when a 1.5 s settle adds
            // no request to the backend, e.g. 40, then 43, then 43.
            requests = Backend.start().requests().size();
            Interactions.settle(1500);
        }
        Kit.tap(debugMenu, "Log out");
        // The confirmation is the latest dialog shown; nothing is logged out until its positive
        // button is pressed.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Log out", "Do you want to log out? Your alerts stay on your account.", "Cancel", "Log out"),
                Kit.texts(confirm.getWindow().getDecorView()));
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming opens the welcome screen and finishes the debug main screen.
        assertTrue(Screens.next(debugTimeline) instanceof WelcomeActivity);
        assertTrue(debugTimeline.isFinishing());
        // Logging out leaves neither a local account nor stored alerts; the alerts stay on the
        // backend, as the dialog says.
        assertEquals(0, await(cb -> HooksCore.getInstance().getUserAccount(cb)).length);
        assertEquals(0, await(cb -> HooksCore.getInstance().queryStorage(new Storage.Request(Alert.class), cb)).length);
    }
}
