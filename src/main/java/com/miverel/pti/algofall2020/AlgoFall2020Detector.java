/*
 * Connects the 2020 listeners to the shared AlgoFallChain. The chain runs the detection and calls
 * fallDetected and log, which this class passes on to its own listener list under that list's
 * lock. start only passes the settings to startChain and returns its result.
 */
package com.miverel.pti.algofall2020;

import android.content.Context;

import com.miverel.pti.common.AlgoFallChain;

import java.util.ArrayList;
import java.util.List;

/**
 * This class detects falls by the 2020 algorithm: the chain of AlgoFallChain with the impact checks
 * of AlgoFall2020Settings.
 */
public class AlgoFall2020Detector extends AlgoFallChain {

    /**
     * Guarded by its own monitor in every method that touches it.
     */
    private final List<AlgoFall2020Listener> listeners = new ArrayList<>();

    public AlgoFall2020Detector(Context context) {
        super(context);
    }

    public final void addListener(AlgoFall2020Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(AlgoFall2020Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts, or restarts with new settings.
     *
     * @return false when the settings lack the free fall threshold or the pscalar interval or
     * threshold, or there is no accelerometer
     */
    public boolean start(AlgoFall2020Settings settings) {
        return startChain(settings);
    }

    @Override
    protected void fallDetected() {
        // Each listener is called in list order while the lock is held, so an add or remove from
        // another thread waits until all have run.
        synchronized (listeners) {
            for (AlgoFall2020Listener listener : listeners)
                listener.onAlgoFall2020Detected();
        }
    }

    @Override
    protected void log(String line) {
        synchronized (listeners) {
            for (AlgoFall2020Listener listener : listeners)
                listener.onAlgoFall2020Log(line);
        }
    }
}
