// Stand-in for the Android support library's v4 NotificationCompat (the library can't be had here): its
// Builder and styles build a framework Notification, posted on a default channel where the platform
// needs one.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects notification fields and passes them to the framework Notification.Builder in build(),
 * which also converts the chosen Style into its framework counterpart. On API 26 and up, build()
 * creates a channel with the fixed id default, named after the app's label, if none exists, and
 * posts on it. The library's NotificationCompat never creates a channel, so on those versions a
 * notification built without one is not shown there.
 */
public class NotificationCompat {

    private static final String DEFAULT_CHANNEL_ID = "default";

    public static class Action {
        final int icon;
        final CharSequence title;
        final PendingIntent actionIntent;

        Action(int icon, CharSequence title, PendingIntent actionIntent) {
            this.icon = icon;
            this.title = title;
            this.actionIntent = actionIntent;
        }
    }

    public static class Builder {
        private final Context context;
        private boolean autoCancel;
        private CharSequence contentTitle;
        private CharSequence contentText;
        private int smallIcon;
        private Bitmap largeIcon;
        private PendingIntent contentIntent;
        private PendingIntent deleteIntent;
        private int priority = Notification.PRIORITY_DEFAULT;
        private int number;
        private Style style;
        public ArrayList<Action> mActions = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            this.autoCancel = autoCancel;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            this.contentTitle = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.contentText = text;
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.smallIcon = icon;
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            this.largeIcon = icon;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            this.contentIntent = intent;
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            this.deleteIntent = intent;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mActions.add(new Action(icon, title, intent));
            return this;
        }

        public Builder setNumber(int number) {
            this.number = number;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Notification build() {
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                    CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                    manager.createNotificationChannel(new NotificationChannel(
                            DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
                }
                b = new Notification.Builder(context, DEFAULT_CHANNEL_ID);
            } else {
                b = new Notification.Builder(context);
            }
            b.setAutoCancel(autoCancel)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(deleteIntent)
                    .setPriority(priority)
                    .setNumber(number);
            if (mActions != null) {
                for (Action action : mActions) {
                    b.addAction(action.icon, action.title, action.actionIntent);
                }
            }
            if (style != null) {
                b.setStyle(style.toFramework());
            }
            return b.build();
        }
    }

    public abstract static class Style {
        CharSequence bigContentTitle;

        abstract Notification.Style toFramework();
    }

    public static class InboxStyle extends Style {
        private final List<CharSequence> lines = new ArrayList<>();
        private CharSequence summaryText;

        public InboxStyle addLine(CharSequence line) {
            lines.add(line);
            return this;
        }

        public InboxStyle setBigContentTitle(CharSequence title) {
            bigContentTitle = title;
            return this;
        }

        public InboxStyle setSummaryText(CharSequence text) {
            summaryText = text;
            return this;
        }

        @Override
        Notification.Style toFramework() {
            Notification.InboxStyle s = new Notification.InboxStyle().setBigContentTitle(bigContentTitle);
            if (summaryText != null) {
                s.setSummaryText(summaryText);
            }
            for (CharSequence line : lines) {
                s.addLine(line);
            }
            return s;
        }
    }

    public static class BigTextStyle extends Style {
        private CharSequence bigText;

        public BigTextStyle setBigContentTitle(CharSequence title) {
            bigContentTitle = title;
            return this;
        }

        public BigTextStyle bigText(CharSequence text) {
            bigText = text;
            return this;
        }

        @Override
        Notification.Style toFramework() {
            return new Notification.BigTextStyle().setBigContentTitle(bigContentTitle).bigText(bigText);
        }
    }
}
