/*
 * Reports a fall when all three raw accelerometer axes stay below a threshold for longer than a
 * set duration. It only registers itself on the Accelerometer it is given and never calls
 * startListen, so samples arrive only while that object is delivering them. checkForFreeFall keeps
 * the freeFall flag and its start time across samples, and a true result notifies every
 * IFallListener with the stored Context.
 */
package com.miverel.esafemepro.pti;

import android.content.Context;
import android.util.Log;

import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;

import java.util.ArrayList;
import java.util.List;

public class FreeFallDetector implements Accelerometer.IAccelerometerListener {

    private static final String TAG = FreeFallDetector.class.getSimpleName();

    /**
     * Defaults are a threshold of 3 and a duration of 400; setters on the object returned by
     * getParameters take effect on the next sample.
     */
    private FreeFallParameters mParameters = new FreeFallParameters();
    private final List<IFallListener> listeners = new ArrayList<>();
    private Accelerometer mAccelerometerManager;

    private Context context;
    private boolean freeFall = false;
    private long freeFallTime = 0;

    public FreeFallDetector(Context context, Accelerometer accelerometerManager) {
        this.context = context;
        this.mAccelerometerManager = accelerometerManager;
    }

    public final FreeFallParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    public final void addListener(IFallListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IFallListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        Log.i(TAG, "Start fall detection by freefall");

        if (mAccelerometerManager != null) {
            mAccelerometerManager.addListener(this);
        }
    }

    public void stop() {
        Log.i(TAG, "Stop fall detection by freefall");

        if (mAccelerometerManager != null) {
            mAccelerometerManager.removeListener(this);
        }
    }

    @Override
    public void onAccelerometerChanged(AccSample sample, AccSample filtered, AccSample gravity, AccSample dynamic) {
        onAccelerometerChanged(sample.getX(), sample.getY(), sample.getZ(), sample.getTimestamp());
    }

    public void onAccelerometerChanged(float x, float y, float z, long timestamp) {
        if (checkForFreeFall(x, y, z, timestamp)) {
            synchronized (listeners) {
                for (IFallListener listener : listeners)
                    listener.onFallDetected(context);
            }
        }
    }

    private boolean checkForFreeFall(float x, float y, float z, long timestamp) {
        // Each axis is tested on its own, not the vector length: with threshold 3, a sample of
        // (0.5, -1, 2) qualifies, while (0, 0, 3) does not.
        if ((Math.abs(x) < getParameters().getFreefallEnergyThreshold()) && (Math.abs(y) < getParameters().getFreefallEnergyThreshold()) && (Math.abs(z) < getParameters().getFreefallEnergyThreshold())) {
            if (!freeFall) {
                freeFall = true;
                // The duration is timed with the wall clock at processing time, not with the
                // sample timestamp.
                freeFallTime = System.currentTimeMillis();
            }

            // Check if free fall lasts longer than the configured duration
            if ((System.currentTimeMillis() - freeFallTime) > getParameters().getFreefallDuration()) {
                // Clearing the flag means the next low sample opens a new timing window, so a
                // continuing fall is reported again only after another full duration.
                freeFall = false;
                return true;
            }
        } else {
            freeFall = false;
        }

        return false;
    }
}
