/*
 * Drives a Facebook sign-in through the screens in the order the app starts them. The welcome
 * screen starts the sign-in screen for a result, and that screen starts Facebook's LoginActivity
 * for a result. Each result is handed back to the screen that asked for it with Ui.closeInto. The
 * test then checks that exactly one account of type "facebook" exists and that the next screen
 * shows the empty timeline.
 */
package com.callalin.android.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.TimelineActivity;
import com.facebook.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.callalin.android.jobs.Ui.click;
import static com.callalin.android.jobs.Ui.dialogSaying;
import static com.callalin.android.jobs.Ui.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 4 of issue 6: a person connects with Facebook from the welcome screen (the stand-in's session and
 * user), the app signs in with the service and opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInJobTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        // The returned backend is not kept, because this test checks only app-side state and never
        // reads the backend's records.
        Backend.start();
    }

    @Test
    public void aPersonSignsInWithFacebook() throws Exception {
        Activity welcome = Screens.launch();
        click(welcome, R.id.fbConnectButton);
        Intent request = Screens.nextIntent(welcome);
        Activity signIn = Screens.open(request);

        Intent facebookRequest = Screens.nextIntent(signIn);
        Activity facebook = Screens.open(facebookRequest);
        assertTrue(facebook instanceof LoginActivity);
        Ui.clickText(facebook, "Continue as ");
        assertEquals(Activity.RESULT_OK, Ui.closeInto(signIn, facebookRequest, facebook));
        dialogSaying("Connecting to Facebook…");
        assertEquals(Activity.RESULT_OK, Ui.closeInto(welcome, request, signIn));
        // The expected account name is read from the shared preferences named here, so it follows
        // whatever email is stored there instead of a fixed string.
        String email = welcome.getSharedPreferences("com.facebook.stand-in", Context.MODE_PRIVATE).getString("email", null);
        Ui.onlyAccount(email, "facebook");

        Activity main = Screens.next(welcome);
        assertTrue(main instanceof TimelineActivity);
        Ui.until("the empty timeline", () -> texts(main.getWindow().getDecorView()).contains("You have no notifications yet"));
    }
}
