/*
 * Shows one alert with a paged list of its notifications, and lets the user silence, edit or
 * delete the alert. onActivityCreated takes the alert from the arguments or finds it by title.
 * configureAdapter then builds a RemoteNotificationFetcher and an adapter, and configureView fills
 * the header and starts the first fetch. Fetch results pass through loadNotificationsList into the
 * adapter and one of the updateUIOn* states, and onScroll asks for more pages near the end of the
 * list. Progress and delete dialogs are kept in fields that onStop and onStart dismiss and
 * re-show, and server calls go through the HooksCore singleton.
 */
package com.callalin.android.fragments.main;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.helpshift.support.Support;
import com.callalin.android.R;
import com.callalin.android.activity.common.RemoteNotificationFetcher;
import com.callalin.android.activity.main.AlertDetailActivity;
import com.callalin.android.activity.main.ConfigureHookActivity;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.android.adapters.NotificationsAdapter;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.SearchAlertHelper;
import com.callalin.android.util.ToastHelper;
import com.callalin.android.widget.Button;
import com.callalin.android.widget.SafeMaterialDialog;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Notification;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Registered as the list's scroll listener, to load more pages, and as the adapter's favourite
 * listener, to record favourites per row.
 */
public class AlertDetailFragment extends Fragment implements AbsListView.OnScrollListener, NotificationsAdapter.OnFavouritedListener {

    /**
     * Key under which onSaveInstanceState stores the fetched notifications and configureAdapter
     * reads them back.
     */
    private static final String BUNDLE_ALERT_NOTIFICATIONS = "bundle_alert_notifications";

    /**
     * Keys of the map that updateAlert sends to HooksCore; they hold the alert identifier, its
     * parameters and its notification scheme.
     */
    private static final String ALERT_ID = "hook_id";
    private static final String ALERT_PARAMETERS = "alert_params";
    private static final String ALERT_NOTIFICATION_SCHEME = "notification_scheme";

    /**
     * Each updateUIOn* method makes exactly one of these three views or the notification list
     * visible and hides the rest.
     */
    private View frameNotificationsEmpty;
    private View frameError;
    private View notificationsFetchProgress;

    /**
     * Set while an update or delete is running; the update callbacks and the delete error path set
     * it back to null.
     */
    private MaterialDialog mProgress;
    private MaterialDialog mDeleteDialog;

    /**
     * Captured in onCreateOptionsMenu so the updateAlert success callback can find the silence
     * item to change its icon; it is null until the menu has been created.
     */
    private Menu actionBarMenu;

    private Alert mAlert;
    private RemoteNotificationFetcher mRemoteNotificationFetcher;
    private NotificationsAdapter mNotificationsAdapter;

    /**
     * Id returned by HooksCore.deleteAlert; it keeps its default until a delete starts, and
     * onDestroy passes it to cancelInteraction either way.
     */
    private long mInteractionId;

    private ListView notificationsListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mAlert, the fetcher and the dialog fields across
        // configuration changes, which is why onStop and onStart only dismiss and re-show the
        // dialogs rather than rebuild them.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the delete interaction so its callback, which finishes the activity, is not left
        // pending after the fragment is gone.
        HooksCore.getInstance().cancelInteraction(mInteractionId);

