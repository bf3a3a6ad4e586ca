/*
 * Edits a flight alert through the UI. It opens the alert from my alerts, starts the edit form for
 * a result, checks that the form is prefilled, changes the flight number and saves. It then
 * follows the related-alerts screen and hands the form's result back to the detail. The alert is
 * created directly through HooksCore with known params and scheme, so the prefilled values can be
 * compared with them. The hook-32 alert seeded next is the one listed as related.
 */
package com.callalin.alerts;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.core.HooksCore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: edit an alert: detail → edit → the form prefilled → update → the related alerts; the detail reflects it. */
@RunWith(RobolectricTestRunner.class)
public class EditAlertTest {

    /**
     * Started once for the class; the alert creation below needs the backend running.
     */
    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void editAnAlertFromItsDetail() throws Exception {
        Person eva = Person.signUp("eva");
        // await blocks until HooksCore reports the creation, so the alert exists before the
        // timeline is launched.
        await(cb -> HooksCore.getInstance().createAlert(Map.of("hook_id", "31", "alert_params", Map.of("flight", "IB3170",
                "date", "2026-07-01 00:00:00", "airport", Map.of("id", "1", "name", "Madrid Barajas", "code", "MAD")),
                "notification_scheme", Map.of("display_alert", true, "sound", false)), cb));
        Person.otherAlert("32", Map.of("from", Map.of("id", "1", "name", "Madrid", "country", "Spain"), "to", Map.of("id", "5", "name", "Lisbon", "country", "Portugal")));

        Activity timeline = Screens.launch();
        ListView myAlerts = Person.myAlerts(timeline);
        Person.tapRow(myAlerts, "Status of flight IB3170");
        Activity detail = Screens.next(timeline);
        Person.menu(detail, R.id.action_edit);
        // The detail starts the form for a result with request code 1001, and the same intent is
        // used later to return the result.
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(1001, edit.requestCode);

        // The form shows the alert's values: its text, its spinner's item, its switches.
        Form form = new Form(Screens.open(edit.intent));
        Spinner airport = form.value("Departure airport").findViewById(R.id.spinnerValue);
        // The shown values are checked only once the airport spinner becomes visible.
        Person.until("the airports", () -> airport.getVisibility() == View.VISIBLE);
        assertEquals("Status of flight IB3170 on 2026-07-01 from Madrid Barajas", Person.text(form.screen, R.id.hook_title));
        assertEquals("IB3170", form.shown("Flight number"));
        assertEquals("Madrid Barajas", form.shown("Departure airport"));
        // Push on and sound off match the display_alert true and sound false scheme set at
        // creation.
        assertTrue(((Switch) form.screen.findViewById(R.id.switch_push)).isChecked());
        assertFalse(((Switch) form.screen.findViewById(R.id.switch_sound)).isChecked());

        // Only the flight number changes; the date and the airport must come back unchanged in the
        // params.
        form.type("Flight number", "IB3171");
        form.save();
        Person.sawToast(form.screen.getString(R.string.hook_edit_alert_successfully));
        Activity related = Screens.next(form.screen);
        assertTrue(form.screen.isFinishing());
        // RESULT_OK is the code handed to the detail further down.
        assertEquals(Activity.RESULT_OK, shadowOf(form.screen).getResultCode());
        String edited = "Status of flight IB3171 on 2026-07-01 from Madrid Barajas";
        assertEquals(Map.of("flight", "IB3171", "date", "2026-07-01 00:00:00", "airport", Map.of("id", "1", "name", "Madrid Barajas", "code", "MAD")),
                eva.backendAlerts().get(0).get("alert_params"));
        assertEquals(Map.of("display_alert", true, "sound", false), eva.backendAlerts().get(0).get("notification_scheme"));
        // Local storage is expected to carry the new title as well as the backend.
        assertEquals(edited, Person.storedAlerts().get(0).getTitle());

        // The related alerts of the edited alert; the detail, told of the edit, closes; opened again it shows the change.
        assertEquals(List.of("Cheap trips from Madrid to Lisbon | Add"), Person.rows(Person.shownList(related, R.id.related_list)));
        assertEquals(edited, Person.text(related, R.id.hook_title));
        // The form's result is delivered by hand with receiveResult, and the detail finishes on
        // receiving RESULT_OK.
        shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
        // Tapping by the edited title shows that my alerts already lists the new text.
        Person.tapRow(myAlerts, edited);
        detail = Screens.next(timeline);
        assertEquals(edited, Person.text(detail, R.id.alertTitleTextView));
    }
}
