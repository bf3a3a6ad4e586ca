/*
 * Keeps one process-wide object that runs each backend or storage operation as an interactor on a
 * background thread pool and reports the outcome to a callback on the Android main thread. Each
 * public operation builds an interactor and hands it to postInteractor. postInteractor gives it
 * the shared account manager, network, storage, push token provider and Gcm, files it under a
 * numeric identifier, and queues it. The worker makes sure the network carries an auth token and
 * runs the interactor; on failure it does one recovery sign-in or token refresh, then one retry.
 * Outcomes are posted to the main thread, where the callback filed under the identifier fires and
 * both registry entries are dropped.
 */
package com.callalin.core;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.callalin.android.Application;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.core.boundaries.accountmanager.AccountManager;
import com.callalin.core.boundaries.accountmanager.AndroidAccountManager;
import com.callalin.core.boundaries.gcm.Gcm;
import com.callalin.core.boundaries.gcm.GoogleGcm;
import com.callalin.core.boundaries.network.HooksNetwork;
import com.callalin.core.boundaries.network.Network;
import com.callalin.core.boundaries.network.exception.AuthenticationRequiredException;
import com.callalin.core.boundaries.network.exception.InvalidCredentialsException;
import com.callalin.core.boundaries.network.exception.MalformedAuthorizationKeyException;
import com.callalin.core.boundaries.network.exception.NetworkException;
import com.callalin.core.boundaries.pushtokenprovider.GcmTokenProvider;
import com.callalin.core.boundaries.pushtokenprovider.PushTokenProvider;
import com.callalin.core.boundaries.storage.SQLiteStorage;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Entity;
import com.callalin.core.entities.UserParameter;
import com.callalin.core.interactors.AbsInteractor;
import com.callalin.core.interactors.AddDevicePushTokenInteractor;
import com.callalin.core.interactors.AddUserParameterInteractor;
import com.callalin.core.interactors.ApplyStorageExpressionInteractor;
import com.callalin.core.interactors.CloneAlertInteractor;
import com.callalin.core.interactors.CountStorageInteractor;
import com.callalin.core.interactors.CreateAlertInteractor;
import com.callalin.core.interactors.DeleteAlertInteractor;
import com.callalin.core.interactors.DeviceSignInInteractor;
import com.callalin.core.interactors.FavouriteNotificationInteractor;
import com.callalin.core.interactors.FetchFavouriteNotificationsInteractor;
import com.callalin.core.interactors.FetchNotificationsInteractor;
import com.callalin.core.interactors.FetchPopularAlertsInteractor;
import com.callalin.core.interactors.FetchRecommendedAlertsInteractor;
import com.callalin.core.interactors.FetchRelatedAlertsInteractor;
import com.callalin.core.interactors.GetUserAccountInteractor;
import com.callalin.core.interactors.GetUserInfoInteractor;
import com.callalin.core.interactors.LogOutInteractor;
import com.callalin.core.interactors.ParseInstallationInteractor;
import com.callalin.core.interactors.QueryStorageInteractor;
import com.callalin.core.interactors.RefreshAuthTokenInteractor;
import com.callalin.core.interactors.ResetPasswordInteractor;
import com.callalin.core.interactors.SearchAlertsInteractor;
import com.callalin.core.interactors.SearchFormItemsInteractor;
import com.callalin.core.interactors.SendDebugPushInteractor;
import com.callalin.core.interactors.ServiceSignInInteractor;
import com.callalin.core.interactors.SetTimezoneInteractor;
import com.callalin.core.interactors.SignInInteractor;
import com.callalin.core.interactors.SignUpInteractor;
import com.callalin.core.interactors.SynchronizeAllInteractor;
import com.callalin.core.interactors.SynchronizeConversationsInteractor;
import com.callalin.core.interactors.SynchronizeEventsInteractor;
import com.callalin.core.interactors.SynchronizeHooksAndCategoriesInteractor;
import com.callalin.core.interactors.SynchronizeUserParametersInteractor;
import com.callalin.core.interactors.UnseenEntityInteractor;
import com.callalin.core.interactors.UpdateAlertInteractor;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Entry point for the UI layer. Every asynchronous method returns the identifier of the queued
 * interaction, which the caller can pass to cancelInteraction.
 */
public class HooksCore {

