/*
 * Represents a push about a chat conversation. getObjectMap parses the JSON payload, fills missing
 * conversation fields and copies the alert title and body into pushTitle and pushBody.
 * createObject turns that map into a Conversation. Activity choice, start intent and notification
 * id all depend on the conversation identifier. getNotification builds a notification with app
 * icons, no action buttons and the custom sound and vibration.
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
import com.callalin.android.activity.chat.ChatActivity;
import com.callalin.android.activity.chat.ChatListActivity;
import com.callalin.android.pushes.model.BasePushObject;
import com.callalin.android.util.NotificationHelper;
import com.callalin.core.entities.Conversation;

import java.util.ArrayList;
import java.util.Map;

public class HooksConversationPushObject extends BasePushObject {

  private static final String ALERT_TITLE = "alert_title";
  private static final String ALERT_BODY = "alert_body";


  /**
   * The push syntax is "{ json }"
   */
  public HooksConversationPushObject(Context context, String objectData, Intent openIntent, Intent deleteIntent) {
    super(context, objectData, openIntent, deleteIntent);
  }

  @Override
  protected Object createObject() {
    return new Conversation(getObjectMap());
  }

  @Override
  protected Map<String, Object> getObjectMap() {
    // Missing keys get safe defaults so that building a Conversation does not fail on absent
    // fields; a null conversation name gets one too.
    Map<String, Object> conversationObjectMap = new Gson().fromJson(getPushObjectData(), Map.class);

    // Only a missing id is defaulted to "", while conversation_name below is also replaced when
    // present but null; that guarantees the equals call further down never meets null.
    if (!conversationObjectMap.containsKey("id")) {
      conversationObjectMap.put("id", "");
    }
    if (conversationObjectMap.get("conversation_name") == null) {
      conversationObjectMap.put("conversation_name", "");
    }
    if (!conversationObjectMap.containsKey("conversation_image_url")) {
      conversationObjectMap.put("conversation_image_url", "");
    }
    if (!conversationObjectMap.containsKey("related_alerts")) {
      conversationObjectMap.put("related_alerts", new ArrayList<Map<String, Object>>());
    }
    // Must run after the name default, since it relies on conversation_name being non-null; e.g. a
    // payload with no conversation_name and alert_title "Team" ends up with a conversation named
    // "Team". alert_body only sets pushBody and leaves the map unchanged.
    if (conversationObjectMap.containsKey(ALERT_TITLE)) {
      pushTitle = (String) conversationObjectMap.get(ALERT_TITLE);
      if(conversationObjectMap.get("conversation_name").equals("")){
        conversationObjectMap.put("conversation_name", pushTitle);
      }
    }
    if (conversationObjectMap.containsKey(ALERT_BODY)) {
      pushBody = (String) conversationObjectMap.get(ALERT_BODY);
    }

    return conversationObjectMap;
  }

  @Override
  public Class<? extends Activity> getActivity(int actionId) {

    // A non-empty identifier means a specific conversation and opens ChatActivity, while a null or
    // empty one falls back to the chat list; getStartActivityIntent below applies the same test,
    // so the class and the intent agree.
    Conversation conversation = (Conversation) getObject();
    String identifier = conversation.getIdentifier();
    if (identifier != null && !identifier.equals("")) {
      return ChatActivity.class;
    } else {
      return ChatListActivity.class;
    }
  }

  @Override
  public Intent getStartActivityIntent(int actionButtonId) {
    Conversation conversation = (Conversation) getObject();
    String identifier = conversation.getIdentifier();
    if (identifier != null && !identifier.equals("")) {
      return ChatActivity.getStartActivityIntent(getContext(), conversation, null,
        "pushNotificationButton");
    } else {
      return ChatListActivity.getStartActivityIntent(getContext(), "pushNotificationButton");
    }
  }

  /**
   * Pushes for the same conversation identifier share one notification id.
   */
  @Override
  public int getNotificationId() {
    return ((Conversation) getObject()).getIdentifier().hashCode();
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
