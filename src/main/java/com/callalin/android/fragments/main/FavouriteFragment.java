/*
 * Lists the user's favourite notifications, fetched through HooksCore, and lets the user open one
 * or toggle its favourite state. mFetchingFavouriteNotifications drives the flow: while it is
 * true, onActivityCreated starts the fetch and shows a progress bar. When a fetch result reaches a
 * live view, the flag becomes false, and later view creations reuse the adapter through
 * loadNotifications. The notifications and the flag are saved to the bundle and restored in
 * onCreate, and onDestroy cancels the fetch by its interaction id.
 */
package com.callalin.android.fragments.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.helpshift.support.Support;
import com.callalin.android.R;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.android.adapters.NotificationsAdapter;
import com.callalin.core.HooksCore;
import com.callalin.core.entities.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class FavouriteFragment extends Fragment implements NotificationsAdapter.OnFavouritedListener {

    /**
     * Bundle key for whether the favourites fetch is still outstanding.
     */
    private static final String BUNDLE_FETCHING_FAVOURITE_NOTIFICATIONS = "bundle_fetching_favourite_notifications";
    /**
     * Bundle key for the adapter's notifications, stored as a parcelable list.
     */
    private static final String BUNDLE_FAVOURITE_NOTIFICATIONS = "bundle_favourite_notifications";

    /**
     * Starts true so the first onActivityCreated triggers the fetch; it becomes false only after a
     * fetch result reached a live view.
     */
    private boolean mFetchingFavouriteNotifications = true;
    private NotificationsAdapter mNotificationsAdapter;
    /**
     * Id returned by fetchFavouriteNotifications; it stays 0 until a fetch starts and is passed to
     * cancelInteraction on destroy.
     */
    private long mInteractionId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (savedInstanceState != null) {
            List<Notification> notifications = savedInstanceState.getParcelableArrayList(
                    BUNDLE_FAVOURITE_NOTIFICATIONS);
            // The restored adapter is built with a third argument of false, unlike the adapters
            // created after a fetch.
            mNotificationsAdapter = new NotificationsAdapter(getActivity(), notifications, false);
            mNotificationsAdapter.setOnFavouritedListener(this);
            mFetchingFavouriteNotifications = savedInstanceState.getBoolean(BUNDLE_FETCHING_FAVOURITE_NOTIFICATIONS);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HooksCore.getInstance().cancelInteraction(mInteractionId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the adapter's notifications into an ArrayList because putParcelableArrayList
        // takes that type.
        outState.putParcelableArrayList(BUNDLE_FAVOURITE_NOTIFICATIONS,
                new ArrayList<Notification>(mNotificationsAdapter.getNotifications()));
        outState.putBoolean(BUNDLE_FETCHING_FAVOURITE_NOTIFICATIONS, mFetchingFavouriteNotifications);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favourite, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView favouritesListView = (ListView) getView().findViewById(R.id.favoritesListView);
        // The list stays hidden until loadNotifications finds entries to show.
        favouritesListView.setVisibility(View.INVISIBLE);

        // Data is already present, either fetched earlier or restored, so only the views need
        // updating.
        if (!mFetchingFavouriteNotifications) {
            loadNotifications();
        } else {
            // An empty placeholder adapter stands in until the fetch returns.
            mNotificationsAdapter = new NotificationsAdapter(getActivity(), new ArrayList<Notification>());
            mNotificationsAdapter.setOnFavouritedListener(this);
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            mInteractionId = HooksCore.getInstance().fetchFavouriteNotifications(
                    new HooksCore.InteractionCallback() {
                        @Override
                        public void onInteractionCompletion(Object[] results) {
                            // The result is dropped when the view is gone; the flag then stays
                            // true, so the next onActivityCreated fetches again.
                            if (getView() != null) {
                                // The cast requires the fetch to deliver a Notification[] array.
                                List<Notification> notifications = Arrays.asList((Notification[]) results);
                                mNotificationsAdapter = new NotificationsAdapter(getActivity(), notifications);
                                mNotificationsAdapter.setOnFavouritedListener(FavouriteFragment.this);
                                loadNotifications();
                                mFetchingFavouriteNotifications = false;
                            }
                        }

                        @Override
                        public void onInteractionException(Exception exception) {
                            Timber.e(exception, "Error fetching favourite notifications");
                            updateUIOnError();
                        }
                    });
        }
    }

    /**
     * Hides the progress bar. It then either binds the adapter and row clicks, or, for zero
     * notifications, shows the empty view and leaves the list hidden. Requires a live view.
     */
    private void loadNotifications() {
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        ListView favouritesListView = (ListView) getView().findViewById(R.id.favoritesListView);

        if (!mNotificationsAdapter.isEmpty()) {
            favouritesListView.setAdapter(mNotificationsAdapter);
            favouritesListView.setVisibility(View.VISIBLE);
            favouritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Opens the tapped notification, passing favouriteScreen as the source label.
                    NotificationViewerActivity.startActivity(getActivity(),
                            (Notification) mNotificationsAdapter.getItem(position), "favouriteScreen");
                }
            });
        } else {
            RelativeLayout emptyView = (RelativeLayout) getView().findViewById(R.id.favoritesEmptyView);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFavouriteListener(View contentView, boolean favourited) {
        ListView favouritesListView = (ListView) getView().findViewById(R.id.favoritesListView);

        int position = favouritesListView.getPositionForView(contentView);
        Notification notification = mNotificationsAdapter.getNotifications().get(position);
        notification.setIsFavourited(favourited);

        if (favourited) {
            HooksCore.getInstance().favouriteNotification(notification.getIdentifier(), null, "favouriteScreen");
        } else {
            HooksCore.getInstance().unfavouriteNotification(notification.getIdentifier(), null, "favouriteScreen");
        }
    }

    /**
     * Runs only while the view exists. It shows the error frame with the retry button hidden,
     * which leaves the chat button, opening a support conversation, as the only action offered.
     */
    private void updateUIOnError() {
        if (getView() != null) {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);

            ListView favouritesListView = (ListView) getView().findViewById(R.id.favoritesListView);
            favouritesListView.setVisibility(View.VISIBLE);

            View frameError = getView().findViewById(R.id.frame_error);
            frameError.setVisibility(View.VISIBLE);
            frameError.findViewById(R.id.error_retry_button).setVisibility(View.INVISIBLE);
            frameError.findViewById(R.id.error_chat_with_us_button).setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    Support.showConversation(FavouriteFragment.this.getActivity());
                }
            });
        }
    }
}
