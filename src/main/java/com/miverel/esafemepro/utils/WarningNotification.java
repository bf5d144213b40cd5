/*
 * Posts the warning under one fixed notification id. On Android 8 and later it first creates the
 * high-importance channel. It then builds one PendingIntent to the menu activity, used both for a
 * tap and for the full-screen launch.
 */
package com.miverel.esafemepro.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.activities.MenuActivity;
import com.miverel.esafemepro.app.Constant;

/**
 * An urgent warning: a high-priority notification whose full-screen intent brings the menu,
 * where the matching dialog is shown, to the front even on a locked screen.
 */
public class WarningNotification {

    private static final String CHANNEL_ID = "warning";

    public void showNotificationWithFullScreenIntent(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so calling
            // this on every warning is allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_warning), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, MenuActivity.class);
        // NEW_TASK is needed when context is a service or application context rather than an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
        // required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_miverel)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true);
        // The same id every time, so a second warning replaces the first instead of stacking.
        manager.notify(Constant.NOTIFY_WARNING_ID, builder.build());
    }
}