        if (mRemoteNotificationFetcher != null) {
            mRemoteNotificationFetcher.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the fetcher's list into an ArrayList because putParcelableArrayList takes only
        // that type; nothing is saved when no alert was configured.
        if (mRemoteNotificationFetcher != null) {
            outState.putParcelableArrayList(BUNDLE_ALERT_NOTIFICATIONS, new ArrayList<>(mRemoteNotificationFetcher.getNotifications()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alert_detail, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dialogs dismissed in onStop are shown again here; a dialog whose field was cleared by
        // its callback stays closed.
        if (mDeleteDialog != null) mDeleteDialog.show();
        if (mProgress != null) mProgress.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDeleteDialog != null) mDeleteDialog.dismiss();
        if (mProgress != null) mProgress.dismiss();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up after the activity exists; the error text is reset to the normal
        // loading message, which only updateUIOnError(true) replaces.
        frameError = getView().findViewById(R.id.frame_error);
        ((TextView) getView().findViewById(R.id.loading_error_text)).setText(R.string.alert_loading_message_error);
        frameNotificationsEmpty = getView().findViewById(R.id.frame_notification_empty);
        notificationsFetchProgress = getView().findViewById(R.id.notificationsFetchProgress);
        notificationsListView = (ListView) getView().findViewById(R.id.notificationListView);

        // A null result, for example when no alert was passed, falls through to the title search
        // below.
        mAlert = getArguments().getParcelable("alert");
        if (mAlert != null) {
            // If there is an alert in the bundle, nice path
            configureAdapter(savedInstanceState);
            configureView();

        } else {
            // Otherwise the extras may hold the alert title to search for (from a notification)
            final String alertTitle = getArguments().getString("alert_title");
            // A null or empty title leaves nothing to search for, so the screen goes straight to
            // the unrecoverable error state.
            if (alertTitle != null && !alertTitle.equals("")) {
                // Hide view
                getView().findViewById(R.id.container_alert_details).setVisibility(View.GONE);
                // The search is asynchronous: the callback captures savedInstanceState so saved
                // notifications are still used, and configureView makes the hidden container
                // visible again on success.
                SearchAlertHelper.searchAlert(alertTitle, new SearchAlertHelper.SearchAlertCallback() {
                    @Override
                    public void onSearchSuccess(Alert alert) {
                        mAlert = alert;

                        configureAdapter(savedInstanceState);
                        configureView();
                    }

                    @Override
                    public void onSearchFails(Exception e) {
                        Timber.e("Could not find the alert with title (from notification): " + alertTitle);
                        // unrecoverable is true because mAlert is still null, so a retry could not
                        // fetch anything.
                        updateUIOnError(true);
                    }
                });

            } else {
                Timber.e("Could not find the neither Alert of AlertTitle from extra");
                updateUIOnError(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        actionBarMenu = menu;
        inflater.inflate(R.menu.menu_alert_detail, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the icon follows the current "sound" value in
        // the alert's scheme.
        MenuItem silenceButton = menu.findItem(R.id.action_silence);
        configureMenuItem(silenceButton, "sound", R.drawable.ic_notifications_paused_white_24dp, R.drawable.ic_notifications_on_white_24dp);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three alert actions report the item as handled; any other item gets the result of
        // the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_silence: {
                silenceAlert();
                break;
            }

            case R.id.action_edit: {
                editAlert();
                break;
            }

            case R.id.action_delete: {
                showDeleteAlertDialog();
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    /**
     * Scroll related callbacks
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scrolling can start before the alert or its fetcher exists, for example while the title
        // search is still running.
        if (mRemoteNotificationFetcher == null || mAlert == null) return;

        final List<Notification> notifications = mRemoteNotificationFetcher.getNotifications();

        // Example: firstVisibleItem 10 with 5 visible rows of 15 means the last row is shown; with
        // 15 fetched and a notifications count of 40 there is more to fetch.
        boolean isLastInScreen = (firstVisibleItem + visibleItemCount) == totalItemCount;
        // There are more notifications on the remote API
        boolean hasMore = notifications.size() < mAlert.getNotificationsCount();

        // visibleItemCount > 0 skips callbacks made before any row is laid out, and the isLoading
        // check keeps repeated scroll events from starting a second request while one is running.
        if (visibleItemCount > 0 && isLastInScreen && hasMore && !mRemoteNotificationFetcher.isLoading()) {
            fetchRemoteNotifications();
        }
    }

    private void configureAdapter(Bundle savedInstanceState) {
        // A new fetcher replaces any earlier one, which is released first; it starts from the
        // notifications saved in the bundle, if any.
        if (mRemoteNotificationFetcher != null) mRemoteNotificationFetcher.onDestroy();
        ArrayList<Notification> savedNotifications = savedInstanceState != null ? savedInstanceState.<Notification>getParcelableArrayList(BUNDLE_ALERT_NOTIFICATIONS) : null;
        mRemoteNotificationFetcher = new RemoteNotificationFetcher(mAlert.getIdentifier(), savedNotifications != null ? savedNotifications : new ArrayList<Notification>());

        // The fetcher is started here, before any fetchNotifications call on it.
        mRemoteNotificationFetcher.onCreate();

        // Adapter
        mNotificationsAdapter = new NotificationsAdapter(getActivity(), new ArrayList<Notification>(), false, true);
        mNotificationsAdapter.setOnFavouritedListener(this);
    }

    private void configureView() {
        // configureView can run from the search callback after the view is destroyed, so a missing
        // view skips all setup, including the first fetch.
        if (getView() != null && getView().findViewById(R.id.container_alert_details) != null) {
            getView().findViewById(R.id.container_alert_details).setVisibility(View.VISIBLE);
            TextView alertTitleTextView = (TextView) getView().findViewById(R.id.alertTitleTextView);
            alertTitleTextView.setText(mAlert.getTitle());

            Button alertUrlButton = (Button) getView().findViewById(R.id.alertLinkButton);
            final String alertUrl = mAlert.getAlertUrl();
            // Without a URL the link button is hidden and gets no click listener.
            if (alertUrl != null) {
                alertUrlButton.setText(mAlert.getAlertUrlText());
                alertUrlButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If no app can open the URL, startActivity throws and a toast is shown;
                        // the open event is tracked only when startActivity returns normally.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(mAlert.getAlertUrl()));
                            AlertDetailFragment.this.startActivity(i);

                            Pixalytics.get().trackEvent(AlertDetailFragment.this.getActivity(),
                                    new Event.Builder()
                                            .name("didOpenAlertUrl")
                                            .property("url", mAlert.getAlertUrl())
                                            .build(), TrackingPlatform.FLURRY.getId());
                        } catch (Exception ex) {
                            Timber.e(ex, "Could not open alert url from alert " + mAlert.getIdentifier() + ", url=" + mAlert.getAlertUrl());
                            ToastHelper.buildToast(getActivity(),
                                    R.string.notification_error_opening_content).show();
                        }
                    }
                });
            } else {
                alertUrlButton.setVisibility(View.GONE);
            }

            // This is the first fetch; later pages come from onScroll and repeats from the error
            // screen's retry button.
            fetchRemoteNotifications();

            // The referrer argument is optional; the tracked event records "UNKNOWN" when it is
            // absent.
            final String referrer = getArguments().getString("notification_referrer");

            // Track didOpenAlert(alert_id, referrer)
            Pixalytics.get().trackEvent(getActivity(),
                    new Event.Builder()
                            .name("didOpenAlert")
                            .property("alert_id", mAlert.getIdentifier())
                            .property("referrer", referrer == null ? "UNKNOWN" : referrer)
                            .build(), TrackingPlatform.FLURRY.getId());
        }
    }

    private void configureMenuItem(MenuItem menuItem, String param, int iconIfTrue, int iconIfFalse) {
        // The scheme value is unboxed to boolean, so a missing key throws; with no alert the false
        // icon is used. Example: "sound" true gives the paused icon.
        if (mAlert != null && (boolean) mAlert.getNotificationScheme().get(param)) {
            menuItem.setIcon(iconIfTrue);
        } else {
            menuItem.setIcon(iconIfFalse);
        }
    }

    private void editAlert() {
        // The result for EDIT_ALERT_REQUEST_CODE goes to the hosting activity, not to this
        // fragment, because startActivityForResult is called on the activity.
        getActivity().startActivityForResult(ConfigureHookActivity.getStartActivityIntent(getActivity(), mAlert), AlertDetailActivity.EDIT_ALERT_REQUEST_CODE);
    }

    private void silenceAlert() {
        // Toggles the "sound" entry of the scheme; the callback here does nothing with the new
        // value.
        updateAlert("sound", R.id.action_silence,
                R.drawable.ic_notifications_paused_white_24dp, R.drawable.ic_notifications_on_white_24dp,
                R.string.silencing_alert, R.string.unsilencing_alert,
                R.string.alert_silence_message_success, R.string.alert_unsilence_message_success,
                new UpdateAlertCallback() {
            @Override
            public void onUpdateFinished(boolean newValue) {

            }
        });
    }

    /**
     * Each on/off pair is picked by the value before the toggle: with oldValue true, loadingTextOn
     * and successTextOn are shown and the icon becomes offIcon; with false, the off text and
     * onIcon are used.
     */
    private void updateAlert(String alertPropertyString, final int buttonMenuItem, final int onIcon, final int offIcon, final int loadingTextOn, final int loadingTextOff, final int successTextOn, final int successTextOff, final UpdateAlertCallback callback) {
        final Map<String, Object> notificationScheme = mAlert.getNotificationScheme();
        // The new value is written into the alert's own scheme map before the server call, and the
        // error callback puts oldValue back, so after a failure the map and the menu icon keep
        // the value from before. The get is unboxed straight to boolean, so a missing key throws
        // before any dialog is shown.
        final boolean oldValue = (boolean) notificationScheme.get(alertPropertyString);
        notificationScheme.put(alertPropertyString, !oldValue);

        // The dialog is kept in the mProgress field, so onStop and onStart dismiss and re-show it
        // across configuration changes; the callbacks below close it and clear the field.
        mProgress = new SafeMaterialDialog.Builder(getActivity())
                .progress(true, 0, false)
                .content(oldValue ? loadingTextOn : loadingTextOff)
                .cancelable(false)
                .build();
        mProgress.show();

        // Built after the toggle, so the server receives the scheme holding the new value.
        final Map<String, Object> alertInfo = new HashMap<>();
        alertInfo.put(ALERT_ID, mAlert.getIdentifier());
        alertInfo.put(ALERT_PARAMETERS, mAlert.getParameters());
        alertInfo.put(ALERT_NOTIFICATION_SCHEME, notificationScheme);

        HooksCore.getInstance().updateAlert(alertInfo, mAlert.getIdentifier(), new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                // Relies on actionBarMenu having been set by onCreateOptionsMenu before the update
                // finishes.
                final MenuItem menuItemButton = actionBarMenu.findItem(buttonMenuItem);

                ToastHelper.buildToast(getActivity(), AlertDetailFragment.this.getString(oldValue ? successTextOn : successTextOff)).show();
                // The icon follows the new value: oldValue true gives offIcon. With sound on,
                // silencing shows the on icon, matching configureMenuItem, where a false scheme
                // value picks iconIfFalse.
                menuItemButton.setIcon(getResources().getDrawable(oldValue ? offIcon : onIcon));
                callback.onUpdateFinished(!oldValue);
                mProgress.dismiss();
                mProgress = null;

                // Track didChangeNotificationSettings(alert_id, display_alert, play_sound)
                Pixalytics.get().trackEvent(getActivity(),
                        new Event.Builder()
                                .name("didChangeNotificationSettings")
                                .property("alert_id", mAlert.getIdentifier())
                                .property("display_alert", "" + notificationScheme.get("display_alert"))
                                .property("play_sound", "" + notificationScheme.get("sound"))
                                .build(), TrackingPlatform.FLURRY.getId());
            }

            @Override
            public void onInteractionException(Exception exception) {
                // Only the map is restored; the icon was never changed, so it still matches the
                // old value.
                notificationScheme.put(alertPropertyString, oldValue);
                ToastHelper.buildToast(getActivity(), R.string.alert_update_message_error).show();
                mProgress.dismiss();
                mProgress = null;
            }
        });
    }

    public void showDeleteAlertDialog() {
        // Any earlier delete dialog is dismissed before the field is replaced, so two dialogs are
        // not left showing.
        if (mDeleteDialog != null) mDeleteDialog.dismiss();
        mDeleteDialog = new SafeMaterialDialog.Builder(getActivity())
                .title(getString(R.string.confirm_delete))
                .content(getString(R.string.alert_delete_message))
                .negativeText(R.string.hook_cancel_button)
                .positiveText(R.string.delete)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Both buttons dismiss the dialog and clear the field, so onStart does not
                        // show it again; only the positive button goes on to delete.
                        mDeleteDialog.dismiss();
                        mDeleteDialog = null;
                        performDeleteAlert();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        mDeleteDialog.dismiss();
                        mDeleteDialog = null;
                    }
                }).build();

        mDeleteDialog.show();
    }

    @Override
    public void onFavouriteListener(View contentView, boolean isFavourited) {
        // The row view is mapped back to its list position, which is then used as the index into
        // the adapter's list. The local flag is set before the server request is made.
        int position = notificationsListView.getPositionForView(contentView);
        Notification notification = mNotificationsAdapter.getNotifications().get(position);
        notification.setIsFavourited(isFavourited);
        if (isFavourited) {
            HooksCore.getInstance().favouriteNotification(notification.getIdentifier(), null, "alertDetailScreen");
        } else {
            HooksCore.getInstance().unfavouriteNotification(notification.getIdentifier(), null, "alertDetailScreen");
        }
    }

    private void fetchRemoteNotifications() {
        // Every fetch, including the paging ones started by onScroll, first switches to the
        // loading state, which hides the list until a callback arrives.
        updateUIOnLoading();
        notificationsFetchProgress.setVisibility(View.VISIBLE);
        mRemoteNotificationFetcher.fetchNotifications(new RemoteNotificationFetcher.OnNotificationsFetched() {
            @Override
            public void onNotificationsFetched() {
                // Success refreshes the list; a failure shows the recoverable error, whose retry
                // button fetches again.
                loadNotificationsList();
            }

            @Override
            public void onNotificationsFetchedError() {
                updateUIOnError(false);
            }
        });
    }

    private void loadNotificationsList() {
        View view = getView();
        // A fetch callback may arrive after the view is destroyed; in that case the list is not
        // touched.
        if (view != null) {
            getView().findViewById(R.id.container_alert_details).setVisibility(View.VISIBLE);
            notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Notification notification = (Notification) mNotificationsAdapter.getItem(position);
                    NotificationViewerActivity.startActivity(getActivity(), notification, "alertDetailScreen");
                }
            });
            // The fragment is registered as scroll listener only after a first fetch, so paging
            // cannot start before notifications have been loaded.
            notificationsListView.setOnScrollListener(this);

            // The adapter is set only once because setAdapter resets the list's scroll position,
            // which would jump back to the top after each page.
            if (notificationsListView.getAdapter() != mNotificationsAdapter) {
                notificationsListView.setAdapter(mNotificationsAdapter);
            }

            // Rebuilds the fetcher without saved notifications if none exists, so the code below
            // always has one to read.
            if (mRemoteNotificationFetcher == null) {
                Timber.e("mRemoteNotificationFetcher was null when loadNotificationsList was called");
                configureAdapter(null);
            }

            final List<Notification> notifications = mRemoteNotificationFetcher.getNotifications();
            // The adapter shows its progress row while fewer notifications are loaded than the
            // alert's count; with 20 of 20 loaded the row is hidden.
            final boolean hasMore = notifications.size() < mAlert.getNotificationsCount();
            mNotificationsAdapter.setShowProgress(hasMore);
            mNotificationsAdapter.setNotifications(notifications);

            // An empty adapter shows the empty frame instead of the list.
            if (mNotificationsAdapter.isEmpty()) {
                updateUIOnEmpty();
            } else {
                updateUIOnLoaded();
            }
        }
    }

    private void performDeleteAlert() {
        // Closes an earlier progress dialog before the field is replaced by the delete dialog.
        if (mProgress != null) {
            mProgress.dismiss();
        }

        mProgress = new SafeMaterialDialog.Builder(getActivity())
                .progress(true, 0, false)
                .content(R.string.deleting_alert)
                .cancelable(false)
                .build();
        mProgress.show();

        // The id is kept so onDestroy can cancel this interaction.
        mInteractionId = HooksCore.getInstance().deleteAlert(mAlert, new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                ToastHelper.buildToast(getActivity(), R.string.alert_delete_message_success).show();

                Pixalytics.get().trackEvent(getActivity(),
                        new Event.Builder()
                                .name("didDeleteAlert")
                                .property("referrer", "alertDetailScreen")
                                .property("alert_id", mAlert.getHookIdentifier())
                                .property("alert_title", mAlert.getTitle())
                                .property("category_id", mAlert.getCategoryIdentifier())
                                .property("category_text", mAlert.getCategoryText())
                                .build(), TrackingPlatform.FLURRY.getId());

                mProgress.dismiss();
                // The delete is done, so the activity is closed; mProgress is left set.
                getActivity().finish();
            }

            @Override
            public void onInteractionException(Exception exception) {
                mProgress.dismiss();
                mProgress = null;
                ToastHelper.buildToast(getActivity(), R.string.alert_delete_message_error).show();
            }
        });
    }

    private void updateUIOnLoading() {
        frameNotificationsEmpty.setVisibility(View.GONE);
        frameError.setVisibility(View.GONE);
        notificationsListView.setVisibility(View.GONE);
        notificationsFetchProgress.setVisibility(View.VISIBLE);
    }

    /**
     * With unrecoverableError false only the frame and the listeners change, so the retry button
     * stays available.
     */
    private void updateUIOnError(boolean unrecoverableError) {
        frameNotificationsEmpty.setVisibility(View.GONE);
        frameError.setVisibility(View.VISIBLE);
        frameError.findViewById(R.id.error_retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button does nothing while no alert is known, which is the case after a
                // failed title search.
                if (mAlert != null) {
                    updateUIOnLoading();
                    fetchRemoteNotifications();
                }
            }
        });
        frameError.findViewById(R.id.error_chat_with_us_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.showConversation(AlertDetailFragment.this.getActivity());
            }
        });

        notificationsListView.setVisibility(View.GONE);
        notificationsFetchProgress.setVisibility(View.GONE);

        // The unrecoverable state hides the header, the link and the retry button, and replaces
        // the loading message set in onActivityCreated.
        if (unrecoverableError && getView() != null) {
            TextView alertTitleTextView = (TextView) getView().findViewById(R.id.alertTitleTextView);
            alertTitleTextView.setVisibility(View.GONE);

            Button alertUrlButton = (Button) getView().findViewById(R.id.alertLinkButton);
            alertUrlButton.setVisibility(View.GONE);

            frameError.findViewById(R.id.error_retry_button).setVisibility(View.GONE);

            ((TextView) getView().findViewById(R.id.loading_error_text)).setText(R.string.message_error_unrecoverable);
        }
    }

    private void updateUIOnLoaded() {
        frameNotificationsEmpty.setVisibility(View.GONE);
        frameError.setVisibility(View.GONE);
        notificationsListView.setVisibility(View.VISIBLE);
        notificationsFetchProgress.setVisibility(View.GONE);
    }

    private void updateUIOnEmpty() {
        frameNotificationsEmpty.setVisibility(View.VISIBLE);
        frameError.setVisibility(View.GONE);
        notificationsListView.setVisibility(View.GONE);
        notificationsFetchProgress.setVisibility(View.GONE);
    }

    /**
     * Told the scheme value after a successful update, after the icon has been changed and before
     * the progress dialog is closed.
     */
    private interface UpdateAlertCallback {
        void onUpdateFinished(boolean newValue);
    }
}
