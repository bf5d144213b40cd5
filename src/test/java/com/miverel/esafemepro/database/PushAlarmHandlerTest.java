/*
 * Runs PushAlarmHandler's save, load, acknowledge and delete calls against the real store. It
 * checks both the results and the order of the answers. The test class is itself the listener of a
 * PushAlarmHandlerReceiver bound to the main looper: each callback stores its payload and appends
 * its own name to answers. await() drives the main looper until the expected names have arrived,
 * then compares and clears them. Calls are issued back to back without waiting in between, so each
 * test also relies on answers coming back in call order.
 */
package com.miverel.esafemepro.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.miverel.esafemepro.models.PushAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAlarmHandlerTest implements PushAlarmHandlerReceiver.Receiver {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callback names in the order they arrived. Each await() empties it, so the next await sees
     * only new answers.
     */
    private final List<String> answers = new ArrayList<>();
    private PushAlarmHandlerReceiver receiver;
    private PushAlarm loaded;
    private ArrayList<PushAlarm> loadedAll;

    @Before
    public void setUp() {
        // The receiver posts its callbacks to the main looper, which under Robolectric only runs
        // when await() idles it.
        receiver = new PushAlarmHandlerReceiver(new Handler(Looper.getMainLooper()));
        receiver.setListener(this);
    }

    @Test
    public void aSavedAlarmIsLoadedBackWhole() {
        PushAlarm alarm = new PushAlarm();
        alarm.setTitleText("Evacuate");
        alarm.setTitleColor(0xFF112233);
        alarm.setTitleSize(20.5f);
        alarm.setMessageText("Leave building B");
        alarm.setButtonNackText("No");
        alarm.setDuration(30);
        alarm.setSound(7);
        alarm.setVibrator(true);
        alarm.setFlashScreen(true);
        alarm.setMetadata("{\"PushId\":\"42\"}");
        alarm.setIndoor(true);
        alarm.setDate(1700000000000L);
        alarm.setIdentification(2023111412000000L);
        PushAlarmHandler.savePushAlarm(context, alarm, receiver);
        PushAlarmHandler.loadPushAlarm(context, receiver);
        await("saved", "loaded");

        assertNotNull(loaded);
        assertTrue(loaded.getId() > 0);
        // The store assigns the id, so it is copied from the loaded alarm before comparing. Every
        // other field must survive the round trip unchanged.
        alarm.setId(loaded.getId());
        // Comparing marshalled parcels checks every field writeToParcel writes, without a
        // field-by-field equals. That includes the colour, the float size, the flags, the
        // metadata, the date and the identification.
        assertArrayEquals(marshal(alarm), marshal(loaded));
    }

    @Test
    public void anAcknowledgedAlarmIsNoLongerPendingButStaysInTheHistory() {
        PushAlarmHandler.savePushAlarm(context, new PushAlarm(), receiver);
        PushAlarmHandler.loadPushAlarm(context, receiver);
        await("saved", "loaded");
        PushAlarmHandler.ackPushAlarm(context, loaded.getId(), receiver);
        PushAlarmHandler.loadPushAlarm(context, receiver);
        PushAlarmHandler.loadPushAlarms(context, receiver);
        await("ack", "loaded", "loadedAll");

        // Once acknowledged, the alarm is no longer returned as the pending one (null), yet the
        // full list still holds it. The size of 1 relies on the store holding only the alarm saved
        // in this test.
        assertNull(loaded);
        assertEquals(1, loadedAll.size());
    }

    @Test
    public void deletingEmptiesTheStore() {
        PushAlarmHandler.savePushAlarm(context, new PushAlarm(), receiver);
        PushAlarmHandler.savePushAlarm(context, new PushAlarm(), receiver);
        PushAlarmHandler.deletePushAlarms(context, receiver);
        PushAlarmHandler.loadPushAlarms(context, receiver);
        await("saved", "saved", "deleted", "loadedAll");

        assertTrue(loadedAll.isEmpty());
    }

    @Test
    public void acknowledgingAnUnknownIdAnswersAnError() {
        // Nothing is saved in this test, so id 99 matches no alarm and the only answer is the
        // error callback.
        PushAlarmHandler.ackPushAlarm(context, 99, receiver);
        await("error");
    }

    private void await(String... expected) {
        long end = System.currentTimeMillis() + 5000;
        // Loops until as many answers as expected have arrived or 5 s have passed. On timeout it
        // falls through, and the assertion then fails showing what did arrive instead of hanging.
        // Each pass idles the main looper so posted callbacks run, then sleeps 5 ms to give work
        // elsewhere time to finish.
        while (answers.size() < expected.length && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        // Checks both the names and their order, so an extra, missing or out-of-order answer fails
        // here.
        assertEquals(List.of(expected), answers);
        answers.clear();
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] marshal(PushAlarm alarm) {
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        // The bytes are taken before recycle() hands the parcel back to the pool.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    @Override
    public void onPushAlarmLoaded(PushAlarm pushAlarm) {
        loaded = pushAlarm;
        answers.add("loaded");
    }

    @Override
    public void onPushAlarmsLoaded(ArrayList<PushAlarm> pushAlarms) {
        loadedAll = pushAlarms;
        answers.add("loadedAll");
    }

    @Override
    public void onPushAlarmsDeleted() {
        answers.add("deleted");
    }

    @Override
    public void onPushAlarmSaved() {
        answers.add("saved");
    }

    @Override
    public void onPushAlarmAck() {
        answers.add("ack");
    }

    @Override
    public void onPushAlarmError() {
        answers.add("error");
    }
}
