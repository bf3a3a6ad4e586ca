/*
 * Silences and unsilences an alert from its detail screen against the stub backend. Each pick of
 * the silence menu item flips the alert's sound flag in both the backend and storage, swaps the
 * item's icon and shows a toast. Before the third pick the alert is deleted through the core, so
 * that pick fails with the error toast and the icon stays as it was.
 */
package com.callalin.alerts;

import android.app.Activity;

import com.callalin.Backend;
import com.callalin.Interactions;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Alert;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: silence and unsilence an alert from its detail; the backend's and the stored alert change, the icon and a toast follow. */
@RunWith(RobolectricTestRunner.class)
public class SilenceAlertTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void silenceAndUnsilenceFromTheDetail() throws Exception {
        Person bea = Person.signUp("bea");
        // An alert of hook 14 with a race and start time; two debug pushes give it notifications
        // before the detail is opened.
        String race = bea.createAlert("14", Map.of("race", "Monaco GP", "start", "2026-05-24 15:00:00"));
        bea.push(race, 2);

        Activity timeline = Screens.launch();
        Person.tapRow(Person.myAlerts(timeline), "Remind me of Monaco GP");
        Activity detail = Screens.next(timeline);
        // With sound on, the item shows the paused icon, and after silencing it shows the
        // notifications-on icon.
        assertEquals(R.drawable.ic_notifications_paused_white_24dp, icon(detail));

        Person.menu(detail, R.id.action_silence);
        Person.sawToast(detail.getString(R.string.alert_silence_message_success));
        assertEquals(R.drawable.ic_notifications_on_white_24dp, icon(detail));
        // Silencing turns only sound off; display_alert stays true.
        assertEquals(Map.of("display_alert", true, "sound", false), bea.backendAlerts().get(0).get("notification_scheme"));
        assertEquals(false, Person.storedAlerts().get(0).getNotificationScheme().get("sound"));

        Person.menu(detail, R.id.action_silence);
        Person.sawToast(detail.getString(R.string.alert_unsilence_message_success));
        assertEquals(R.drawable.ic_notifications_paused_white_24dp, icon(detail));
        assertEquals(Map.of("display_alert", true, "sound", true), bea.backendAlerts().get(0).get("notification_scheme"));
        assertEquals(true, Person.storedAlerts().get(0).getNotificationScheme().get("sound"));

        // The alert is gone from the backend (deleted elsewhere): the change fails with a toast.
        Alert stored = Person.storedAlerts().get(0);
        // Deleted through the core while the detail screen still shows the alert, so the next pick
        // targets an alert the backend no longer holds.
        await(cb -> HooksCore.getInstance().deleteAlert(stored, cb));
        Person.menu(detail, R.id.action_silence);
        Person.sawToast(detail.getString(R.string.alert_update_message_error));
        // The failed change is not kept: the menu, drawn again, still shows the icon for sound on.
        detail.invalidateOptionsMenu();
        Interactions.settle(50);
        assertEquals(R.drawable.ic_notifications_paused_white_24dp, icon(detail));
    }

    /**
     * Compares icons by the resource id their drawable was created from, read through the
     * Robolectric shadow.
     */
    private static int icon(Activity detail) {
        return shadowOf(Person.optionsMenu(detail).findItem(R.id.action_silence).getIcon()).getCreatedFromResId();
    }
}