    /**
     * Compared against the service argument of serviceSignIn to decide whether a Facebook sign-in
     * event is tracked.
     */
    public static final String FACEBOOK_SERVICE_TYPE = "facebook";
    public static final String DEVICE_UUID_TYPE = "device_uuid";

    // Singleton
    private static HooksCore sInstance = new HooksCore();
    /**
     * The instance is built eagerly when the class loads. The Application object must therefore
     * already be available the first time this class is touched, because the constructor asks it
     * for a context.
     */
    public static HooksCore getInstance() {
        return sInstance;
    }

    // Threading
    private ExecutorService mThreadPoolExecutor;
    /**
     * Bound to the main looper, so every callback and every onPostInteraction call below runs on
     * the UI thread, not on a pool thread.
     */
    private Handler mUiHandler;

    // Interactions
    private long mInteractionCounter = 0;
    /**
     * Both maps are keyed by the identifier that postInteractor hands out. Entries are added in
     * postInteractor on the caller's thread and removed on the main thread when an interaction
     * finishes or is cancelled.
     */
    private Map<Long, AbsInteractor> mCurrentInteractions = new HashMap<>();
    /**
     * Only holds callers that passed a non-null callback. A missing entry means the outcome is
     * silently dropped.
     */
    private Map<Long, InteractionCallback> mInteractionCallbacks = new HashMap<>();

    // Provided dependencies
    private AccountManager mAccountManager;
    private Network mNetwork;
    private Storage mStorage;
    private PushTokenProvider mPushTokenProvider;
    private Gcm mGcm;

