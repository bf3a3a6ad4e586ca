package com.calroto.sdk.internal.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.common.backoff.BackOff;
import com.calroto.common.task.BackOffTask;
import com.calroto.sdk.internal.utils.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Background task that unregisters from GCM and clears the stored ID. Returns true on success and
 * false after an IOException.
 */
final class Gcm$2 extends BackOffTask<Void, Boolean> {
    final GoogleCloudMessaging val$googleCloudMessaging;
    final Context val$context;
    final UUID val$userId;

    Gcm$2(BackOff backOff, BackOffTask.Listener listener, Void arg, GoogleCloudMessaging googleCloudMessaging,
          Context context, UUID userId) {
        // The listener and argument passed in are not used; the superclass always gets null for
        // both.
        super(backOff, null, null);
        this.val$googleCloudMessaging = googleCloudMessaging;
        this.val$context = context;
        this.val$userId = userId;
    }

    @Override
    protected final Boolean execute(Void arg) throws Exception {
        String initialName = Thread.currentThread().getName();
        try {
            Log.log(Gcm.tag, "Unregistering GCM...");
            this.val$googleCloudMessaging.unregister();

            SharedPreferences prefs = Gcm.getPreferences(this.val$context, this.val$userId);
            int appVersion = Gcm.getAppVersion(this.val$context);
            Log.log(Gcm.tag, "Saving GCM registration ID for app version " + appVersion);

            // Clear the stored regID.
            SharedPreferences.Editor editor = prefs.edit();
            // Writes the empty string rather than removing the key, matching the "not registered"
            // check in registerGcm.
            editor.putString("registration_id", "");
            // The current version is stored as well, so the stored version always reflects the
            // last write.
            editor.putInt("appVersion", appVersion);
            editor.commit(); // Persist synchronously

            Log.log(Gcm.tag, "GCM unregistered");
            return Boolean.valueOf(true);
        } catch (IOException ex) {
            Log.log(Gcm.tag, "Exception when unregistering ", ex);
        } finally {
            Thread.currentThread().setName(initialName);
        }
        return Boolean.valueOf(false);
    }
}
