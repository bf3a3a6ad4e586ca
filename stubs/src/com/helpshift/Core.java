// Stand-in for the Helpshift SDK's Core (Helpshift's service can't be reached from here): it keeps the
// device token and the pushes it is handed, in memory, where tests can read them.
package com.helpshift;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Core {

    /** The last device token registered. */
    public static volatile String deviceToken;
    /** Every push handed to Helpshift, oldest first. */
    public static final List<Bundle> pushes = Collections.synchronizedList(new ArrayList<Bundle>());

    public static void registerDeviceToken(Context context, String token) {
        deviceToken = token;
    }

    public static void handlePush(Context context, Bundle data) {
        pushes.add(data != null ? new Bundle(data) : new Bundle());
    }
}
