/*
 * Builds share text from string-resource templates and either an Alert's title or a Notification's
 * message and link, then sends it as a plain-text ACTION_SEND intent. The intent goes to the
 * system chooser or straight to WhatsApp, Messenger or Twitter. Each targeted path catches its own
 * exceptions and falls back to shareAppGeneric, which shares the app invitation text rather than
 * the text it was given. Only the generic and Twitter notification shares log a
 * "didShareNotification" event through Pixalytics, tagged with the Flurry platform id.
 */
package com.callalin.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.callalin.android.R;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Notification;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.util.List;

public class ShareHelper {

    /**
     * The title fills the alert template, and shareHookText appends the generic suffix; a null
     * alert does nothing and nothing is logged.
     */
    public static void shareAlertGeneric(Context context, Alert alert) {
        if (alert != null) {
            shareHookText(context, String.format(context.getString(R.string.share_alert_with_friends_text_to_share), alert.getTitle()));
        }
    }

    /**
     * The event is logged only after the chooser starts. shareTextGeneric has no catch, so if
     * startActivity throws, the event is skipped and the exception reaches the caller. The
     * referrer string is recorded as given.
     */
    public static void shareNotificationGeneric(Context context, Notification notification, String referrer) {
        if (notification != null) {
            shareHookText(context, String.format(
                    context.getString(R.string.share_notification_with_friends_text_to_share),
                    notification.getMessage(),
                    notification.getLink()
            ));
            Pixalytics.get().trackEvent(context, new Event.Builder()
                    .name("didShareNotification")
                    .property("referrer", referrer)
                    .property("notification_id", notification.getIdentifier())
                    .property("notification_message", notification.getMessage())
                    .property("link", notification.getLink())
                    .property("alert_id", notification.getAlertIdentifier())
                    .property("alert_title", notification.getAlertText())
                    .property("category_id", notification.getCategoryIdentifier())
                    .property("category_text", notification.getCategoryText())
                    .property("sharer", "generic")
                    .build(),
                    TrackingPlatform.FLURRY.getId());
        }
    }

    /**
     * Unlike the generic and Twitter variants, the WhatsApp and Messenger shares log no analytics
     * event.
     */
    public static void shareNotificationWhatsApp(Context context, Notification notification) {
        if (notification != null) {
            shareTextWhatsApp(context, String.format(
                    context.getString(R.string.share_notification_with_friends_text_to_share),
                    notification.getMessage(),
                    notification.getLink()
            ) + getShareAppText(context));
        }
    }

    public static void shareNotificationMessenger(Context context, Notification notification) {
        if (notification != null) {
            shareTextMessenger(context, String.format(
                    context.getString(R.string.share_notification_with_friends_text_to_share),
                    notification.getMessage(),
                    notification.getLink()
            ) + getShareAppText(context));
        }
    }

    /**
     * This path appends the Twitter suffix instead of the generic one. The event is logged even
     * when shareTextTwitter fell back to the chooser, because that method swallows its own
     * exceptions.
     */
    public static void shareNotificationTwitter(Context context, Notification notification, String referrer) {
        if (notification != null) {
            shareTextTwitter(context, String.format(
                    context.getString(R.string.share_notification_with_friends_text_to_share),
                    notification.getMessage(),
                    notification.getLink()
            ) + getNotificationShareAppTwitterText(context));
            Pixalytics.get().trackEvent(context, new Event.Builder()
                    .name("didShareNotification")
                    .property("referrer", referrer)
                    .property("notification_id", notification.getIdentifier())
                    .property("notification_message", notification.getMessage())
                    .property("link", notification.getLink())
                    .property("alert_id", notification.getAlertIdentifier())
                    .property("alert_title", notification.getAlertText())
                    .property("category_id", notification.getCategoryIdentifier())
                    .property("category_text", notification.getCategoryText())
                    .property("sharer", "twitter")
                    .build(),
                    TrackingPlatform.FLURRY.getId());
        }
    }

    /**
     * The shareApp methods send the invitation text alone, with no suffix; every targeted path
     * also falls back to shareAppGeneric.
     */
    public static void shareAppGeneric(Context context) {
        shareTextGeneric(context, context.getString(R.string.share_app_with_friends_text_to_share));
    }

    public static void shareAppWhatsApp(Context context) {
        shareTextWhatsApp(context, context.getString(R.string.share_app_with_friends_text_to_share));
    }

    public static void shareAppMessenger(Context context) {
        shareTextMessenger(context, context.getString(R.string.share_app_with_friends_text_to_share));
    }

    public static void shareAppTwitter(Context context) {
        shareTextTwitter(context, context.getString(R.string.share_app_with_friends_text_to_share));
    }


    /**
     * The two strings are joined with no separator, so any spacing must come from the resources.
     */
    private static void shareHookText(Context ctx, String hookText) {
        shareTextGeneric(ctx, hookText + getShareAppText(ctx));
    }

    /**
     * Wrapping the intent in a chooser lets the user pick any app that accepts plain text.
     */
    private static void shareTextGeneric(Context context, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(sendIntent, "Share app"));
    }

    private static void shareTextWhatsApp(Context context, String text) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            // Restricting the intent to this package means startActivity throws
            // ActivityNotFoundException when WhatsApp is absent, which the catch turns into the
            // app-sharing fallback.
            sendIntent.setPackage("com.whatsapp");
            context.startActivity(sendIntent);
        } catch (Exception ex) {
            shareAppGeneric(context);
        }
    }

    private static void shareTextMessenger(Context context, String text) {
        try {

            // startActivityForResult needs an Activity; any other Context raises
            // ClassCastException inside the try and so takes the fallback. The result comes back
            // with request code 10001.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.facebook.orca");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            ((Activity) context).startActivityForResult(intent, 10001);
        } catch (Exception ex) {
            shareAppGeneric(context);
        }
    }

    private static void shareTextTwitter(Context context, String text) {
        try {
            Intent twitterIntent = new Intent(Intent.ACTION_SEND);
            twitterIntent.putExtra(Intent.EXTRA_TEXT, text);
            twitterIntent.setType("text/plain");
            boolean twitterAppFound = false;
            // Of the default handlers for a plain-text send, the first whose package starts with
            // com.twitter.android gets an explicit class, so no chooser appears.
            List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(twitterIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : matches) {
                if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                    twitterIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    twitterAppFound = true;
                    break;
                }
            }

            if (twitterAppFound) {
                context.startActivity(twitterIntent);
            } else {
                // No Twitter app installed: fall back to the web tweet intent
                Intent i = new Intent();
                i.putExtra(Intent.EXTRA_TEXT, text);
                i.setAction(Intent.ACTION_VIEW);
                // The tweet URL's text parameter comes from the app-sharing resource; the text
                // argument travels only in EXTRA_TEXT.
                i.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + context.getString(R.string.share_app_with_friends_text_to_share)));
                context.startActivity(i);
            }
        } catch (Exception ex) {
            shareAppGeneric(context);
        }
    }

    /**
     * This suffix ends generic, WhatsApp and Messenger notification shares and generic alert
     * shares.
     */
    private static String getShareAppText(Context ctx) {
        return ctx.getString(R.string.share_generic_suffixe);
    }

    private static String getNotificationShareAppTwitterText(Context ctx) {
        return ctx.getString(R.string.share_twitter_suffixe);
    }
}
