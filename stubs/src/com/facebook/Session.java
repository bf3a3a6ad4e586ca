// Stand-in for the Facebook SDK 3.x Session (Facebook can't be reached from here): it opens for a Facebook
// user that the stand-in makes up once and keeps for this install. The first opening asks the person
// through the stand-in LoginActivity; once they have agreed, later openings need no screen.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static final int LOGIN_REQUEST_CODE = 0xFACE;
    private static final String PREFERENCES = "com.facebook.stand-in";
    private static Session activeSession;

    private final Context context;
    private final StatusCallback callback;
    private SessionState state = SessionState.CLOSED;

    private Session(Context context, StatusCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Opens the session, through LoginActivity (started for result from the activity, whose
     * onActivityResult must reach {@link #onActivityResult}) unless the person has already agreed on
     * this install. Without that agreement and with allowLoginUI false there is nothing to open: null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity, callback);
        if (session.preferences().getBoolean("agreed", false)) {
            activeSession = session;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    session.changeState(SessionState.OPENED, null);
                }
            });
            return session;
        }
        if (!allowLoginUI) {
            return null;
        }
        activeSession = session;
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
        return session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        // The result Intent is ignored. Only the result code decides, where the SDK reads the
        // login outcome from it.
        if (resultCode == Activity.RESULT_OK) {
            preferences().edit().putBoolean("agreed", true).commit();
            changeState(SessionState.OPENED, null);
        } else {
            // A cancel is reported here as a plain Exception, where the SDK reports it as a
            // FacebookOperationCanceledException.
            changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook sign-in was cancelled"));
        }
        return true;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return isOpened() ? (String) user(context).get("access_token") : null;
    }

    private void changeState(SessionState newState, Exception exception) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, exception);
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    Map<String, Object> me() {
        Map<String, Object> me = user(context);
        me.remove("access_token");
        return me;
    }

    /** This install's Facebook user (id, name, email and access token), made up the first time. */
    static synchronized Map<String, Object> user(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!prefs.contains("id")) {
            String id = String.valueOf(100000000000000L + (long) (new Random().nextDouble() * 899999999999999L));
            prefs.edit()
                    .putString("id", id)
                    .putString("name", "Facebook User " + id.substring(id.length() - 4))
                    .putString("email", "fb" + id + "@example.com")
                    .putString("access_token", "fb-" + UUID.randomUUID())
                    .commit();
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", prefs.getString("id", null));
        user.put("name", prefs.getString("name", null));
        user.put("email", prefs.getString("email", null));
        user.put("access_token", prefs.getString("access_token", null));
        return user;
    }
}
