/*
 * Builds notifications from the app context and posts or cancels them by integer id with no tag.
 * showNotification makes sure the notification's channel exists before posting, so a notification
 * built with a new channel id still appears.
 */
package com.tencent.mtt.browser.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import com.tencent.mtt.ContextHolder;

public class NotificationHelper {
    private static final String DEFAULT_CHANNEL_ID = "default";

    /** Builds a notification; a null channelId takes the app's default channel. */
    public static Notification buildNotification(String channelId, int smallIcon, Bitmap largeIcon, CharSequence ticker,
            CharSequence title, CharSequence text, PendingIntent contentIntent, boolean ongoing, boolean onlyAlertOnce,
            Uri sound, PendingIntent deleteIntent, RemoteViews contentView, String group) {
        Context context = ContextHolder.getAppContext();
        // The default channel is not created here; showNotification creates whichever channel the
        // notification names when it is missing.
        return new Notification.Builder(context, channelId == null ? DEFAULT_CHANNEL_ID : channelId)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(onlyAlertOnce)
                .setSound(sound)
                .setDeleteIntent(deleteIntent)
                .setCustomContentView(contentView)
                .setGroup(group)
                .build();
    }

    public static void showNotification(Context context, Notification n, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so it keeps the name and importance it was first
        // created with.
        if (nm.getNotificationChannel(n.getChannelId()) == null) {
            nm.createNotificationChannel(new NotificationChannel(n.getChannelId(), "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Posted without a tag, so an id of 0 here does not collide with the heads-ups, which
        // carry a tag.
        nm.notify(id, n);
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
