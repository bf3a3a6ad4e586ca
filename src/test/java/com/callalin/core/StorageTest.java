package com.callalin.core;

import com.callalin.android.Application;
import com.callalin.core.boundaries.storage.SQLiteStorage;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Category;
import com.callalin.core.entities.Entity;
import com.callalin.core.entities.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private SQLiteStorage storage;

    @Before
    public void setUp() throws Exception {
        HooksCore.getInstance();
        storage = new SQLiteStorage(Application.getApplication());
    }

    private static Map<String, Object> alertMap(String id, String title, String createdAt) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("alert_text", title);
        map.put("created_at", createdAt);
        map.put("hook_id", "7");
        map.put("category_id", "1");
        map.put("alert_params", new HashMap<String, Object>());
        map.put("notification_scheme", new HashMap<String, Object>());
        return map;
    }

    private static Event notificationEvent(String id, String alertText, long seconds) {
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

    private static List<Entity> alerts(Map<String, Object>... maps) {
        List<Entity> list = new ArrayList<>();
        for (Map<String, Object> map : maps) list.add(new Alert(map));
        return list;
    }

    @Test
    public void queryStorageReturnsSortedPagedEntitiesFromServerMaps() throws Exception {
        storage.synchronizeEntities(alerts(alertMap("1", "#Rain in Madrid", "100"),
                alertMap("2", "New films", "300"), alertMap("3", "Football scores", "200")), Alert.class);

        Storage.Request request = new Storage.Request(Alert.class);
        request.getSortDescriptors().add(new Storage.SortDescriptor("createdAt", false));
        request.setElementsPerPage(2);
        request.setPageIndex(0);
        Object[] firstPage = await(cb -> HooksCore.getInstance().queryStorage(request, cb));
        assertEquals(2, firstPage.length);
        assertEquals("New films", ((Alert) firstPage[0]).getTitle());
        assertEquals("Football scores", ((Alert) firstPage[1]).getTitle());

        request.setPageIndex(1);
        Object[] secondPage = await(cb -> HooksCore.getInstance().queryStorage(request, cb));
        assertEquals(1, secondPage.length);
        assertEquals("Rain in Madrid", ((Alert) secondPage[0]).getTitle());
    }

    @Test
    public void countStorageCountsMatchesOfConditionsAndAccentFreeLike() throws Exception {
        storage.synchronizeEntities(alerts(alertMap("1", "Canción nueva", "100"),
                alertMap("2", "New films", "300")), Alert.class);

        Storage.Request like = new Storage.Request(Alert.class);
        like.getConditionDescriptors().add(new Storage.ConditionDescriptor("canonicalTitle", Storage.Comparator.LIKE, "CANCION"));
        assertEquals(1, await(cb -> HooksCore.getInstance().countStorage(like, cb))[0]);

        Storage.Request in = new Storage.Request(Alert.class);
        in.getConditionDescriptors().add(new Storage.ConditionDescriptor("identifier", Storage.Comparator.CONTAINED_IN, Arrays.asList("1", "2", "9")));
        assertEquals(2, await(cb -> HooksCore.getInstance().countStorage(in, cb))[0]);
    }

    @Test
    public void applyExpressionGivesTheNewestEventDate() throws Exception {
        storage.synchronizeEntities(Arrays.<Entity>asList(notificationEvent("10", "A", 1000), notificationEvent("11", "A", 5000)), Event.class);

        Storage.Expression expression = new Storage.Expression(Event.class);
        expression.setEntityKey("createdAt");
        expression.setExpressionFunction(Storage.ExpressionFunction.MAX);
        expression.setExpressionResult(Storage.ExpressionResult.DATE);
        Object[] result = await(cb -> HooksCore.getInstance().applyExpression(expression, cb));
        assertEquals(new Date(5000 * 1000L), result[0]);
    }

    @Test
    public void synchronizationReplacesAlertsButOnlyAddsEvents() throws Exception {
        storage.synchronizeEntities(alerts(alertMap("1", "Old", "100"), alertMap("2", "Kept", "100")), Alert.class);
        Storage.SynchronizationInfo info = storage.synchronizeEntities(
                alerts(alertMap("2", "Kept renamed", "100"), alertMap("3", "New", "100")), Alert.class);
        assertEquals(Arrays.asList("1"), info.getDeletedEntities());
        assertEquals(Arrays.asList("2"), info.getUpdatedEntities());
        assertEquals(Arrays.asList("3"), info.getInsertedEntities());

        storage.synchronizeEntities(Arrays.<Entity>asList(notificationEvent("10", "A", 1000)), Event.class);
        info = storage.synchronizeEntities(Arrays.<Entity>asList(notificationEvent("11", "A", 2000)), Event.class);
        assertTrue(info.getDeletedEntities().isEmpty());
        assertEquals(2, await(cb -> HooksCore.getInstance().countStorage(new Storage.Request(Event.class), cb))[0]);
    }

    @Test
    public void categoriesRoundTripThroughStorage() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("id", "4");
        map.put("title", "Sports");
        storage.synchronizeEntities(Arrays.<Entity>asList(new Category(map)), Category.class);
        Object[] result = await(cb -> HooksCore.getInstance().queryStorage(new Storage.Request(Category.class), cb));
        assertEquals("Sports", ((Category) result[0]).getTitle());
        assertEquals("4", ((Category) result[0]).getIdentifier());
    }
}
