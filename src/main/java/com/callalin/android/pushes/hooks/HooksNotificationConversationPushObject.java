/*
 * Combines a notification push and a conversation push into one system notification with two
 * action buttons, one to open the chat and one to open the notification. It holds no data of its
 * own: createObject and getObjectMap return null. Title, body, activity, ids and intents are all
 * taken from the two wrapped push objects. The button intents carry an action_intent_id extra that
 * PushBroadcastReceiver reads back and passes on, and getStartActivityIntent maps those ids to the
 * matching screen.
 */
package com.callalin.android.pushes.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.callalin.android.R;
import com.callalin.android.activity.chat.ChatActivity;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.android.pushes.model.ActionButton;
import com.callalin.android.pushes.model.BasePushObject;
import com.callalin.android.pushes.model.PushActionButton;
import com.callalin.android.util.NotificationHelper;
import com.callalin.core.entities.Conversation;
import com.callalin.core.entities.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HooksNotificationConversationPushObject extends BasePushObject {

  /**
   * Button ids written into the action_intent_id extra; they must differ from each other and from
   * -1, the value the receiver uses when the extra is missing.
   */
  private static final int ACTION_OPEN_CHAT_ID = 1;
  private static final int ACTION_OPEN_NOTIFICATION_ID = 2;

  private final HooksNotificationPushObject notificationPushObject;
  private final HooksConversationPushObject conversationPushObject;


  /**
   * The push syntax is "{ json }"
   */
  public HooksNotificationConversationPushObject(Context context, String objectData, Intent openIntent,
                                                 Intent deleteIntent, HooksNotificationPushObject notificationPushObject,
                                                 HooksConversationPushObject conversationPushObject) {
    super(context, objectData, openIntent, deleteIntent);

    // The fields are assigned before the null check, but a null argument still aborts construction
    // with IllegalArgumentException; title and body come from the Notification entity of the
    // notification push.
    this.notificationPushObject = notificationPushObject;
    this.conversationPushObject = conversationPushObject;

    if (notificationPushObject == null || conversationPushObject == null) {
      throw new IllegalArgumentException("Must give a notification and conversation objects!");
    } else {
      Notification notification = (Notification) this.notificationPushObject.getObject();
      pushTitle = notification.getAlertText();
      pushBody = notification.getMessage();
    }
  }

  @Override
  protected Object createObject() {
    return null;
  }

  @Override
  protected Map<String, Object> getObjectMap() {
    return null;
  }

  @Override
  public Class<? extends Activity> getActivity(int actionId) {
    return conversationPushObject.getActivity(actionId);
  }

  @Override
  public Intent getStartActivityIntent(int actionButtonId) {
    Intent intent;

    // Any other id, such as -1 when the extra is absent, uses the conversation push's own start
    // intent.
    switch (actionButtonId) {
      case ACTION_OPEN_CHAT_ID:
        intent = ChatActivity.getStartActivityIntent(getContext(),
          (Conversation) conversationPushObject.getObject(),
          (Notification) notificationPushObject.getObject(),
          "pushNotificationButton");
        break;
      case ACTION_OPEN_NOTIFICATION_ID:
        intent = NotificationViewerActivity.getStartActivityIntent(getContext(),
          (Notification) notificationPushObject.getObject(),
          "pushNotificationButton");
        break;
      default:
        intent = conversationPushObject.getStartActivityIntent(actionButtonId);
    }

    return intent;
  }

  @Override
  public int getNotificationId() {
    // The empty string forces string concatenation instead of integer addition: ids 12 and 345
    // give "12345".hashCode(), whereas 12 + 345 would collide with any other pair summing to 357.
    return ("" + notificationPushObject.getNotificationId() +
      conversationPushObject.getNotificationId()).hashCode();
  }

  @Override
  public android.app.Notification getNotification() {
    Notification notificationObject = (Notification) notificationPushObject.getObject();

    int smallIcon = R.drawable.ic_notification_launcher;
    Bitmap largeIcon = HooksNotificationHelper.loadBitmapFromNotification(getContext(), notificationObject);

    List<ActionButton> actionButtonsList = new ArrayList<>();

    // Each button gets its own copy of the open intent, so putting action_intent_id on one does
    // not change the other or the intent used for a plain tap.
    Intent openChatIntent = new Intent(getOpenIntent());
    Intent openNotificationIntent = new Intent(getOpenIntent());

    openChatIntent.putExtra("action_intent_id", ACTION_OPEN_CHAT_ID);
    actionButtonsList.add(new PushActionButton(R.drawable.ic_check_white_24dp,
      getContext().getString(R.string.notification_open_chat_action),
      openChatIntent,
      ActionButton.PendingIntentCall.BROADCAST));

    openNotificationIntent.putExtra("action_intent_id", ACTION_OPEN_NOTIFICATION_ID);
    actionButtonsList.add(new PushActionButton(R.drawable.abc_ic_search_api_mtrl_alpha,
      getContext().getString(R.string.notification_open_notification_action),
      openNotificationIntent,
      ActionButton.PendingIntentCall.BROADCAST));

    android.app.Notification notification = super.getNotification(getOpenIntent(), getDeleteIntent(), actionButtonsList,
      smallIcon, largeIcon);

    // Add extra sound and vibrate configurations
    NotificationHelper.applyCustomSoundVibrate(getContext(), notification);

    return notification;
  }

}
