package com.callalin.alerts;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.callalin.Backend;
import com.callalin.Interactions;
import com.callalin.android.R;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.stub.backend.BackendStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import thirdparty.fontawesome.TextAwesome;

import static com.callalin.Interactions.await;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What a signed-in person does on the alert screens: taps rows, menu items and buttons, reads texts and toasts. */
final class Person {
    /**
     * The backend's id for the person, looked up by the email signed up with.
     */
    final String id;
    private final BackendStub backend;

    private Person(String email, BackendStub backend) {
        this.id = backend.userIdByEmail(email);
        this.backend = backend;
    }

    /** Signs a new person up through the core (as the sign-up screen does) and syncs, as StartApp does. */
    static Person signUp(String name) throws Exception {
        // nanoTime keeps each email unique, so repeated sign-ups against one backend never
        // collide.
        String email = name + System.nanoTime() + "@example.com";
        // await blocks until the core calls back.
        await(cb -> HooksCore.getInstance().signUp(email, "secret", cb));
        await(cb -> HooksCore.getInstance().synchronizeAll(false, false, false, cb));
        return new Person(email, Backend.start());
    }

    /** Notifications for one of the person's alerts (or "all"), made through the backend's debug-push route. */
    void push(String alertId, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // One push per call; times of 0 sends none.
            await(cb -> HooksCore.getInstance().sendDebugPush(id, alertId, BackendStub.DEBUG_PUSH_PASSWORD, cb));
        }
    }

    /** Creates one of the person's alerts through the core; returns its id. */
    String createAlert(String hookId, Map<String, Object> params) throws Exception {
        // The callback's first value is the created alert.
        return ((Alert) await(cb -> HooksCore.getInstance().createAlert(Map.of("hook_id", hookId, "alert_params", params), cb))[0]).getIdentifier();
    }

    /** The person's alerts as the backend holds them, newest first. */
    List<Map<String, Object>> backendAlerts() {
        return backend.alertsOf(id);
    }

    /** The alerts the app keeps in its storage. */
    static List<Alert> storedAlerts() throws Exception {
        List<Alert> alerts = new ArrayList<>();
        for (Object o : await(cb -> HooksCore.getInstance().queryStorage(new Storage.Request(Alert.class), cb))) alerts.add((Alert) o);
        return alerts;
    }

    /** Another person's alert, e.g. for the popular, recommended and related lists. */
    static String otherAlert(String hookId, Map<String, Object> params) throws Exception {
        BackendStub backend = Backend.start();
        // This sign-up goes straight to the stub, not through the core, so the signed-in person in
        // the app stays the same.
        return backend.createAlert(backend.signUp("other" + System.nanoTime() + "@example.com", "secret"), hookId, params);
    }

    /** Picks a menu item of the screen's real options menu, as a tap on the action bar does. */
    static void menu(Activity screen, int id) throws Exception {
        // Settling first lets any pending menu rebuild finish before the item is looked up.
        Interactions.settle(50);
        MenuItem item = optionsMenu(screen).findItem(id);
        assertNotNull("no menu item " + screen.getResources().getResourceEntryName(id), item);
        // Goes through the activity's own item handler, as a tap on the action bar does.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Interactions.settle(50);
    }

    /** The options menu the screen's window shows in its action bar. */
    static Menu optionsMenu(Activity screen) {
        // Reads the window's panel state by reflection; false asks for an existing panel without
        // creating one.
        Object panel = ReflectionHelpers.callInstanceMethod(screen.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Opens the main screen's my-alerts panel from its action bar and waits for its list. */
    static ListView myAlerts(Activity timeline) throws Exception {
        menu(timeline, R.id.action_my_alerts);
        return shownList(timeline, R.id.myAlertsListView);
    }

    /** Picks a tab of the screen's action bar, as a tap on it does. */
    static void tab(Activity screen, int position) throws Exception {
        screen.getActionBar().getTabAt(position).select();
        // The settle lets the selected tab's fragment attach and show.
        Interactions.settle(50);
    }

    /** Waits for a list of the screen to show (its loading done) and returns it. */
    static ListView shownList(Activity screen, int id) throws Exception {
        ListView list = screen.findViewById(id);
        until("the list shown", () -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** Waits, idling the main looper, until the condition holds. */
    static void until(String what, BooleanSupplier condition) throws Exception {
        // The time limit is wall time. The condition is checked before each settle, so one that
        // already holds returns at once.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("never " + what);
            Interactions.settle(20);
        }
    }

    /** Lets a few frames pass, so views lay out again and tell their listeners. */
    static void frames() {
        // This advances the paused main looper's clock by 50 ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its last row, letting frames pass so it lays out and tells its scroll listener. */
    static void scrollToEnd(ListView list) throws Exception {
        int count = list.getCount();
        // The last row is at count - 1; selecting it makes the list ask its scroll listener for
        // more.
        list.setSelection(count - 1);
        frames();
        // A list that gets no more rows fails here after 30 s.
        until("more rows after scrolling", () -> list.getCount() != count);
        Interactions.settle(100);
    }

    /** Taps the row of the list whose texts contain the text. */
    static void tapRow(AdapterView<?> list, String text) throws Exception {
        View view = rowView(list, text);
        int position = list.getPositionForView(view);
        // Passing the adapter's id for the row makes the click look to listeners like a real tap.
        list.performItemClick(view, position, list.getAdapter().getItemId(position));
        Interactions.settle(50);
    }

    /** The list's on-screen row whose texts contain the text, scrolled to first. */
    static View rowView(AdapterView<?> list, String text) throws Exception {
        int position = row(list, text);
        if (position < 0) throw new AssertionError("no row with " + text + " in " + rows(list));
        list.setSelection(position);
        frames();
        // Children are only the rows on screen, so the child index is the position minus the first
        // visible one: row 12 with row 10 first is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static int row(AdapterView<?> list, String text) {
        List<String> rows = rows(list);
        // The match is on a part of the row, and the first matching row wins; -1 means none
        // matched.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        return -1;
    }

    /** The texts of each row of the list, as its adapter shows them. */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        // A list with no adapter yet gives no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Building each row with no view to reuse reads rows that are off screen too.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The visible texts under a view (icons left out), joined by " | ". */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // TextAwesome views are icons, so they are left out of the text.
        if (view.getVisibility() != View.VISIBLE || view instanceof TextAwesome) return;
        // Empty texts add nothing, so no separator is doubled.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Waits for a toast with the text; toasts shown before it are let go as their time passes. */
    static void sawToast(String text) throws Exception {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<String> seen = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
                // Only toast windows count; dialogs and other windows are passed over.
                if (((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_TOAST) continue;
                String shown = texts(v);
                if (shown.contains(text)) return;
                // Each distinct toast text is kept once, for the failure message.
                if (!seen.contains(shown)) seen.add(shown);
            }
            // Advancing 500 ms each round lets earlier toasts expire and later ones show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The short sleep lets background work catch up; the 20 s limit is wall time.
            Thread.sleep(5);
        }
        throw new AssertionError("no toast " + text + "; toasts showed " + seen);
    }
}
