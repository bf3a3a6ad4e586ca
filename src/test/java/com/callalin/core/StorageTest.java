/*
 * Seeds the database with three alerts and two events through a separate SQLiteStorage, then reads
 * them back through the HooksCore singleton. It uses the asynchronous queryStorage, countStorage
 * and applyExpression, each turned into a blocking call by await. The assertions expect the core
 * to see the rows written by the separate storage object.
 */
package com.callalin.core;

import com.callalin.android.Application;
import com.callalin.core.boundaries.storage.SQLiteStorage;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Entity;
import com.callalin.core.entities.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

import static com.callalin.Interactions.await;
import static com.callalin.core.StorageRulesTest.alerts;
import static com.callalin.core.StorageRulesTest.alertMap;
import static com.callalin.core.StorageRulesTest.notificationEvent;
import static org.junit.Assert.assertEquals;

/** The storage jobs of HooksCore: query, count and expressions over entities stored from server maps. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void queryCountAndExpressionRunThroughTheCore() throws Exception {
        HooksCore core = HooksCore.getInstance();
        SQLiteStorage storage = new SQLiteStorage(Application.getApplication());
        // Creation times of 100, 300 and 200 give a descending order of New films, Football
        // scores, then the hash-prefixed title.
        storage.synchronizeEntities(alerts(alertMap("1", "#Canción de Madrid", "100"),
                alertMap("2", "New films", "300"), alertMap("3", "Football scores", "200")), Alert.class);
        storage.synchronizeEntities(Arrays.<Entity>asList(notificationEvent("10", "A", 1000), notificationEvent("11", "A", 5000)), Event.class);

        Storage.Request request = new Storage.Request(Alert.class);
        request.getSortDescriptors().add(new Storage.SortDescriptor("createdAt", false));
        request.setElementsPerPage(2);
        request.setPageIndex(0);
        // With two alerts per page, page 0 holds the two newest alerts and page 1 the remaining
        // one. The same request object is reused with only its page index changed.
        Object[] firstPage = await(cb -> core.queryStorage(request, cb));
        assertEquals(2, firstPage.length);
        assertEquals("New films", ((Alert) firstPage[0]).getTitle());
        assertEquals("Football scores", ((Alert) firstPage[1]).getTitle());
        request.setPageIndex(1);
        Object[] secondPage = await(cb -> core.queryStorage(request, cb));
        // The leading # stored in alert_text is expected to be gone from the title.
        assertEquals("Canción de Madrid", ((Alert) secondPage[0]).getTitle());

        Storage.Request like = new Storage.Request(Alert.class);
        // The upper-case, accent-free pattern still matches Canción, so canonicalTitle is expected
        // to be folded for case and accents.
        like.getConditionDescriptors().add(new Storage.ConditionDescriptor("canonicalTitle", Storage.Comparator.LIKE, "CANCION"));
        assertEquals(1, await(cb -> core.countStorage(like, cb))[0]);

        Storage.Expression newest = new Storage.Expression(Event.class);
        newest.setEntityKey("createdAt");
        newest.setExpressionFunction(Storage.ExpressionFunction.MAX);
        newest.setExpressionResult(Storage.ExpressionResult.DATE);
        // MAX over the events' createdAt of 1000 and 5000 seconds returns a Date, here 5000 s as
        // 5,000,000 ms. The 1000L keeps the product in long arithmetic.
        assertEquals(new Date(5000 * 1000L), await(cb -> core.applyExpression(newest, cb))[0]);
    }
}
