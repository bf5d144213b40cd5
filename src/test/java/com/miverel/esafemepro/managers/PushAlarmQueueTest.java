package com.miverel.esafemepro.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAlarmQueueTest {

    @Test
    public void theRepeatingCheckStopsOnceTheQueueIsEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PushAlarmQueue queue = new PushAlarmQueue(context);
        Bundle bundle = new Bundle();
        bundle.putString("title", "Evacuate");
        queue.add(bundle);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        queue.remove();

        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