    /**
     * Private, so the eager sInstance is the only instance. The constructor sizes the pool and
     * creates the dependencies shared by all interactors.
     */
    private HooksCore() {
        // Keeps one processor free for the rest of the app. On a one-core device the result is 0,
        // which the next line raises to 1. Example: 4 processors give 3 pool threads.
        final int numberOfCores = Runtime.getRuntime().availableProcessors() - 1;
        final int numberOfThreads = numberOfCores > 0 ? numberOfCores : 1;
        // The queue is unbounded, so ThreadPoolExecutor queues extra tasks instead of growing past
        // the core size. At most numberOfThreads tasks run at once, and the maximum of twice that
        // and the 5-second keep-alive do not come into play.
        mThreadPoolExecutor = new ThreadPoolExecutor(numberOfThreads,
                numberOfThreads * 2,
                5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        mUiHandler = new Handler(Looper.getMainLooper());

        // The dependencies are built once from the application context, not from an activity, so
        // they can live as long as the singleton.
        Context context = getApplicationContext();
        mAccountManager = new AndroidAccountManager(context);
        mNetwork = new HooksNetwork(context);
        mStorage = new SQLiteStorage(context);
        mPushTokenProvider = new GcmTokenProvider(context);
        mGcm = new GoogleGcm(context);
    }

    private Context getApplicationContext() {
        return Application.getApplication().getApplicationContext();
    }

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    /**
     * Tells a running interactor to stop, then forgets it and its callback. Once the entries are
     * gone, no callback fires for this identifier even if the worker finishes later. An unknown
     * identifier only causes two harmless removals.
     */
    public void cancelInteraction(long identifier) {
        AbsInteractor interactor = mCurrentInteractions.get(identifier);
        if (interactor != null) {
            interactor.cancel();
        }
        mCurrentInteractions.remove(identifier);
        mInteractionCallbacks.remove(identifier);
    }

    public long getUserAccount(InteractionCallback callback) {
        return postInteractor(new GetUserAccountInteractor(), callback);
    }

    public long getUserInfo(InteractionCallback callback) {
        return postInteractor(new GetUserInfoInteractor(), callback);
    }

    /**
     * The wrapped callback records the email sign-in event on the main thread only after success,
     * just before the caller's own completion callback. Failures are passed on without tracking.
     */
    public long signIn(final String email, String password, InteractionCallback callback) {
        return postInteractor(new SignInInteractor(email, password), new WrappedInteractionCallback(callback) {
            @Override protected void onPreInteractionCompletion(Object[] data) {
                Pixalytics.get().trackEvent(getApplicationContext(),
                        new Event.Builder().name("didSignInUsingEmail").build(),
                        TrackingPlatform.FLURRY.getId());
            }
        });
    }

    public long signUp(final String email, String password, InteractionCallback callback) {
        return postInteractor(new SignUpInteractor(email, password), new WrappedInteractionCallback(callback) {
            @Override protected void onPreInteractionCompletion(Object[] data) {
                Pixalytics.get().trackEvent(getApplicationContext(),
                        new Event.Builder().name("didSignUp").build(),
                        TrackingPlatform.FLURRY.getId());
            }
        });
    }

    /**
     * service must be non-null. It is compared against FACEBOOK_SERVICE_TYPE on the main thread
     * once sign-in succeeds, and only a Facebook sign-in is tracked.
     */
    public long serviceSignIn(final String email, final String service, String accessToken, InteractionCallback callback) {
        return postInteractor(new ServiceSignInInteractor(email, service, accessToken), new WrappedInteractionCallback(callback) {
            @Override protected void onPreInteractionCompletion(Object[] data) {
                if(service.equals(FACEBOOK_SERVICE_TYPE)){
                    Pixalytics.get().trackEvent(getApplicationContext(),
                            new Event.Builder().name("didSignInUsingFacebook").build(),
                            TrackingPlatform.FLURRY.getId());
                }
            }
        });
    }

    public long deviceSignIn(InteractionCallback callback) {
        return postInteractor(new DeviceSignInInteractor(), new WrappedInteractionCallback(callback) {
            @Override protected void onPreInteractionCompletion(Object[] data) {
                Pixalytics.get().trackEvent(getApplicationContext(),
                        new Event.Builder().name("didSignInUsingDevice").build(),
                        TrackingPlatform.FLURRY.getId());
            }
        });
    }

    public long resetPassword(String email, InteractionCallback callback) {
        return postInteractor(new ResetPasswordInteractor(email), callback);
    }

    public long addDevicePushToken(InteractionCallback callback) {
        return postInteractor(new AddDevicePushTokenInteractor(), callback);
    }

    public long addDevicePushToken(String deviceToken, InteractionCallback callback) {
        return postInteractor(new AddDevicePushTokenInteractor(deviceToken), callback);
    }

    public long saveParseInstallation(String deviceToken, InteractionCallback callback) {
        return postInteractor(new ParseInstallationInteractor(deviceToken), callback);
    }

    /**
     * As with sign-in, the log-out event is tracked only when the log-out interactor completes
     * without an exception.
     */
    public long logOut(InteractionCallback callback) {
        return postInteractor(new LogOutInteractor(), new WrappedInteractionCallback(callback) {
            @Override
            protected void onPreInteractionCompletion(Object[] data) {
                Pixalytics.get().trackEvent(getApplicationContext(),
                        new Event.Builder().name("didLogOut").build(),
                        TrackingPlatform.FLURRY.getId());
            }
        });
    }

    public long synchronizeAll(boolean excludeEvents, boolean markNewContentAsUnseen, boolean upgradedDb, InteractionCallback callback) {
        return postInteractor(new SynchronizeAllInteractor(excludeEvents, markNewContentAsUnseen, upgradedDb), callback);
    }

    public long synchronizeHooksAndCategories(InteractionCallback callback) {
        return postInteractor(new SynchronizeHooksAndCategoriesInteractor(), callback);
    }

    public long synchronizeEvents(Network.Reference referenceType, boolean markNewContentAsUnseen, InteractionCallback callback) {
        return postInteractor(new SynchronizeEventsInteractor(referenceType, markNewContentAsUnseen), callback);
    }

    /**
     * Convenience overload that passes a null limit to the five-argument version.
     */
    public long fetchNotifications(String alertIdentifier, String referenceIdentifier, Network.Reference referenceType, InteractionCallback callback) {
        return fetchNotifications(alertIdentifier, referenceIdentifier, referenceType, null, callback);
    }

    public long fetchNotifications(String alertIdentifier,
                                   String referenceIdentifier,
                                   Network.Reference referenceType,
                                   Integer limit,
                                   InteractionCallback callback) {
        return postInteractor(new FetchNotificationsInteractor(alertIdentifier, referenceIdentifier, referenceType, limit), callback);
    }

    public long fetchFavouriteNotifications(InteractionCallback callback) {
        return postInteractor(new FetchFavouriteNotificationsInteractor(), callback);
    }

    /**
     * identifier and referrer are captured by the wrapper and sent as event properties. The same
     * FavouriteNotificationInteractor with false handles unfavouriting below.
     */
    public long favouriteNotification(final String identifier, InteractionCallback callback, final String referrer) {
        return postInteractor(new FavouriteNotificationInteractor(identifier, true), new WrappedInteractionCallback(callback) {
            @Override
            protected void onPreInteractionCompletion(Object[] data) {
                Pixalytics.get().trackEvent(getApplicationContext(),
                        new Event.Builder().name("didFavouriteNotification").property("notification_id", identifier).property("referrer", referrer).build(),
                        TrackingPlatform.FLURRY.getId());
            }
        });
    }

    public long unfavouriteNotification(final String identifier, InteractionCallback callback, final String referrer) {
        return postInteractor(new FavouriteNotificationInteractor(identifier, false), new WrappedInteractionCallback(callback) {
            @Override
            protected void onPreInteractionCompletion(Object[] data) {
                Pixalytics.get().trackEvent(getApplicationContext(),
                        new Event.Builder().name("didUnfavouriteNotification").property("notification_id", identifier).property("referrer", referrer).build(),
                        TrackingPlatform.FLURRY.getId());
            }
        });
    }

    public long unseenEntity(Entity entity, boolean unseen, InteractionCallback callback) {
        return postInteractor(new UnseenEntityInteractor(entity, unseen), callback);
    }

    /**
     * After a successful create, a background events sync is started before the caller hears of
     * success.
     */
    public long createAlert(Map params, InteractionCallback callback) {
        return postInteractor(new CreateAlertInteractor(params), new WrappedInteractionCallback(callback) {
            @Override
            protected void onPreInteractionCompletion(Object[] data) {
                // SINCE is the reference type, and true marks the fetched events as unseen. The
                // null callback means nobody is told when this follow-up sync ends or fails.
                synchronizeEvents(Network.Reference.SINCE, true, null);
            }
        });
    }

    public long updateAlert(Map params, String triggerSetId, InteractionCallback callback) {
        return postInteractor(new UpdateAlertInteractor(params, triggerSetId), callback);
    }

    public long deleteAlert(Alert alert, InteractionCallback callback) {
        return postInteractor(new DeleteAlertInteractor(alert), callback);
    }

    /**
     * Same follow-up sync as createAlert, except that the false flag leaves new events marked as
     * seen.
     */
    public long cloneAlert(String triggerSetId, InteractionCallback callback) {
        return postInteractor(new CloneAlertInteractor(triggerSetId), new WrappedInteractionCallback(callback) {
            @Override
            protected void onPreInteractionCompletion(Object[] data) {
                synchronizeEvents(Network.Reference.SINCE, false, null);
            }
        });
    }

    public long fetchPopularAlerts(InteractionCallback callback) {
        return postInteractor(new FetchPopularAlertsInteractor(), callback);
    }

    public long fetchPopularAlerts(String identifier, InteractionCallback callback) {
        return postInteractor(new FetchPopularAlertsInteractor(identifier), callback);
    }

    public long fetchRelatedAlerts(String identifier, InteractionCallback callback) {
        return postInteractor(new FetchRelatedAlertsInteractor(identifier), callback);
    }

    public long fetchRecommendedAlerts(InteractionCallback callback) {
        return postInteractor(new FetchRecommendedAlertsInteractor(), callback);
    }

    public long searchAlerts(String term, InteractionCallback callback) {
        return postInteractor(new SearchAlertsInteractor(term), callback);
    }

    public long searchFormItems(String engineIdentifier, String term, InteractionCallback callback) {
        return postInteractor(new SearchFormItemsInteractor(engineIdentifier, term), callback);
    }

    public long countStorage(Storage.Request request, InteractionCallback callback) {
        return postInteractor(new CountStorageInteractor(request), callback);
    }

    public long applyExpression(Storage.Expression expression, InteractionCallback callback) {
        return postInteractor(new ApplyStorageExpressionInteractor(expression), callback);
    }

    public long queryStorage(Storage.Request request, InteractionCallback callback) {
        return postInteractor(new QueryStorageInteractor(request), callback);
    }

    public long synchronizeUserParameters(InteractionCallback callback) {
        return postInteractor(new SynchronizeUserParametersInteractor(), callback);
    }

    public long addUserParameter(List<UserParameter> userParameters, InteractionCallback callback) {
        return postInteractor(new AddUserParameterInteractor(userParameters), callback);
    }

    public long setTimeZone(String zoneId, InteractionCallback callback) {
        return postInteractor(new SetTimezoneInteractor(zoneId), callback);
    }

    public long synchronizeConversations(InteractionCallback callback) {
        return postInteractor(new SynchronizeConversationsInteractor(), callback);
    }

    public long sendDebugPush(String userId, String action, String password, InteractionCallback callback) {
        return postInteractor(new SendDebugPushInteractor(userId, action, password), callback);
    }

    /**
     * Pings the backend with the signed-in user's identifier, on the caller's thread. Returns
     * whether the ping went through.
     */
    public boolean ping() {
        // Runs synchronously on the caller's thread, unlike the other operations, and skips the
        // interaction registry and the retry logic entirely. Any exception, including a missing
        // account, is reported only as false.
        try {
            Account account = mAccountManager.getAccount();
            // The auth token is loaded lazily from the account manager, as in interactorInteract,
            // so a ping can be the first network call.
            if (mNetwork.getAuthorizationToken() == null) {
                mNetwork.setAuthorizationToken(mAccountManager.getAccountAuthToken(account));
            }
            // The user's identifier is read from the account data under the key "id".
            mNetwork.ping(mAccountManager.getAccountData(account, "id"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Central dispatcher used by every asynchronous operation. It prepares the interactor, files
     * it for callbacks and cancellation, and queues it on the pool. Returns at once with the
     * identifier.
     */
    private long postInteractor(final AbsInteractor interactor, final InteractionCallback callback) {
        // The identifier is the counter's current value, so the first call gets 0 and the next
        // gets 1.
        interactor.setIdentifier(mInteractionCounter);
        interactor.setAccountManager(mAccountManager);
        interactor.setNetwork(mNetwork);
        interactor.setStorage(mStorage);
        interactor.setPushTokenProvider(mPushTokenProvider);
        interactor.setGcm(mGcm);

        // The interactor is filed before it is queued, so a fast worker can never post a result
        // that finds no registry entry.
        mCurrentInteractions.put(mInteractionCounter, interactor);
        // A null callback is not stored, and notify methods then skip the call but still clean up.
        if (callback != null) {
            mInteractionCallbacks.put(mInteractionCounter, callback);
        }
        // Incremented only after both maps are filled, keeping the identifier given to the
        // interactor and the map keys equal.
        mInteractionCounter++;

        // Runs on a pool thread. The first failure of any kind triggers exactly one recovery step
        // and one retry. A failure during recovery or the retry is reported to the callback.
        mThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    interactorInteract(interactor);
                } catch (Exception e) {
                    try {
                        // A NetworkException whose cause is a malformed key, invalid credentials
                        // or missing authentication leads to a fresh device sign-in. Every other
                        // exception, including non-network ones, takes the token refresh branch.
                        if (e instanceof NetworkException &&
                                (e.getCause() instanceof MalformedAuthorizationKeyException ||
                                        e.getCause() instanceof InvalidCredentialsException ||
                                        e.getCause() instanceof AuthenticationRequiredException)) {
                            // Re-enrol the device to get a new API key
                            AbsInteractor signInInteractor = new DeviceSignInInteractor();
                            // The recovery interactor borrows the counter's current value, which
                            // is the identifier the next posted interaction will get. It is never
                            // filed in the maps, and it gets no push token provider or Gcm.
                            signInInteractor.setIdentifier(mInteractionCounter);
                            signInInteractor.setAccountManager(mAccountManager);
                            signInInteractor.setNetwork(mNetwork);
                            signInInteractor.setStorage(mStorage);
                            signInInteractor.interact();
                            interactorInteract(interactor);
                        }
                        else {
                            // Refreshes the stored auth token the same way. It is run directly on
                            // this pool thread, so its results are not posted anywhere.
                            AbsInteractor refreshTokenInteractor = new RefreshAuthTokenInteractor();
                            refreshTokenInteractor.setIdentifier(mInteractionCounter);
                            refreshTokenInteractor.setAccountManager(mAccountManager);
                            refreshTokenInteractor.setNetwork(mNetwork);
                            refreshTokenInteractor.setStorage(mStorage);
                            refreshTokenInteractor.interact();
                            interactorInteract(interactor);
                        }
                    } catch (Exception re) {
                        // re is the exception from the recovery step or the retry; the original
                        // failure is not passed on.
                        interactorError(re, interactor);
                    }
                }
            }
        });

        return interactor.getIdentifier();
    }

    /**
     * Makes sure the network has an auth token, runs the interactor on the current pool thread,
     * and only after it returns posts the result delivery to the main thread. An exception from
     * any step skips the post and propagates to the caller in postInteractor.
     */
    private void interactorInteract(final AbsInteractor interactor) throws Exception {
        // The token is read from the stored account only when the network has none, so a token
        // already set is reused as is.
        if (mNetwork.getAuthorizationToken() == null) {
            Account account = mAccountManager.getAccount();
            mNetwork.setAuthorizationToken(mAccountManager.getAccountAuthToken(account));
        }

        interactor.interact();

        // Results are read on the main thread, after interact has returned on the worker.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyInteractorResults(interactor);
            }
        });
    }

    /**
     * Moves error delivery to the main thread, the same thread as success delivery, so callbacks
     * never run on a pool thread.
     */
    private void interactorError(final Exception e, final AbsInteractor interactor) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyException(e, interactor);
            }
        });
    }

    /**
     * The interactor's results are read before the callback runs and handed over unchanged. For a
     * cancelled interaction the callback lookup finds nothing, but onPostInteraction still runs.
     */
    private void notifyInteractorResults(AbsInteractor interactor) {
        Object[] results = interactor.getInteractionResults();
        InteractionCallback callback = mInteractionCallbacks.get(interactor.getIdentifier());
        if (callback != null) {
            callback.onInteractionCompletion(results);
        }
        // Called after the caller's callback, on the main thread, and only on the success path;
        // notifyException does not call it.
        interactor.onPostInteraction();
        // Removal after delivery keeps each identifier in the maps only while its interaction is
        // in flight.
        mCurrentInteractions.remove(interactor.getIdentifier());
        mInteractionCallbacks.remove(interactor.getIdentifier());
    }

    /**
     * Reports the failure and drops the registry entries without calling onPostInteraction.
     */
    private void notifyException(Exception e, AbsInteractor interactor) {
        InteractionCallback callback = mInteractionCallbacks.get(interactor.getIdentifier());
        if (callback != null) {
            callback.onInteractionException(e);
        }
        mCurrentInteractions.remove(interactor.getIdentifier());
        mInteractionCallbacks.remove(interactor.getIdentifier());
    }

    /**
     * Contract for callers. Both methods are always invoked on the main thread, and exactly one of
     * them runs per interaction unless it was cancelled or posted without a callback.
     */
    public interface InteractionCallback {
        void onInteractionCompletion(Object[] results);
        void onInteractionException(Exception exception);
    }

    /**
     * Each value is a distinct power of two, so several can be joined in one int with | and tested
     * with &. For example, DidSynchronizeAlerts | DidSynchronizeEvents is 24, and 24 &
     * DidSynchronizeEvents is non-zero.
     */
    public static final class Notifications {
        public static final int DidSynchronizeAll = 1;
        public static final int DidSynchronizeCategories = 2;
        public static final int DidSynchronizeHooks = 4;
        public static final int DidSynchronizeAlerts = 8;
        public static final int DidSynchronizeEvents = 16;
        public static final int DidInsertAlert = 32;
        public static final int DidUpdateAlert = 64;
        public static final int DidDeleteAlert = 128;
        public static final int DidLogOut = 256;
        public static final int DidUpdateAccount = 512;
    }

    public static final class UserInfo {
        public static final String MinimumEventTimestamp = "min_timestamp";
    }

    public static final class UserSettings {
        public static final String UserInfo = "user_info";
    }

    /**
     * Decorator that lets an operation run its own step, such as tracking or a follow-up sync, on
     * success before the caller's callback. The wrapped callback may be null, in which case only
     * that step runs.
     */
    private static abstract class WrappedInteractionCallback implements InteractionCallback {

        private InteractionCallback callback;

        protected WrappedInteractionCallback(InteractionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onInteractionCompletion(Object[] results) {
            // The hook runs first and is not guarded. An exception thrown from it on the main
            // thread stops the caller's callback from running.
            onPreInteractionCompletion(results);
            if (callback != null) {
                callback.onInteractionCompletion(results);
            }
        }

        abstract protected void onPreInteractionCompletion(Object[] results);

        @Override
        public void onInteractionException(Exception exception) {
            // Errors skip onPreInteractionCompletion and go straight to the caller, so tracking
            // and follow-up syncs happen only on success.
            if (callback != null) {
                callback.onInteractionException(exception);
            }
        }
    }
}
