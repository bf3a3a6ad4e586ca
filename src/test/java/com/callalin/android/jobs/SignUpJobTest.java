/*
 * Covers a fresh install and a new person's sign-up. It checks the welcome screen and the sign-up
 * form's title and hidden forgot-password button. Submit is enabled only while both fields hold
 * non-blank text. A malformed email gets the validation dialog, and an email the backend already
 * knows gets the generic error with no account stored. A good email closes the form with
 * RESULT_OK, stores one "email" account carrying the backend's user id, and syncs 3 categories and
 * 8 hooks. After that the main screen opens, and every later launch opens it too.
 */
package com.callalin.android.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.android.activity.welcome.SignInUpActivity;
import com.callalin.android.activity.welcome.WelcomeActivity;
import com.callalin.core.entities.Category;
import com.callalin.core.entities.Hook;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.callalin.android.jobs.Ui.click;
import static com.callalin.android.jobs.Ui.dialogSaying;
import static com.callalin.android.jobs.Ui.texts;
import static com.callalin.android.jobs.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1 and 2 of issue 6: a fresh install opens the welcome screen; a new person signs up there (submit
 * stays disabled while a field is empty, an invalid or taken email shows its dialog), lands on the main
 * screen with their account stored and the full sync done, and the launcher opens the main screen from then on.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest {
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void aNewPersonSignsUpFromTheWelcomeScreen() throws Exception {
        // Pre-registers this email so the later attempt with it takes the taken-email path.
        backend.signUp("taken@example.com", "secret");

        Activity welcome = Screens.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        click(welcome, R.id.signUpButton);
        Intent request = Screens.nextIntent(welcome);
        Activity signUp = Screens.open(request);
        assertTrue(signUp instanceof SignInUpActivity);
        assertTrue(texts(signUp.findViewById(R.id.titleTextView)).contains("Sign up"));
        assertEquals(View.INVISIBLE, signUp.findViewById(R.id.forgotPasswordButton).getVisibility());

        View submit = signUp.findViewById(R.id.submitButton);
        assertFalse(submit.isEnabled());
        type(signUp, R.id.emailEditText, "ana@example.com");
        assertFalse(submit.isEnabled());
        type(signUp, R.id.passwordEditText, "secret");
        assertTrue(submit.isEnabled());
        // Whitespace-only text counts as empty, so two spaces disable submit again even with a
        // password typed.
        type(signUp, R.id.emailEditText, "  ");
        assertFalse(submit.isEnabled());

        type(signUp, R.id.emailEditText, "ana@example");
        click(signUp, R.id.submitButton);
        // This email shows the validation dialog directly, with no "Signing up…" dialog waited for
        // first.
        Ui.press(dialogSaying("Please enter a valid email address."), DialogAction.POSITIVE);

        type(signUp, R.id.emailEditText, "taken@example.com");
        click(signUp, R.id.submitButton);
        dialogSaying("Signing up…");
        // A taken email gets the generic error rather than a dedicated message, and the form stays
        // open with no account stored.
        Ui.press(dialogSaying("Something went wrong. Please try again."), DialogAction.POSITIVE);
        assertEquals(0, Ui.accounts().length);
        assertFalse(signUp.isFinishing());

        type(signUp, R.id.emailEditText, "ana@example.com");
        click(signUp, R.id.submitButton);
        dialogSaying("Signing up…");
        // Waits for the sign-up screen to finish and hands its RESULT_OK to the welcome screen,
        // which then starts the main screen.
        assertEquals(Activity.RESULT_OK, Ui.closeInto(welcome, request, signUp));
        Account account = Ui.onlyAccount("ana@example.com", "email");
        // The account's "id" user data must equal the id the backend assigned, which links the
        // local account to the server user.
        assertEquals(backend.userIdByEmail("ana@example.com"), AccountManager.get(welcome).getUserData(account, "id"));
        // The counts 3 and 8 are what the completed full sync stored locally.
        assertEquals(3, Ui.stored(Category.class));
        assertEquals(8, Ui.stored(Hook.class));

        Activity main = Screens.next(welcome);
        assertTrue(main instanceof TimelineActivity);
        // The welcome screen finishes once the main screen opens, so Back does not return to it.
        assertTrue(welcome.isFinishing());
        Ui.until("the empty timeline", () -> texts(main.getWindow().getDecorView()).contains("You have no notifications yet"));

        // With an account stored, a new launch now skips the welcome screen.
        assertTrue(Screens.launch() instanceof TimelineActivity);
    }
}
