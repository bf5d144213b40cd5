/*
 * Feeds made-up accelerometer readings, one every 20 ms, to whatever listens through the shadowed
 * SensorManager. It moves the paused main looper forward before each reading, so timers and event
 * timestamps keep pace. Each motion helper builds samples for the given milliseconds, and fall
 * chains several still phases.
 */
package com.miverel.pti;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the phone's accelerometer at 50 Hz, in m/s², with the clock moving along.
 */
public final class Phone {
    private static final int PERIOD_MS = 20;
    private static final float G = SensorManager.GRAVITY_EARTH;

    private final ShadowSensorManager sensors;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Seeded with 1, so the noise, and with it every test that uses it, comes out the same on each
     * run.
     */
    private final Random noise = new Random(1);

    public Phone() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(sensorManager);
        sensors.addSensor(accelerometer);
    }

    void sample(double x, double y, double z) {
        // The looper moves 20 ms before each event, so timed callbacks run between samples and the
        // timestamp is taken from the advanced clock.
        ShadowLooper.idleMainLooper(PERIOD_MS, TimeUnit.MILLISECONDS);
        float[] values = {(float) x, (float) y, (float) z};
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Held still: gravity along (x, y, z), with a little sensor noise */
    public void still(int ms, double x, double y, double z) {
        // A duration that is not a multiple of 20 rounds up: 3010 ms gives 151 samples.
        for (int t = 0; t < ms; t += PERIOD_MS)
            sample(x + noise.nextGaussian() * 0.05, y + noise.nextGaussian() * 0.05, z + noise.nextGaussian() * 0.05);
    }

    /** Carried upright in a pocket by someone walking two steps a second, each heel strike a jolt */
    public void walk(int ms) {
        for (int t = 0; t < ms; t += PERIOD_MS) {
            // The step phase runs at 2 Hz, one full cycle every 500 ms, and x sways at half that
            // rate.
            double step = 2 * Math.PI * 2 * t / 1000.0;
            // t moves by 20 and 500 = 25 × 20, so a jolt lands exactly at t = 0, 500, 1000 and so
            // on: two a second.
            double jolt = t % 500 == 0 ? 6 : 0;
            sample(Math.sin(step / 2), G + 3 * Math.sin(step) + jolt, 1.5 * Math.cos(step) - jolt / 2);
        }
    }

    /** Shaken four times a second along x, at 1.5 g */
    public void shake(int ms) {
        for (int t = 0; t < ms; t += PERIOD_MS)
            sample(15 * Math.sin(2 * Math.PI * 4 * t / 1000.0), G, 0);
    }

    /** Upright, then 200 ms of free fall, a 100 ms impact, and lying flat still */
    public void fall(int lyingMs) {
        still(3000, 0, G, 0);
        still(200, 0.3, 0.3, 0.3);
        still(100, 20, 15, 30);
        still(lyingMs, 0, 0, G);
    }
}
