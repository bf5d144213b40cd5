/*
 * Keeps one GATT connection to a heart-rate band open and turns what it reports into listener
 * calls. start() first stops any previous run, then resets the alarm flags and opens a
 * GattConnection subscribed to heart-rate measurement and battery level. onValue routes each value
 * to onHeartRate or onBatteryLevel, whose flags report each alarm once when it begins. The first
 * disconnect schedules the lost and timeout runnables on a main-looper handler, and a reconnect or
 * stop() clears them. Listeners are always called on a snapshot from copy(), so the list lock is
 * never held while they run.
 */
package com.miverel.pti.polaroh1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miverel.pti.ble.GattConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Polar OH1 (or Verity Sense) heart rate band, read through the standard Bluetooth heart rate and
 * battery services. Stress is a heart rate reaching the SOS threshold, cardiac arrest a heart rate
 * under the cardiac arrest threshold; each is reported once, until the heart rate comes back.
 * A battery level at or under GattConnection.LOW_BATTERY_LEVEL is reported once, until it rises.
 */
public class PolarOH1Monitor {
    private static final String TAG = PolarOH1Monitor.class.getSimpleName();

    private final Context context;
    private final List<PolarOH1Listener> listeners = new ArrayList<PolarOH1Listener>();
    /**
     * Posts to the main looper, so lost and lostTimeout always run on the main thread. Each
     * removeCallbacksAndMessages(null) call here clears both of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GattConnection connection;
    private int sosThreshold;
    private int cardiacArrestThreshold;
    /**
     * These flags record whether an alarm is already raised. Each one is recomputed from every
     * reading, so it re-arms as soon as a reading leaves the alarm range.
     */
    private boolean stress;
    private boolean cardiacArrest;
    private boolean batteryLow;

    private final Runnable lost = () -> {
        Log.i(TAG, "Lost");
        for (PolarOH1Listener listener : copy())
            listener.onPolarOH1Lost();
    };

    private final Runnable lostTimeout = () -> {
        Log.i(TAG, "Connection lost timeout");
        for (PolarOH1Listener listener : copy())
            listener.onPolarOH1ConnectionLostTimeout();
    };

    public PolarOH1Monitor(Context context) {
        this.context = context;
    }

    public final void addListener(PolarOH1Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Connects to the band, and keeps it connected until stop(). A new start replaces the running
     * one.
     *
     * @param address                Bluetooth address of the band
     * @param sosThreshold           heart rate (beats per minute) from which stress is reported
     * @param cardiacArrestThreshold heart rate under which a cardiac arrest is reported
     * @param lossMs                 time after a link loss before onPolarOH1ConnectionLostTimeout
     * @param intervalMs             time between connection attempts, and after a link loss before
     *                               onPolarOH1Lost
     */
    public void start(String address, int sosThreshold, int cardiacArrestThreshold, int lossMs, int intervalMs) {
        // Closes the previous connection and drops its pending lost and timeout callbacks before
        // the fields are overwritten, so nothing from the old run fires during the new one.
        stop();
        Log.i(TAG, "Start " + address);
        this.sosThreshold = sosThreshold;
        this.cardiacArrestThreshold = cardiacArrestThreshold;
        // Cleared so that a condition already present at the first reading of this run is reported
        // again.
        stress = false;
        cardiacArrest = false;
        batteryLow = false;
        connection = new GattConnection(context, address, intervalMs, new GattConnection.Listener() {

            @Override
            public void onConnected() {
                // Cancels both pending runnables. With intervalMs 10000 and lossMs 60000, a
                // reconnect after 20 s leaves onPolarOH1Lost already fired but stops
                // onPolarOH1ConnectionLostTimeout.
                handler.removeCallbacksAndMessages(null);
                for (PolarOH1Listener listener : copy())
                    listener.onPolarOH1Connected();
            }

            @Override
            public void onDisconnected(int attempts) {
                // Only the call with attempts equal to 1 schedules the timers and reports the
                // drop. Later calls therefore neither restart the delays nor repeat
                // onPolarOH1Disconnected.
                if (attempts != 1)
                    return;
                handler.postDelayed(lost, intervalMs);
                handler.postDelayed(lostTimeout, lossMs);
                for (PolarOH1Listener listener : copy())
                    listener.onPolarOH1Disconnected();
            }

            @Override
            public void onValue(UUID characteristic, byte[] value) {
                // The battery branch needs a non-empty value. Its first byte is masked with 0xFF,
                // so a stored -56 reads as level 200 rather than a negative number.
                if (GattConnection.HEART_RATE_MEASUREMENT.equals(characteristic))
                    onHeartRate(GattConnection.heartRate(value));
                else if (GattConnection.BATTERY_LEVEL.equals(characteristic) && value != null && value.length > 0)
                    onBatteryLevel(value[0] & 0xFF);
            }
        }, new UUID[]{GattConnection.HEART_RATE_SERVICE, GattConnection.HEART_RATE_MEASUREMENT},
                new UUID[]{GattConnection.BATTERY_SERVICE, GattConnection.BATTERY_LEVEL});
        // Opened only after every field above is set, since its callbacks read them.
        connection.open();
    }

    /**
     * When no connection is open, stop() leaves the connection alone but still clears the handler,
     * so pending lost or timeout calls never fire after stop().
     */
    public void stop() {
        if (connection != null) {
            Log.i(TAG, "Stop");
            connection.close();
            connection = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    private void onHeartRate(int heartRate) {
        // A negative result from GattConnection.heartRate is skipped, and neither flag changes.
        if (heartRate < 0)
            return;
        // Example with sosThreshold 140: readings 150, 160, 130 and 145 report stress at 150 and
        // at 145 only. At 160 the flag is already set, and 130 clears it.
        if (heartRate >= sosThreshold && !stress) {
            Log.i(TAG, "Stress, heart rate " + heartRate);
            for (PolarOH1Listener listener : copy())
                listener.onStressDetected();
        }
        stress = heartRate >= sosThreshold;
        // Example with cardiacArrestThreshold 30: a reading of 0 reports once. Further low
        // readings stay silent until one of 30 or more re-arms the flag.
        if (heartRate < cardiacArrestThreshold && !cardiacArrest) {
            Log.i(TAG, "Cardiac arrest, heart rate " + heartRate);
            for (PolarOH1Listener listener : copy())
                listener.onCardiacArrestDetected();
        }
        cardiacArrest = heartRate < cardiacArrestThreshold;
    }

    private void onBatteryLevel(int level) {
        // The comparison is inclusive, so a level equal to LOW_BATTERY_LEVEL already counts as
        // low.
        boolean low = level <= GattConnection.LOW_BATTERY_LEVEL;
        if (low && !batteryLow) {
            for (PolarOH1Listener listener : copy())
                listener.onPolarOH1BatteryLow();
        }
        batteryLow = low;
    }

    /**
     * Returns a snapshot taken under the lock. Listeners can then be added while a dispatch loop
     * runs, and no callback runs with the lock held.
     */
    private List<PolarOH1Listener> copy() {
        synchronized (listeners) {
            return new ArrayList<PolarOH1Listener>(listeners);
        }
    }
}
