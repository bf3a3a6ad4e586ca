/*
 * Runs the app in Robolectric against the backend to check that filtering by text happens on the
 * device in three places: the timeline's search action, the my-alerts panel's search view and the
 * alert catalogue's search. One user is signed up with three alerts and one pushed notification
 * per alert. Queries in other cases and without accents are then typed, and the drawn rows from
 * Kit.rows are compared exactly each time, with until polling the main looper. An empty result is
 * also checked in the analytics events the app records.
 */
package com.callalin.main;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.CreateAlertActivity;
import com.pixable.pixalytics.core.Pixalytics;
import com.callalin.stub.backend.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.callalin.main.Kit.laidOut;
import static com.callalin.main.Kit.rows;
import static com.callalin.main.Kit.type;
import static com.callalin.main.Kit.until;
import static org.junit.Assert.assertTrue;

/**
 * Job 2: the timeline, the my-alerts panel and the catalogue filtered by text, on the device, without
 * accents or case mattering; the timeline matches notifications' messages and alerts' titles, the
 * catalogue hooks' titles and categories.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FilterJobTest {
    /**
     * Set once for the class and used by the single test for sign-up and alert creation.
     */
    private static BackendStub backend;

    @BeforeClass
    public static void servers() throws Exception {
        backend = Backend.start();
    }

    @Test
    public void filters() throws Exception {
        String user = Kit.signUp(backend, "filip@example.com");
        backend.createAlert(user, "13", Map.of("player", "Lionel Messi"));
        backend.createAlert(user, "13", Map.of("player", "Kylian Mbappé"));
        backend.createAlert(user, "21", Map.of("director", "Pedro Almodóvar"));
        // Waits for the next second so that the pushed notifications are dated later than the
        // three alerts' creation.
        Kit.nextSecond();
        Kit.push(user, "all");

        Activity timeline = Screens.launch();
        ExpandableListView list = timeline.findViewById(Kit.TIMELINE);
        // Each of the three alert groups draws three rows (its header, its notification and its
        // "Alert created" row), as the Almodóvar expectation below shows: 3 × 3 = 9.
        until(() -> rows(timeline, Kit.TIMELINE).size() == 9);
        // Kept so that clearing the search can be checked against the exact unfiltered order.
        List<String> everything = rows(list);

        MenuItem search = Kit.menuItem(timeline, R.id.action_search);
        search.expandActionView();
        View searchView = search.getActionView();
        // Upper case and with no accent, yet it must match "Almodóvar": both case and accents are
        // ignored.
        type(searchView, "ALMODOVAR");
        until(() -> rows(list).equals(Arrays.asList("New films by Pedro Almodóvar", "New film by Pedro Almodóvar announced (news 1) | now",
                "New films by Pedro Almodóvar | Alert created now")));
        type(searchView, "story");
        // Four rows, with neither the director's group nor any "Alert created" row: only the two
        // news stories and what holds them match "story".
        until(() -> rows(list).size() == 4 && !String.join("", rows(list)).contains("Almodóvar") && !String.join("", rows(list)).contains("Alert created"));
        type(searchView, "zzz");
        until(() -> rows(list).isEmpty());
        // An empty result must log the query and the screen it came from.
        assertTrue(Pixalytics.get().events.stream().anyMatch(e -> e.name.equals("emptySearchResultsQuery")
                && e.properties.get("search_query").equals("zzz") && e.properties.get("referrer").equals("TimelineActivity")));
        // The first tap on the close button clears the query and the second closes the search
        // view; the full list must come back in its first order.
        searchView.findViewById(R.id.search_close_btn).performClick();
        searchView.findViewById(R.id.search_close_btn).performClick();
        until(() -> rows(list).equals(everything));

        // Goes through the options handler, as a tap on the bar's action would.
        timeline.onOptionsItemSelected(Kit.menuItem(timeline, R.id.action_my_alerts));
        ListView myAlerts = timeline.findViewById(R.id.myAlertsListView);
        until(() -> Kit.shown(myAlerts) && rows(myAlerts).size() == 3);
        View panelSearch = timeline.findViewById(R.id.searchView);
        // The panel's search starts collapsed; this tap opens and focuses its field, which type
        // requires.
        panelSearch.findViewById(R.id.search_button).performClick();
        type(panelSearch, "mbappe");
        until(() -> rows(myAlerts).equals(Collections.singletonList("News about Kylian Mbappé")));
        type(panelSearch, "zzz");
        until(() -> rows(myAlerts).isEmpty());
        // The panel shows its empty-state text rather than just an empty list.
        assertTrue(Kit.shown(Kit.withText(timeline, "No alerts found.")));

        timeline.findViewById(R.id.timelinenotifications_add_alert_floating_button).performClick();
        Activity catalogue = Screens.next(timeline);
        assertTrue(catalogue instanceof CreateAlertActivity);
        ExpandableListView hooks = catalogue.findViewById(R.id.categories_list);
        // More than three rows means the catalogue has loaded from the backend and is laid out.
        until(() -> Kit.shown(laidOut(catalogue).findViewById(R.id.categories_list)) && rows(hooks).size() > 3);
        // The action view is taken before expanding; it is the same view that holds the query
        // field afterwards.
        View catalogueSearch = Kit.menuItem(catalogue, R.id.action_search).getActionView();
        Kit.menuItem(catalogue, R.id.action_search).expandActionView();
        type(catalogueSearch, "FLIGHT");
        // A hook's title match brings its category header along: "Travel" plus the one flight
        // hook.
        until(() -> rows(hooks).equals(Arrays.asList("Travel", "Status of a flight")));
        type(catalogueSearch, "tv/");
        // "tv/" matches the category name "TV/Movies", so every hook of that category is listed
        // under it, even when its own title lacks the text.
        until(() -> rows(hooks).equals(Arrays.asList("TV/Movies", "New films by a director", "Remind me of a TV show")));
    }
}
