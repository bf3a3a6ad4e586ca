/*
 * Registers the device's push token with the backend in two chained steps: saving the Parse
 * installation, then adding the device push token. The service retries itself through an alarm
 * whenever a step fails or no token is available. Retry delays grow with a try counter kept in
 * shared preferences, and the counter is reset to zero only after both steps succeed. Two failure
 * flags, also kept in preferences, make the first success after a failure be logged at error
 * level.
 */
package com.callalin.core.boundaries.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.callalin.android.util.SharedPreferencesHelper;
import com.callalin.core.HooksCore;
import com.parse.ParseInstallation;

import timber.log.Timber;

public class GcmRegisterService extends IntentService {

    private static final String TAG = GcmRegisterService.class.getSimpleName();

    private static final String BUNDLE_GCM_TOKEN = "bundle_gcm_token";
    private static final String SHARED_NUM_TRY_GCM_REGISTER = "num_try_gcm_register";
    private static final String SHARED_PARSE_INSTALLATION_FAILED = "parse_installation_failed";
    private static final String SHARED_ADD_DEVICE_TOKEN_FAILED = "add_device_token_failed";

    public static void startService(Context context) {
        Intent intent = new Intent(context, GcmRegisterService.class);
        context.startService(intent);
    }

    public static void startService(Context context, String gcmToken) {
        Intent intent = new Intent(context, GcmRegisterService.class);
        intent.putExtra(BUNDLE_GCM_TOKEN, gcmToken);
        context.startService(intent);
    }

    public GcmRegisterService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A token passed in by the registration receiver takes priority. Alarm retries carry no
        // extra, so they fall back to the token stored on the current Parse installation, which
        // may be null.
        final String token;
        if (intent.hasExtra(BUNDLE_GCM_TOKEN))
            token = intent.getStringExtra(BUNDLE_GCM_TOKEN);
        else
            token = (String) ParseInstallation.getCurrentInstallation().get("deviceToken");


        HooksCore.getInstance().saveParseInstallation(token, new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] objects) {
                if (SharedPreferencesHelper.getBooleanValue(GcmRegisterService.this,
                        SHARED_PARSE_INSTALLATION_FAILED)) {
                    Timber.e(new Exception("ParseInstallation: Success after fail"),
                            "All seems ok!");
                    // Clearing the flag means only the first success after a failure is reported.
                    SharedPreferencesHelper.saveBooleanValue(GcmRegisterService.this, SHARED_PARSE_INSTALLATION_FAILED, false);
                } else
                    Timber.d("ParseInstallation: All works as usual");

                // The installation is saved even with a null token, but adding the device token
                // needs one, so a null token schedules a retry instead.
                if (token != null) {
                    HooksCore.getInstance().addDevicePushToken(token, new HooksCore.InteractionCallback() {
                        @Override
                        public void onInteractionCompletion(Object[] objects) {
                            if (SharedPreferencesHelper.getBooleanValue(
                                    GcmRegisterService.this,
                                    SHARED_ADD_DEVICE_TOKEN_FAILED)) {
                                Timber.e(new Exception("AddDevicePushToken: Success after fail"), "All seems ok!");
                                SharedPreferencesHelper.saveBooleanValue(
                                        GcmRegisterService.this,
                                        SHARED_ADD_DEVICE_TOKEN_FAILED,
                                        false);
                            } else
                                Timber.d("Finished token jobs without any issue");
                            // Only a full success resets the backoff, so the next failure starts
                            // again at 30 seconds.
                            SharedPreferencesHelper.saveIntValue(GcmRegisterService.this, SHARED_NUM_TRY_GCM_REGISTER, 0);
                        }

                        @Override
                        public void onInteractionException(Exception e) {
                            Timber.e(e, "Could not add the device push token. GCM remains as unregistered");
                            SharedPreferencesHelper.saveBooleanValue(
                                    GcmRegisterService.this,
                                    SHARED_ADD_DEVICE_TOKEN_FAILED,
                                    true);
                            scheduleAlarm();
                        }
                    });
                } else {
                    Timber.w("AddDevicePushToken: Null token, retry again.");
                    scheduleAlarm();
                }
            }

            @Override
            public void onInteractionException(Exception e) {
                Timber.e(e, "Could not save the Parse installation. GCM remains as unregistered");
                SharedPreferencesHelper.saveBooleanValue(GcmRegisterService.this, SHARED_PARSE_INSTALLATION_FAILED, true);
                scheduleAlarm();
            }
        });

    }

    private void scheduleAlarm() {
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(this, GcmRegisterService.class);
        // Request code 0 and the same component give the same PendingIntent each time, so
        // AlarmManager.set replaces any pending retry instead of stacking a second one.
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
        // ELAPSED_REALTIME_WAKEUP measures time from boot, including sleep, and wakes the device
        // when the delay ends.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
                getGCMScheduleTime(), alarmIntent);
    }

    /**
     * Picks the retry delay from the stored try count and saves the incremented count, so each
     * call moves one step along the schedule. Attempt 1 waits 30000 ms, 2 waits 180000 (3 min), 3
     * waits 900000 (15 min), 4 waits 3600000 (60 min) and 5 waits 10800000 (180 min). Attempt 6 or
     * later falls through the switch to the default of 21600000 (6 hours).
     */
    private long getGCMScheduleTime() {
        long RETRY_DEFAULT_TIME_MILLIS = 6 * 60 * 60 * 1000; //6 hours
        long RETRY_FIRST_TIME_MILLIS = 30 * 1000; //30 sec
        long RETRY_SECOND_TIME_MILLIS = RETRY_FIRST_TIME_MILLIS * 6; //3 min
        long RETRY_THIRD_TIME_MILLIS = RETRY_SECOND_TIME_MILLIS * 5; //15 min
        long RETRY_FOURH_TIME_MILLIS = RETRY_THIRD_TIME_MILLIS * 4; //60 min
        long RETRY_FIFTH_TIME_MILLIS = RETRY_FOURH_TIME_MILLIS * 3; //180 min
        int numTryRegisterGCM = SharedPreferencesHelper.getIntValue(this, SHARED_NUM_TRY_GCM_REGISTER);
        switch(++numTryRegisterGCM){
            case 1: {
                RETRY_DEFAULT_TIME_MILLIS = RETRY_FIRST_TIME_MILLIS;
                break;
            }
            case 2: {
                RETRY_DEFAULT_TIME_MILLIS = RETRY_SECOND_TIME_MILLIS;
                break;
            }
            case 3: {
                RETRY_DEFAULT_TIME_MILLIS = RETRY_THIRD_TIME_MILLIS;
                break;
            }
            case 4: {
                RETRY_DEFAULT_TIME_MILLIS = RETRY_FOURH_TIME_MILLIS;
                break;
            }
            case 5: {
                RETRY_DEFAULT_TIME_MILLIS = RETRY_FIFTH_TIME_MILLIS;
                break;
            }
        }
        // The count keeps rising past 5 until a success resets it, so every later retry uses the
        // six-hour default.
        SharedPreferencesHelper.saveIntValue(this, SHARED_NUM_TRY_GCM_REGISTER, numTryRegisterGCM);
        return RETRY_DEFAULT_TIME_MILLIS;
    }
}
