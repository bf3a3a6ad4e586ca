/*
 * Deletes alerts by two routes for one person who has three: the detail screen's delete menu item,
 * which asks for confirmation first, and a tap on an "Added" row in the create screen's popular
 * tab. After each deletion it checks the backend, local storage, my alerts and the timeline. It
 * then deletes the last alert directly through HooksCore, so the next tap in the popular list
 * refers to an alert that is already gone and must fail with a toast.
 */
package com.callalin.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Alert;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12: delete an alert from its detail (asked first) and by tapping an added row of the popular list. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAlertTest {

    /**
     * Started once for the class; every backendAlerts and storedAlerts check depends on it.
     */
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void deleteFromTheDetailAndFromThePopularList() throws Exception {
        Person fay = Person.signUp("fay");
        // films holds what createAlert returns, so push can target that alert and put a Greta
        // Gerwig event in the timeline.
        String films = fay.createAlert("21", Map.of("director", Map.of("id", "3", "name", "Greta Gerwig", "known_for", "Little Women")));
        fay.createAlert("13", Map.of("player", Map.of("id", "1", "name", "Lionel Messi", "team", "Inter Miami")));
        fay.createAlert("13", Map.of("player", Map.of("id", "2", "name", "Cristiano Ronaldo", "team", "Al Nassr")));
        fay.push(films, 2);

        Activity timeline = Screens.launch();
        ExpandableListView events = timeline.findViewById(R.id.timelineNotificationsExpandableListView);
        // The timeline is ready once the pushed event is listed; the row index is at least 0 when
        // it is found.
        Person.until("the timeline", () -> Person.row(events, "Greta Gerwig") >= 0);
        ListView myAlerts = Person.myAlerts(timeline);
        Person.tapRow(myAlerts, "New films by Greta Gerwig");
        Activity detail = Screens.next(timeline);

        // Asked first: cancelled, nothing goes.
        Person.menu(detail, R.id.action_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.confirm_delete) + " | " + detail.getString(R.string.alert_delete_message) + " | Cancel | Delete",
                Person.texts(confirm.getWindow().getDecorView()));
        // Cancelling must leave all three alerts on the backend and keep the detail open.
        Form.tap(confirm, detail.getString(R.string.hook_cancel_button));
        assertEquals(3, fay.backendAlerts().size());
        assertFalse(detail.isFinishing());

        // Confirmed: gone from the backend, the storage, my alerts and the timeline; the detail closes.
        Person.menu(detail, R.id.action_delete);
        // The second delete is confirmed through the button showing the Delete text.
        Form.tap(ShadowDialog.getLatestDialog(), detail.getString(R.string.delete));
        Person.sawToast(detail.getString(R.string.alert_delete_message_success));
        assertTrue(detail.isFinishing());
        // Titles come from titles(), so each backend alert_text is compared with every '#'
        // removed.
        assertEquals(List.of("News about Cristiano Ronaldo", "News about Lionel Messi"), titles(fay.backendAlerts()));
        assertEquals(2, Person.storedAlerts().size());
        // Both conditions must hold: the Greta Gerwig row is gone and the list has settled at the
        // two remaining alerts.
        Person.until("gone from my alerts", () -> Person.row(myAlerts, "Greta Gerwig") < 0 && myAlerts.getCount() == 2);
        Person.until("gone from the timeline", () -> Person.row(events, "Greta Gerwig") < 0 && events.getCount() == 2);

        // The popular list marks the person's own alerts as added; a tap on one deletes it.
        timeline.findViewById(R.id.timelinenotifications_add_alert_floating_button).performClick();
        Activity create = Screens.next(timeline);
        // Tab 1 shows the popular list, where the person's own alerts carry "Added".
        Person.tab(create, 1);
        ListView popular = Person.shownList(create, R.id.popular_list);
        assertEquals(List.of("News about Cristiano Ronaldo | Added", "News about Lionel Messi | Added"), Person.rows(popular));
        Person.tapRow(popular, "News about Lionel Messi");
        // The tapped row flips to "Add" in place; Messi stays at index 1.
        Person.until("unmarked", () -> Person.rows(popular).get(1).endsWith("| Add"));
        assertEquals(List.of("News about Cristiano Ronaldo"), titles(fay.backendAlerts()));
        assertEquals(1, Person.storedAlerts().size());
        Person.until("gone from my alerts", () -> myAlerts.getCount() == 1);

        // Deleted elsewhere meanwhile: the tap fails with a toast and the row stays added.
        Alert ronaldo = Person.storedAlerts().get(0);
        // Deletes outside the UI and waits for the callback, so the popular list still shows the
        // row as added.
        await(cb -> HooksCore.getInstance().deleteAlert(ronaldo, cb));
        Person.tapRow(popular, "News about Cristiano Ronaldo");
        Person.sawToast(create.getString(R.string.remote_deleting_error));
        // After the failed delete the row keeps its "Added" mark.
        assertEquals("News about Cristiano Ronaldo | Added", Person.rows(popular).get(0));
    }

    /**
     * Returns the alert texts in the backend's order, each with every '#' removed.
     */
    private static List<String> titles(List<Map<String, Object>> alerts) {
        List<String> titles = new ArrayList<>();
        for (Map<String, Object> alert : alerts) titles.add(((String) alert.get("alert_text")).replace("#", ""));
        return titles;
    }
}
