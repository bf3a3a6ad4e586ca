/*
 * Runs one signed-in user's alert lifecycle through HooksCore against the stub backend. After each
 * job it checks the backend's copy, the local storage and the timeline events. Another user's
 * three alerts are seeded first so that related alerts and cloning have something to find. Events
 * follow alert changes through work that reports to no callback, so awaitCount polls storage until
 * the expected number is reached before events are read. The steps share the core's state and must
 * run in this order.
 */
package com.callalin.core.jobs;

import com.callalin.Backend;
import com.callalin.core.HooksCore;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Event;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static com.callalin.core.jobs.Stored.awaitCount;
import static com.callalin.core.jobs.Stored.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A form search, then create (and its event sync), related alerts, update, clone and delete of alerts. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void alertsAreMadeChangedClonedAndDeleted() throws Exception {
        HooksCore core = HooksCore.getInstance();
        String userId = backend.signUp("alba@example.com", "secret");
        String otherId = backend.signUp("otto@example.com", "secret");
        // Only this id is kept, for cloning later; the other two alerts exist for the
        // related-alerts check.
        String ronaldo = backend.createAlert(otherId, "13", Map.of("player", "Cristiano Ronaldo"));
        backend.createAlert(otherId, "14", Map.of("race", "Monaco GP", "start", "2026-05-24 15:00:00"));
        backend.createAlert(otherId, "21", Map.of("director", "Greta Gerwig"));
        await(cb -> core.signIn("alba@example.com", "secret", cb));
        await(cb -> core.synchronizeAll(false, false, false, cb));

        // With no search text the players form is expected to give 10 items; a partial, lower-case
        // name narrows it to one.
        assertEquals(10, ((List<Map>) await(cb -> core.searchFormItems("players", null, cb))[0]).size());
        List<Map> found = (List<Map>) await(cb -> core.searchFormItems("players", "lionel mess", cb))[0];
        assertEquals(1, found.size());
        // The alert parameter is the whole found item map, not just its name.
        Map<String, Object> info = Map.of("hook_id", "13", "alert_params", Map.of("player", found.get(0)),
                "notification_scheme", Map.of("display_alert", true, "sound", false));
        // An observer that leaves inside its callback must not cost the next one its notice.
        List<Object> told = new ArrayList<>();
        NotificationCenter.Observer[] observers = new NotificationCenter.Observer[2];
        // The first observer removes itself during delivery. The second must still be called,
        // exactly once, with the new alert's id as its first argument.
        observers[0] = (id, args) -> NotificationCenter.getInstance().removeObserver(observers[0], 32);
        observers[1] = (id, args) -> told.add(args[0]);
        for (NotificationCenter.Observer o : observers) NotificationCenter.getInstance().addObserver(o, 32);
        Alert created = (Alert) await(cb -> core.createAlert(info, cb))[0];
        // Removing the recording observer afterwards stops it from collecting notices from later
        // jobs.
        NotificationCenter.getInstance().removeObserver(observers[1], 32);
        assertEquals(Arrays.asList(created.getIdentifier()), told);
        assertEquals("News about Lionel Messi", created.getTitle());
        assertEquals(created.getIdentifier(), backend.alertsOf(userId).get(0).get("id"));
        assertEquals(created.getTitle(), query(Alert.class, null, null).get(0).getTitle());
        // The new alert's event is stored later with no callback, so the count is polled before
        // the event is read. The event starts unseen.
        awaitCount(Event.class, 1);
        Event event = query(Event.class, null, null).get(0);
        assertEquals(created.getIdentifier(), event.getAlert().getIdentifier());
        assertTrue(event.getUnseen());

        List<String> related = new ArrayList<>();
        for (Object o : await(cb -> core.fetchRelatedAlerts(created.getIdentifier(), cb))) related.add(((Alert) o).getTitle());
        // Of the other user's alerts, the two on hooks 13 and 14 are expected and the film alert
        // is not. The race start is shown without its seconds.
        assertEquals(Arrays.asList("News about Cristiano Ronaldo", "Remind me of Monaco GP at 2026-05-24 15:00"), related);

        Map<String, Object> change = Map.of("hook_id", "13", "alert_params", Map.of("player", "Kylian Mbappé"),
                "notification_scheme", Map.of("display_alert", false, "sound", false));
        await(cb -> core.updateAlert(change, created.getIdentifier(), cb));
        Alert updated = query(Alert.class, null, null).get(0);
        assertEquals("News about Kylian Mbappé", updated.getTitle());
        assertEquals(false, updated.getNotificationScheme().get("display_alert"));
        // The local title is plain, while the backend's alert_text keeps the parameter wrapped in
        // # marks.
        assertEquals("News about #Kylian Mbappé#", backend.alertsOf(userId).get(0).get("alert_text"));

        Alert clone = (Alert) await(cb -> core.cloneAlert(ronaldo, cb))[0];
        assertEquals("News about Cristiano Ronaldo", clone.getTitle());
        assertEquals(2, backend.alertsOf(userId).size());
        assertEquals(2, query(Alert.class, null, null).size());
        awaitCount(Event.class, 2);
        // Unlike the created alert's event, the clone's event is expected to be already seen.
        assertFalse(query(Event.class, "alertIdentifier", clone.getIdentifier()).get(0).getUnseen());

        await(cb -> core.deleteAlert(clone, cb));
        assertEquals(1, backend.alertsOf(userId).size());
        assertEquals(Arrays.asList(created.getIdentifier()), ids(query(Alert.class, null, null)));
        // Deleting the clone is expected to remove both its backend and local copies and, after
        // polling, its event, leaving only the created alert's event.
        awaitCount(Event.class, 1);
        assertEquals(created.getIdentifier(), query(Event.class, null, null).get(0).getAlert().getIdentifier());
    }

    private static List<String> ids(List<Alert> alerts) {
        List<String> ids = new ArrayList<>();
        for (Alert a : alerts) ids.add(a.getIdentifier());
        return ids;
    }
}
