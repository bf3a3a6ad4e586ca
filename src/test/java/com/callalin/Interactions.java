/*
 * Turns HooksCore's callback style into blocking test code. await starts a call, then idles the
 * Robolectric main looper every few milliseconds so that callbacks posted there run, until one
 * arrives or 30 seconds pass; settle does the same for a fixed time.
 */
package com.callalin;

import android.os.Looper;

import com.callalin.core.HooksCore;

import static org.robolectric.Shadows.shadowOf;

/** Runs a HooksCore call and waits, idling the main looper, until its callback is told. */
public final class Interactions {

    public interface Call {
        long start(HooksCore.InteractionCallback callback);
    }

    public static Object[] await(Call call) throws Exception {
        // One-element arrays let the anonymous callback store results that this method reads
        // afterwards.
        final Object[][] results = new Object[1][];
        final Exception[] error = new Exception[1];
        final boolean[] done = new boolean[1];
        call.start(new HooksCore.InteractionCallback() {
            @Override public void onInteractionCompletion(Object[] r) { results[0] = r; done[0] = true; }
            @Override public void onInteractionException(Exception e) { error[0] = e; done[0] = true; }
        });
        long end = System.currentTimeMillis() + 30000;
        while (!done[0]) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer from the core");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // An exception reported by the core is rethrown here, so the test fails with the core's
        // own error.
        if (error[0] != null) throw error[0];
        return results[0];
    }

    /** Idles the main looper for a while, for work that tells no callback. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
