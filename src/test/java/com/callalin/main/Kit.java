package com.callalin.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import com.callalin.Interactions;
import com.callalin.android.R;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Notification;
import com.callalin.stub.backend.BackendStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.callalin.Interactions.await;
import static org.robolectric.Shadows.shadowOf;

/** What the main-screen job tests share: a person signed up with notifications, and reading the screens as a person sees them. */
final class Kit {
    /**
     * The timeline's expandable list, the list most of the jobs read rows from.
     */
    static final int TIMELINE = R.id.timelineNotificationsExpandableListView;

    /** Signs a person up as the sign-up screen does (the account, then a full sync) and returns the backend's user id. */
    static String signUp(BackendStub backend, String email) throws Exception {
        // The sync runs only after the sign-up has finished, so the new account's data is on the
        // device before any screen opens.
        await(cb -> HooksCore.getInstance().signUp(email, "secret", cb));
        await(cb -> HooksCore.getInstance().synchronizeAll(false, false, false, cb));
        // The stub is asked for the id by email, because the sign-up callback's results are not
        // read here.
        return backend.userIdByEmail(email);
    }

    /** New notifications through the backend's debug-push route: one for each alert ("all") or for one alert id. */
    static void push(String userId, String action) throws Exception {
        // The first callback value is the backend's reply text. Any reply not starting with "OK"
        // fails the test, with that reply as its message.
        String answer = (String) await(cb -> HooksCore.getInstance().sendDebugPush(userId, action, BackendStub.DEBUG_PUSH_PASSWORD, cb))[0];
        if (!answer.startsWith("OK")) throw new AssertionError(answer);
    }

    /** The backend dates events to the second: what must come later waits for the next one. */
    static void nextSecond() throws InterruptedException {
        // For example, at 12.340 s this sleeps 1000 - 340 + 20 = 680 ms and wakes at 13.020 s. The
        // extra 20 ms makes sure the wake-up is past the boundary and not just short of it.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
    }

    /** Lays the activity's window out on a 720x1280 screen, after the main looper has run what is due. */
    static View laidOut(Activity activity) {
        // Work posted to the main looper, such as adapter changes, runs first so the measure sees
        // its results.
        shadowOf(activity.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // 720x1280 px is the tests' w360dp-h640dp screen at xhdpi, which doubles each dp.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        return decor;
    }

    /** The texts a person can see in a view, top to bottom. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view hides its whole subtree, even children that are themselves VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && readable(((TextView) view).getText().toString())) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Words, not blanks or Font Awesome glyphs (icons, in the private use area). */
    private static boolean readable(String text) {
        // A text is kept if any character outside U+E000 to U+F8FF is left after trimming. An
        // empty or all-blank text has no characters, so it is dropped.
        return text.trim().chars().anyMatch(c -> c < 0xE000 || c > 0xF8FF);
    }

    /** The shown view of the activity's window whose text is the given one (the first, depth first). */
    static View withText(Activity activity, String text) {
        View found = find(laidOut(activity), text);
        if (found == null) throw new AssertionError("\"" + text + "\" is not on the screen: " + texts(activity.getWindow().getDecorView()));
        return found;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether the view and all that holds it are visible. */
    static boolean shown(View view) {
        // The climb ends at the first parent that is not a View, the window's root above the decor
        // view.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    /** Every row of a list as it is drawn when scrolled to: its texts joined by " | ", "● " first when its unseen badge shows. */
    static List<String> rows(AbsListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
            // Passing no view to reuse builds every row fresh, including rows scrolled off the
            // screen. So this lists every adapter position, not only the rows drawn now.
            View row = adapter.getView(p, null, list);
            View badge = row.findViewById(R.id.notification_badge_unseen);
            rows.add((badge != null && badge.getVisibility() == View.VISIBLE ? "● " : "") + String.join(" | ", texts(row)));
        }
        return rows;
    }

    /** The rows of the activity's list with that id, laid out first. */
    static List<String> rows(Activity activity, int listId) {
        return rows((AbsListView) laidOut(activity).findViewById(listId));
    }

    /** The row of the list on the screen that shows the text. */
    static View row(AbsListView list, String text) {
        laidOut((Activity) list.getContext());
        // Only the list's children are searched, which are the rows drawn now. A row scrolled out
        // of view fails here.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows \"" + text + "\": " + rows(list));
    }

    /** Taps the row of the list that shows the text, as the list does on a tap. */
    static void tap(AbsListView list, String text) {
        View row = row(list, text);
        // The adapter position is taken from the row view, so it stays correct whatever the scroll
        // offset.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The activity's action bar. */
    static Toolbar bar(Activity activity) {
        // The bar is looked up by the platform's own "action_bar" id, not one of the app's ids.
        return activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("action_bar", "id", "android"));
    }

    /** Opens the main screen's left menu and taps one of its options. */
    static void menu(Activity main, String option) {
        home(main);
        tap(main.findViewById(R.id.menuListView), option);
    }

    /** The messages of the person's favourite notifications, as the backend has them. */
    static List<String> favourites() throws Exception {
        List<String> out = new ArrayList<>();
        for (Object n : await(cb -> HooksCore.getInstance().fetchFavouriteNotifications(cb))) out.add(((Notification) n).getMessage());
        return out;
    }

    /** Presses the action bar's home button (the up or menu icon). */
    static void home(Activity activity) {
        ((View) ReflectionHelpers.getField(bar(activity), "mNavButtonView")).performClick();
    }

    /** Types into a search view's query field, as the keyboard would: the field must be open and focused. */
    static void type(View searchView, String text) {
        TextView field = searchView.findViewById(R.id.search_src_text);
        // Typing is refused unless the field is shown and focused, so a test cannot type into a
        // search that is closed.
        if (!shown(field) || !field.hasFocus()) throw new AssertionError("the search field is not open for typing");
        field.setText(text);
    }

    /** Installs an app's activity that handles the action (and a MIME type, or else a URI scheme). */
    static void install(String pkg, String cls, String action, String type) throws Exception {
        ComponentName component = new ComponentName(pkg, cls);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A "/" marks a MIME type ("text/plain"), otherwise the value is a scheme ("https"). A
        // null type adds neither.
        if (type != null && type.contains("/")) filter.addDataType(type);
        else if (type != null) filter.addDataScheme(type);
        // The component is registered before its filter is added. Calling this again for the same
        // component adds one more filter to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Idles the main looper until the condition holds (30 s at most). */
    static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once, at the start. The condition is checked before each wait, so
        // a condition that is already true returns without idling.
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still not so after 30 s");
            Interactions.settle(20);
        }
    }

    /** An item of the menu the activity's action bar shows. */
    static MenuItem menuItem(Activity activity, int id) {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame: the bar rebuilds an invalidated menu
        return bar(activity).getMenu().findItem(id);
    }

    /** The texts of the toasts on the screen. */
    static List<String> toasts() {
        // Toasts that posted work would show are added first.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        // A toast is a window of its own, outside the activity's decor view, so the window list is
        // searched for toast-type windows.
        for (View window : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_TOAST) out.addAll(texts(window));
        }
        return out;
    }
}
