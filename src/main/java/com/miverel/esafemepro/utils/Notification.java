/*
 * The constructor creates the low-importance status channel on API 26 and later and starts a
 * builder on it. The setters only change the builder, so their effect shows at the next start(),
 * which posts the builder's current state under the id. Instances that share an id replace each
 * other's notification.
 */
package com.miverel.esafemepro.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.miverel.esafemepro.R;

/**
 * A status notification under a fixed id (see Constant.NOTIFY_*). It is ongoing unless told
 * otherwise; start() shows or updates it, cancel() removes it.
 */
public class Notification {

    private static final String CHANNEL_ID = "status";

    private final Context context;
    private final int id;
    private final NotificationCompat.Builder builder;

    public Notification(Context context, int id) {
        this.context = context;
        this.id = id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_status), NotificationManager.IMPORTANCE_LOW);
            // Creating a channel that already exists does not add a second one, so every instance
            // can run this line.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // A small icon must be set before start(), because NotificationManager rejects a
        // notification without one.
        builder = new NotificationCompat.Builder(context, CHANNEL_ID).setOngoing(true);
    }

    public void setContentTitle(String title) {
        builder.setContentTitle(title);
    }

    public void setSmallIcon(int icon) {
        builder.setSmallIcon(icon);
    }

    public void setOngoing(boolean ongoing) {
        builder.setOngoing(ongoing);
    }

    public void setDeleteIntent(PendingIntent intent) {
        builder.setDeleteIntent(intent);
    }

    public void start() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    public void cancel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the posted notification; the builder keeps its settings for a later
        // start().
        manager.cancel(id);
    }
}
