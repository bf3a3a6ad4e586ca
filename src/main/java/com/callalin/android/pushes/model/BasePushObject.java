/*
 * Shared base for push objects: it stores the raw payload, context and open and delete intents,
 * builds the typed object once through createObject, and assembles the Android notification.
 * Grouping is off by default; a subclass returning a group id makes getNotification record each
 * push's count, body and id through NotificationHelper. Once a group's stored count exceeds three,
 * the notification becomes an inbox-style summary listing the stored messages; otherwise it uses a
 * big-text style with the title and body.
 */
package com.callalin.android.pushes.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.callalin.android.R;
import com.callalin.android.util.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class BasePushObject implements PushObject {

    //The none group id
    protected final int NONE_GROUP_ID = -1;

    //Push object data
    private final Object pushObject;
    private final Context context;
    private final String pushObjectData;
    private final Intent openIntent;
    private final Intent deleteIntent;

    //Data
    protected String pushTitle = "";
    protected String pushBody = "";



    public BasePushObject(Context context, String pushObjectData, Intent openIntent, Intent deleteIntent) {
        this.context = context;
        this.pushObjectData = pushObjectData;
        this.openIntent = openIntent;
        this.deleteIntent = deleteIntent;
        // createObject runs inside this constructor, before any subclass constructor body or field
        // initializer, so an override may rely only on what this class has already set, such as
        // getPushObjectData and getContext.
        pushObject = createObject();
    }

    /**
     * Interface methods
     */

    @Override
    public Object getObject() {
        return pushObject;
    }

    @Override
    public int getGroupNotificationId() {
        return NONE_GROUP_ID;
    }

    @Override
    public boolean isGrouped() {
        // True only with a real group id and more than three stored notifications, e.g. counts 1
        // to 3 give false and 4 gives true; the store is read on every call.
        return ((getGroupNotificationId() != NONE_GROUP_ID) && (NotificationHelper.getNotificationCount(context, getGroupNotificationId()) > 3));
    }

    protected Notification getNotification(Intent contentIntent, Intent deleteIntent,
                                           List<ActionButton> actionButtonsList, int smallIconRes, Bitmap largeIconBitmap) {
        //Create the request codes
        Random random = new Random();
        // Random request codes make each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of an earlier notification's intents.
        int contentIntentRequestCode = random.nextInt();
        int deleteIntentRequestCode = random.nextInt();

        //Create the pending intents
        PendingIntent pContentIntent = PendingIntent.getBroadcast(context, contentIntentRequestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, deleteIntentRequestCode, deleteIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true)
                .setContentTitle(pushTitle)
                .setContentText(pushBody)
                .setSmallIcon(smallIconRes)
                .setLargeIcon(largeIconBitmap)
                .setContentIntent(pContentIntent)
                .setDeleteIntent(pDeleteIntent)
                .setPriority(Notification.PRIORITY_DEFAULT);

        //Add the buttons
        if(null != actionButtonsList) {
            for (ActionButton ab : actionButtonsList) {
                builder.addAction(ab.getIcon(), ab.getText(), ab.getPendingIntent(context));
            }
        }

        //If notification is part of group
        int notificationId = getNotificationId();
        int groupNotificationId = getGroupNotificationId();
        if(groupNotificationId != NONE_GROUP_ID) {
            NotificationHelper.incrementNotificationCount(context, groupNotificationId);
            NotificationHelper.insertNewNotificationMessage(context, groupNotificationId, pushBody);
            NotificationHelper.insertNewNotificationId(context, groupNotificationId, notificationId);
        }

        //If grouped
        if(isGrouped()) {
            //If notification number is 4, clear the non group notification because it will be alone
            int notificationNumber = NotificationHelper.getNotificationCount(context, groupNotificationId);
            if(notificationNumber == 4) {
                NotificationHelper.dismissNonGroupNotification(context, groupNotificationId);
            }

            //Remove the old actions, because in grouped notification the actions are not needed
            builder.mActions = new ArrayList<>();

            //Set the style
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            //For each message add a new line
            List<String> notificationMessages = NotificationHelper.getAllNotificationsMessages(context, groupNotificationId);
            for(String message : notificationMessages) {
                inboxStyle.addLine(message);
            }
            //Set the big content title
            inboxStyle.setBigContentTitle(pushTitle);

            //Set the summary text
            inboxStyle.setSummaryText(String.format(getContext().getResources().getString(R.string.notifications_group_notification_content), notificationNumber));
            builder.setNumber(notificationNumber);
            builder.setStyle(inboxStyle);
        } else {
            // Ungrouped pushes, including the first three of a group, show the full body expanded.
            NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
            notiStyle.setBigContentTitle(pushTitle);
            notiStyle.bigText(pushBody);
            builder.setStyle(notiStyle);
        }

        return builder.build();
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Abstract methods
     */
    protected abstract Object createObject();
    protected abstract Map<String, Object> getObjectMap();

    /**
     * Getters
     */
    protected String getPushObjectData() {
        return pushObjectData;
    }

    protected Intent getOpenIntent() {
        return openIntent;
    }

    protected Intent getDeleteIntent() {
        return deleteIntent;
    }

}
