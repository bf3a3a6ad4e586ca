package com.callalin.android.announce;

import android.app.FragmentManager;
import android.content.Context;

import com.callalin.android.R;
import com.callalin.android.util.ApplicationVersionHelper;
import com.callalin.android.util.DeviceInfoHelper;
import com.callalin.android.util.SharedPreferencesHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This class checks if there is any announcement in the server and, if so, shows them to the person using
 * the application.
 */
public class ServerAnnouncementManager {
    /**
     * Six hours is 6 * 60 * 60 * 1000 = 21,600,000 ms, the minimum gap between two server checks.
     */
    private static final long INTERVAL_BETWEEN_CHECKS_IN_MS = 21600000; // 6 hours

    /**
     * A private bus rather than the default one, so these boolean and container events reach only
     * this manager.
     */
    private EventBus eventBus = new EventBus();
    private Context context;
    private String url;
    private ServerAnnouncementManager.ShowDialogCallback showDialogCallback;
    private FragmentManager fragmentManager;

    /**
     * @param context The context where this library was called from.
     * @param urlToCheckServer The URL from where to retrieve the JSON with notifications.
     * @param fragmentManager fragment manage from the fragment which is calling this library.
     */
    public ServerAnnouncementManager(Context context, String urlToCheckServer, FragmentManager fragmentManager) {
        this.context = context;
        this.url = urlToCheckServer;
        this.fragmentManager = fragmentManager;
    }

    /**
     * This method is used to know if we should go to the server to retrieve the JSON with potential notifications.
     *
     * @return Boolean indicating if we should call to check the server or not.
     */
    public boolean shouldCheckAnnouncement() {
        // Check if we have to check the server again
        long timeAnnouncementLastCheck = SharedPreferencesHelper.getLongValue(context, "timeAnnouncementLastCheck");
        // A missing stored time reads as a small value, so the first check happens at once. The
        // gap must be strictly greater than the interval to check again.
        if(System.currentTimeMillis() - timeAnnouncementLastCheck > INTERVAL_BETWEEN_CHECKS_IN_MS) {
            Timber.v("We should check announcement");
            return true;
        } else {
            Timber.v("We should not check announcement for now: " + timeAnnouncementLastCheck);
            return false;
        }
    }

    /**
     * Posts an event to move to the background thread and check if there are any messages to show to the user.
     */
    public void checkAnnouncement() {
        // The Boolean payload is routed to onEventBackgroundThread, so the blocking HTTP call runs
        // off the main thread. Nothing happens unless registerBus was called first.
        eventBus.post(true);
    }

    /**
     * Will show the dialog container if the current caller is OK with it.
     *
     * @param notificationContainer The container with all the information about how to render the notification
     */
    public void onEventMainThread(ServerAnnouncementManager.NotificationContainer notificationContainer) {
        // Any failure while building or showing the dialog is logged and dropped, so the main
        // thread never crashes from an announcement.
        try {
            if (showDialogCallback == null) {
                // With no callback registered, the dialog is always shown.
                showDialog(
                    notificationContainer.id,
                    notificationContainer.title,
                    notificationContainer.text,
                    notificationContainer.uri,
                    notificationContainer.icon,
                    notificationContainer.cancellable,
                    notificationContainer.buttonTitle,
                    notificationContainer.layoutResId);
            } else {
                if (showDialogCallback.shouldShowDialog()) {
                    showDialog(
                        notificationContainer.id,
                        notificationContainer.title,
                        notificationContainer.text,
                        notificationContainer.uri,
                        notificationContainer.icon,
                        notificationContainer.cancellable,
                        notificationContainer.buttonTitle,
                        notificationContainer.layoutResId);
                } else {
                    Timber.v("We were going to show the announcement, but the calling client decided it was not a good moment");
                }
            }
        } catch (Throwable e) {
            Timber.e(e, "Could not show the dialog");
        }
    }

    /**
     * This method sends the request to the server in order to retrieve the list of messages to show
     * to the users.
     *
     * @param checkAnnouncement The value of this parameter does not matter. We use an EventBus service,
     *                          so need a dummy parameter to accept information.
     */
    public void onEventBackgroundThread(Boolean checkAnnouncement) {
        // Network or parsing failures are only logged, so the next attempt waits for the next
        // check window.
        try {
            requestAnnouncementServer();
        } catch (Throwable e) {
            Timber.w(e, "Problem during the check of server announcements");
        }
    }

    /**
     * A second register call throws in EventBus. It is swallowed so that calling this repeatedly
     * is harmless.
     */
    public void registerBus() {
        try {
            this.eventBus.register(this);
        } catch(Throwable e) {
            // Already registered
        }
    }

    /**
     * Register a callback in order to check if the current calling client is OK with the dialog being shown.
     * This way we allow the clients of this library to have certain control about when and how to show the callback.
     *
     * @param showDialogCallback The callback registered by the clients.
     */
    public void registerShowDialogCallback(ServerAnnouncementManager.ShowDialogCallback showDialogCallback) {
        this.showDialogCallback = showDialogCallback;
    }

