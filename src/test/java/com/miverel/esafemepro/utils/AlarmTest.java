/*
 * Registers two Alarm instances on the same action with Robolectric's shadow AlarmManager. It
 * fires only the repeating alarm by hand, then checks that only its callback ran, that it
 * scheduled its next firing, and that cancelling both leaves nothing scheduled.
 */
package com.miverel.esafemepro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Test
    public void repeatingAlarmIsReArmedAndOnlyItsOwnInstanceHearsIt() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // calls[0] counts the repeating alarm's callbacks and calls[1] counts the other's.
        int[] calls = new int[2];
        Alarm repeating = new Alarm((context, intent) -> calls[0]++);
        Alarm other = new Alarm((context, intent) -> calls[1]++);

        other.start(app, 60000L, "com.miverel.esafemepro.ALARM_TEST");
        // A delay of 0 puts the first trigger at the current elapsed time, ahead of the other
        // alarm's +60000 ms, so peekNextScheduledAlarm returns this one.
        repeating.startRepeating(app, 0L, 5000L, "com.miverel.esafemepro.ALARM_TEST");
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime(), first.getTriggerAtMs());
        alarms.fireAlarm(first);
        // Firing delivers a broadcast, and the idle runs its receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        // Re-armed once, 5 s on, next to the other instance's alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The clock has not moved, so now + 5000 comes before the other alarm's now + 60000 and is
        // the next one.
        assertEquals(SystemClock.elapsedRealtime() + 5000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        repeating.cancel(app);
        other.cancel(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
