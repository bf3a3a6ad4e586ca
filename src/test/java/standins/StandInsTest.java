package standins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.helpshift.Core;
import com.helpshift.Helpshift;
import com.helpshift.support.ConversationActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;

import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.SearchView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import thirdparty.fontawesome.TextAwesome;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInsTest {

    private Activity activity() {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        c.get().setTheme(android.R.style.Theme_Material_Light);
        return c.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jodaReadsItsTimeZonesFromRawResources() {
        JodaTimeAndroid.init(RuntimeEnvironment.getApplication());
        DateTimeZone madrid = DateTimeZone.forID("Europe/Madrid");
        assertEquals(3600000, madrid.getOffset(new DateTime(2015, 1, 15, 12, 0, DateTimeZone.UTC).getMillis()));
    }

    @Test
    public void materialDialogCallsBackAndDismisses() {
        final List<String> calls = new ArrayList<>();
        MaterialDialog dialog = new MaterialDialog.Builder(activity())
                .title("Title").titleGravity(GravityEnum.CENTER).content("Body")
                .positiveText(android.R.string.ok).negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog d) {
                        calls.add("positive");
                    }
                }).build();
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(List.of("positive"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void materialDialogMultiChoiceAnswersTheCheckedItems() {
        final Integer[][] picked = new Integer[1][];
        MaterialDialog dialog = new MaterialDialog.Builder(activity())
                .items("a", "b", "c")
                .itemsCallbackMultiChoice(new Integer[] {2, -1}, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog d, Integer[] which, CharSequence[] text) {
                        picked[0] = which;
                        return true;
                    }
                }).positiveText(android.R.string.ok).build();
        dialog.show();
        ListView list = findList(dialog.getWindow().getDecorView());
        list.setItemChecked(0, true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(List.of(0, 2), List.of(picked[0]));
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @Test
    public void searchViewPartsCarryAppcompatIds() {
        final List<String> changes = new ArrayList<>();
        SearchView searchView = new SearchView(activity());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                changes.add(newText);
                return true;
            }
        });
        assertTrue(searchView.isIconified());
        searchView.findViewById(com.callalin.android.R.id.search_button).performClick();
        assertFalse(searchView.isIconified());
        SearchView.SearchAutoComplete text =
                (SearchView.SearchAutoComplete) searchView.findViewById(com.callalin.android.R.id.search_src_text);
        text.setText("abc");
        assertEquals("abc", changes.get(changes.size() - 1));
        searchView.setIconified(true);
        assertTrue(searchView.isIconified());
        assertEquals("", changes.get(changes.size() - 1));
    }

    @Test
    public void slidingMenuShowsAndHidesItsMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setContentView(new TextView(activity));
        SlidingMenu menu = new SlidingMenu(activity);
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setFadeDegree(0.35f);
        final int[] opened = new int[1];
        menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                opened[0]++;
            }
        });
        menu.attachToActivity(activity, SlidingMenu.SLIDING_WINDOW);
        menu.showSecondaryMenu(false);
        assertTrue(menu.isSecondaryMenuShowing());
        menu.setMode(SlidingMenu.LEFT);
        assertFalse(menu.isSecondaryMenuShowing());
        menu.showMenu(false);
        assertTrue(menu.isMenuShowing());
        menu.toggle();
        assertFalse(menu.isMenuShowing());
        assertEquals(2, opened[0]);
    }

    @Test
    public void notificationCompatBuildsAFrameworkNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                .setContentTitle("t").setContentText("x").setSmallIcon(android.R.drawable.ic_dialog_info)
                .addAction(com.callalin.android.R.drawable.abc_ic_search_api_mtrl_alpha, "Open", null);
        b.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle("T").bigText("long"));
        Notification n = b.build();
        assertEquals(1, n.actions.length);
        assertEquals("default", n.getChannelId());
        b.mActions = new ArrayList<>();
        assertNull(b.build().actions);
    }

    @Test
    public void reyDatePickerAnswersThroughItsFragment() {
        Activity activity = activity();
        final long[] date = {-1};
        Dialog.Builder builder = new DatePickerDialog.Builder() {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                date[0] = ((DatePickerDialog) fragment.getDialog()).getDate();
                super.onPositiveActionClicked(fragment);
            }
        }.positiveAction("OK").negativeAction("Cancel");
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(activity.getFragmentManager(), null);
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(fragment.getDialog().isShowing());
        View ok = findText(fragment.getDialog().getWindow().getDecorView(), "OK");
        ok.performClick();
        idle();
        assertNotEquals(-1, date[0]);
        assertEquals(0, new DateTime(date[0]).getMillisOfDay());
        assertNull(fragment.getDialog());
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void textAwesomeShowsFontAwesomeStrings() {
        Context context = RuntimeEnvironment.getApplication();
        TextAwesome t = new TextAwesome(context);
        int id = context.getResources().getIdentifier("fa_bell_o", "string", context.getPackageName());
        t.setText(id);
        assertEquals("\uf0a2", t.getText().toString());
        assertNotNull(t.getTypeface());
    }

    @Test
    public void instanceIdKeepsItsTokenUntilDeleted() {
        InstanceID iid = InstanceID.getInstance(RuntimeEnvironment.getApplication());
        String token = iid.getToken("s", "GCM");
        assertEquals(token, iid.getToken("s", "GCM", null));
        iid.deleteInstanceID();
        assertNotEquals(token, iid.getToken("s", "GCM"));
    }

    public static class Listener extends GcmListenerService {
        static String from;
        static Bundle data;

        @Override
        public void onMessageReceived(String f, Bundle d) {
            from = f;
            data = d;
        }
    }

    @Test
    public void gcmListenerGetsTheMessageBundle() {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "123").putExtra("origin", "x");
        Robolectric.buildService(Listener.class, intent).create().startCommand(0, 1);
        assertEquals("123", Listener.from);
        assertEquals("x", Listener.data.getString("origin"));
    }

    @Test
    public void helpshiftRecordsAndOpensTheStandInScreen() {
        Activity activity = activity();
        int pushes = Core.pushes.size();
        Helpshift.registerDeviceToken(activity, "tok");
        Core.handlePush(activity, new Bundle());
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("REFERRER", "menu");
        Helpshift.showConversation(activity, meta);
        assertEquals("tok", Core.deviceToken);
        assertEquals(pushes + 1, Core.pushes.size());
        assertEquals("menu", Helpshift.conversationMetadata.get("REFERRER"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pixalyticsRecordsEvents() {
        Pixalytics.get().trackEvent(null, new Event.Builder().name("didLogOut").property("a", "b").build(), "flurry");
        Event e = Pixalytics.get().events.get(Pixalytics.get().events.size() - 1);
        assertEquals("didLogOut", e.name);
        assertEquals(Map.of("a", "b"), e.properties);
    }

    @Test
    public void facebookSessionOpensThroughLoginActivity() {
        Activity activity = activity();
        final List<SessionState> states = new ArrayList<>();
        Session session = Session.openActiveSession(activity, true, new Session.StatusCallback() {
            @Override
            public void call(Session s, SessionState state, Exception exception) {
                states.add(state);
            }
        });
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertSame(session, Session.getActiveSession());
        assertFalse(session.isOpened());
        session.onActivityResult(activity, login.requestCode, Activity.RESULT_OK, null);
        assertEquals(List.of(SessionState.OPENED), states);
        assertNotNull(session.getAccessToken());
        final Map<String, Object>[] me = new Map[1];
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                me[0] = user.asMap();
            }
        }).executeAsync();
        idle();
        assertTrue(((String) me[0].get("email")).endsWith("@example.com"));
        Session again = Session.openActiveSession(activity, false, null);
        assertNotNull(again);
    }

    @Test
    public void branchAnswersTheLinkQuery() {
        final JSONObject[] params = new JSONObject[2];
        Branch branch = Branch.getInstance(RuntimeEnvironment.getApplication());
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject p, BranchError error) {
                params[0] = p;
            }
        }, Uri.parse("https://hooks.example/open?hook_id=12&alert_params=%7B%7D"), null);
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject p, BranchError error) {
                params[1] = p;
            }
        }, null, null);
        idle();
        assertEquals(12, params[0].optInt("hook_id", -1));
        assertEquals("{}", params[0].optString("alert_params"));
        assertTrue(params[0].optBoolean("+clicked_branch_link"));
        assertFalse(params[1].optBoolean("+clicked_branch_link", true));
    }
}
