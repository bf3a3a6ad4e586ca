/*
 * Checks how SQLiteStorage.synchronizeEntities treats each entity class when a new server list
 * arrives: alerts are replaced by the new list, with their deleted, updated and inserted
 * identifiers reported, while events only accumulate. Each test builds its own storage over the
 * Robolectric application and feeds it entities built from hand-made maps. The static helpers
 * alertMap, notificationEvent and alerts are shared with StorageTest, which seeds the core's
 * storage the same way.
 */
package com.callalin.core;

import org.robolectric.RuntimeEnvironment;

import com.callalin.core.boundaries.storage.SQLiteStorage;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Category;
import com.callalin.core.entities.Entity;
import com.callalin.core.entities.Event;

import com.parse.ParseProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules that store server maps as entities: which classes are replaced and which only grow. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    private SQLiteStorage storage;

    @Before
    public void setUp() {
        // The storage is opened over the Robolectric application context, so it runs without a
        // device.
        storage = new SQLiteStorage(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ParseProcess.end();
    }

    /**
     * Builds a server-shaped alert map in which only the id, the text and the creation time vary.
     * The hook, category, icon, colour, empty parameters and a scheme with both alert and sound on
     * are the same for every alert.
     */
    static Map<String, Object> alertMap(String id, String title, String createdAt) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("alert_text", title);
        map.put("created_at", createdAt);
        map.put("hook_id", "7");
        map.put("category_id", "1");
        map.put("category_text", "News");
        map.put("icon", "fa-film");
        map.put("color", "#336699");
        map.put("alert_params", new HashMap<String, Object>());
        Map<String, Object> scheme = new HashMap<>();
        scheme.put("display_alert", true);
        scheme.put("sound", true);
        map.put("notification_scheme", scheme);
        return map;
    }

    /**
     * Wraps one notification in a notification_received event map. The notification's created_at
     * is the seconds as text, and the event timestamp is the seconds multiplied by 10,000,000, so
     * 1000 seconds gives "10000000000".
     */
    static Event notificationEvent(String id, String alertText, long seconds) {
        Map<String, Object> notification = new HashMap<>();
        notification.put("id", id);
        notification.put("message", "message " + id);
        notification.put("favorited", "0");
        notification.put("alert_id", "1");
        notification.put("alert_text", alertText);
        notification.put("created_at", String.valueOf(seconds));
        Map<String, Object> data = new HashMap<>();
        data.put("notification", notification);
        Map<String, Object> map = new HashMap<>();
        map.put("type", "notification_received");
        map.put("timestamp", String.valueOf(seconds * 1000 * 10000));
        map.put("data", data);
        return new Event(map);
    }

    @SafeVarargs
    static List<Entity> alerts(Map<String, Object>... maps) {
        List<Entity> list = new ArrayList<>();
        for (Map<String, Object> map : maps) list.add(new Alert(map));
        return list;
    }

    @Test
    public void alertSynchronizationDeletesUpdatesAndInserts() throws Exception {
        // The first sync stores alerts 1 and 2. The second list drops 1, keeps 2 with a new title
        // and adds 3, so each of the three outcome lists gets exactly one identifier.
        storage.synchronizeEntities(alerts(alertMap("1", "Old", "100"), alertMap("2", "Kept", "100")), Alert.class);
        Storage.SynchronizationInfo info = storage.synchronizeEntities(
                alerts(alertMap("2", "Kept renamed", "100"), alertMap("3", "New", "100")), Alert.class);
        assertEquals(Arrays.asList("1"), info.getDeletedEntities());
        assertEquals(Arrays.asList("2"), info.getUpdatedEntities());
        assertEquals(Arrays.asList("3"), info.getInsertedEntities());
        // The first row read back is expected to be alert 2 with its new title, which shows that
        // an update rewrites the stored fields.
        assertEquals("Kept renamed", ((Alert) storage.executeRequest(new Storage.Request(Alert.class)).get(0)).getTitle());
    }

    @Test
    public void eventSynchronizationOnlyInserts() throws Exception {
        // Event 10 is stored first. Unlike the alert case, syncing a list that holds only event 11
        // must not remove it, so the count reaches 2.
        storage.synchronizeEntities(Arrays.<Entity>asList(notificationEvent("10", "A", 1000)), Event.class);
        Storage.SynchronizationInfo info = storage.synchronizeEntities(
                Arrays.<Entity>asList(notificationEvent("11", "A", 2000)), Event.class);
        assertTrue(info.getDeletedEntities().isEmpty());
        assertEquals(2, (int) storage.countForRequest(new Storage.Request(Event.class)));
    }

    @Test
    public void categoriesKeepTheirTitle() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("id", "4");
        map.put("title", "Sports");
        // A category map carries its name under title, whereas the alert maps above use
        // alert_text.
        storage.synchronizeEntities(Arrays.<Entity>asList(new Category(map)), Category.class);
        Category category = (Category) storage.executeRequest(new Storage.Request(Category.class)).get(0);
        assertEquals("Sports", category.getTitle());
        assertEquals("4", category.getIdentifier());
    }
}
