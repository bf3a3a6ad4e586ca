/*
 * Checks two rules for GCM pushes, each delivered through Host.gcm. A push's notification is shown
 * under the hash of its id, and a fourth push for one alert replaces that alert's notifications
 * with one inbox-style notification under the hash of the alert id. A scheme JSON in the
 * notification can hide a push or silence it. Parse is ended after each test.
 */
package com.callalin.android.entry;

import android.app.Notification;
import android.os.Bundle;

import com.parse.ParseProcess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of GCM pushes: more than three for one alert are grouped; the alert's scheme says whether a push shows and sounds. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    @After
    public void endParse() {
        ParseProcess.end();
    }

    @Test
    public void theFourthPushOfAnAlertGroupsItsNotifications() throws Exception {
        for (int i = 1; i <= 3; i++) Host.gcm(push(i, "7", "Goal " + i, null));
        Host.gcm(push(10, "8", "Rain", null));
        assertEquals(4, Host.shown().size());
        // With no scheme, a single notification has a sound.
        assertNotNull(Host.shown("1".hashCode()).sound);

        Host.gcm(push(4, "7", "Goal 4", null));
        // The fourth push of alert 7 folds its three notifications and the new one into one; the
        // alert-8 notification stays, leaving two.
        assertEquals(2, Host.shown().size());
        assertNotNull(Host.shown("10".hashCode()));
        Notification group = Host.shown("7".hashCode());
        // Lines run newest first.
        assertEquals(Arrays.asList("Goal 4", "Goal 3", "Goal 2", "Goal 1"), lines(group));
        assertEquals("4 new notifications", group.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(4, group.number);
        // The group carries no actions and no sound.
        assertNull(group.actions);
        assertNull(group.sound);

        Host.gcm(push(5, "7", "Goal 5", null));
        assertEquals(2, Host.shown().size());
        assertEquals("Goal 5", lines(Host.shown("7".hashCode())).get(0));
        // A fifth push updates the same group: its line goes on top and number becomes 5.
        assertEquals(5, Host.shown("7".hashCode()).number);
    }

    @Test
    public void theSchemeDecidesWhetherAPushShowsAndSounds() throws Exception {
        Host.gcm(push(1, "7", "Hidden", "{\"display_alert\":false,\"sound\":true}"));
        assertTrue(Host.shown().isEmpty());
        Host.gcm(push(2, "7", "Quiet", "{\"display_alert\":true,\"sound\":false}"));
        assertNull(Host.onlyShown().sound);
        // A hidden push doesn't count towards its alert's group.
        Host.gcm(push(3, "7", "Goal 3", null));
        Host.gcm(push(4, "7", "Goal 4", null));
        // Hidden was never shown, so alert 7 has Quiet, Goal 3 and Goal 4: three, under the four
        // that grouping needs, so they stay separate.
        assertEquals(3, Host.shown().size());
    }

    /**
     * Builds an open_notification push for alertId; scheme, when not null, is stored as a JSON
     * string under "scheme".
     */
    private static Bundle push(int id, String alertId, String message, String scheme) throws Exception {
        JSONObject note = new JSONObject().put("id", "" + id).put("alert_id", alertId).put("alert_text", "Alert " + alertId)
                .put("message", message).put("icon", "fa-user").put("color", "#1565C0");
        if (scheme != null) note.put("scheme", scheme);
        return Host.push("open_notification", "notification", note);
    }

    /**
     * Reads a grouped notification's inbox lines as strings; it needs EXTRA_TEXT_LINES to be
     * present.
     */
    private static java.util.List<String> lines(Notification n) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (CharSequence line : n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) out.add(line.toString());
        return out;
    }
}
