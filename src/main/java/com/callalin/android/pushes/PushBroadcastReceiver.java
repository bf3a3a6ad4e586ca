/*
 * Handles the open and delete broadcasts fired by push notifications. onReceive dispatches on the
 * intent action to one of two handlers. Each handler rebuilds the Push from the intent extras
 * through PushFactory and then either dismisses it or launches its activity. Both handlers catch
 * and log every exception, so a malformed push is dropped instead of crashing the receiver.
 */
package com.callalin.android.pushes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callalin.android.ab.SafeTaplytics;
import com.callalin.android.pushes.hooks.HooksPush;
import com.callalin.android.pushes.model.Push;

import timber.log.Timber;

public class PushBroadcastReceiver extends BroadcastReceiver {

  public static final String ACTION_PUSH_OPEN = "com.callalin.push.intent.OPEN";
  public static final String ACTION_PUSH_DELETE = "com.callalin.push.intent.DELETE";

  @Override
  public void onReceive(Context context, Intent intent) {
    Timber.i("Received action " + intent.getAction());

    // Actions other than the two constants fall through the switch and are ignored.
    switch (intent.getAction()) {
      case ACTION_PUSH_OPEN:
        onPushOpen(context, intent);
        break;
      case ACTION_PUSH_DELETE:
        onPushDismiss(context, intent);
        break;
    }

  }

  public void onPushDismiss(final Context context, final Intent intent) {
    try {
      Push push = PushFactory.getPush(context, intent.getExtras());
      push.dismissNotification();
    } catch (Exception e) {
      Timber.e(e,"Error onPushDismiss notification");
    }
  }

  public void onPushOpen(final Context context, final Intent intent) {
    try {
      Push push = PushFactory.getPush(context, intent.getExtras());
      // The button id comes from the action_intent_id extra and is -1 when the extra is absent,
      // which HooksNotificationConversationPushObject sends to its default branch.
      push.launchActivity(intent.getIntExtra("action_intent_id", -1));

      // The analytics event is logged only after the launch succeeds, only for HooksPush instances
      // with a non-null action, and is named "OpenNotification " plus the action's enum name.
      if (push instanceof HooksPush) {
        HooksPush hooksPush = (HooksPush) push;
        if(hooksPush.getAction() != null){
          SafeTaplytics.logEvent("OpenNotification " + hooksPush.getAction().name());
        }
      }
    } catch (Exception e) {
      Timber.e(e,"Error onPushOpen notification");
    }
  }

}
