package com.callalin.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.callalin.Interactions;
import com.callalin.Screens;
import com.callalin.android.R;

import org.robolectric.shadows.ShadowDialog;

/** Fills a hook's form (the configure screen) as a person does: by its elements' titles, through their own views and dialogs. */
final class Form {
    /**
     * The form's own activity. Tests poll its isFinishing to tell that a save went through.
     */
    final Activity screen;

    /** Opens the catalogue of the create screen (its "All" tab), waiting for it to load. */
    static ExpandableListView catalogue(Activity create) throws Exception {
        ExpandableListView catalogue = create.findViewById(R.id.categories_list);
        // The list stays hidden while it loads, so rows looked up before it shows would be
        // missing.
        Person.until("the catalogue", () -> catalogue.getVisibility() == View.VISIBLE);
        return catalogue;
    }

    /** Picks a hook in the create screen's catalogue and waits for its form. */
    static Form pick(Activity create, String hook) throws Exception {
        Person.tapRow(catalogue(create), hook);
        // The form opens as a new activity on top of the create screen, which stays open for the
        // next pick.
        return new Form(Screens.next(create));
    }

    Form(Activity screen) throws Exception {
        this.screen = screen;
        // Waiting on the scroll view means the elements are built before any lookup by title.
        Person.until("the form shown", () -> screen.findViewById(R.id.form_scroll).getVisibility() == View.VISIBLE);
    }

    /** The element whose title is shown (title, optional mark and value view). */
    View element(String title) {
        ViewGroup elements = screen.findViewById(R.id.elements_container);
        for (int i = 0; i < elements.getChildCount(); i++) {
            TextView shown = elements.getChildAt(i).findViewById(R.id.title);
            // The whole title must match, not a part of it. Children without a title view are
            // skipped.
            if (shown != null && title.contentEquals(shown.getText())) return elements.getChildAt(i);
        }
        throw new AssertionError("no element " + title + " in " + Person.texts(elements));
    }

    /** The element's value view. */
    View value(String title) {
        // The value view is taken to be the container's first child.
        return ((ViewGroup) element(title).findViewById(R.id.valueContainer)).getChildAt(0);
    }

    String shown(String title) {
        return Person.texts(value(title));
    }

    void type(String title, String text) {
        ((EditText) value(title)).setText(text);
    }

    /** Opens the element's dialog with a tap on its value (or on the part of it with that id) and returns it. */
    Dialog open(String title, int part) throws Exception {
        // A part of 0 stands for the value view itself.
        View target = part == 0 ? value(title) : value(title).findViewById(part);
        target.performClick();
        Interactions.settle(150);
        // This is the newest dialog seen, so if the tap opened none, an older dialog comes back.
        return ShadowDialog.getLatestDialog();
    }

    /** month is 1-12. */
    void pickDate(String title, int year, int month, int day) throws Exception {
        Dialog picker = open(title, R.id.date);
        ((DatePicker) find(picker.getWindow().getDecorView(), DatePicker.class)).updateDate(year, month - 1, day);
        tap(picker, screen.getString(R.string.hook_ok_button));
    }

    void pickTime(String title, int hour, int minute) throws Exception {
        Dialog picker = open(title, R.id.time);
        TimePicker time = (TimePicker) find(picker.getWindow().getDecorView(), TimePicker.class);
        // setHour takes 0-23, so 21 is nine in the evening whatever the clock format.
        time.setHour(hour);
        time.setMinute(minute);
        tap(picker, screen.getString(R.string.hook_ok_button));
    }

    /** Types into a search dialog's field (each keystroke at once). */
    static void typeIn(Dialog dialog, String text) throws Exception {
        ((EditText) dialog.findViewById(R.id.edit)).setText(text);
        // The short settle lets the field's text watchers filter or query before anything is read.
        Interactions.settle(50);
    }

    /** Taps the dialog's view showing exactly the text. */
    static void tap(Dialog dialog, String text) throws Exception {
        View view = withText(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no " + text + " in " + Person.texts(dialog.getWindow().getDecorView()));
        view.performClick();
        Interactions.settle(100);
    }

    static View withText(View view, String text) {
        // Hidden views and everything under them are skipped, so a gone button never matches.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Only an exact text matches; the first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View find(View view, Class<?> type) {
        // Unlike withText, hidden views are searched too.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the form's save item in the action bar. */
    void save() throws Exception {
        // The menu is built only after the screen shows, so the item is polled for before the tap.
        Person.until("the save item", () -> Person.optionsMenu(screen) != null && Person.optionsMenu(screen).findItem(R.id.action_create) != null);
        Person.menu(screen, R.id.action_create);
    }
}
