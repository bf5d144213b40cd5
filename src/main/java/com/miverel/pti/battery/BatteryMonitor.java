/*
 * Registers a receiver for battery broadcasts and keeps the last level and the power, full and low
 * flags between broadcasts. Each new broadcast is compared with them to decide which callbacks
 * fire. start registers the receiver and processes the current state at once, and stop unregisters
 * it. Every callback runs under the listeners lock, either in the receiver's onReceive or inside
 * start.
 */
package com.miverel.pti.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns sticky ACTION_BATTERY_CHANGED broadcasts into edge-triggered events. Each listener
 * callback fires only when its state flips, not on every broadcast.
 */
public class BatteryMonitor {
    private static final String TAG = BatteryMonitor.class.getSimpleName();

    /** The level in percent from which a charging battery is full **/
    private static final int THRESHOLD_FULL = 100;

    private BatteryReceiver batteryReceiver;
    private final List<BatteryListener> listeners = new ArrayList<BatteryListener>();
    /**
     * power, full and low hold the last reported states; running prevents a second registration
     * and a second unregistration.
     */
    private boolean running, power = false, full = false, low = false;
    /** The level in percent at or below which the battery is low, and the last level reported **/
    private int threshold;
    /**
     * -1 is never a real level, so the first broadcast always reports onBatteryChanged.
     */
    private int level = -1;
    private Context context;

    /**
     * Nothing is registered until start.
     */
    public BatteryMonitor(Context context) {
        this.context = context;
        this.running = false;
    }

    public final void addListener(BatteryListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(BatteryListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts, or only sets the new low threshold when already running.
     *
     * @param threshold The level in percent at or below which the battery is low
     * @return false when the system gave no battery state
     */
    public boolean start(int threshold) {
        // Updated even when already running, so the next broadcast compares against the new
        // threshold. A change of threshold alone fires no event and does not re-arm a low flag
        // that is already set.
        this.threshold = threshold;
        // A second start neither registers another receiver nor fires events again.
        if (running) {
            return true;
        }

        batteryReceiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The battery-changed broadcast is sticky, so registering returns the current state. It
        // is handled here at once, so isPlugged() is right as soon as start returns and the
        // initial events fire immediately; its later delivery to the receiver changes nothing.
        Intent batteryStatus = context.registerReceiver(batteryReceiver, filter);
        running = true;
        if (batteryStatus == null) {
            return false;
        }
        batteryReceiver.onReceive(context, batteryStatus);
        return true;
    }

    public void stop() {
        // Returns at once when not running, so stop can be called repeatedly.
        if (!running) {
            return;
        }

        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
        }

        // The receiver object is kept, and the next start() replaces it with a new one.
        running = false;
    }

    /**
     * Reflects the last broadcast that reported AC, USB or unplugged. It is false until start has
     * processed a state.
     */
    public boolean isPlugged() {
        return power;
    }

    /**
     * An inner class, so it updates the monitor's flags directly; it is the only writer of level,
     * power, full and low.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any other action returns before any state is touched.
            if (!action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                return;
            }

            // Only AC, USB and unplugged (0) change the power state. Any other plugged value, or
            // -1 when the extra is missing, leaves the previous state as it was.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // A missing level reads as 0, which counts as low while on battery.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            // Example: broadcasts with levels 50, 50 and 49 report 50 and 49 once each.
            if (level != BatteryMonitor.this.level) {
                BatteryMonitor.this.level = level;
                synchronized (listeners) {
                    for (BatteryListener listener : listeners)
                        listener.onBatteryChanged(level);
                }
            }

            // AC and USB are handled alike: onPowerConnected fires only on the change from
            // unplugged, so switching between AC and USB fires nothing.
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                if (power == false) {
                    synchronized (listeners) {
                        for (BatteryListener listener : listeners)
                            listener.onPowerConnected();
                    }
                }
                power = true;

            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                if (power == false) {
                    synchronized (listeners) {
                        for (BatteryListener listener : listeners)
                            listener.onPowerConnected();
                    }
                }
                power = true;

            } else if (plugged == 0) {
                // onPowerDisconnected fires only when the previous state was plugged.
                if (power == true) {
                    synchronized (listeners) {
                        for (BatteryListener listener : listeners)
                            listener.onPowerDisconnected();
                    }
                }
                power = false;
            }

            // Full and low are mutually exclusive. Each is reset when the opposite power state is
            // active, so reconnecting then disconnecting can report low again.
            if (power) {
                // Connecting clears low without an event, so the next drop to the threshold on
                // battery reports again.
                low = false;
                // Example: at level 100 while charging, onBatteryFull fires once; a later
                // broadcast at 99 re-arms it.
                if (level >= THRESHOLD_FULL) {
                    if (full == false) {
                        synchronized (listeners) {
                            for (BatteryListener listener : listeners)
                                listener.onBatteryFull();
                        }
                    }
                    full = true;
                } else {
                    full = false;
                }

            } else {
                // Running on battery clears full, so reconnecting at 100 reports full again.
                full = false;
                // The threshold is inclusive. With a threshold of 15, level 15 triggers
                // onBatteryLow once, and it re-arms only after the level rises above 15 or power
                // connects.
                if (level <= threshold) {
                    if (low == false) {
                        synchronized (listeners) {
                            for (BatteryListener listener : listeners)
                                listener.onBatteryLow();
                        }
                    }
                    low = true;
                } else {
                    low = false;
                }
            }
        }
    }
}
