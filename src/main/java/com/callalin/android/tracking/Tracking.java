/*
 * Holds the fixed string names used for analytics tracking, grouped into screen names, property
 * keys, event names and property values. Only Screens has behaviour: it maps an object's class to
 * a screen name and falls back to the class's simple name. The other nested classes are plain
 * constants. No class keeps per-instance state, and the screen map is filled once by a static
 * initializer and only read afterwards.
 */
package com.callalin.android.tracking;

import com.facebook.LoginActivity;
import com.callalin.android.activity.chat.ChatActivity;
import com.callalin.android.activity.chat.ChatListActivity;
import com.callalin.android.activity.common.LaunchActivity;
import com.callalin.android.activity.main.AlertDetailActivity;
import com.callalin.android.activity.main.ConfigureHookActivity;
import com.callalin.android.activity.main.CreateAlertActivity;
import com.callalin.android.activity.main.NotificationViewerActivity;
import com.callalin.android.activity.main.TimelineActivity;
import com.callalin.android.activity.welcome.ForgotPasswordActivity;
import com.callalin.android.activity.welcome.SignInUpActivity;
import com.callalin.android.activity.welcome.WelcomeActivity;

import java.util.HashMap;

public class Tracking {

    /**
     * Keys are fully qualified class names, so a lookup matches only the exact runtime class of
     * the screen and not its superclasses.
     */
    public static class Screens {

        /**
         * Written only by the static block below and only read afterwards, so every lookup sees
         * the same twelve entries.
         */
        private static HashMap<String, String> screensMap = new HashMap<String, String>();

        static {
            // LoginActivity here is the Facebook SDK class imported from com.facebook, not one of
            // the app's own activities, but it is tracked the same way.
            screensMap.put(LaunchActivity.class.getName(), "launchScreen");
            screensMap.put(LoginActivity.class.getName(), "facebookLoginScreen");
            screensMap.put(WelcomeActivity.class.getName(), "welcomeScreen");
            screensMap.put(SignInUpActivity.class.getName(), "signInUpScreen");
            screensMap.put(ForgotPasswordActivity.class.getName(), "forgotPasswordScreen");
            screensMap.put(TimelineActivity.class.getName(), "mainScreen");
            screensMap.put(CreateAlertActivity.class.getName(), "createAlertScreen");
            screensMap.put(ConfigureHookActivity.class.getName(), "configureHookScreen");
            screensMap.put(NotificationViewerActivity.class.getName(), "notificationViewerScreen");
            screensMap.put(AlertDetailActivity.class.getName(), "alertDetailScreen");
            screensMap.put(ChatListActivity.class.getName(), "chatListScreen");
            screensMap.put(ChatActivity.class.getName(), "chatScreen");
        }

        /**
         * Accepts any object but uses only its runtime class, and passing null throws a
         * NullPointerException at getClass. For example, a TimelineActivity instance returns
         * mainScreen.
         */
        public static String getScreenName(Object screen) {
            String screenName = screensMap.get(screen.getClass().getName());
            // Unmapped classes, including subclasses of mapped activities, fall back to the simple
            // class name, so a class named FooActivity is reported as FooActivity.
            if (screenName == null) {
                screenName =  screen.getClass().getSimpleName();
            }
            return screenName;
        }

    }

    /**
     * Keys for event properties, all in snake_case. Two values differ from their constant names:
     * NOTIFICATION_URL is the string link and ALERT_URL is the string url.
     */
    public static class Properties {

        public static final String CATEGORY_ID = "category_id";
        public static final String CATEGORY_TEXT = "category_text";
        public static final String ALERT_TITLE = "alert_title";
        public static final String ALERT_ID = "alert_id";
        public static final String HOOK_ID = "hook_id";
        public static final String HOOK_TITLE = "hook_title";
        public static final String DISPLAY_ALERT = "display_alert";
        public static final String LIST_STYLE = "list_style";
        public static final String NOTIFICATION_URL = "link";
        public static final String NOTIFICATION_MESSAGE = "notification_message";
        public static final String NOTIFICATION_ID = "notification_id";
        public static final String ALERT_URL = "url";
        public static final String PLAY_SOUND = "play_sound";
        public static final String SEARCH_QUERY = "search_query";
        public static final String SHARER = "sharer";
        public static final String REFERRER = "referrer";
        public static final String CHAT_CONVERSATION_ID = "chat_conversation_id";
        public static final String CHAT_CONVERSATION_NAME = "chat_conversation_name";
        public static final String CHAT_MESSAGE_TYPE = "chat_message_type";
        public static final String CHAT_STATUS = "chat_status";

    }

    /**
     * Event name strings in camelCase. Completed user actions carry a did prefix, while the two
     * share entries and the empty-search entry do not.
     */
    public static class Events {

