package com.callalin.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.callalin.Backend;
import com.callalin.Screens;
import com.callalin.android.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Job 13, the form's element types, each filled through its own views and dialogs and sent in the created alert:
 * combo boxes as a spinner, as a search list over more than 20 items and as multi-select; an optional text left
 * empty; a search dialog; an autocompleter; a date and a time.
 */
@RunWith(RobolectricTestRunner.class)
public class FormElementsTest {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void everyElementTypeFillsTheAlert() throws Exception {
        Person dan = Person.signUp("dan");
        Activity timeline = Screens.launch();
        timeline.findViewById(R.id.timelinenotifications_add_alert_floating_button).performClick();
        Activity create = Screens.next(timeline);

        // 24 teams: a search list filtered as one types; 3 notices: a spinner starting on the hook's "selected" one.
        Form form = Form.pick(create, "Tell me when my team plays");
        // The teams load after the form opens, and their text view shows only once they have
        // loaded.
        Person.until("the teams", () -> form.value("Team").findViewById(R.id.textValue).getVisibility() == View.VISIBLE);
        assertEquals("Choose a team", form.shown("Team"));
        assertEquals("1 hour before", form.shown("Notice"));
        Dialog teams = form.open("Team", R.id.textValue);
        ListView list = teams.findViewById(R.id.list);
        // With 24 items, more than 20, the combo shows a search list instead of a spinner.
        assertEquals(24, list.getCount());
        Form.typeIn(teams, "madrid");
        // Filtering matches part of a row and ignores case: the lowercase term matches both rows.
        assertEquals(List.of("Atlético de Madrid | LaLiga", "Real Madrid | LaLiga"), Person.rows(list));
        Person.tapRow(list, "Real Madrid");
        // Picking a row also closes the dialog.
        assertFalse(teams.isShowing());
        assertEquals("Real Madrid", form.shown("Team"));
        Spinner notice = form.value("Notice").findViewById(R.id.spinnerValue);
        // Position 0 is not the preselected notice, so the notice sent proves the spinner choice
        // went through (id 1 below).
        notice.setSelection(0);
        // A spinner tells its listener about a selection only on layout, so frames must pass
        // before the save.
        Person.frames();
        form.save();
        // A form finishes once its alert is created; the create screen stays open for the next
        // pick.
        Person.until("created", () -> form.screen.isFinishing());

        // Multi-select: the checked items, in the list's order; the optional text may stay empty.
        Form scores = Form.pick(create, "Final scores of competitions");
        Dialog choices = scores.open("Competitions", R.id.textValue);
        ListView items = (ListView) Form.find(choices.getWindow().getDecorView(), ListView.class);
        Person.tapRow(items, "Serie A");
        // The rows are tapped out of list order, yet the shown value and the sent list follow the
        // list's order.
        Person.tapRow(items, "LaLiga");
        Form.tap(choices, create.getString(R.string.hook_multichoice_button));
        assertEquals("LaLiga, Serie A", scores.shown("Competitions"));
        scores.save();
        Person.until("created", () -> scores.screen.isFinishing());

        // A search dialog asks the backend when its button is tapped.
        Form news = Form.pick(create, "News about a player");
        assertEquals("Search a player", news.shown("Player"));
        Dialog players = news.open("Player", 0);
        ListView found = players.findViewById(R.id.list);
        Form.typeIn(players, "messi");
        // Typing alone does not search; the list stays empty until the button is tapped.
        assertEquals(0, found.getCount());
        players.findViewById(R.id.searchButton).performClick();
        Person.until("players found", () -> found.getCount() > 0);
        Person.tapRow(found, "Lionel Messi");
        assertEquals("Lionel Messi", news.shown("Player"));
        news.save();
        Person.until("created", () -> news.screen.isFinishing());

        // An autocompleter asks as one types.
        Form films = Form.pick(create, "New films by a director");
        Dialog directors = films.open("Director", 0);
        ListView named = directors.findViewById(R.id.list);
        Form.typeIn(directors, "nol");
        // The autocompleter queries the backend as one types and answers later, hence the wait.
        Person.until("directors found", () -> named.getCount() > 0);
        assertEquals(List.of("Christopher Nolan | Oppenheimer"), Person.rows(named));
        Person.tapRow(named, "Christopher Nolan");
        films.save();
        Person.until("created", () -> films.screen.isFinishing());

        // A date alone and a time alone, each showing only its own field.
        Form show = Form.pick(create, "Remind me of a TV show");
        assertEquals("Select a date", show.shown("Day"));
        assertEquals("Select a time", show.shown("Time"));
        show.type("Show", "The Bear");
        show.pickDate("Day", 2026, 6, 25);
        show.pickTime("Time", 21, 30);
        // The date shows in the locale's medium format and is sent at midnight.
        assertEquals("Jun 25, 2026", show.shown("Day"));
        assertEquals("21:30", show.shown("Time"));
        show.save();
        Person.until("created", () -> show.screen.isFinishing());

        // Alerts come newest first, so index 0 is the last form saved and 4 the first.
        List<Map<String, Object>> alerts = dan.backendAlerts();
        assertEquals(Map.of("show", "The Bear", "day", "2026-06-25 00:00:00", "time", "21:30:00"), alerts.get(0).get("alert_params"));
        assertEquals(Map.of("director", Map.of("id", "2", "name", "Christopher Nolan", "known_for", "Oppenheimer")), alerts.get(1).get("alert_params"));
        assertEquals(Map.of("player", Map.of("id", "1", "name", "Lionel Messi", "team", "Inter Miami")), alerts.get(2).get("alert_params"));
        assertEquals(Map.of("competitions", List.of(Map.of("id", "1", "name", "LaLiga"), Map.of("id", "3", "name", "Serie A"))), alerts.get(3).get("alert_params"));
        assertEquals(Map.of("team", Map.of("id", "1", "name", "Real Madrid", "league", "LaLiga"), "notice", Map.of("id", "1", "name", "At kick-off")),
                alerts.get(4).get("alert_params"));
    }
}
