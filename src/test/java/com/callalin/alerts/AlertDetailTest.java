package com.callalin.alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callalin.Backend;
import com.callalin.Interactions;
import com.callalin.Screens;
import com.callalin.android.R;
import com.callalin.android.activity.main.AlertDetailActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: an alert's detail, opened from my alerts: its title, its link button and its notifications paged from the backend. */
@RunWith(RobolectricTestRunner.class)
public class AlertDetailTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void detailShowsTheAlertAndPagesItsNotifications() throws Exception {
        Person ada = Person.signUp("ada");
        String films = ada.createAlert("21", Map.of("director", Map.of("id", "3", "name", "Greta Gerwig", "known_for", "Little Women")));
        ada.createAlert("13", Map.of("player", Map.of("id", "1", "name", "Lionel Messi", "team", "Inter Miami")));
        // Pushes 33 notifications to the films alert; the assertions below read them as news 1 to
        // 33, newest first.
        ada.push(films, 33);

        Activity timeline = Screens.launch();
        ListView myAlerts = Person.myAlerts(timeline);
        Person.tapRow(myAlerts, "New films by Greta Gerwig");
        Activity detail = Screens.next(timeline);
        // Idling lets the detail's loading work finish before its views are read.
        Interactions.settle(500);
        assertEquals("New films by Greta Gerwig", Person.text(detail, R.id.alertTitleTextView));
        assertEquals("See the films", Person.text(detail, R.id.alertLinkButton));
        detail.findViewById(R.id.alertLinkButton).performClick();
        // getNextStartedActivity consumes the intent, so the later read after the share click sees
        // only what was started after this.
        Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://films.example/search?director=Greta+Gerwig", link.getDataString());

        // The first page holds the 30 newest and a progress row; scrolling to its end loads the older ones.
        ListView notifications = detail.findViewById(R.id.notificationListView);
        // Row 29 is the 30th newest, so it holds news 33 - 29 = 4. After the scroll the progress
        // row is gone, and the 33 rows end with news 1 at index 32.
        List<String> rows = Person.rows(notifications);
        assertEquals(31, rows.size());
        assertTrue(rows.get(0).startsWith("New film by Greta Gerwig announced (news 33)"));
        assertTrue(rows.get(29).startsWith("New film by Greta Gerwig announced (news 4)"));
        Person.scrollToEnd(notifications);
        rows = Person.rows(notifications);
        assertEquals(33, rows.size());
        assertTrue(rows.get(32).startsWith("New film by Greta Gerwig announced (news 1)"));
        // A row the scroll has recycled shares the notification it now shows.
        Person.rowView(notifications, "(news 1)").findViewById(R.id.shareButton).performClick();
        // The share button starts a chooser, and the send intent carrying the shared text travels
        // inside it as EXTRA_INTENT.
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("New film by Greta Gerwig announced (news 1) "));

        // An alert without link nor notifications: no link button, the empty frame.
        detail.onBackPressed();
        Person.tapRow(myAlerts, "News about Lionel Messi");
        // The timeline's first started detail was already consumed, so this reads the second one.
        detail = Screens.next(timeline);
        Interactions.settle(500);
        assertEquals("News about Lionel Messi", Person.text(detail, R.id.alertTitleTextView));
        assertEquals(View.GONE, detail.findViewById(R.id.alertLinkButton).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.frame_notification_empty).getVisibility());

        // A grouped push opens the detail by the alert's title; a title not stored leaves only the error.
        detail = Screens.open(AlertDetailActivity.getStartActivityIntent(timeline, "New films by Greta Gerwig", "pushNotificationButton"));
        Interactions.settle(500);
        assertEquals("New films by Greta Gerwig", Person.text(detail, R.id.alertTitleTextView));
        // The same 31 rows as when opened from the list show that the title lookup reaches the
        // same alert.
        assertEquals(31, Person.rows(detail.findViewById(R.id.notificationListView)).size());
        detail = Screens.open(AlertDetailActivity.getStartActivityIntent(timeline, "New films by Nobody", "pushNotificationButton"));
        Interactions.settle(500);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.frame_error).getVisibility());
        // With no retry button, the unknown title is shown as an error that retrying can't fix.
        assertEquals(View.GONE, detail.findViewById(R.id.error_retry_button).getVisibility());
        assertEquals(detail.getString(R.string.message_error_unrecoverable), ((TextView) detail.findViewById(R.id.loading_error_text)).getText().toString());
    }
}
