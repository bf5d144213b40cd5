/*
 * Each instance registers a runtime receiver for the given action and a broadcast PendingIntent
 * that carries the instance's id as both request code and extra. It then sets an elapsed-realtime
 * wakeup alarm. When the broadcast arrives, onAlarm either re-arms for the next period or tears
 * everything down, and then runs the callback outside the lock. schedule(), cancel() and the alarm
 * path share pendingIntent, receiver and period under the instance's monitor, so a new start
 * replaces the previous one.
 */
package com.miverel.esafemepro.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calls back after a delay, once or repeatedly, through AlarmManager, so the call also comes
 * while the device sleeps. Each instance has its own receiver and PendingIntent, so instances
 * sharing an action do not hear each other. Repeats are re-armed as exact one-shot alarms after
 * each call, since AlarmManager stretches inexact repeats shorter than a minute.
 */
public class Alarm {

    private static final String EXTRA_ID = "com.miverel.esafemepro.extra.ALARM_ID";
    /**
     * Static and atomic, so ids stay unique across instances and threads. The first id is 1, which
     * leaves 0, the default of getIntExtra, for broadcasts without the extra.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public interface AlarmReceiverCallback {
        void onAlarmReceived(Context context, Intent intent);
    }

    private final AlarmReceiverCallback callback;
    private final int id = nextId.getAndIncrement();
    private Context appContext = null;
    private BroadcastReceiver receiver = null;
    private PendingIntent pendingIntent = null;
    private long period = 0;

    public Alarm(AlarmReceiverCallback callback) {
        this.callback = callback;
    }

    /**
     * One call after delay ms.
     */
    public void start(Context context, long delay, String action) {
        schedule(context, delay, 0, action);
    }

    /**
     * A call after first ms, then every period ms until cancel().
     */
    public void startRepeating(Context context, long first, long period, String action) {
        schedule(context, first, period, action);
    }

    /**
     * Does nothing when nothing is scheduled, so schedule() can call it every time.
     */
    public synchronized void cancel(Context context) {
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            pendingIntent = null;
        }
        if (receiver != null) {
            appContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private synchronized void schedule(Context context, long delay, long period, String action) {
        // Clears any earlier schedule first, so a restart never leaves a second receiver
        // registered or an old alarm pending.
        cancel(context);
        this.appContext = context.getApplicationContext();
        this.period = period;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every instance registered for the same action receives the broadcast. The id
                // extra selects the instance it was meant for.
                if (intent.getIntExtra(EXTRA_ID, 0) == id) {
                    onAlarm(context, intent);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, new IntentFilter(action));
        }
        Intent intent = new Intent(action);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(EXTRA_ID, id);
        // Extras are not compared when PendingIntents are matched, so request code id keeps
        // different instances apart. FLAG_IMMUTABLE supplies the mutability flag that Android 12
        // requires.
        pendingIntent = PendingIntent.getBroadcast(appContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setAlarm(delay);
    }

    private void setAlarm(long delay) {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, which
        // matches the ELAPSED_REALTIME_WAKEUP type.
        long triggerAt = SystemClock.elapsedRealtime() + delay;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            // Exact alarms need a permission from Android 12 on.
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        } else {
            // The AllowWhileIdle variant lets the alarm fire in Doze, though the system limits how
            // often such alarms may fire.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        }
    }

    private void onAlarm(Context context, Intent intent) {
        synchronized (this) {
            // A cancel() that took the lock after the broadcast was sent leaves pendingIntent
            // null, so the late broadcast is dropped.
            if (pendingIntent == null) {
                return;
            }
            if (period > 0) {
                // Re-arms from now. With period 5000 and a call at t, the next call comes at about
                // t + 5000, so delivery delays add up over time.
                setAlarm(period);
            } else {
                // A one-shot alarm is done: its receiver goes.
                cancel(context);
            }
        }
        // Runs after the lock is released, so a slow callback does not block schedule() or
        // cancel() on other threads.
        callback.onAlarmReceived(context, intent);
    }
}
