/*
 * Runs the create flow end to end against a backend started once for the class. A new person opens
 * the create screen from the timeline's floating button, expands the catalogue's one hidden hook,
 * fills and saves its form, and then checks the stored alert, the related-alerts screen and the
 * timeline. The hook-14 alert seeded beforehand is the one later listed as related. Each screen is
 * reached through Screens.next or Screens.nextIntent on the previous one, so the steps must run in
 * this order.
 */
package com.callalin.alerts;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.callalin.Backend;
import com.callalin.Interactions;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.RelatedAlertsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 13: create an alert: the catalogue by category ("show more"), a hook's form (text, date and time, the
 * sound switch), created → the related alerts, and the new alert in my alerts and the timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAlertTest {

    /**
     * Runs once before any test in the class, because sign-up and every backendAlerts read need
     * the backend running.
     */
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void createAnAlertFromTheCatalogue() throws Exception {
        Person cleo = Person.signUp("cleo");
        // Le Mans is the value that shows up as the only related alert after the new one is
        // created.
        Person.otherAlert("14", Map.of("race", "Le Mans", "start", "2026-06-13 16:00:00"));
        Activity timeline = Screens.launch();
        timeline.findViewById(R.id.timelinenotifications_add_alert_floating_button).performClick();
        Activity create = Screens.next(timeline);
        ExpandableListView catalogue = Form.catalogue(create);
        // The result -1 means the row is absent, because the hook stays hidden until "Show more
        // (1)" is expanded.
        assertEquals(-1, Person.row(catalogue, "Remind me when a race starts"));
        Person.rowView(catalogue, "Show more (1)").findViewById(R.id.showMoreLayout).performClick();
        // Gives the expansion time to apply before the rows are read.
        Interactions.settle(100);
        List<String> rows = Person.rows(catalogue);
        // Checks position as well as presence: the revealed hook sits at index 4, directly before
        // the "TV/Movies" row.
        assertEquals("Remind me when a race starts", rows.get(4));
        assertEquals("TV/Movies", rows.get(5));
        Person.tapRow(catalogue, "Remind me when a race starts");

        Activity screen = Screens.next(create);
        Form form = new Form(screen);
        assertEquals("Remind me when a race starts", Person.text(screen, R.id.hook_title));
        form.type("Race", "Monaco GP");
        // Form.pickDate takes a 1-based month, so 5 becomes May: it is shown as "May 24" and sent
        // as 2026-05-24.
        form.pickDate("Start", 2026, 5, 24);
        form.pickTime("Start", 15, 0);
        assertEquals("May 24, 2026 | 15:00", form.shown("Start"));
        // One click turns sound off, so the scheme sent has sound false while display_alert stays
        // true.
        screen.findViewById(R.id.switch_sound).performClick();
        form.save();
        Person.sawToast(screen.getString(R.string.hook_create_alert_successfully));
        // Only the intent is inspected here, while the form is finishing; the related screen is
        // built from it further down.
        Intent next = Screens.nextIntent(screen);
        assertTrue(screen.isFinishing());
        assertEquals(RelatedAlertsActivity.class.getName(), next.getComponent().getClassName());
        Map<String, Object> created = cleo.backendAlerts().get(0);
        // The text is sent as typed, and the picked date and time are joined as yyyy-MM-dd
        // HH:mm:ss with zero seconds.
        assertEquals(Map.of("race", "Monaco GP", "start", "2026-05-24 15:00:00"), created.get("alert_params"));
        assertEquals(Map.of("display_alert", true, "sound", false), created.get("notification_scheme"));

        // The related alerts of the new one, under its title.
        Activity related = Screens.open(next);
        ListView list = Person.shownList(related, R.id.related_list);
        // The related screen's title is the new alert's text, built from the Monaco GP and 15:00
        // values.
        assertEquals("Remind me of Monaco GP at 2026-05-24 15:00", Person.text(related, R.id.hook_title));
        assertEquals(List.of("Remind me of Le Mans at 2026-06-13 16:00 | Add"), Person.rows(list));

        // The new alert in my alerts, and its "alert created" event in the timeline.
        assertEquals("Remind me of Monaco GP at 2026-05-24 15:00", Person.rows(Person.myAlerts(timeline)).get(0));
        // The timeline activity is still alive behind the other screens, so its lists can be read
        // after the create flow.
        ExpandableListView events = timeline.findViewById(R.id.timelineNotificationsExpandableListView);
        // Waits until the new alert's event reaches row 0 before its full text is compared.
        Person.until("the event in the timeline", () -> Person.row(events, "Remind me of Monaco GP") == 0);
        assertEquals("Remind me of Monaco GP at 2026-05-24 15:00 | Alert created now", Person.rows(events).get(0));
    }
}
