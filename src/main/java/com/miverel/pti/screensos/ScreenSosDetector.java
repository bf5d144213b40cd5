/*
 * Counts screen-on and screen-off broadcasts and notifies listeners when enough arrive close
 * together. start() stores counter and timeout in the shared parameters, clears the count and
 * registers one receiver. stop() unregisters the receiver and cancels the reset timer. Each event
 * either reaches the counter, which cancels the timer, zeroes the count and calls every listener,
 * or restarts a CountDownTimer whose onFinish zeroes the count. The count and the timer are fields
 * shared by the receiver, start() and stop().
 */
package com.miverel.pti.screensos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Raises an SOS when the screen is switched on or off a given number of times, each event within
 * the timeout of the previous one.
 */
public class ScreenSosDetector {

    private static final String TAG = ScreenSosDetector.class.getSimpleName();

    /**
     * Set by start() and stop() for isRunning() only; the receiver never reads it.
     */
    private boolean mRunning = false;
    private Context context;
    private ScreenSosParameters mParameters = new ScreenSosParameters();
    // Members for SOS by SCREEN ON / OFF
    private ScreenOnOffReceiver screenOnOffReceiver;
    private final List<ScreenSosListener> listeners = new ArrayList<>();
    private CountDownTimer timer;
    /**
     * Number of screen events in the current window. It is zeroed by start(), by an SOS and by the
     * timer's onFinish.
     */
    private int cntScreenOnOff = 0;

    public ScreenSosDetector(Context context) {
        super();
        this.context = context;
    }

    public final ScreenSosParameters getParameters() {
        // Locks on this instance, which is a different lock from the one guarding the listeners
        // list.
        synchronized (this) {
            return mParameters;
        }
    }

    public final void addListener(ScreenSosListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ScreenSosListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts, or restarts with new values and a cleared count.
     *
     * @param counter The number of screen events raising the SOS
     * @param timeout The time in ms after the last screen event before the count is reset
     */
    public boolean start(int counter, int timeout) {
        Log.i(TAG, "Start SOS by screen ON/OFF");
        getParameters().setCounter(counter);
        getParameters().setTimeout(timeout);
        // Clearing the count here means a restart never fires on events counted before it.
        cntScreenOnOff = 0;
        // The receiver is registered only once. A second start() keeps it and only takes the new
        // counter and timeout.
        if (screenOnOffReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenOnOffReceiver = new ScreenOnOffReceiver();
            context.registerReceiver(screenOnOffReceiver, intentFilter);
        }
        mRunning = true;
        return true;
    }

    public boolean stop() {
        Log.i(TAG, "Stop SOS by screen ON/OFF");
        if (screenOnOffReceiver != null) {
            // Nulled after unregistering, so a later start() registers a fresh receiver and a
            // second stop() skips the unregister.
            context.unregisterReceiver(screenOnOffReceiver);
            screenOnOffReceiver = null;
        }
        // The count is left as it is here; the next start() zeroes it.
        if (timer != null) {
            timer.cancel();
        }
        mRunning = false;
        return true;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Broadcast SCREEN_ON and SCREEN_OFF receiver
     */
    private class ScreenOnOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The action is checked again, so a null intent or any other action is ignored without
            // being counted.
            if (intent != null && intent.getAction() != null &&
                    (intent.getAction().equals(Intent.ACTION_SCREEN_ON) ||
                            intent.getAction().equals(Intent.ACTION_SCREEN_OFF))) {
                cntScreenOnOff++;
                // With a counter of 4, the fourth event inside the window fires the listeners. A
                // counter of 1 or less fires on every event.
                if (cntScreenOnOff >= getParameters().getCounter()) {

                    // Cancels the pending reset so it cannot clear a count begun after this SOS.
                    if (timer != null) {
                        timer.cancel();
                    }
                    cntScreenOnOff = 0;

                    // Listeners are called with the list lock held and after the count is zeroed,
                    // so the next screen event already opens a new window.
                    synchronized (listeners) {
                        for (ScreenSosListener listener : listeners) {
                            listener.onScreenSosDetected();
                        }
                    }

                } else {
                    // Example with counter 3 and timeout 2000: events at 0 s, 1.5 s and 3 s raise
                    // the SOS. Events at 0 s and 2.5 s give a count of only 1 at the second event,
                    // because onFinish reset the count at 2 s.
                    if (timer != null) {
                        timer.cancel();
                    }
                    // Restarted on each event so the window counts from the latest event. It ticks
                    // every 500 ms, but only onFinish acts.
                    timer = new CountDownTimer(getParameters().getTimeout(), 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // Runs only when the timeout passes with no newer event, because each
                            // event cancelled and replaced the previous timer.
                            cntScreenOnOff = 0;
                        }
                    }.start();
                }
            }
        }
    }
}
