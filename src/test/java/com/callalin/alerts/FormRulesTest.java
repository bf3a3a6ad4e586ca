package com.callalin.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.ab.Experiment;
import com.callalin.android.ab.Variation;
import com.callalin.android.activity.main.RelatedAlertsActivity;
import com.callalin.android.activity.main.ShareAlertActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the create form rests on: a missing required field shakes and toasts (nothing is sent); push off
 * takes sound with it; a search needs a term and tells when nothing matches; saved values prefill the next
 * form; where a created alert leads (the share screen for shareable categories when the share experiment says
 * so, else the related alerts, which close when there are none); a backend that fails leaves the form open.
 */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @After
    public void control() {
        // The experiment's variation is static, so it is cleared to keep it from leaking into
        // later tests.
        Experiment.SHARE_ALERT.setVariation(null);
    }

    @Test
    public void formRules() throws Exception {
        Person ida = Person.signUp("ida");
        Activity timeline = Screens.launch();
        timeline.findViewById(R.id.timelinenotifications_add_alert_floating_button).performClick();
        Activity create = Screens.next(timeline);

        // Required fields: the first missing one shakes and is named in a toast; a date without its time is missing.
        Form.catalogue(create);
        // The race hook sits behind the group's "Show more" row until that row is expanded.
        Person.rowView(Form.catalogue(create), "Show more (1)").findViewById(R.id.showMoreLayout).performClick();
        Form race = Form.pick(create, "Remind me when a race starts");
        race.save();
        Person.sawToast(create.getString(R.string.hook_error_message, "Race"));
        // Each failed save starts one animation on the missing element, so the count grows with
        // each try.
        assertEquals(1, shakes(race.element("Race")));
        race.type("Race", "Monaco GP");
        // A field typed into and then emptied counts as missing again.
        race.type("Race", "");
        race.save();
        Person.sawToast(create.getString(R.string.hook_error_message, "Race"));
        assertEquals(2, shakes(race.element("Race")));
        race.type("Race", "Monaco GP");
        // The date is picked without a time, so this element is still missing.
        race.pickDate("Start", 2026, 5, 24);
        race.save();
        Person.sawToast(create.getString(R.string.hook_error_message, "Start"));
        assertEquals(1, shakes(race.element("Start")));
        // Nothing reaches the backend while any required field is missing.
        assertEquals(0, ida.backendAlerts().size());
        assertFalse(race.screen.isFinishing());

        // Push off takes sound off and hides it.
        race.pickTime("Start", 15, 0);
        race.screen.findViewById(R.id.switch_push).performClick();
        assertEquals(View.GONE, race.screen.findViewById(R.id.switch_sound_group).getVisibility());
        race.save();
        Person.until("created", () -> ida.backendAlerts().size() == 1);
        // Sound is sent off although its switch was never touched.
        assertEquals(Map.of("display_alert", false, "sound", false), ida.backendAlerts().get(0).get("notification_scheme"));

        // A search needs a term, and says when nothing matches.
        Form news = Form.pick(create, "News about a player");
        Dialog players = news.open("Player", 0);
        // Searching with an empty term only toasts.
        players.findViewById(R.id.searchButton).performClick();
        Person.sawToast(create.getString(R.string.hook_create_alert_empty_search));
        Form.typeIn(players, "zidane");
        players.findViewById(R.id.searchButton).performClick();
        Person.until("told", () -> players.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(create.getString(R.string.hook_create_alert_empty_results, "zidane"), Person.texts(players.findViewById(R.id.emptyView)));
        Form.tap(players, create.getString(R.string.hook_cancel_button));
        // The form is closed by hand, so nothing is saved.
        news.screen.finish();

        // With the share experiment on, a Sports alert leads to the share screen; its saved team prefills the next form.
        Experiment.SHARE_ALERT.setVariation(Variation.SHARE);
        Form team = Form.pick(create, "Tell me when my team plays");
        Person.until("the teams", () -> team.value("Team").findViewById(R.id.textValue).getVisibility() == View.VISIBLE);
        Dialog teams = team.open("Team", R.id.textValue);
        Form.typeIn(teams, "sevilla");
        Person.tapRow(teams.findViewById(R.id.list), "Sevilla");
        team.save();
        Activity share = Screens.next(team.screen);
        assertEquals(ShareAlertActivity.class, share.getClass());
        // The title joins the team's full name with the notice picked by default.
        assertEquals("Sevilla FC plays (1 hour before)", Person.text(share, R.id.alertTitleText));
        share.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("I have just created the alert \"Sevilla FC plays (1 hour before)\""));
        // Handing the text to the chooser closes the share screen.
        assertTrue(share.isFinishing());
        Form again = Form.pick(create, "Tell me when my team plays");
        Person.until("the teams", () -> again.value("Team").findViewById(R.id.textValue).getVisibility() == View.VISIBLE);
        // The team saved with the last alert is what the next form starts on.
        assertEquals("Sevilla FC", again.shown("Team"));
        again.screen.finish();

        // Travel isn't shared: the related alerts open, and with none related they close by themselves.
        Form flight = Form.pick(create, "Status of a flight");
        flight.type("Flight number", "IB3170");
        flight.pickDate("Date", 2026, 7, 1);
        flight.save();
        // The intent is read without starting it, then opened by hand to watch it close.
        Intent next = Screens.nextIntent(flight.screen);
        assertEquals(RelatedAlertsActivity.class.getName(), next.getComponent().getClassName());
        Activity related = Screens.open(next);
        Person.until("closed", related::isFinishing);

        // The backend fails: a toast, and the form stays for another try.
        Form failing = Form.pick(create, "Status of a flight");
        failing.type("Flight number", "IB3171");
        failing.pickDate("Date", 2026, 7, 2);
        // Stopping the backend makes the next save fail.
        Backend.start().stop();
        failing.save();
        Person.sawToast(create.getString(R.string.hook_create_alert_error));
        assertFalse(failing.screen.isFinishing());
    }

    private static int shakes(View element) {
        // Counts every animation Robolectric recorded as started on the view.
        return shadowOf(element).getAnimations().size();
    }
}
