package com.callalin.android.entry;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.callalin.Interactions;
import com.callalin.android.Application;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.gcm.GcmRegisterService;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Rule: GcmRegisterService retries a failed registration after 30 s, 3 min, 15 min, 1 h, 3 h, then every 6 h; a success starts over. */
@RunWith(RobolectricTestRunner.class)
public class RegisterRetryRulesTest {
    /**
     * Nothing listens on this port until the stub starts, so registrations fail.
     */
    private static int port;

    @BeforeClass
    public static void pickPort() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket frees it for BackendStub
        // later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Set before the app builds its server URL, so every call goes to this port.
        System.setProperty(Application.SERVER_URL_SETTING, "http://127.0.0.1:" + port);
    }

    @Test
    public void failedRegistrationsBackOff() throws Exception {
        // Parse retries a failed request a few times on its own, starting after this delay.
        java.lang.reflect.Method retryDelay = Class.forName("com.parse.ParseRequest").getDeclaredMethod("setDefaultInitialRetryDelay", long.class);
        retryDelay.setAccessible(true);
        // Static method, hence the null receiver; a 1 ms delay keeps Parse's own retries from
        // slowing the test.
        retryDelay.invoke(null, 1L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));

        List<Long> delays = new ArrayList<>();
        // Seven failures: the five steps, then 6 h twice to show it stays there.
        for (int i = 0; i < 7; i++) delays.add(register(alarms));
        long minute = 60 * 1000;
        // 30 s, 3 min, 15 min, 1 h, 3 h, 6 h, 6 h, in milliseconds.
        assertEquals(Arrays.asList(minute / 2, 3 * minute, 15 * minute, 60 * minute, 180 * minute, 360 * minute, 360 * minute), delays);

        BackendStub backend = BackendStub.start(port);
        backend.signUp("rey@example.com", "secret");
        await(cb -> HooksCore.getInstance().signIn("rey@example.com", "secret", cb));
        Host.runService(new Intent(Host.app(), GcmRegisterService.class).putExtra("bundle_gcm_token", "token-1"));
        Host.until(() -> backend.installations().size() == 1 && !backend.devicesOf(backend.userIdByEmail("rey@example.com")).isEmpty());
        Interactions.settle(200); // the service's success callback, which starts the count over
        assertEquals(1, backend.installations().size());
        // A success leaves no retry alarm.
        assertNull(alarms.peekNextScheduledAlarm());
        backend.stop();
        // With the backend gone again, the next failure starts from 30 s.
        assertEquals(minute / 2, register(alarms));
    }

    /** Runs the service with a token as the registration receiver does, and returns how long until its retry alarm. */
    private static long register(ShadowAlarmManager alarms) throws Exception {
        Host.runService(new Intent(Host.app(), GcmRegisterService.class).putExtra("bundle_gcm_token", "token-1"));
        Host.until(() -> alarms.peekNextScheduledAlarm() != null);
        // The alarm's trigger is on the elapsedRealtime clock, so the delay is measured against
        // it.
        return alarms.getNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
    }
}
