// Stand-in for the Helpshift SDK's Support (Helpshift's service can't be reached from here): a
// conversation opens the stand-in support screen.
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;

public class Support {

    public static void showConversation(Activity activity) {
        activity.startActivity(new Intent(activity, ConversationActivity.class));
    }
}
