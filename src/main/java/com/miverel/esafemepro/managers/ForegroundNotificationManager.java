/*
 * One shared instance keeps the displayed state in fields and rebuilds the whole notification from
 * them on every change. start must come first. Until then, and again after stop, the setters
 * change only the fields and post nothing; the next start shows the state they left. All public
 * methods are synchronized, so changes from different threads are applied one at a time.
 */
package com.miverel.esafemepro.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.miverel.esafemepro.R;

/**
 * The notification that keeps the service in the foreground. It shows the protection state (on,
 * off, or alarm in progress) as its title, and the indoor/outdoor state and a low battery as its
 * text. Each change updates it; during an alarm each alarmOn() alerts again.
 */
public class ForegroundNotificationManager {

    private static final String CHANNEL_ID = "foreground";
    private static final String CHANNEL_ALARM_ID = "alarm";

    private static ForegroundNotificationManager instance;

    /**
     * Set by start and cleared by stop. update() checks it before build(), which needs it.
     */
    private Service service;
    private int id;
    private boolean ptiOn = false;
    private boolean alarm = false;
    private boolean batteryLow = false;
    /**
     * String resource of the indoor/outdoor state shown, 0 for none.
     */
    private int location = 0;

    public static synchronized ForegroundNotificationManager getInstance() {
        if (instance == null)
            instance = new ForegroundNotificationManager();
        return instance;
    }

    /**
     * Calling start again with another service or id sends all later updates to them.
     */
    public synchronized void start(Service service, int id) {
        this.service = service;
        this.id = id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            // Low importance for the status and high for alarms. Creating a channel that already
            // exists on a later start keeps its importance.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.notification_channel_status), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ALARM_ID, service.getString(R.string.notification_channel_alarm), NotificationManager.IMPORTANCE_HIGH));
        }
        service.startForeground(id, build());
    }

    public synchronized void stop() {
        if (service != null) {
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
            service = null;
        }
    }

    public synchronized void indoor() {
        location = R.string.notification_indoor;
        update();
    }

    public synchronized void outdoor() {
        location = R.string.notification_outdoor;
        update();
    }

    public synchronized void unknown() {
        location = R.string.notification_indoor_outdoor_unknown;
        update();
    }

    /**
     * Hides the indoor/outdoor state.
     */
    public synchronized void clear() {
        location = 0;
        update();
    }

    public synchronized void batteryLow() {
        batteryLow = true;
        update();
    }

    /**
     * Power connected: the battery is no longer shown as low.
     */
    public synchronized void powerOn() {
        batteryLow = false;
        update();
    }

    public synchronized void ptiOn() {
        ptiOn = true;
        update();
    }

    public synchronized void ptiOff() {
        ptiOn = false;
        update();
    }

    public synchronized void alarmOn() {
        alarm = true;
        update();
    }

    public synchronized void alarmOff() {
        alarm = false;
        update();
    }

    private void update() {
        if (service != null) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
            // Uses the same id as startForeground, so the foreground notification is replaced
            // instead of a second one being added.
            manager.notify(id, build());
        }
    }

    private android.app.Notification build() {
        String text = location != 0 ? service.getString(location) : "";
        // Example: outdoor with a low battery gives "<outdoor> - <battery low>". A low battery
        // alone gives the battery text with no separator.
        if (batteryLow)
            text = (text.isEmpty() ? "" : text + " - ") + service.getString(R.string.notification_battery_low);
        // The title shows the alarm whenever there is one, whatever ptiOn holds. An alarm also
        // moves the notification to the high-importance channel, which from Android 8 decides how
        // it alerts; the priority set below matters only on older versions.
        return new NotificationCompat.Builder(service, alarm ? CHANNEL_ALARM_ID : CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_miverel)
                .setContentTitle(service.getString(alarm ? R.string.notification_alarm : (ptiOn ? R.string.notification_pti_on : R.string.notification_pti_off)))
                .setContentText(text)
                .setOngoing(true)
                .setPriority(alarm ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
