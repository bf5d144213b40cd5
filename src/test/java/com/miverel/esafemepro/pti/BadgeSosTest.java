/*
 * Drives BadgeSos, whose ring is added as a window, with synthetic touches. It checks that only a
 * press held until the ring fills raises an SOS, while an early release or a cancel does not.
 * BroadcastSos is started first, so the badge's broadcast reaches the listener as Sos.BADGE. Time
 * moves only as the main looper is idled, and with frames paused the ring fills by that clock.
 */
package com.miverel.esafemepro.pti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BadgeSosTest {

    /**
     * Sends one event of the given action at point (10, 10) in the view, with zero times and no
     * meta state.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void holdingTheBadgeUntilTheRingIsFullSendsBadgeSos() {
        Application app = RuntimeEnvironment.getApplication();
        // Frames only as the clock is advanced, so the ring fills in real time.
        ShadowChoreographer.setPaused(true);
        List<Sos> heard = new ArrayList<>();
        BroadcastSos broadcastSos = new BroadcastSos(app);
        broadcastSos.addListener(heard::add);
        broadcastSos.start();

        BadgeSos badge = new BadgeSos(app, 130, 130, 7);
        badge.show(8, 8);
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The ring is the last view the window manager holds, the one show() has just added.
        View ring = wm.getViews().get(wm.getViews().size() - 1);

        // Released before the ring is full: nothing.
        touch(ring, MotionEvent.ACTION_DOWN);
        // 700 ms falls short of a full ring, while the 2 s hold at the end does fill it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(ring, MotionEvent.ACTION_UP);
        // Idling 2 s after the release shows that no delayed SOS fires from the early press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, heard.size());
        // A press the system cancels: nothing either.
        touch(ring, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(ring, MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, heard.size());

        touch(ring, MotionEvent.ACTION_DOWN);
        // Held for 2 s with no release, long enough for the ring to fill.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(Sos.BADGE), heard);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(BadgeSos.ACTION_BADGE_SOS, last.getAction());
        // The type travels as a serializable extra, the same value the listener heard.
        assertEquals(Sos.BADGE, last.getSerializableExtra("type"));

        // Removes the window and stops the receiver so neither outlives the test.
        badge.remove();
        broadcastSos.stop();
    }
}
