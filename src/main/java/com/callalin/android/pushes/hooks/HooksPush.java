/*
 * Contract for a parsed hooks push: besides the launch and dismiss calls inherited from Push, it
 * exposes the alert text, the chosen action and each decoded push object.
 */
package com.callalin.android.pushes.hooks;

import com.callalin.android.pushes.model.Action;
import com.callalin.android.pushes.model.Push;

public interface HooksPush extends Push {

    public String getAlertMessage();
    public Action getAction();
    public HooksConversationPushObject getConversationPushObject();
    public HooksNotificationPushObject getNotificationPushObject();
    public HooksContextPushObject getContextPushObject();
    public HooksNotificationConversationPushObject getNotificationConversationPushObject();

}
