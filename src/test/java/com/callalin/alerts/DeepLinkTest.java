package com.callalin.alerts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.callalin.Backend;
import com.callalin.Interactions;
import com.callalin.Screens;
import com.callalin.android.activity.common.LaunchActivity;
import com.callalin.android.activity.main.CreateAlertActivity;
import com.callalin.android.activity.main.TimelineActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Job 15: a link with a hook and its parameters opens the main screen's create dialog, which creates the alert;
 * "create another" opens the catalogue. A link is used once; a link to a hook not known ends in the error text;
 * a link without a hook is let be.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void aLinkCreatesTheAlert() throws Exception {
        Person hal = Person.signUp("hal");
        // The JSON parameters go into the query Uri-encoded.
        ActivityController<TimelineActivity> timeline = open("hook_id=13&alert_params="
                + Uri.encode("{\"player\":{\"id\":\"1\",\"name\":\"Lionel Messi\",\"team\":\"Inter Miami\"}}")
                + "&notification_scheme=" + Uri.encode("{\"sound\":false}"));
        // The dialog stays unresolved until its OK button is enabled.
        MaterialDialog dialog = told();
        assertEquals("The alert \"News about Lionel Messi\" is created. | Create another | OK", Person.texts(dialog.getWindow().getDecorView()));
        assertEquals(Map.of("player", Map.of("id", "1", "name", "Lionel Messi", "team", "Inter Miami")), hal.backendAlerts().get(0).get("alert_params"));
        // display_alert is true even though the link left it out.
        assertEquals(Map.of("display_alert", true, "sound", false), hal.backendAlerts().get(0).get("notification_scheme"));
        ListView myAlerts = Person.myAlerts(timeline.get());
        Person.until("in my alerts", () -> Person.row(myAlerts, "News about Lionel Messi") == 0);

        // NEGATIVE is "Create another", which opens the catalogue.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(CreateAlertActivity.class.getName(), Screens.nextIntent(timeline.get()).getComponent().getClassName());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A full restart with the same intent must not handle the link again: no new dialog, and
        // still one alert.
        timeline.pause().stop().restart().start().resume();
        Interactions.settle(500);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(1, hal.backendAlerts().size());

        // A hook the app doesn't know: the dialog says so, and the backend refuses the alert.
        open("hook_id=99&alert_params=" + Uri.encode("{}"));
        dialog = told();
        assertEquals("The alert could not be created. | OK", Person.texts(dialog.getWindow().getDecorView()));
        // INVISIBLE, not GONE, so the OK button keeps its place.
        assertEquals(View.INVISIBLE, dialog.getActionButton(DialogAction.NEGATIVE).getVisibility());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        // No hook in the link: no dialog.
        dialogs = ShadowDialog.getShownDialogs().size();
        // Without hook_id the link is ignored, so no dialog and no alert.
        open("alert_params=" + Uri.encode("{}"));
        Interactions.settle(500);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(1, hal.backendAlerts().size());
    }

    /** Opens the app from a link, as the system does, up to the main screen it leads to. */
    private static ActivityController<TimelineActivity> open(String query) throws Exception {
        // The launcher passes the link on to the main screen; that forwarded intent builds it.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("hooks://open?" + query))).setup().get();
        return Robolectric.buildActivity(TimelineActivity.class, Screens.nextIntent(launch)).setup();
    }

    /** The create dialog, once it tells how the creation went. */
    private static MaterialDialog told() throws Exception {
        // The latest dialog may still be an earlier one. Only a MaterialDialog whose OK is enabled
        // has told the result.
        Person.until("the create dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).isEnabled());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }
}
