package com.callalin.android.jobs;

import android.app.Activity;
import android.view.View;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.core.HooksCore;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.callalin.android.jobs.Ui.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 6 of issue 6: the install's account holds a token the backend no longer knows; the main screen's
 * calls fail for authentication, the core signs the device in again (device_uuid) and the retried sync fills the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAccountJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void aRefusedCallSignsTheDeviceInAgainAndSucceeds() throws Exception {
        // An email account whose token the backend never issued.
        HooksCore.getInstance().getAccountManager().addAccount("old@example.com", "0123456789abcdef0123456789abcdef01234567", "1", "email");

        Activity main = Screens.launch();
        assertTrue(main instanceof TimelineActivity);
        // This text appears only after a sync succeeds, and no error frame shows.
        Ui.until("the synced, empty timeline", () -> texts(main.getWindow().getDecorView()).contains("You have no notifications yet"));
        assertEquals(View.GONE, main.findViewById(R.id.frame_error).getVisibility());
        // The fresh device sign-in went through socialConnect.
        assertTrue(backend.requests().contains("POST /setup/socialConnect"));
        // The old account is replaced, not kept beside the device's.
        Ui.onlyAccount("HooksDeviceIdentification", "device_uuid");
    }
}
