/*
 * Follows one user's notifications from the stub backend into storage and back out through
 * HooksCore. Debug pushes create the notifications, and a full sync stores categories, hooks,
 * alerts and events. An incremental event sync then asks only for events newer than the newest
 * stored one. Notification fetching is checked in pages in both directions. The steps depend on
 * each other's results and must run in this order.
 */
package com.callalin.core.jobs;

import com.callalin.Backend;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.network.Network;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Category;
import com.callalin.core.entities.Event;
import com.callalin.core.entities.Hook;
import com.callalin.core.entities.Notification;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static com.callalin.core.jobs.Stored.count;
import static com.callalin.core.jobs.Stored.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Debug push, synchronize all, events since the newest stored one, an alert's notifications page by page, favourites. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void notificationsReachTheTimelineAndFavourites() throws Exception {
        HooksCore core = HooksCore.getInstance();
        String userId = backend.signUp("nora@example.com", "secret");
        await(cb -> core.signIn("nora@example.com", "secret", cb));
        String messi = backend.createAlert(userId, "13", Map.of("player", "Lionel Messi"));
        backend.createAlert(userId, "13", Map.of("player", "Kylian Mbappé"));
        String pw = BackendStub.DEBUG_PUSH_PASSWORD;
        // Pushing to all of the user's alerts is expected to report 2, one for each alert just
        // created.
        assertTrue(((String) await(cb -> core.sendDebugPush(userId, "all", pw, cb))[0]).startsWith("OK: 2 "));

        await(cb -> core.synchronizeAll(false, false, false, cb));
        assertEquals(3, count(Category.class));
        assertEquals(8, count(Hook.class));
        assertEquals(2, count(Alert.class));
        // These counts are what the stub backend serves for this user after the pushes.
        assertEquals(4, count(Event.class));

        Storage.Expression newest = new Storage.Expression(Event.class);
        newest.setEntityKey("createdAt");
        newest.setExpressionFunction(Storage.ExpressionFunction.MAX);
        newest.setExpressionResult(Storage.ExpressionResult.DATE);
        // The newest stored event time becomes the since mark for the incremental sync below.
        Date since = (Date) await(cb -> core.applyExpression(newest, cb))[0];
        // The greedy pattern drops everything up to the last colon and space, leaving the new
        // notification's id.
        String pushed = ((String) await(cb -> core.sendDebugPush(userId, messi, pw, cb))[0]).replaceAll(".*: ", "");
        Storage.SynchronizationInfo info = (Storage.SynchronizationInfo)
                await(cb -> core.synchronizeEvents(Network.Reference.SINCE, true, cb))[0];
        // The since parameter is the date's milliseconds multiplied by 10.
        assertTrue(backend.requests().contains("GET /events?since=" + since.getTime() * 10));
        // Only the pushed notification's event is inserted. Its event id is the notification id
        // with .0 appended, and it alone is unseen.
        assertEquals(Arrays.asList(pushed + ".0"), info.getInsertedEntities());
        List<Event> events = query(Event.class, null, null);
        assertEquals(5, events.size());
        for (Event e : events) assertEquals(e.getIdentifier().equals(pushed + ".0"), e.getUnseen());

        // Without a reference, all of the Messi alert's notifications come back, newest first.
        Object[] all = await(cb -> core.fetchNotifications(messi, null, Network.Reference.NONE, cb));
        assertEquals(2, all.length);
        assertEquals(pushed, ((Notification) all[0]).getIdentifier());
        String older = ((Notification) all[1]).getIdentifier();
        Object[] first = await(cb -> core.fetchNotifications(messi, null, Network.Reference.NONE, 1, cb));
        assertEquals(pushed, ((Notification) first[0]).getIdentifier());
        // With a page size of 1, UNTIL the newest id gives the next older notification, and SINCE
        // the older id gives just the newer one.
        Object[] next = await(cb -> core.fetchNotifications(messi, pushed, Network.Reference.UNTIL, 1, cb));
        assertEquals(older, ((Notification) next[0]).getIdentifier());
        assertEquals(messi, ((Notification) next[0]).getAlertIdentifier());
        assertEquals(1, await(cb -> core.fetchNotifications(messi, older, Network.Reference.SINCE, cb)).length);

        await(cb -> core.favouriteNotification(older, cb, "test"));
        // Favouriting is expected to set the flag on the stored event's notification as well as
        // add it to the favourites list.
        assertTrue(query(Event.class, "notificationIdentifier", older).get(0).getNotification().getIsFavourited());
        Object[] favourites = await(core::fetchFavouriteNotifications);
        assertEquals(1, favourites.length);
        assertEquals(older, ((Notification) favourites[0]).getIdentifier());
        assertTrue(((Notification) favourites[0]).getIsFavourited());

        await(cb -> core.unfavouriteNotification(older, cb, "test"));
        assertFalse(query(Event.class, "notificationIdentifier", older).get(0).getNotification().getIsFavourited());
        assertEquals(0, await(core::fetchFavouriteNotifications).length);
    }

}
