// Stand-in for Pixalytics (its analytics platforms can't be reached from here): tracked events are kept
// in memory, where tests can read them.
package com.pixable.pixalytics.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Pixalytics {

    private static final Pixalytics INSTANCE = new Pixalytics();

    /** Every event tracked, oldest first. */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static Pixalytics get() {
        return INSTANCE;
    }

    public void trackEvent(Context context, Event event, String platformId) {
        events.add(event);
    }
}
