/*
 * Parses a push payload string as JSON into an alert message, an action and up to three push
 * objects, then picks one object by action to show, dismiss or open a notification. The
 * constructor runs computePushData, which throws when the action is missing or unknown or no push
 * object was decoded, so a built instance always has a non-null action. Every push object gets its
 * own open and delete intents carrying the original bundle as extras. launchNotification,
 * dismissNotification and launchActivity all go through getPushObject and only log or return when
 * it yields null.
 */
package com.callalin.android.pushes.hooks;

import android.app.Notification;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.android.pushes.model.Action;
import com.callalin.android.pushes.model.PushObject;
import com.callalin.android.util.NotificationHelper;

import java.util.Iterator;

import org.json.JSONObject;

import timber.log.Timber;

public class HooksPushData implements HooksPush {

    /**
     * Constants
     */
    private static final String CONVERSATION = "conversation";
    private static final String NOTIFICATION = "notification";
    private static final String CONTEXT = "context";
    private static final String ALERT = "alert";
    private static final String ACTION = "action";
    private static final String SOUND = "sound";

    public static final String ACTION_INTENT_ID = "action_intent_id";

    /**
     * Data
     */
    private String alertMessage = null;
    private Action action = null;
    private HooksConversationPushObject conversationPushObject = null;
    private HooksNotificationPushObject notificationPushObject = null;
    private HooksContextPushObject contextPushObject = null;
    private HooksNotificationConversationPushObject notificationConversationPushObject = null;

    /**
     * Parameters
     */
    private final Context context;
    private final Bundle bundle;

    /**
     * The bundle is assigned before parsing because the intent builders used during parsing read
     * it. Anything computePushData throws, such as malformed JSON or a missing action, escapes
     * here, so callers must treat a failed construction as an unusable push.
     */
    public HooksPushData(Context context, String data, Bundle bundle) throws Exception {
        this.context = context;
        this.bundle = bundle;
        computePushData(context, data);
    }

    @Override
    public String getAlertMessage() {
        return alertMessage;
    }

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public HooksConversationPushObject getConversationPushObject() {
        return conversationPushObject;
    }

    @Override
    public HooksNotificationPushObject getNotificationPushObject() {
        return notificationPushObject;
    }

    @Override
    public HooksContextPushObject getContextPushObject() {
        return contextPushObject;
    }

    @Override
    public HooksNotificationConversationPushObject getNotificationConversationPushObject() {
        return notificationConversationPushObject;
    }

    @Override
    public void launchNotification() {
        //Get the push object to take the notification
        PushObject pushObject = getPushObject();
        if(null != pushObject) {
            //Get the notification
            Notification notification = pushObject.getNotification();
            //If notification is not null
            if(notification != null) {
                // Grouped pushes post under the group id so the inbox-style summary takes a single
                // slot; otherwise each push uses its own id. isGrouped is true only once a group
                // holds more than three stored notifications.
                NotificationHelper.sendNotification(context, (pushObject.isGrouped() ? pushObject.getGroupNotificationId() :
                        pushObject.getNotificationId()), notification);
            } else {
                Timber.w("Do not show the notification! " + getAction() + ", because notification is null");
            }
        } else {
            Timber.e("We could not launch the notification " + getAction() + ", because pushObject is null");
        }
    }

    @Override
    public void dismissNotification() {
        PushObject pushObject = getPushObject();
        if(pushObject == null) {
            return;
        }
        //Dismiss the notification by its id
        NotificationHelper.dismissNotification(context, pushObject.getNotificationId());
        // The individual notification is always cancelled; the group summary is cancelled as well
        // only while the group counts as grouped.
        if(pushObject.isGrouped()) {
            NotificationHelper.dismissNotification(context, pushObject.getGroupNotificationId());
        }
    }

