/*
 * Drives the create-alert screen's popular and recommended tabs against the stub backend, as one
 * signed-in person. First both tabs are seen with nothing to show. Then other people create
 * alerts, a retry fills the popular list, and each tap on a row toggles a copy of that alert in
 * the backend, in the app's storage and in the my-alerts list left open on the main screen. The
 * screen is then reopened to use the recommended tab, and finally saved and rebuilt to check
 * search on the kept popular list. Each step reads the state the one before it left, so their
 * order matters.
 */
package com.callalin.alerts;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.CreateAlertActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/**
 * Job 14: the popular and recommended tabs: a tap adds (clones) an alert or removes it, added rows are marked;
 * nothing popular shows the error frame (with retry), nothing recommended the empty frame.
 */
@RunWith(RobolectricTestRunner.class)
public class PopularRecommendedTest {
    /**
     * Parameters of a player alert, kept in one constant so the cloned alert's params can be
     * compared with the exact map the other people used.
     */
    private static final Map<String, Object> MESSI = Map.of("player", Map.of("id", "1", "name", "Lionel Messi", "team", "Inter Miami"));

    @BeforeClass
    public static void backend() throws Exception {
        // Brings the stub backend up before the test, so the core calls made in Person.signUp have
        // a backend to reach.
        Backend.start();
    }

    @Test
    public void tapsAddAndRemoveAlerts() throws Exception {
        Person gil = Person.signUp("gil");
        Activity timeline = Screens.launch();
        // The my-alerts list is opened now, on the main screen that stays behind the create
        // screen, so later waits can watch it update while the create screen is in front.
        ListView myAlerts = Person.myAlerts(timeline);
        timeline.findViewById(R.id.timelinenotifications_add_alert_floating_button).performClick();
        Activity create = Screens.next(timeline);

        // Tab 1 is the popular tab and tab 2 the recommended one, as the fragment tags looked up
        // after each select show.
        Person.tab(create, 1);
        View popularTab = create.getFragmentManager().findFragmentByTag("popular_alerts_fragment").getView();
        // With no alerts from anyone yet, the popular tab ends on its error frame rather than a
        // list; Person.until polls for up to 30 seconds while idling the main looper.
        Person.until("the error frame", () -> popularTab.findViewById(R.id.frame_error).getVisibility() == View.VISIBLE);
        assertEquals(create.getString(R.string.popular_loading_error), ((TextView) popularTab.findViewById(R.id.loading_error_text)).getText().toString());
        Person.tab(create, 2);
        View recommendedTab = create.getFragmentManager().findFragmentByTag("recommended_alerts_fragment").getView();
        Person.until("the empty frame", () -> recommendedTab.findViewById(R.id.frame_alerts_empty).getVisibility() == View.VISIBLE);
        assertEquals(create.getString(R.string.recommended_alerts_empty), ((TextView) recommendedTab.findViewById(R.id.alert_empty_text)).getText().toString());

        // Other people's alerts come in; a retry lists them, the most followed first.
        Person.otherAlert("13", MESSI);
        // The same player alert is created twice, so it has two followers against one each for the
        // other two, which puts it first in the popular list.
        Person.otherAlert("13", MESSI);
        Person.otherAlert("21", Map.of("director", Map.of("id", "3", "name", "Greta Gerwig", "known_for", "Little Women")));
        Person.otherAlert("13", Map.of("player", Map.of("id", "2", "name", "Cristiano Ronaldo", "team", "Al Nassr")));
        Person.tab(create, 1);
        // The error frame's retry button reloads the popular tab now that the backend holds
        // alerts.
        popularTab.findViewById(R.id.error_retry_button).performClick();
        ListView popular = Person.shownList(create, R.id.popular_list);
        List<String> rows = Person.rows(popular);
        // A row's text is its visible texts joined by " | ", so the trailing "Add" is the row's
        // button label; it becomes "Added" once the alert is the person's.
        assertEquals("News about Lionel Messi | Add", rows.get(0));
        // The rows after the first are compared as a set because the two one-follower alerts have
        // no fixed order between them.
        assertEquals(Set.of("News about Cristiano Ronaldo | Add", "New films by Greta Gerwig | Add"), Set.copyOf(rows.subList(1, rows.size())));

        // A tap adds a copy (marked, in the backend, stored, in my alerts); a second tap removes it.
        Person.tapRow(popular, "News about Lionel Messi");
        // The tap marks the row first; then the backend's newest alert must carry the same params,
        // storage must hold it, and my-alerts, polled until it updates, must show it at the top.
        Person.until("marked", () -> Person.rows(popular).get(0).endsWith("| Added"));
        assertEquals(MESSI, gil.backendAlerts().get(0).get("alert_params"));
        assertEquals("News about Lionel Messi", Person.storedAlerts().get(0).getTitle());
        Person.until("in my alerts", () -> Person.row(myAlerts, "News about Lionel Messi") == 0);
        // A second tap on the marked row removes the copy, leaving the person with no alert in the
        // backend or in storage.
        Person.tapRow(popular, "News about Lionel Messi");
        Person.until("unmarked", () -> Person.rows(popular).get(0).endsWith("| Add"));
        assertEquals(0, gil.backendAlerts().size());
        assertEquals(0, Person.storedAlerts().size());
        // A third tap adds it back, so the reopened screen has a followed alert to mark.
        Person.tapRow(popular, "News about Lionel Messi");
        Person.until("marked", () -> Person.rows(popular).get(0).endsWith("| Added"));

        // Opened again: the person's alert is marked in the popular tab; the recommended tab offers the
        // others of its category, and adds them the same way.
        create.finish();
        // A new create screen is started, so the mark seen next comes from the person's alerts and
        // not from the finished screen.
        timeline.findViewById(R.id.timelinenotifications_add_alert_floating_button).performClick();
        create = Screens.next(timeline);
        Person.tab(create, 1);
        assertEquals("News about Lionel Messi | Added", Person.rows(Person.shownList(create, R.id.popular_list)).get(0));
        Person.tab(create, 2);
        ListView recommended = Person.shownList(create, R.id.recommended_list);
        // Only the other alert of the same hook is offered; the one already added and the alert of
        // another hook are left out.
        assertEquals(List.of("News about Cristiano Ronaldo | Add"), Person.rows(recommended));
        Person.tapRow(recommended, "News about Cristiano Ronaldo");
        Person.until("marked", () -> Person.rows(recommended).get(0).endsWith("| Added"));
        // Two alerts now: the re-added one and this one.
        assertEquals(2, gil.backendAlerts().size());
        Person.until("in my alerts", () -> Person.row(myAlerts, "News about Cristiano Ronaldo") == 0);

        // Restored after the process was killed, with both lists kept: typing filters them.
        Bundle saved = new Bundle();
        // Saving state into a bundle and building a fresh activity from it with the same intent
        // models a restore after the process died.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(create, saved);
        Activity restored = Robolectric.buildActivity(CreateAlertActivity.class, create.getIntent()).setup(saved).get();
        Person.tab(restored, 1);
        // The search item comes from the screen's real options menu; expanding it creates the
        // action view that holds the query field.
        MenuItem search = Person.optionsMenu(restored).findItem(R.id.action_search);
        search.expandActionView();
        ((TextView) search.getActionView().findViewById(R.id.search_src_text)).setText("gerwig");
        ListView kept = Person.shownList(restored, R.id.popular_list);
        // The query filters the list kept across the restore down to its one matching row; the
        // wait polls because filtering is not checked as immediate.
        Person.until("filtered", () -> Person.rows(kept).equals(List.of("New films by Greta Gerwig | Add")));
    }
}
