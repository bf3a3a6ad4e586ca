package com.callalin.android.activity.common;

import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.network.Network;
import com.callalin.core.entities.Notification;

import java.util.List;

import timber.log.Timber;

/**
 * Pages an alert's notifications from the server, newest first, into the list it was given: each
 * fetch asks for the page older than the last notification of the list. Fetches run between
 * onCreate and onDestroy; onDestroy cancels the one in flight, so its callback is never called.
 */
public class RemoteNotificationFetcher {

    private static final int NOTIFICATIONS_PAGE_SIZE = 30;

    public interface OnNotificationsFetched {
        void onNotificationsFetched();
        void onNotificationsFetchedError();
    }

    private final String mAlertIdentifier;
    private final List<Notification> mNotifications;

    private boolean mIsCreated = false;
    private boolean mIsLoading = false;
    private long mInteractionId;

    public RemoteNotificationFetcher(String alertIdentifier, List<Notification> notifications) {
        mAlertIdentifier = alertIdentifier;
        mNotifications = notifications;
    }

    public void onCreate() {
        mIsCreated = true;
    }

    public void onDestroy() {
        mIsCreated = false;
        if (mIsLoading) {
            HooksCore.getInstance().cancelInteraction(mInteractionId);
            mIsLoading = false;
        }
    }

    public List<Notification> getNotifications() {
        return mNotifications;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void fetchNotifications(final OnNotificationsFetched callback) {
        if (!mIsCreated) {
            return;
        }

        // The first page has no reference; the next ones end before the oldest notification held.
        String lastIdentifier = null;
        Network.Reference reference = Network.Reference.NONE;
        if (!mNotifications.isEmpty()) {
            lastIdentifier = mNotifications.get(mNotifications.size() - 1).getIdentifier();
            reference = Network.Reference.UNTIL;
        }

        mIsLoading = true;
        mInteractionId = HooksCore.getInstance().fetchNotifications(mAlertIdentifier, lastIdentifier,
                reference, NOTIFICATIONS_PAGE_SIZE, new HooksCore.InteractionCallback() {
                    @Override
                    public void onInteractionCompletion(Object[] results) {
                        mIsLoading = false;
                        for (Object result : results) {
                            mNotifications.add((Notification) result);
                        }
                        callback.onNotificationsFetched();
                    }

                    @Override
                    public void onInteractionException(Exception exception) {
                        mIsLoading = false;
                        Timber.e(exception, "Could not fetch the notifications of the alert " + mAlertIdentifier);
                        callback.onNotificationsFetchedError();
                    }
                });
    }
}