    @Override
    public void launchActivity(int actionButtonId) {
        try {
            PushObject pushObject = getPushObject();
            if(pushObject != null) {
                //Open up the activity
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // The parent stack of the target activity is added before its intent so Back from
                // the opened screen walks through the declared parents; both calls take the same
                // button id, so the activity class and intent must agree.
                stackBuilder.addParentStack(pushObject.getActivity(actionButtonId));
                stackBuilder.addNextIntent(pushObject.getStartActivityIntent(actionButtonId));
                stackBuilder.startActivities();

                //Cancel the group notification
                if(pushObject.isGrouped()) {
                    // The grouped summary is cleared only after the activities start; if anything
                    // above threw, the catch skips this step.
                    NotificationHelper.clearGroupNotification(context, pushObject.getGroupNotificationId());
                }
            } else {
                Timber.e(new Exception("PushObject is null!"), "");
            }

        } catch(Exception e) {  //Seems like a problem with samsungs and extras
            // Any exception is logged and swallowed, so callers never see a failed launch.
            Timber.e(e, "Could not open activity from push, seems a problem with samsungs and extras");
        }
    }


    /**
     * Push intents
     */
    private Intent getPushOpenIntent() {
        // Each call builds a new intent, so every push object owns separate open and delete
        // intents; setPackage keeps the broadcast inside this app and the extras carry the whole
        // original bundle.
        Intent contentIntent = new Intent("com.callalin.push.intent.OPEN");
        contentIntent.putExtras(bundle);
        contentIntent.setPackage(context.getPackageName());
        return contentIntent;
    }

    private Intent getPushDismissIntent() {
        Intent deleteIntent = new Intent("com.callalin.push.intent.DELETE");
        deleteIntent.putExtras(bundle);
        deleteIntent.setPackage(context.getPackageName());
        return deleteIntent;
    }

    /**
     * Maps the action to its decoded object, e.g. OPEN_CONVERSATION_LIST returns the object parsed
     * from the context key. It returns null when that key was absent from the payload, since
     * construction only checks that some object exists. action is never null here because the
     * constructor rejects that case.
     */
    private PushObject getPushObject() {
        PushObject pushObject = null;
        switch (action) {
            case OPEN_NOTIFICATION:
                pushObject = notificationPushObject;
                break;
            case OPEN_CONVERSATION:
                pushObject = conversationPushObject;
                break;
            case OPEN_CONVERSATION_LIST:
                pushObject = contextPushObject;
                break;
            case OPEN_NOTIFICATION_CONVERSATION:
                pushObject = notificationConversationPushObject;
                break;
        }
        return pushObject;
    }

    private void computePushData(Context context, String pushDataString) throws Exception {
        // Malformed JSON throws here and construction fails. Keys are handled in whatever order
        // the iterator gives, and keys not matched below are ignored.
        JSONObject data = new JSONObject(pushDataString);
        Iterator<String> dataIterator = data.keys();
        while(dataIterator.hasNext()) {
            String key = dataIterator.next();
            switch(key) {
                case ALERT:
                    alertMessage = data.getString(key);
                    break;
                case ACTION:
                    // fromString returns null for an unknown action string, which the check after
                    // the loop then rejects.
                    action = Action.fromString(data.getString(key));
                    break;
                case CONVERSATION:
                    // The value under each object key is read as a string and handed whole to the
                    // object's constructor along with fresh open and delete intents.
                    conversationPushObject = new HooksConversationPushObject(context, data.getString(key), getPushOpenIntent(), getPushDismissIntent());
                    break;
                case NOTIFICATION:
                    notificationPushObject = new HooksNotificationPushObject(context, data.getString(key), getPushOpenIntent(), getPushDismissIntent());
                    break;
                case CONTEXT:
                    contextPushObject = new HooksContextPushObject(context, data.getString(key), getPushOpenIntent(), getPushDismissIntent());
                    break;
            }
        }

        //Dunno what happened, some error or something - do not use this push
        if(null == action) {
            throw new IllegalArgumentException("Must give a valid action!");
        } else if(null == notificationPushObject && null == conversationPushObject && null == contextPushObject) {
            // Only the three parsed objects count here, so a payload carrying just an action and
            // an alert fails.
            throw new IllegalArgumentException("Must give a valid push object!");
        }

        //Combine the notification and the conversation into one push object
        if(action.equals(Action.OPEN_NOTIFICATION_CONVERSATION)) {
            // Built after the loop so both parts exist whatever the key order; it receives the
            // full payload string plus the notification and conversation objects, either of which
            // is null if its key was absent.
            notificationConversationPushObject = new HooksNotificationConversationPushObject(context, pushDataString, getPushOpenIntent(), getPushDismissIntent(), notificationPushObject, conversationPushObject);
        }
    }

}
