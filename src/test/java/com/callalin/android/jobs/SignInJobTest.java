/*
 * Signs in a person whose account, alert and pushed notifications already exist on the backend. A
 * wrong password first shows a progress dialog and then the invalid-credentials dialog. The
 * account list must drop to zero, and a fresh launch must still open the welcome screen. The right
 * password is then sent, the screen is recreated mid-request, and the new instance must close with
 * RESULT_OK. Afterwards exactly one "email" account exists and the timeline shows the alert's
 * notification.
 */
package com.callalin.android.jobs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.android.activity.welcome.WelcomeActivity;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.callalin.android.jobs.Ui.click;
import static com.callalin.android.jobs.Ui.dialogSaying;
import static com.callalin.android.jobs.Ui.texts;
import static com.callalin.android.jobs.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3 of issue 6: a person with an account signs in with their email; a wrong password shows the
 * invalid-credentials dialog and leaves no account behind, the right one opens the main screen with their alerts' notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void aPersonSignsInWithTheirEmail() throws Exception {
        String userId = backend.signUp("nora@example.com", "secret");
        backend.createAlert(userId, "13", Map.of("player", "Lionel Messi"));
        // Pushes notifications for the user, so the final check can wait for one naming the
        // alert's player.
        backend.pushNotifications(userId);

        Activity welcome = Screens.launch();
        click(welcome, R.id.signInButton);
        Intent request = Screens.nextIntent(welcome);
        Activity signIn = Screens.open(request);
        assertTrue(texts(signIn.findViewById(R.id.titleTextView)).contains("Sign in"));
        // Unlike sign-up, where this button is INVISIBLE, sign-in shows the forgot-password link.
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.forgotPasswordButton).getVisibility());

        type(signIn, R.id.emailEditText, "nora@example.com");
        type(signIn, R.id.passwordEditText, "wrong");
        click(signIn, R.id.submitButton);
        dialogSaying("Signing in…");
        Ui.press(dialogSaying("The email or the password is not right."), DialogAction.POSITIVE);
        // Polled rather than asserted at once, with Ui.until failing after 30 s, so the account
        // list is allowed to empty after the dialog has closed.
        Ui.until("no account", () -> Ui.accounts().length == 0);
        // With no account stored, the launcher still routes to the welcome screen.
        assertTrue(Screens.launch() instanceof WelcomeActivity);

        // The email field keeps its text from the failed attempt, so only the password is retyped.
        type(signIn, R.id.passwordEditText, "secret");
        click(signIn, R.id.submitButton);
        dialogSaying("Signing in…");
        // Turned while signing in: the progress shows on the new screen, which gets the result.
        signIn.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Unwraps the dialog's context to find the activity that now shows the progress dialog,
        // which must be the recreated one.
        Activity turned = (Activity) ((ContextWrapper) dialogSaying("Signing in…").getContext()).getBaseContext();
        assertNotSame(signIn, turned);
        assertEquals(Activity.RESULT_OK, Ui.closeInto(welcome, request, turned));
        Ui.onlyAccount("nora@example.com", "email");

        Activity main = Screens.next(welcome);
        assertTrue(main instanceof TimelineActivity);
        Ui.until("the alert's notification on the timeline", () -> texts(main.getWindow().getDecorView()).contains("Lionel Messi is in the news"));
    }
}