        public static final String DID_OPEN_CREATE_ALERT = "didOpenCreateAlert";
        public static final String DID_OPEN_ALERT = "didOpenAlert";
        public static final String DID_OPEN_ALERT_URL = "didOpenAlertUrl";
        public static final String DID_OPEN_NOTIFICATION = "didOpenNotification";
        public static final String DID_OPEN_NOTIFICATION_URL = "didOpenNotificationURL";
        public static final String DID_CREATE_ALERT = "didCreateAlert";
        public static final String DID_DELETE_ALERT = "didDeleteAlert";
        public static final String DID_EDIT_ALERT = "didEditAlert";
        public static final String DID_OPEN_EDIT_FORM = "didOpenEditForm";
        public static final String DID_MUTE_ALERT = "didMuteAlert";
        public static final String SHARE_CREATED_ALERT = "shareCreatedAlert";
        public static final String SHAREABLE_CREATED_ALERT = "shareableCreatedAlert";
        public static final String DID_SIGN_IN_USING_DEVICE = "didSignInUsingDevice";
        public static final String DID_SIGN_IN_USING_FACEBOOK = "didSignInUsingFacebook";
        public static final String DID_SIGN_IN_USING_EMAIL= "didSignInUsingEmail";
        public static final String DID_SIGN_UP = "didSignUp";
        public static final String DID_LOG_OUT = "didLogOut";
        public static final String EMPTY_SEARCH_RESULTS_QUERY = "emptySearchResultsQuery";
        public static final String DID_SELECT_FEEDBACK = "didSelectFeedback";
        public static final String DID_OPEN_ALERT_LIST = "didOpenAlertList";
        public static final String DID_OPEN_CHAT = "didOpenChat";
        public static final String DID_OPEN_CHAT_LIST = "didOpenChatList";
        public static final String DID_SHARE_NOTIFICATION = "didShareNotification";
        public static final String DID_TWEET_NOTIFICATION = "didTweetNotification";
        public static final String DID_FAVOURITE_NOTIFICATION = "didFavouriteNotification";
        public static final String DID_UNFAVOURITE_NOTIFICATION = "didUnfavouriteNotification";
        public static final String DID_SEND_MESSAGE_CHAT = "didSendMessageChat";
        public static final String DID_LEAVE_CHAT = "didLeaveChat";
        public static final String DID_CHANGE_NOTIFICATION_SETTINGS="didChangeNotificationSettings";
        public static final String DID_CLICK_SHARE_BUTTON="didClickShareButton";

    }

    /**
     * Fixed property values. The REFERRER_ names share their prefix with Properties.REFERRER, the
     * CHAT_MESSAGE_TYPE_ names with Properties.CHAT_MESSAGE_TYPE, and the SHARER_ names with
     * Properties.SHARER.
     */
    public static class Values {

        public static final String REFERRER_PUSH_NOTIFICATION = "pushNotificationButton";
        public static final String REFERRER_ALL_ALERTS = "allAlertsScreen";
        public static final String REFERRER_RECOMMENDED_ALERTS = "recommendedScreen";
        public static final String REFERRER_POPULAR_ALERTS = "popularScreen";
        public static final String REFERRER_RELATED_ALERTS = "relatedScreen";
        public static final String REFERRER_MY_ALERTS = "myAlertsScreen";
        public static final String REFERRER_FAVOURITE = "favouriteScreen";
        /**
         * The timeline screen is named mainScreen in Screens, but its referrer value here is
         * timelineScreen, so the two strings differ for the same activity.
         */
        public static final String REFERRER_TIMELINE = "timelineScreen";
        public static final String REFERRER_LOGIN = "loginScreen";
        /**
         * This value and the notification viewer, chat and chat list referrers are exactly equal
         * to their Screens names, so each of these strings appears both as a screen and as a
         * referrer.
         */
        public static final String REFERRER_ALERT_DETAIL = "alertDetailScreen";
        public static final String REFERRER_ALERT_EDIT = "alertEditScreen";
        public static final String REFERRER_NOTIFICATION_VIEWER = "notificationViewerScreen";
        public static final String REFERRER_MENU = "timelineScreenFromMenu";
        public static final String REFERRER_CHAT = "chatScreen";
        public static final String REFERRER_CHAT_LIST = "chatListScreen";
        public static final String REFERRER_DEEP_LINK = "deepLink";
        public static final String CHAT_MESSAGE_TYPE_TEXT = "text";
        public static final String CHAT_MESSAGE_TYPE_GALLERY = "gallery";
        public static final String CHAT_MESSAGE_TYPE_CAMERA = "camera";
        public static final String SHARER_GENERIC = "generic";
        public static final String SHARER_WHATSAPP = "whatsApp";
        public static final String SHARER_TWITTER = "twitter";

    }

}
