/*
 * Represents a push about a single alert notification. getObjectMap parses the JSON payload with
 * Gson and fills every missing field with a default. createObject turns that map into a
 * Notification entity, and the constructor copies its alert text and message into pushTitle and
 * pushBody. An optional scheme entry, itself a JSON string, can turn off the notification or its
 * sound. getNotification builds the notification with a colored icon and a share button, or
 * returns null when display is off.
 */
package com.callalin.android.pushes.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.callalin.android.R;
import com.callalin.android.activity.main.AlertDetailActivity;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.android.pushes.model.ActionButton;
import com.callalin.android.pushes.model.BasePushObject;
import com.callalin.android.pushes.model.PushActionButton;
import com.callalin.android.util.NotificationHelper;
import com.callalin.core.entities.Notification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class HooksNotificationPushObject extends BasePushObject {

  private static final String DISPLAY_ALERT = "display_alert";
  private static final String SOUND = "sound";
  private static final String SCHEME = "scheme";

  /**
   * Both default to true and change only when the scheme entry parses in the constructor.
   */
  private boolean displayAlert = true;
  private boolean sound = true;

  /**
   * The push syntax is "{ json }"
   */
  public HooksNotificationPushObject(Context context, String objectData, Intent openIntent, Intent deleteIntent) {
    super(context, objectData, openIntent, deleteIntent);

    pushTitle = ((Notification) getObject()).getAlertText();
    pushBody = ((Notification) getObject()).getMessage();

    // getObjectMap reparses the payload on each call, so this block parses it twice more. The
    // scheme value must be a string holding JSON; a nested object fails the cast and keeps the
    // defaults.
    if (getObjectMap().containsKey(SCHEME)) {
      try {
        Map<String, Object> scheme = new Gson().fromJson((String) getObjectMap().get(SCHEME), Map.class);
        // The assignments happen one by one: a scheme with display_alert false but no sound key
        // sets displayAlert to false, then unboxing null for sound throws and sound stays true.
        displayAlert = (Boolean) scheme.get(DISPLAY_ALERT);
        sound = (Boolean) scheme.get(SOUND);
      } catch (Exception e) {
        Timber.w(e, "Using default scheme values");
      }
    } else {
      Timber.d("Using default scheme values");
    }

  }

  @Override
  protected Object createObject() {
    return new Notification(getObjectMap());
  }

  @Override
  protected Map<String, Object> getObjectMap() {

    Map<String, Object> notificationObjectMap = new Gson().fromJson(getPushObjectData(), Map.class);

    // Fill in defaults for missing fields
    if (!notificationObjectMap.containsKey("id")) {
      // Defaults are stored as strings, e.g. id "-1" and created_at as the current time in
      // milliseconds, while values from the payload keep Gson's types, with JSON numbers as
      // Double.
      notificationObjectMap.put("id", "-1");
    }
    if (!notificationObjectMap.containsKey("favorited")) {
      notificationObjectMap.put("favorited", "0");
    }
    if (!notificationObjectMap.containsKey("created_at")) {
      notificationObjectMap.put("created_at", "" + new Date().getTime());
    }
    if (!notificationObjectMap.containsKey("color")) {
      notificationObjectMap.put("color", "#A9A9A9");
    }
    if (!notificationObjectMap.containsKey("alert_text")) {
      notificationObjectMap.put("alert_text", getContext().getString(R.string.app_name));
    }
    if (!notificationObjectMap.containsKey("icon")) {
      notificationObjectMap.put("icon", "fa-asterisk");
    }
    if (!notificationObjectMap.containsKey("alert_id")) {
      notificationObjectMap.put("alert_id", "");
    }
    if (!notificationObjectMap.containsKey("category_id")) {
      notificationObjectMap.put("category_id", "");
    }
    if (!notificationObjectMap.containsKey("category_text")) {
      notificationObjectMap.put("category_text", "");
    }
    if (!notificationObjectMap.containsKey("message")) {
      notificationObjectMap.put("message", "");
    }
    if (!notificationObjectMap.containsKey("url")) {
      notificationObjectMap.put("url", "");
    }

    return notificationObjectMap;
  }

  @Override
  public Class<? extends Activity> getActivity(int actionId) {
    return NotificationViewerActivity.class;
  }

  /**
   * Grouped pushes open the alert detail screen titled with the alert text; single ones open the
   * viewer for this notification.
   */
  @Override
  public Intent getStartActivityIntent(int actionButtonId) {
    Intent intent;
    if (isGrouped()) {

      String alertTitle = ((Notification) getObject()).getAlertText();
      intent = AlertDetailActivity.getStartActivityIntent(getContext(), alertTitle,
          "pushNotificationButton");
    } else {
      intent = NotificationViewerActivity.getStartActivityIntent(getContext(), (Notification) getObject(),
          "pushNotificationButton");
    }
    return intent;
  }

  @Override
  public int getNotificationId() {
    return ((Notification) getObject()).getIdentifier().hashCode();
  }

  /**
   * Pushes with the same alert identifier share this group id, while getNotificationId above
   * separates them by their own identifier.
   */
  @Override
  public int getGroupNotificationId() {
    return ((Notification) getObject()).getAlertIdentifier().hashCode();
  }

  /**
   * Returns null when display_alert was false, so callers must handle a push that shows nothing.
   */
  @Override
  public android.app.Notification getNotification() {

    android.app.Notification notification = null;

    if (displayAlert) {
      Notification notificationObject = (Notification) getObject();

      int smallIcon = R.drawable.ic_notification_launcher;
      Bitmap largeIcon = HooksNotificationHelper.loadBitmapFromNotification(getContext(), notificationObject);

      List<ActionButton> actionButtonsList = new ArrayList<>();
      actionButtonsList.add(new PushActionButton(R.drawable.ic_share_white_24dp,
          getContext().getString(R.string.notification_share_action),
          NotificationViewerActivity
              .getShareModeIntent(getContext(), getOpenIntent().getExtras(), (Notification) getObject()),
          ActionButton.PendingIntentCall.ACTIVITY));

      notification = super.getNotification(getOpenIntent(), getDeleteIntent(), actionButtonsList,
        smallIcon, largeIcon);

      // Add extra sound and vibrate configurations
      if (sound && !isGrouped()) {
        NotificationHelper.applyCustomSoundVibrate(getContext(), notification);
      } else {
        Timber.d("Notification without sound");
      }

    }

    return notification;
  }

}
