/*
 * Walks from the welcome screen to sign-in and then to the forgot-password screen, whose submit
 * button starts disabled. A malformed email gets the validation dialog, and a valid one shows a
 * progress dialog. The screen is recreated mid-request to check that the progress dialog reappears
 * on the new instance and that this instance finishes with RESULT_OK. The sign-in screen then
 * shows the confirmation dialog and stays open, and the backend has received the reset request
 * with the encoded email.
 */
package com.callalin.android.jobs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.welcome.ForgotPasswordActivity;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.callalin.android.jobs.Ui.click;
import static com.callalin.android.jobs.Ui.dialogSaying;
import static com.callalin.android.jobs.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5 of issue 6: from the sign-in screen a person asks for a new password with their email (an invalid
 * one shows its dialog) and is back on the sign-in screen with the confirmation dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void aPersonAsksForANewPassword() throws Exception {
        // Registers the email so the reset request below names a user the backend knows.
        backend.signUp("nora@example.com", "secret");
        Activity welcome = Screens.launch();
        click(welcome, R.id.signInButton);
        Activity signIn = Screens.next(welcome);
        click(signIn, R.id.forgotPasswordButton);
        Intent request = Screens.nextIntent(signIn);
        Activity forgot = Screens.open(request);
        assertTrue(forgot instanceof ForgotPasswordActivity);

        assertFalse(forgot.findViewById(R.id.submitButton).isEnabled());
        type(forgot, R.id.emailEditText, "nora@");
        click(forgot, R.id.submitButton);
        // The dialog must close when its positive button is pressed, which Ui.press asserts before
        // the next attempt is typed.
        Ui.press(dialogSaying("Please enter a valid email address."), DialogAction.POSITIVE);

        type(forgot, R.id.emailEditText, "nora@example.com");
        click(forgot, R.id.submitButton);
        dialogSaying("Sending you a new password…");
        // Turned while the request runs: the progress shows on the new screen, which gets the result.
        forgot.recreate();
        // Idles the main looper so the recreated activity is built and shows its dialog before the
        // lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's context wraps the activity that showed it, so unwrapping its base context
        // tells which screen instance now owns the progress dialog.
        Activity turned = (Activity) ((ContextWrapper) dialogSaying("Sending you a new password…").getContext()).getBaseContext();
        assertNotSame(forgot, turned);
        // The result has to come from the recreated instance, which shows that the request's
        // outcome reached the new screen and not the discarded one.
        assertEquals(Activity.RESULT_OK, Ui.closeInto(signIn, request, turned));
        dialogSaying("We have sent you an email to reset your password.");
        // The "@" appears URL-encoded as %40 in the recorded request line.
        assertTrue(backend.requests().contains("GET /setup/forgotPassword?email=nora%40example.com"));
        assertFalse(signIn.isFinishing());
    }
}
