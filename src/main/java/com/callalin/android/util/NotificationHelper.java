package com.callalin.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.callalin.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class NotificationHelper {

  /**
   * Stored keys per alert id: "<id>_list" holds a JSON array of messages, "<id>_list_id" holds a
   * JSON array of notification ids, and "<id>" holds the count. For alert 7 they are "7_list",
   * "7_list_id" and "7".
   */
  private static final String LIST_ID_IDENTIFIER = "_list_id";
  private static final String LIST_IDENTIFIER = "_list";
  public static final String PUSH_NOTIFICATION_ENTITY = "notification_entity";

  /**
   * Returns the newest message first. A read or parse failure gives an empty list.
   */
  public static List<String> getAllNotificationsMessages(Context ctx, int alertIdentifier) {
    List<String> allNotificationGroup;

    try {
      String keyForalert = alertIdentifier + LIST_IDENTIFIER;
      allNotificationGroup = new Gson().fromJson(
          SharedPreferencesHelper.getStringValue(ctx, keyForalert, "[]"),
          List.class);
      // Entries are appended on insert, so reversing puts the latest first. For example, a stored
      // ["a","b"] comes back as ["b","a"].
      Collections.reverse(allNotificationGroup);
    } catch (Exception e) {
      Timber.e(e, "Problem in getAllNotificationsMessages");
      allNotificationGroup = new ArrayList<>();
    }

    return allNotificationGroup;
  }

  /**
   * Inserts a new notification message into the group of notifications.
   * The messages are stored as a JSON array in the shared preferences.
   * @param ctx The app context
   * @param alertId The ID of the Alert.
   * @param message The message to be inserted.
   */
  public static void insertNewNotificationMessage(Context ctx, int alertId, String message) {
    try {
      String keyForalert = alertId + LIST_IDENTIFIER;
      Gson gson = new Gson();
      List<String> groupNotification = gson.fromJson(
          SharedPreferencesHelper.getStringValue(ctx, keyForalert, "[]"),
          List.class);
      // Duplicates are kept and the list has no size limit. A stored value of "null" makes the
      // list null, and the exception is logged and dropped.
      groupNotification.add(message);
      SharedPreferencesHelper.saveStringValue(ctx, keyForalert, gson.toJson(groupNotification));
    } catch (Exception e) {
      Timber.e(e, "Problem in insertNewNotificationMessage");
    }
  }

  private static void removeNotificationMessages(Context ctx,int alertId) {
    SharedPreferencesHelper.removeValue(ctx, alertId + LIST_IDENTIFIER);
  }

  public static List<Integer> getAllNotificationsIds(Context ctx, int alertIdentifier) {
    List<Integer> allNotificationGroups;
    try {
      String notificationsIdsForAlert;
      String keyForalert = alertIdentifier + LIST_ID_IDENTIFIER;
      notificationsIdsForAlert = SharedPreferencesHelper.getStringValue(ctx, keyForalert, "[]");
      // The Arrays.asList view supports reverse but not add or remove. Callers must not change its
      // size.
      allNotificationGroups = Arrays.asList(new Gson().fromJson(notificationsIdsForAlert, Integer[].class));
      Collections.reverse(allNotificationGroups);
    } catch (Exception e) {
      Timber.e(e,"Problem in getAllNotificationsIds");
      allNotificationGroups = new ArrayList<>();
    }

    return allNotificationGroups;
  }

  public static void insertNewNotificationId(Context ctx, int alertId, int notificationId) {
    try {
      String keyForalert = alertId + LIST_ID_IDENTIFIER;
      String notificationsIdsForAlert = SharedPreferencesHelper.getStringValue(ctx, keyForalert, "[]");
      Gson gson = new Gson();
      Integer[] notificationsIds;
      notificationsIds = new Gson().fromJson(notificationsIdsForAlert, Integer[].class);
      // Appends the new id at the end, so a stored [3,5] with 9 added becomes [3,5,9].
      notificationsIds = append(notificationsIds, notificationId);
      SharedPreferencesHelper.saveStringValue(ctx, keyForalert, gson.toJson(notificationsIds));
    } catch (Exception e) {
      Timber.e(e,"Problem in insertNewNotificationId");
    }
  }

  private static void removeNotificationIds(Context ctx, int alertId) {
    SharedPreferencesHelper.removeValue(ctx, alertId + LIST_ID_IDENTIFIER);
  }

  /**
   * Method to obtain the notification counter from the alertIdentifier.
   * @param ctx The app context
   * @param alertIdentifier The GROUP identifier.
   * @return Returns the stored count for the group notification, or 1 if none is stored.
   */
  public static int getNotificationCount(Context ctx, int alertIdentifier) {
    // Defaults to 1 when no count is stored, but the increment starts from 0. So the first
    // increment stores 1, which is the same number this returns before any increment.
    return SharedPreferencesHelper.getIntValue(ctx, "" + alertIdentifier, 1);
  }

  public static void incrementNotificationCount(Context ctx, int alertIdentifier) {
    int currentCount = SharedPreferencesHelper.getIntValue(ctx, "" + alertIdentifier, 0);
    SharedPreferencesHelper.saveIntValue(ctx, "" + alertIdentifier, currentCount + 1);
  }

  private static void removeNotificationCount(Context ctx, int alertIdentifier) {
    SharedPreferencesHelper.removeValue(ctx, "" + alertIdentifier);
  }

  private static NotificationManager getNotificationManagerInstance(Context ctx) {
    return ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  public static void sendNotification(Context ctx, int notificationId, Notification notification) {
    getNotificationManagerInstance(ctx).notify(notificationId, notification);
  }

  /**
   * Removes only the stored data. Notifications already shown stay visible.
   */
  public static void clearGroupNotification(Context ctx, int alertId) {
    removeNotificationCount(ctx, alertId);
    removeNotificationMessages(ctx, alertId);
    removeNotificationIds(ctx,alertId);
  }

  /**
   * Clears the stored group data for the alert and cancels the notification with the alert id.
   * @param ctx The app context
   * @param alertId The alert identifier, also used as the notification id.
   */
  public static void dismissNotification(Context ctx, int alertId) {
    clearGroupNotification(ctx, alertId);
    // The alert id is also the notification id here. Notifications posted under other ids are not
    // cancelled.
    getNotificationManagerInstance(ctx).cancel(alertId);
  }

  /**
   * Method to dismiss non group notifications: cancels every notification id stored for the alert.
   * @param ctx The app context.
   * @param alertIdentifier The alert identifier that is associated to the list id in shared preferences.
   */
  public static void dismissNonGroupNotification(Context ctx, int alertIdentifier) {
    // Reads the stored ids without clearing them, so calling this again cancels the same ids once
    // more.
    List<Integer> notificationsToDismiss = NotificationHelper.getAllNotificationsIds(ctx, alertIdentifier);
    for (int notificationToDismiss : notificationsToDismiss) {
      getNotificationManagerInstance(ctx).cancel(notificationToDismiss);
    }
  }

  public static void applyCustomSoundVibrate(Context ctx, Notification n) {
    n.sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.notification);
    // Bitwise OR adds vibration and keeps the other default flags.
    n.defaults |= Notification.DEFAULT_VIBRATE;
  }

  /**
   * Returns a new array one longer than arr, so callers must use the returned array. A null arr
   * throws.
   */
  static private <T> T[] append(T arr[], T element) {
    final int N = arr.length;
    arr = Arrays.copyOf(arr, N + 1);
    arr[N] = element;
    return arr;
  }
}
