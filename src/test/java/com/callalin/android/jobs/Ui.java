package com.callalin.android.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.callalin.Interactions;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What a person does on a screen and what they see there, for the account job tests. */
final class Ui {

    /**
     * setText notifies the field's text watchers, as typing would.
     */
    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    static void click(Activity screen, int button) {
        // performClick is false when the view has no click listener, so a dead button fails the
        // test.
        assertTrue(screen.findViewById(button).performClick());
    }

    /** Clicks the view on the screen whose text starts so, e.g. a button laid out in code with no id. */
    static void clickText(Activity screen, String text) {
        View view = withText(screen.getWindow().getDecorView(), text);
        assertTrue("no \"" + text + "\" on " + screen, view != null && view.performClick());
    }

    /**
     * Searches depth-first in child order, and the first view whose text starts with the given
     * text wins. Buttons match too, since they are TextViews.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Every text the view shows, visible ones only, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is invisible or gone hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The dialog on screen, waiting until the last one shown is showing and tells the given text. */
    static MaterialDialog dialogSaying(String text) throws Exception {
        // Only the latest dialog is checked, so an older one still showing never matches.
        until("a dialog saying \"" + text + "\"", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
        });
        // Throws ClassCastException if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(MaterialDialog dialog, DialogAction button) {
        assertTrue(dialog.getActionButton(button).performClick());
        // The button must also close the dialog.
        assertFalse(dialog.isShowing());
    }

    /** Idles the main looper while background work goes on, until the condition holds. */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one already true returns at once.
        // Otherwise it settles between checks for up to 30 s.
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); ) {
            if (System.currentTimeMillis() > end) fail("never saw " + what);
            Interactions.settle(20);
        }
    }

    /** Waits for a screen started for a result to close, and hands its result to the screen that started it. */
    static int closeInto(Activity caller, Intent request, Activity screen) throws Exception {
        until(screen.getClass().getSimpleName() + " closing", screen::isFinishing);
        int result = shadowOf(screen).getResultCode();
        // Hands the result to the caller as if the finished screen had returned it.
        shadowOf(caller).receiveResult(request, result, shadowOf(screen).getResultIntent());
        return result;
    }

    /** The app's accounts as Android's AccountManager lists them. */
    static Account[] accounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.callalin.hooks");
    }

    static Account onlyAccount(String name, String type) {
        Account[] accounts = accounts();
        // Exactly one account, with the given name and login type.
        assertEquals(1, accounts.length);
        assertEquals(name, accounts[0].name);
        assertEquals(type, AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(accounts[0], "type"));
        return accounts[0];
    }

    static int stored(Class<?> entity) throws Exception {
        // The count comes back as the first callback argument.
        return (Integer) await(cb -> HooksCore.getInstance().countStorage(new Storage.Request(entity), cb))[0];
    }
}
