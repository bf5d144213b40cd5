/*
 * Checks that ForegroundNotificationManager keeps a single foreground notification, id 1, whose
 * title and text follow the latest state calls. Protection or alarm shows in the title, and indoor
 * or outdoor plus battery state shows in the text.
 */
package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundNotificationManagerTest {

    /**
     * A bare service is enough for Robolectric to create one that the manager can put in the
     * foreground. It is never bound.
     */
    public static class ForegroundService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private static Notification shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1);
    }

    private static String title() {
        return shown().extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text() {
        // String.valueOf turns a missing text into "null", so the empty-text check below fails if
        // the text is absent rather than empty.
        return String.valueOf(shown().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void showsTheStateLastSet() {
        Service service = Robolectric.setupService(ForegroundService.class);
        ForegroundNotificationManager fnm = ForegroundNotificationManager.getInstance();
        fnm.start(service, 1);
        // The notification posted under id 1 is the same one the service was put in the foreground
        // with.
        assertEquals(shown(), shadowOf(service).getLastForegroundNotification());

        fnm.ptiOn();
        fnm.indoor();
        assertEquals("Protection on", title());
        assertEquals("Indoor", text());

        fnm.outdoor();
        assertEquals("Outdoor", text());

        fnm.alarmOn();
        assertEquals("Alarm in progress", title());
        // The alarm replaces only the title; the location text stays.
        assertEquals("Outdoor", text());

        fnm.alarmOff();
        fnm.batteryLow();
        assertEquals("Protection on", title());
        // Once the alarm is off the title goes back to protection, and the battery state is
        // appended to the location text after " - ".
        assertEquals("Outdoor - Battery low", text());

        fnm.clear();
        fnm.powerOn();
        assertEquals("", text());
        fnm.stop();
    }
}
