// Stand-in for the Helpshift SDK's legacy Helpshift facade (Helpshift's service can't be reached from
// here): tokens go to the stand-in Core; a conversation opens the stand-in support screen and
// its metadata and the user identifier are kept where tests can read them.
package com.helpshift;

import android.app.Activity;
import android.content.Context;

import com.helpshift.support.Support;

import java.util.Map;

public class Helpshift {

    public static volatile String userIdentifier;
    /** The metadata given with the last conversation opened. */
    public static volatile Map<String, Object> conversationMetadata;

    public static void registerDeviceToken(Context context, String token) {
        Core.registerDeviceToken(context, token);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void showConversation(Activity activity, Map<String, Object> metadata) {
        conversationMetadata = metadata;
        Support.showConversation(activity);
    }
}
