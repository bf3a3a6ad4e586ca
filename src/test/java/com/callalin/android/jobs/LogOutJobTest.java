/*
 * Signs in a user whose email is in a debug domain and who has one alert on the backend, then
 * opens the main screen. It waits for the screen's syncs and for the backend's traffic to go
 * quiet, then logs out through the side menu. After the confirmation it checks that the welcome
 * screen comes next, that no account is left, that no alerts or hooks are stored, and that a new
 * launch opens the welcome screen. Last, an account signed up outside that domain gets a menu with
 * no "Log out".
 */
package com.callalin.android.jobs;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.callalin.Backend;
import com.callalin.Interactions;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.android.activity.welcome.WelcomeActivity;
import com.callalin.android.util.SharedPreferencesHelper;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Hook;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7 of issue 6: the left menu offers "Log out" to debug users only (an account email in a domain
 * DebugHelper lists); a debug user confirms it, the account and local data go and the welcome screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOutJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void aDebugUserLogsOutFromTheMenu() throws Exception {
        HooksCore core = HooksCore.getInstance();
        String testerId = backend.signUp("tester@company.example", "secret");
        backend.createAlert(testerId, "13", Map.of("player", "Lionel Messi"));
        await(cb -> core.signIn("tester@company.example", "secret", cb));

        Activity main = Screens.launch();
        assertTrue(main instanceof TimelineActivity);
        // Once the main screen's syncs are done: logging out while one runs lets it enrol the device again.
        Ui.until("the main screen synced", () -> SharedPreferencesHelper.getBooleanValue(main, "synchronization_all_completed"));
        // Loops until the request count is the same before and after a 1.5 s settle, and the
        // starting -1 forces at least one pass. For example, if the count reads 5, then 9, then 9,
        // the loop runs two settles and ends on the third read.
        for (int requests = -1; requests != backend.requests().size(); ) {
            requests = backend.requests().size();
            Interactions.settle(1500);
        }
        // The single alert created on the backend must be stored locally before logout, so the
        // zero count after it shows that logout removed it.
        assertEquals(1, Ui.stored(Alert.class));
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Position 3 is where "Log out" sits, and the click two lines down uses the same position,
        // so a change to the menu order must update both.
        assertEquals("Log out", menuOf(main).get(3));
        ListView list = main.findViewById(R.id.menuListView);
        // performItemClick takes a row view, a position and an id, so the adapter builds the view
        // for position 3 just to pass it along.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, list.getItemIdAtPosition(3));
        Ui.press(Ui.dialogSaying("Do you want to log out?"), DialogAction.POSITIVE);

        Activity welcome = Screens.next(main);
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(main.isFinishing());
        assertEquals(0, Ui.accounts().length);
        assertEquals(0, Ui.stored(Alert.class));
        assertEquals(0, Ui.stored(Hook.class));
        assertTrue(Screens.launch() instanceof WelcomeActivity);

        await(cb -> core.signUp("ana@example.com", "secret", cb));
        // The account just signed up is outside the debug domain, so its launched screen's menu
        // must lack the entry.
        assertFalse(menuOf(Screens.launch()).contains("Log out"));
    }

    /**
     * Reads every menu title from the list adapter, in order, and casts each item to String.
     */
    private static List<String> menuOf(Activity main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.menuListView)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add((String) adapter.getItem(i));
        return titles;
    }
}
