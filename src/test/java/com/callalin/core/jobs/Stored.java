package com.callalin.core.jobs;

import com.callalin.Interactions;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;

import java.util.ArrayList;
import java.util.List;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;

/** What the core keeps in storage, read through HooksCore. */
final class Stored {
    static int count(Class<?> cls) throws Exception {
        // countStorage answers with an Integer as its first result.
        return (Integer) await(cb -> HooksCore.getInstance().countStorage(new Storage.Request(cls), cb))[0];
    }

    /** Waits for work that tells no callback (follow-up syncs, event clean-ups) to leave n entities of a class stored. */
    static void awaitCount(Class<?> cls, int n) throws Exception {
        // This polls every 20 ms for at most ten seconds. The assertion after the loop fails with
        // the last count if the time runs out.
        long end = System.currentTimeMillis() + 10000;
        while (count(cls) != n && System.currentTimeMillis() < end) Interactions.settle(20);
        assertEquals(n, count(cls));
    }

    /** The stored entities of a class, all of them (null key) or those whose key equals the value. */
    @SuppressWarnings("unchecked")
    static <T> List<T> query(Class<T> cls, String key, Object value) throws Exception {
        Storage.Request request = new Storage.Request(cls);
        // At most one condition, always EQUAL; other comparisons need their own request.
        if (key != null) request.getConditionDescriptors().add(new Storage.ConditionDescriptor(key, Storage.Comparator.EQUAL, value));
        List<T> out = new ArrayList<>();
        // The cast is unchecked, so an element of another class fails only where it is used.
        for (Object o : await(cb -> HooksCore.getInstance().queryStorage(request, cb))) out.add((T) o);
        return out;
    }
}
