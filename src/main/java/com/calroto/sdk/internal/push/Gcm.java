/*
 * Manages GCM push registration for each user. The registration ID, and the app version it was
 * saved under, are kept in a private SharedPreferences file named from the user ID. registerGcm
 * reuses a stored ID only while the app version still matches. Otherwise it passes null, and the
 * background task asks GCM for a new ID. registerGcmWithId supplies the ID directly. Both paths
 * build a back-off task capped at 60 seconds of elapsed time; it hands the ID to the client and
 * persists it. Starting a registration cancels the one tracked before it. unregisterGcm runs a
 * separate task that unregisters and clears the stored ID.
 */
package com.calroto.sdk.internal.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calroto.common.backoff.BackOff;
import com.calroto.common.backoff.ExponentialBackOff;
import com.calroto.common.task.BackOffTask;
import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.internal.utils.Log;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wrapper for Google Cloud Messaging.
 *
 * Handles Google specific push for the application.
 */
public class Gcm {

    /**
     * Holds the latest registration task so the next registration can cancel it; unregister tasks
     * are never stored here.
     */
    private static final AtomicReference<BackOffTask> currentTask = new AtomicReference<>(null);
    static final Log.Tag tag = Log.tag(Gcm.class);

    /**
     * Sends a registration request to Google Cloud Messaging service.
     *
     * @param context Current application context
     * @param client LayerClient
     * @param userId LayerClient user ID
     * @param senderId Project number of Google Services project
     */
    public static void registerGcm(Executor executor, Context context, LayerClientImpl client, UUID userId, String senderId) {
        GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);

        // Understand current state of things
        SharedPreferences prefs = getPreferences(context, userId);
        // An empty string means no ID is stored; the unregister task also writes an empty string,
        // so both cases read as not registered.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.log(tag, "GCM registration not found.");
            registrationId = null;
        } else {
            // A missing version reads as Integer.MIN_VALUE, which does not match an ordinary
            // versionCode, so the stored ID is dropped.
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.log(tag, "App version changed.");
                // An ID saved under a different app version is discarded; null tells the task to
                // call register again.
                registrationId = null;
            }
        }
        executeRegistration(executor, context, senderId, client, googleCloudMessaging, userId, registrationId);
    }

    /**
     * Skips the stored-preference check; a non-null ID is used as given and saved with the current
     * app version, while null still leads to a fresh register call.
     */
    public static void registerGcmWithId(Executor executor, Context context, LayerClientImpl client, UUID userId, String senderId, String registrationId) {
        GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
        executeRegistration(executor, context, senderId, client, googleCloudMessaging, userId, registrationId);
    }

    public static void unregisterGcm(Executor executor, Context context, UUID userId) {
        GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
        // Uses the same 60 000 ms cap, but this task is not recorded in currentTask, so a later
        // registration does not cancel it.
        BackOff backOff = new ExponentialBackOff.Builder().setMaxElapsedTimeMillis(60000).build();
        executor.execute(new UnregisterTask(backOff, null, null, googleCloudMessaging, context, userId));
    }

    static SharedPreferences getPreferences(Context context, UUID userId) {
        // One file per user, named "gcm." followed by the UUID's string form.
        return context.getSharedPreferences("gcm." + userId, Context.MODE_PRIVATE);
    }

    /**
     * Returns the installed package's versionCode; a missing package becomes an unchecked
     * RuntimeException.
     */
    static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static void executeRegistration(Executor executor, final Context context, final String senderId,
                                            final LayerClientImpl client, final GoogleCloudMessaging googleCloudMessaging,
                                            final UUID userId, final String regIdMaybe) {
        // The back-off limits retries to 60 000 ms of total elapsed time.
        BackOff backOff = new ExponentialBackOff.Builder().setMaxElapsedTimeMillis(60000).build();
        BackOffTask<Void, Void> registerTask = new BackOffTask<Void, Void>(backOff, null, null) {
            @Override
            protected Void execute(Void arg) throws Exception {
                // The thread name is saved and restored in finally, so a rename made while the
                // task runs does not stay on the executor's pooled thread.
                String initialName = Thread.currentThread().getName();
                try {
                    Log.log(tag, "Registering GCM...");
                    String regId;
                    // Null means no usable stored ID, so GCM is asked for a new one; a given ID
                    // skips the network call.
                    if (regIdMaybe == null) {
                        regId = googleCloudMessaging.register(senderId);
                    } else {
                        regId = regIdMaybe;
                    }
                    // TODO: does this need to be in another backoff?
                    // or be guarded in some way?
                    client.setGcmRegistrationId(regId);

                    SharedPreferences prefs = getPreferences(context, userId);
                    int appVersion = getAppVersion(context);
                    Log.log(tag, "Saving GCM registration ID for app version " + appVersion);

                    // Persist the regID - no need to register again.
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saving the ID and version together is what lets registerGcm notice an app
                    // upgrade later.
                    editor.putString("registration_id", regId);
                    editor.putInt("appVersion", appVersion);
                    editor.commit(); // Persist synchronously

                    Log.log(tag, "GCM registered");
                } catch (IOException ex) {
                    // IOException is logged and thrown on, so the back-off retries the register.
                    Log.log(tag, "IO Exception; does this devices or simulator need Google Play Services?", ex);
                    throw ex;
                } finally {
                    Thread.currentThread().setName(initialName);
                }
                return null;
            }
        };
        // The earlier task is cancelled with interruption allowed before the new one is recorded
        // and started.
        BackOffTask<?, ?> previous = currentTask.get();
        if (previous != null) previous.cancel(true);
        currentTask.set(registerTask);
        executor.execute(registerTask);
    }

    /**
     * Returns true when unregistering succeeds and false when it throws an IOException; other
     * exceptions propagate out of execute.
     */
    private static final class UnregisterTask extends BackOffTask<Void, Boolean> {
        final GoogleCloudMessaging googleCloudMessaging;
        final Context context;
        final UUID userId;

        UnregisterTask(BackOff backOff, BackOffTask.Listener listener, Void arg, GoogleCloudMessaging googleCloudMessaging,
                       Context context, UUID userId) {
            super(backOff, null, null);
            this.googleCloudMessaging = googleCloudMessaging;
            this.context = context;
            this.userId = userId;
        }

        @Override
        protected final Boolean execute(Void arg) throws Exception {
            String initialName = Thread.currentThread().getName();
            try {
                Log.log(Gcm.tag, "Unregistering GCM...");
                this.googleCloudMessaging.unregister();

                SharedPreferences prefs = Gcm.getPreferences(this.context, this.userId);
                int appVersion = Gcm.getAppVersion(this.context);
                Log.log(Gcm.tag, "Saving GCM registration ID for app version " + appVersion);

                // Clear the stored regID.
                SharedPreferences.Editor editor = prefs.edit();
                // An empty string is the value registerGcm reads as no registration.
                editor.putString("registration_id", "");
                editor.putInt("appVersion", appVersion);
                editor.commit(); // Persist synchronously

                Log.log(Gcm.tag, "GCM unregistered");
                return true;
            } catch (IOException ex) {
                // The IOException is logged and swallowed, so execute returns false instead of
                // throwing.
                Log.log(Gcm.tag, "Exception when unregistering ", ex);
            } finally {
                Thread.currentThread().setName(initialName);
            }
            return false;
        }
    }
}
