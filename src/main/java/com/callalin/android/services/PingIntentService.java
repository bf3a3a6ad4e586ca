/*
 * Sends at most one successful server ping per calendar day. Callers start the service only when
 * today's date differs from the last stored success date. The worker then rechecks, pings through
 * HooksCore and records the date only when the ping returns true, so a failed ping is retried on
 * the next trigger the same day.
 */
package com.callalin.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.callalin.android.Application;
import com.callalin.android.util.SharedPreferencesHelper;
import com.callalin.core.HooksCore;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PingIntentService extends IntentService {

    private final static String LAST_PING_DATE = "PingIntentService:LastPingDate";

    public static void pingIfNeeded(Context context) {
        // Joda-Time needs its time zone data loaded before the DateTime used by the date check is
        // created.
        JodaTimeAndroid.init(context);
        if(isPingNeeded(Application.getApplication().getApplicationContext())) {
            context.startService(new Intent(context, PingIntentService.class));
        }
    }

    public PingIntentService() {
        super("PingIntentService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // The date is checked again here because several starts can queue before the first ping
        // saves the date.
        if(isPingNeeded(getApplicationContext()) && HooksCore.getInstance().ping()){
            setPingSuccess(getApplicationContext());
        }
    }

    private static boolean isPingNeeded(Context context){
        return !getTodayDate().equals(SharedPreferencesHelper.getStringValue(context, LAST_PING_DATE, ""));
    }

    private static String getTodayDate(){
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy");
        return formatter.print(new DateTime());
    }

    private static void setPingSuccess(Context context){
        SharedPreferencesHelper.saveStringValue(context, LAST_PING_DATE, getTodayDate());
    }
}
