/*
 * Posts one notification per polled item on the item's channel; tapping it opens MainActivity with
 * the item's path. clearAll removes every notification the app posted.
 */
package com.ixnelia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The app's notifications, one per item id.
 */
final class Notifier {

    private Notifier() {}

    static void show(final Context ctx, final long id, final String channel, final String title,
                     final String text, final String path) {
        final Intent open = new Intent(ctx, MainActivity.class)
                .putExtra(MainActivity.EXTRA_PATH, path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id as request code keeps each item's path in its own PendingIntent.
        final PendingIntent tap = PendingIntent.getActivity(ctx, (int) id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Channels exist only from API 26, as in App.createChannels.
        final Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channel) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.splash_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(tap)
                .setAutoCancel(true);
        ctx.getSystemService(NotificationManager.class).notify((int) id, b.build());
    }

    static void clearAll(final Context ctx) {
        ctx.getSystemService(NotificationManager.class).cancelAll();
    }
}