    /**
     * Must be paired with registerBus. Without it, the bus keeps a reference to this manager and
     * its context.
     */
    public void unregisterBus() {
        this.eventBus.unregister(this);
    }

    private void requestAnnouncementServer() throws Exception {
        // The check time is saved before the request, so a failed or timed-out request still waits
        // six hours before the next try.
        SharedPreferencesHelper.saveLongValue(context, "timeAnnouncementLastCheck", System.currentTimeMillis());

        // A synchronous client runs the request on the current thread, which is the bus background
        // thread here.
        SyncHttpClient syncClient = new SyncHttpClient();

        // Set timeout for 3 seconds
        syncClient.setTimeout(3000);

        // Only the JSONArray variant of onSuccess is overridden, so a top-level JSON object or an
        // error response shows nothing.
        syncClient.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    // Entries are checked in order, and only the first one that passes every
                    // filter is shown (see the return below).
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject currentJson = response.getJSONObject(i);

                        // These getters throw when a field is missing, so the outer catch stops
                        // the loop for this entry and every later one. Only the fields wrapped in
                        // their own try are optional.
                        boolean enabled = currentJson.getBoolean("enabled");
                        boolean blocking = currentJson.getBoolean("blocking");
                        boolean blockingIfNotInstalled = false;
                        try {
                            blockingIfNotInstalled = currentJson.getBoolean("blockingIfPackageNameNotInstalled");
                        } catch(Throwable e) {
                            // Ignore. We were trying to read that it was blocking if the package name was not installed
                        }

                        String id = currentJson.getString("id");
                        String title = currentJson.getString("title");
                        String text = currentJson.getString("text");
                        String packageName;
                        try {
                            packageName = currentJson.getString("packageName");
                            // An empty packageName is treated as absent, so no install check is
                            // done.
                            if(packageName.equals("")) {
                                packageName = null;
                            }
                        } catch(Throwable e) {
                            packageName = null;
                        }
                        String buttonTitle = null;
                        try {
                            buttonTitle = currentJson.getString("buttonTitle");
                        } catch(Throwable e) {
                            // Ignore. No custom button title
                        }
                        int showAfterNumUses = 0;
                        try {
                            showAfterNumUses = currentJson.getInt("showAfterNumUses");
                        } catch(Throwable e) {
                            // Ignore. Show it regardless of the number of uses
                        }
                        String uri = currentJson.getString("uri");
                        int lessThanVersionCode = currentJson.getInt("lessThanVersionCode");
                        int moreThanVersionCode = currentJson.getInt("moreThanVersionCode");
                        int numTimesShowUntilOK = currentJson.getInt("numTimesShowUntilOK");

                        // English uses the base title and text. Other languages use "title-xx" /
                        // "text-xx" when present. If title-xx exists but text-xx is missing, the
                        // localized title is kept with the default text.
                        String language = Locale.getDefault().getLanguage();
                        if(!"en".equals(language)) {
                            try {
                                if(currentJson.getString("title-" + language) != null) {
                                    title = currentJson.getString("title-" + language);
                                }
                                if(currentJson.getString("text-" + language) != null) {
                                    text = currentJson.getString("text-" + language);
                                }
                            } catch(Throwable e) {
                                // Ignore. Just use default title and text
                            }
                        }

                        // If the packageName is set and it is already installed, just ignore this notification
                        if(packageName != null && DeviceInfoHelper.isAppInstalled(context.getPackageManager(), packageName)) {
                            Timber.v("Skip push notification as the app " + packageName + " is already installed");
                            continue;
                        }

                        // Check if we should show this announcement after "N" uses
                        if(ApplicationVersionHelper.getNumUses(context) < showAfterNumUses) {
                            Timber.v("Skip push notification as we should show it after " + showAfterNumUses + " and there has been only " + ApplicationVersionHelper.getNumUses(context));
                            continue;
                        }

                        // blockingIfPackageNameNotInstalled only applies to non-blocking entries
                        // that have a packageName. Such an entry becomes blocking while that app
                        // is missing.
                        if(!blocking) {
                            // Make it blocking if the app is not installed
                            if(blockingIfNotInstalled && packageName != null) {
                                blocking = !DeviceInfoHelper.isAppInstalled(context.getPackageManager(), packageName);
                                Timber.v("Did we made the notification blocking as the app is not installed? " + blocking);
                            }
                        }

                        // Check if we have to show it
                        if(shouldShowDialog(enabled, id, lessThanVersionCode, moreThanVersionCode, numTimesShowUntilOK, blocking)) {
                            // -1 means no custom layout. Only a known package maps to a specific
                            // layout and icon.
                            int layoutResId = -1;
                            int icon = R.drawable.ic_launcher;
                            if (packageName != null) {
                                if (packageName.equals(Application.VINTAGE.getPackageName())) {
                                    layoutResId = Application.VINTAGE.getLayoutResId();
                                } else if (packageName.equals(Application.WARPING.getPackageName())) {
                                    layoutResId = Application.WARPING.getLayoutResId();
                                } else if (packageName.equals(Application.HOOKS_API.getPackageName())) {
                                    layoutResId = Application.HOOKS_API.getLayoutResId();
                                    icon = R.drawable.hooks_api_promo;
                                }
                            }

                            // Post to the main thread so that the dialog gets shown there
                            eventBus.post(new NotificationContainer(id, title, text, uri, packageName, icon, !blocking, buttonTitle, layoutResId));

                            // Stops after the first announcement posted, so at most one dialog
                            // appears per check.
                            return;
                        }
                    }
                } catch (Throwable e) {
                    Timber.e(e, "Error parsing the push notification file");
                }
            }
        });
    }

    private boolean shouldShowDialog(boolean enabled, String id, int lessThanVersionCode, int moreThanVersionCode, int numTimesShowUntilOK, boolean blocking) {
        Timber.v("Checking notification {id=" + id + ", enabled=" + enabled + ", version=[" + lessThanVersionCode + "," + moreThanVersionCode + "], numTimes: " + numTimesShowUntilOK + ", blocking: " + blocking + "}");

        if(enabled) {
            int currentVersionCode = ApplicationVersionHelper.getApplicationVersionCode(context);

            // Both bounds are exclusive. For example, moreThanVersionCode 10 and
            // lessThanVersionCode 20 match version codes 11 to 19.
            if(currentVersionCode > moreThanVersionCode && currentVersionCode < lessThanVersionCode) {
                // Version OK! Now check if it was shown more than the desired number of times
                int numTimesShown = SharedPreferencesHelper.getIntValue(context, "dialogShown" + id);
                // A blocking entry is shown on every check, whatever its show count.
                if(numTimesShown < numTimesShowUntilOK || blocking) {
                    Timber.i("We should show the notification {id=" + id + ", blocking=" + blocking + "}");

                    return true;
                } else {
                    Timber.v("Skip push notification as it was already shown " + numTimesShowUntilOK + " times: {id=" + id + "}");
                }
            } else {
                Timber.v("Skip push notification as the version code is not in the limits: {id=" + id + ", version=[" + lessThanVersionCode + "," + moreThanVersionCode + "]}");
            }
        } else {
            Timber.v("Skip showing notification as it is not enabled {id=" + id + "}");
        }

        return false;
    }

    private void showDialog(String id, String title, String text, String uri, int icon, boolean cancellable, String buttonTitle, int layoutResId) {
        // Save so that it is shown less times
        SharedPreferencesHelper.saveIntValue(context, "dialogShown" + id, SharedPreferencesHelper.getIntValue(context, "dialogShown" + id) + 1);

        // There has to be text and ID for this to be shown
        if(id != null && text != null) {
            DialogFullScreen dialog = new DialogFullScreen.Builder(context).
                    id(id).
                    message(text).
                    uri(uri).
                    fullScreenDialogBackgroundColor(context.getResources().getColor(R.color.white)).
                    cancellable(cancellable).
                    messageTextColor(context.getResources().getColor(R.color.hooks_primary_color)).
                    actionButtonTextColor(context.getResources().getColor(R.color.white)).
                    actionButtonBackgroundColor(context.getResources().getColor(R.color.hooks_primary_color)).
                    iconResId(icon).
                    buttonTitle(buttonTitle).
                    layoutResId(layoutResId).
                    build();

            // Requires a FragmentManager that can still commit. A failure here is caught by
            // onEventMainThread.
            dialog.show(fragmentManager, "dialog");
        }
    }

    /**
     * Carries one announcement from the background thread to the main thread. packageName is
     * carried along but not read by showDialog.
     */
    private class NotificationContainer {
        String id;
        String title;
        String text;
        String uri;
        String packageName;
        int icon;
        boolean cancellable;
        String buttonTitle;
        int layoutResId;

        private NotificationContainer(String id, String title, String text, String uri, String packageName, int icon, boolean cancellable, String buttonTitle, int layoutResId) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.uri = uri;
            this.packageName = packageName;
            this.icon = icon;
            this.cancellable = cancellable;
            this.buttonTitle = buttonTitle;
            this.layoutResId = layoutResId;
        }
    }

    /**
     * Known promoted apps. Only HOOKS_API has its own layout. The others use -1, which means the
     * default layout.
     */
    private enum Application {
        VINTAGE("com.androidsx.heliumvideochanger.vintage"),
        WARPING("com.androidsx.heliumvideochanger.warping"),
        HOOKS_API("com.callalin.api", R.layout.full_screen_dialog_hooks_api);

        private String packageName;
        private int layoutResId;

        Application(String packageName) {
            this.packageName = packageName;
            this.layoutResId = -1;
        }

        Application(String packageName, int layoutResId) {
            this.packageName = packageName;
            this.layoutResId = layoutResId;
        }

        private String getPackageName() {
            return packageName;
        }

        private int getLayoutResId() {
            return layoutResId;
        }
    }

    /**
     * Lets the host app veto a dialog at display time, for example while another screen is in
     * front. It is called on the main thread.
     */
    public interface ShowDialogCallback {
        public boolean shouldShowDialog();
    }
}
