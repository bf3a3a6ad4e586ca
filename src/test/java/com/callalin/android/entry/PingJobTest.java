/*
 * Checks the daily limit on backend pings that Parse pushes trigger. Each push broadcast may start
 * PingIntentService; the test runs the started service itself and counts the ping GET requests the
 * stub backend logged. The Joda clock is fixed a day at a time with DateTimeUtils and set back to
 * the system clock at the end.
 */
package com.callalin.android.entry;

import android.content.Intent;

import com.callalin.Backend;
import com.callalin.android.services.PingIntentService;
import com.callalin.core.HooksCore;
import com.callalin.stub.backend.BackendStub;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job: each Parse push asks PingIntentService to ping the backend, which it does at most once a day. */
@RunWith(RobolectricTestRunner.class)
public class PingJobTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void pingsOnceADay() throws Exception {
        String userId = backend.signUp("pia@example.com", "secret");
        await(cb -> HooksCore.getInstance().signIn("pia@example.com", "secret", cb));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The exact request line the stub records for this user's ping; the counts below match on
        // it.
        String ping = "GET /aux/android/ping/" + userId;
        // Read before any fixed time is set, so today + DAY is one day past the real present.
        long today = System.currentTimeMillis();

        push();
        Host.runService(app.getNextStartedService());
        assertEquals(1, backend.requests().stream().filter(ping::equals).count());
        push();
        // Same day: a push after a ping starts no service at all.
        assertNull(app.getNextStartedService());

        // Next day, two pushes start the service before it runs: one ping.
        DateTimeUtils.setCurrentMillisFixed(today + DAY);
        push();
        push();
        Intent first = app.getNextStartedService();
        Intent second = app.getNextStartedService();
        // Neither service has run yet, so both pushes started it; running both still adds only one
        // ping, for a total of 2.
        assertEquals(PingIntentService.class.getName(), second.getComponent().getClassName());
        Host.runService(first);
        Host.runService(second);
        assertEquals(2, backend.requests().stream().filter(ping::equals).count());

        // A ping that fails is tried again on the next push.
        DateTimeUtils.setCurrentMillisFixed(today + 2 * DAY);
        // With the backend stopped, the ping fails.
        backend.stop();
        push();
        Host.runService(app.getNextStartedService());
        push();
        // The failed ping is not taken as the day's ping, so the next push starts the service
        // again.
        assertEquals(PingIntentService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static void push() throws Exception {
        JSONObject note = new JSONObject().put("id", "301").put("alert_id", "3").put("alert_text", "Weather")
                .put("message", "Rain tomorrow");
        Host.broadcast(Host.app(), new Intent("com.parse.push.intent.RECEIVE").setPackage(Host.app().getPackageName())
                .putExtra("com.parse.Data", new JSONObject().put("action", "open_notification").put("notification", note).toString()));
    }
}
