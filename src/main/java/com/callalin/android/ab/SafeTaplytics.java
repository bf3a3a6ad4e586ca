package com.callalin.android.ab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Logs A/B goal events. With no A/B service here, the events are recorded locally, oldest first.
 */
public class SafeTaplytics {

    private static final List<String> sLoggedEvents = Collections.synchronizedList(new ArrayList<String>());

    private SafeTaplytics() {
    }

    public static void logEvent(String eventName) {
        Timber.v("A/B event: " + eventName);
        sLoggedEvents.add(eventName);
    }

    /**
     * The events logged so far, oldest first.
     */
    public static List<String> getLoggedEvents() {
        synchronized (sLoggedEvents) {
            return new ArrayList<>(sLoggedEvents);
        }
    }
}
