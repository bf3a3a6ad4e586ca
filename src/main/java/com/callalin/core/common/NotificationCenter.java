/*
 * Keeps one process-wide table mapping integer identifiers to weakly held observers, and calls
 * each still-reachable observer when a notification with that identifier is posted. Posting,
 * adding and removing all lock the same map object, so they never interleave. An observer
 * registers separately for each identifier and must be removed from each one.
 */
package com.callalin.core.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/** Dispatches notifications by identifier to weakly referenced observers. */
public class NotificationCenter {
    // Singleton
    public static NotificationCenter getInstance() {
        return sInstance;
    }

    private static final NotificationCenter sInstance = new NotificationCenter();

    /**
     * Keys are notification identifiers. Each list keeps observers in the order they were added,
     * which is also the order they are called.
     */
    private final ConcurrentHashMap<Integer, ArrayList<WeakReference<Observer>>> mObservers =
            new ConcurrentHashMap<Integer, ArrayList<WeakReference<Observer>>>();

    /** The observer interface used in this class. */
    public static interface Observer {
        public void didReceivedNotification(int identifier, Object... args);
    }

    public void postNotificationName(int identifier, Object... args) {
        synchronized (mObservers) {
            ArrayList<WeakReference<Observer>> objects = mObservers.get(identifier);
            if (objects != null) {
                // Loops over a copy, so an observer that adds or removes itself during its
                // callback cannot break this iteration with a ConcurrentModificationException.
                for (Iterator<WeakReference<Observer>> iterator = new ArrayList<WeakReference<Observer>>(objects).iterator(); iterator.hasNext(); ) {
                    WeakReference<Observer> reference = iterator.next();
                    Observer object = reference.get();
                    // Cleared references are skipped here but stay in the list.
                    if (object != null) object.didReceivedNotification(identifier, args);
                }
            }
        }
    }

    public void addObserver(Observer observer, int identifier) {
        synchronized (mObservers) {
            ArrayList<WeakReference<Observer>> objects = mObservers.get(identifier);

            if (objects == null) {
                mObservers.put(identifier, (objects = new ArrayList<WeakReference<Observer>>()));
            }

            // The check compares by identity, so adding the same observer twice under one
            // identifier still leaves a single entry.
            for (Iterator<WeakReference<Observer>> iterator = objects.iterator(); iterator.hasNext(); ) {
                WeakReference<Observer> reference = iterator.next();
                if (reference.get() == observer) return;
            }

            objects.add(new WeakReference<Observer>(observer));
        }
    }

    public void removeObserver(Observer observer, int identifier) {
        synchronized (mObservers) {
            ArrayList<WeakReference<Observer>> objects = mObservers.get(identifier);
            if (objects != null) {
                for (Iterator<WeakReference<Observer>> iterator = objects.iterator(); iterator.hasNext(); ) {
                    WeakReference<Observer> reference = iterator.next();
                    if (reference.get() == observer) {
                        iterator.remove();
                        break;
                    }
                }
                // Drops the empty list, so later posts for this identifier find no entry.
                if (objects.size() == 0) mObservers.remove(identifier);
            }
        }
    }
}
