/*
 * Represents a context push that opens the chat list. getObjectMap parses the JSON payload with
 * Gson, fills in title and body, and records them in pushTitle and pushBody. createObject wraps
 * that map in a HooksContextObject. getNotification hands the base class the open and delete
 * intents with app icons and no action buttons, then applies the custom sound and vibration.
 */
package com.callalin.android.pushes.hooks;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.callalin.android.R;
import com.callalin.android.activity.chat.ChatListActivity;
import com.callalin.android.pushes.model.BasePushObject;
import com.callalin.android.util.NotificationHelper;

import java.util.Map;

public class HooksContextPushObject extends BasePushObject {


  /**
   * The push syntax is "{ json }"
   */
  public HooksContextPushObject(Context context, String objectData, Intent openIntent, Intent deleteIntent) {
    super(context, objectData, openIntent, deleteIntent);
  }

  @Override
  protected Object createObject() {
    return new HooksContextObject(getObjectMap());
  }

  /**
   * An absent key and an empty one are handled differently: a payload without alert_title gets an
   * empty title, while one with alert_title null or "" gets the app name. alert_body follows the
   * same rule with a fixed fallback sentence. Each call reparses the payload and overwrites
   * pushTitle and pushBody.
   */
  @Override
  protected Map<String, Object> getObjectMap() {
    Map<String, Object> contextObjectMap = new Gson().fromJson(getPushObjectData(), Map.class);

    if (!contextObjectMap.containsKey(HooksContextObject.ALERT_TITLE)) {
      contextObjectMap.put(HooksContextObject.ALERT_TITLE, "");
    } else if (contextObjectMap.get(HooksContextObject.ALERT_TITLE) == null ||
    contextObjectMap.get(HooksContextObject.ALERT_TITLE).equals("")){
      contextObjectMap.put(HooksContextObject.ALERT_TITLE, getContext().getString(R.string.app_name));
    }
    if (!contextObjectMap.containsKey(HooksContextObject.ALERT_BODY)) {
      contextObjectMap.put(HooksContextObject.ALERT_BODY, "");
    } else if (contextObjectMap.get(HooksContextObject.ALERT_BODY) == null ||
    contextObjectMap.get(HooksContextObject.ALERT_BODY).equals("")){
      contextObjectMap.put(HooksContextObject.ALERT_BODY, "Some people is speaking about your interests!");
    }

    pushTitle = (String) contextObjectMap.get(HooksContextObject.ALERT_TITLE);
    pushBody = (String) contextObjectMap.get(HooksContextObject.ALERT_BODY);

    return contextObjectMap;
  }

  @Override
  public Class<? extends Activity> getActivity(int actionId) {
    return ChatListActivity.class;
  }

  @Override
  public Intent getStartActivityIntent(int actionButtonId) {
    return ChatListActivity.getStartActivityIntent(getContext(), "pushNotificationButton");
  }

  /**
   * The id comes from title plus body, so pushes with identical text share one id; e.g. title "A"
   * with body "B" and title "AB" with an empty body both hash "AB".
   */
  @Override
  public int getNotificationId() {
    HooksContextObject contextObject = (HooksContextObject) getObject();
    return (contextObject.getTitle() + contextObject.getBody()).hashCode();
  }

  @Override
  public Notification getNotification() {
    int smallIcon = R.drawable.ic_notification_launcher;
    Bitmap largeIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher);

    Notification notification = super.getNotification(getOpenIntent(), getDeleteIntent(), null,
      smallIcon, largeIcon);

    // Add extra sound and vibrate configurations
    NotificationHelper.applyCustomSoundVibrate(getContext(), notification);

    return notification;
  }

}
