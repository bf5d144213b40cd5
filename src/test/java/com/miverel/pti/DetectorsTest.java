/*
 * Robolectric tests that drive each detector, the battery monitor and the tracker, record every
 * listener callback as a string in events, and then assert how many came or in what order. The
 * motion-based detectors get accelerometer samples from Phone, which also moves the paused
 * main-looper clock. Screen and battery states arrive as broadcasts, which are delivered when the
 * main looper is idled. The tracker is driven by idling the looper for whole seconds. The tilt
 * test alone also sleeps in real time.
 */
package com.miverel.pti;

import android.app.Application;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.miverel.esafemepro.models.ScalesParameters;
import com.miverel.pti.battery.BatteryListener;
import com.miverel.pti.battery.BatteryMonitor;
import com.miverel.pti.immobility.ImmobilityDetector;
import com.miverel.pti.motion.MotionDetector;
import com.miverel.pti.screensos.ScreenSosDetector;
import com.miverel.pti.shakesos.ShakeSosDetector;
import com.miverel.pti.shakesos.ShakeSosListener;
import com.miverel.pti.shakesos.ShakeSosSettings;
import com.miverel.pti.tiltfall.TiltFallDetector;
import com.miverel.pti.tracker.Tracker;
import com.miverel.pti.tracker.TrackerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {

    /**
     * Earth's gravity in m/s², the size Phone gives to the reading of a phone at rest.
     */
    private static final float G = SensorManager.GRAVITY_EARTH;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends a string here. JUnit builds a new instance for each test method, so
     * every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void immobilityFiresAfterItsTimeoutOfStillnessAndNotWhileMoving() {
        Phone phone = new Phone();
        ImmobilityDetector detector = new ImmobilityDetector(app);
        detector.addListener(() -> events.add("immobility"));
        // Started twice. The single event asserted below shows that the repeated start does not
        // make the detector fire twice.
        detector.start(1, 1);
        detector.start(1, 1);

        // 70 s of walking is longer than the 61 s of stillness that does fire below, so no event
        // here shows that movement keeps the detector from firing.
        phone.walk(70000);
        assertEquals(0, events.size());
        // Gravity on y with 0.05 m/s² of noise per axis: the phone held upright and still.
        phone.still(61000, 0, G, 0);
        assertEquals(1, events.size());
    }

    @Test
    public void tiltFiresAfterItLastsItsDuration() throws InterruptedException {
        Phone phone = new Phone();
        TiltFallDetector detector = new TiltFallDetector(app);
        detector.addListener(() -> events.add("tilt"));
        detector.start(45, 1);

        // Upright for 3 s, with gravity on y, gives no event.
        phone.still(3000, 0, G, 0);
        assertEquals(0, events.size());
        // The tilt is timed by the wall clock, which the test clock does not move
        long start = System.currentTimeMillis();
        // Each pass feeds 5 samples with gravity on z, the phone laid flat, then sleeps 20 ms of
        // real time. The loop gives up after 5 s of wall clock, and the count check below then
        // fails.
        while (events.isEmpty() && System.currentTimeMillis() - start < 5000) {
            phone.still(100, 0, 0, G);
            Thread.sleep(20);
        }
        assertEquals(1, events.size());
        // The event must not come before 1 s of real time has passed since the phone was laid
        // flat.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void shakingRaisesTheShakeSosAndWalkingDoesNot() {
        Phone phone = new Phone();
        ShakeSosDetector detector = new ShakeSosDetector(app);
        detector.addListener(new ShakeSosListener() {
            @Override
            public void onShakeSosDetected() {
                events.add("shake");
            }

            @Override
            public void onShakeSosLog(String str) {
            }
        });
        // As PtiController fills them, for a configured threshold of 15
        ShakeSosSettings settings = new ShakeSosSettings();
        settings.setNbPeaks(3);
        settings.setHighLevel((float) ScalesParameters.getInstance(app).getEnergyShakeSosThreshold(15 - 10));
        settings.setMinPeakDistance(100);
        settings.setMaxPeakDistance(300);
        detector.start(settings);

        // Walking has peaks of its own, a 6 m/s² jolt every 500 ms, yet it must raise nothing.
        phone.walk(5000);
        assertEquals(0, events.size());
        // x swings between +15 and -15 m/s² four times a second, so positive peaks come 250 ms
        // apart and peaks of either sign come 125 ms apart.
        phone.shake(1000);
        assertEquals(1, events.size());
    }

    @Test
    public void screenSwitchedTheCountWithinTheTimeoutRaisesTheScreenSos() {
        ScreenSosDetector detector = new ScreenSosDetector(app);
        detector.addListener(() -> events.add("screen"));
        // Started twice, as in the immobility test, and still only one event is expected from the
        // switches below.
        detector.start(3, 2000);
        detector.start(3, 2000);

        // Switches come at 0, 1000 and 2000 ms on the test clock, three within the 2000 given to
        // start, so the third one raises the event.
        screen(Intent.ACTION_SCREEN_OFF, 1000);
        screen(Intent.ACTION_SCREEN_ON, 1000);
        assertEquals(0, events.size());
        screen(Intent.ACTION_SCREEN_OFF, 2500);
        assertEquals(1, events.size());
        // Slower than the timeout, the count starts over
        screen(Intent.ACTION_SCREEN_ON, 2500);
        screen(Intent.ACTION_SCREEN_OFF, 2500);
        screen(Intent.ACTION_SCREEN_ON, 2500);
        assertEquals(1, events.size());
        // Stopped twice: the test only needs the second stop not to throw.
        detector.stop();
        detector.stop();
    }

    @Test
    public void movementAboveTheLevelRaisesTheMotionEvent() {
        Phone phone = new Phone();
        MotionDetector detector = new MotionDetector(app);
        detector.addListener(() -> events.add("motion"));
        detector.start(0.3F);

        phone.still(3000, 0, G, 0);
        assertEquals(0, events.size());
        // Only 500 ms of walking. Its first sample, at t = 0, carries the 6 m/s² jolt, and the
        // loop ends at 480 ms, before a second jolt.
        phone.walk(500);
        assertEquals(1, events.size());
    }

    @Test
    public void batteryMonitorReportsTheBatteryBroadcasts() {
        // Sent before start and sticky, so this state, plugged into AC at level 50, is what the
        // monitor sees on starting. isPlugged being true right after start shows it.
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_AC, 50));
        BatteryMonitor monitor = new BatteryMonitor(app);
        monitor.addListener(new BatteryListener() {
            @Override
            public void onBatteryChanged(int level) {
                events.add("level " + level);
            }

            @Override
            public void onBatteryLow() {
                events.add("low");
            }

            @Override
            public void onBatteryFull() {
                events.add("full");
            }

            @Override
            public void onPowerConnected() {
                events.add("plugged");
            }

            @Override
            public void onPowerDisconnected() {
                events.add("unplugged");
            }
        });
        assertTrue(monitor.start(20));
        assertTrue(monitor.isPlugged());

        // A plugged value of 0 means running on battery. The monitor gets each broadcast only once
        // the main looper is idled.
        app.sendStickyBroadcast(battery(0, 15));
        ShadowLooper.idleMainLooper();
        assertEquals(false, monitor.isPlugged());
        app.sendStickyBroadcast(battery(BatteryManager.BATTERY_PLUGGED_USB, 100));
        ShadowLooper.idleMainLooper();
        // Each broadcast reports its level first, then the plug change, then low or full. Level 15
        // is under the 20 passed to start and brings low; level 100 brings full.
        assertEquals(Arrays.asList("level 50", "plugged", "level 15", "unplugged", "low", "level 100", "plugged", "full"), events);
    }

    @Test
    public void trackerFiresAtItsIntervalAndEndsAfterItsCount() {
        TrackerListener listener = new TrackerListener() {
            @Override
            public void onTrackDetected() {
                events.add("track");
            }

            @Override
            public void onTrackEnded() {
                events.add("ended");
            }
        };
        Tracker tracker = new Tracker();
        tracker.addListener(listener);
        assertTrue(tracker.start(60));
        // After 61 s at an interval of 60, two tracks are expected, and none more in the 120 s
        // after stop.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        tracker.stop();
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("track", "track"), events);
        // An interval set to zero stops the running track
        events.clear();
        assertTrue(tracker.start(60));
        // start(0) returns false and ends the track begun just before. Only one track is expected,
        // none of the ticks that 120 s at an interval of 60 would hold.
        assertFalse(tracker.start(0));
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("track"), events);

        events.clear();
        Tracker limited = new Tracker();
        limited.addListener(listener);
        // Interval 10 and count 3: one track after 11 s, then by 71 s three tracks and the end
        // event.
        assertTrue(limited.startForALimitedTime(10, 3));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("track"), events);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("track", "track", "track", "ended"), events);
    }

    /**
     * Sends the screen broadcast, then idles the main looper so the receiver runs at the current
     * test time and the clock moves thenMs before the next switch.
     */
    private void screen(String action, long thenMs) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper(thenMs, TimeUnit.MILLISECONDS);
    }

    /**
     * A battery broadcast that carries only the plug source and the level; a plugged value of 0
     * stands for running on battery.
     */
    private static Intent battery(int plugged, int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level);
    }
}
