/*
 * Checks NotificationManagerCompat once when start() runs, then keeps a receiver registered on the
 * given context for the system's block-state broadcast; nothing here unregisters it. Each further
 * call to start() registers another receiver, so the listener would then hear each block once per
 * call.
 */
package com.miverel.esafemepro.managers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Reports when the app's notifications are off: at start, then each time the user blocks them.
 */
public class NotificationsMonitor {

    /**
     * Called on the caller's thread from start(), and on the main thread from the receiver, since
     * it is registered without a handler.
     */
    public interface INotificationsMonitorListener {
        void onNotificationsOffDetected();
    }

    private final Context context;
    private final INotificationsMonitorListener listener;

    public NotificationsMonitor(Context context, INotificationsMonitorListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        // An already-off state has to be reported here: the broadcast only arrives on a later
        // change.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled())
            listener.onNotificationsOffDetected();

        // Sent by the system (Android 9 and later) to the app whose notifications are blocked or
        // unblocked.
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unblocking sends false and is ignored; a broadcast without the extra also reads
                // as false, so it reports nothing.
                if (intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false))
                    listener.onNotificationsOffDetected();
            }
        }, new IntentFilter(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
