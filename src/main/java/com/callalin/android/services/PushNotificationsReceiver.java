/*
 * Handles the Parse push lifecycle. On receipt it triggers the daily ping, syncs events when the
 * app is in the foreground, rebroadcasts the push inside the app when its data names an action,
 * then builds a push model and decides whether to show it. Dismissals and opens rebuild the same
 * model from the intent extras and delegate to it. Any exception while handling a push is logged
 * and the push is dropped.
 */
package com.callalin.android.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.android.Application;
import com.callalin.android.ab.Experiment;
import com.callalin.android.ab.SafeTaplytics;
import com.callalin.android.ab.Variation;
import com.callalin.android.pushes.ParsePushFactory;
import com.callalin.android.pushes.hooks.HooksPush;
import com.callalin.android.pushes.model.Action;
import com.callalin.android.pushes.model.Push;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.network.Network;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

import timber.log.Timber;

public class PushNotificationsReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        PingIntentService.pingIfNeeded(context);
        Application app = Application.getApplication();
        if(app.isApplicationOnForeground()){
            HooksCore.getInstance().synchronizeEvents(Network.Reference.SINCE, true, null);
        }
        // This is the JSON payload Parse puts in the intent; if it is not valid JSON, the parse
        // below throws and the catch logs it.
        String extraData = intent.getStringExtra("com.parse.Data");
        try {
            JSONObject extraDataJSON = new JSONObject(extraData);
            String targetIntent = null;
            if(extraDataJSON != null) {
                targetIntent = extraDataJSON.optString("action", null);
            }
            if(targetIntent != null) {
                // The whole extras bundle is copied and the package is set, so only this app's
                // receivers get the broadcast named by the payload's action.
                Bundle notification = intent.getExtras();
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtras(notification);
                broadcastIntent.setAction(targetIntent);
                broadcastIntent.setPackage(context.getPackageName());
                context.sendBroadcast(broadcastIntent);

            }
            HooksPush push = (HooksPush)ParsePushFactory.getPush(context, intent.getExtras());
            // Order matters here. OPEN_NOTIFICATION is always shown, and with the chat experiment
            // enabled every action is shown. Only without the experiment is a conversation push
            // downgraded; anything else is logged and not shown.
            if(push.getAction().equals(Action.OPEN_NOTIFICATION)) {
                push.launchNotification();
            }else if(Experiment.CHAT_FEATURE.getVariation(context).equals(Variation.ENABLE)){
                push.launchNotification();
            }else if(push.getAction().equals(Action.OPEN_NOTIFICATION_CONVERSATION)){
                // User is not on chat experiment, Thus force to default OPEN_NOTIFICATION action
                extraDataJSON.put("action", Action.OPEN_NOTIFICATION.getAction());
                // The push is rebuilt because the factory reads the action from com.parse.Data in
                // the bundle, so the first model still holds the conversation action.
                intent.putExtra("com.parse.Data", extraDataJSON.toString());
                push = (HooksPush)ParsePushFactory.getPush(context, intent.getExtras());
                push.launchNotification();

            }else{
                Timber.e(new Exception("Ignoring this push"), "Action: " + push.getAction()
                        + ", Experiment chat enabled: " + Experiment.CHAT_FEATURE.getVariation(context).equals(Variation.ENABLE)
                        + ", Push info: \"" + extraData+"\"");
            }
        } catch (Exception e) {
            Timber.e(e, "Can't process notification. Missing notification info: \"" + extraData+"\"");
        }
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        try {
            Push push = ParsePushFactory.getPush(context, intent.getExtras());
            push.dismissNotification();
        } catch (Exception e) {
            Timber.e(e, "Error onPushDismiss notification");
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);
        try {
            Push push = ParsePushFactory.getPush(context, intent.getExtras());
            // action_intent_id defaults to -1 when the opening intent does not carry it.
            push.launchActivity(intent.getIntExtra("action_intent_id", -1));
            if(push instanceof HooksPush && ((HooksPush) push).getAction()!=null) {
                SafeTaplytics.logEvent("OpenNotification " + ((HooksPush) push).getAction().name());
            }
        } catch (Exception e) {
            Timber.e(e, "Error onPushOpen notification");
        }
    }

}
