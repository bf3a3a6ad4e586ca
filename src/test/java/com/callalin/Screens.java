package com.callalin;

import android.app.Activity;
import android.content.Intent;

import com.callalin.android.activity.common.LaunchActivity;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Moves through the app's screens as the system would: each screen a started activity leads to is built in turn. */
public final class Screens {

    /** Starts the app at its launcher and returns the screen it leads to. */
    public static Activity launch() throws Exception {
        // setup() creates, starts and resumes the launcher, then waits for the screen it opens.
        return next(Robolectric.buildActivity(LaunchActivity.class).setup().get());
    }

    /** Waits until the activity starts another screen, and returns that intent. */
    public static Intent nextIntent(Activity from) throws Exception {
        Intent next = null;
        // Polls about every 20 ms for up to 30 seconds. getNextStartedActivity removes the intent
        // it returns, so a second call gives the next one.
        for (long end = System.currentTimeMillis() + 30000; next == null; ) {
            if (System.currentTimeMillis() > end) throw new AssertionError(from + " started no screen");
            Interactions.settle(20);
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    /** Waits until the activity starts another screen, and builds that screen (created, started, resumed). */
    public static Activity next(Activity from) throws Exception {
        return open(nextIntent(from));
    }

    /** Builds the screen the intent names. */
    public static Activity open(Intent intent) throws Exception {
        // Only explicit intents work: one without a component throws here, and so does a class
        // that is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
