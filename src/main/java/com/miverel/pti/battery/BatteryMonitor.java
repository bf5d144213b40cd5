package com.miverel.esafemepro.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.miverel.esafemepro.models.BatteryParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns sticky ACTION_BATTERY_CHANGED broadcasts into edge-triggered events. Each listener
 * callback fires only when its state flips, not on every broadcast.
 */
public class BattManager {
    private static final String TAG = BattManager.class.getSimpleName();

    private BatteryReceiver batteryReceiver;
    private BatteryParameters parameters = new BatteryParameters();
    private final List<IBatteryListener> listeners = new ArrayList<IBatteryListener>();
    private boolean running, power = false, full = false, low = false;
    private Context context;

    public BattManager(Context context) {
        this.context = context;
        this.running = false;
    }

    public final BatteryParameters getParameters() {
        synchronized (this) {
            return parameters;
        }
    }

    public final void addListener(IBatteryListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(IBatteryListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void start() {
        if (running) {
            return;
        }

        batteryReceiver = new BatteryReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The battery-changed broadcast is sticky, so registering delivers the current state at
        // once and the initial events can fire immediately.
        context.registerReceiver(batteryReceiver, filter);
        running = true;
    }

    public void stop() {
        if (!running) {
            return;
        }

        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
        }

        // The receiver object is kept, and the next start() replaces it with a new one.
        running = false;
    }

    public boolean getPower() {
        return power;
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                return;
            }

            // Only AC, USB and unplugged (0) change the power state. Any other plugged value, or
            // -1 when the extra is missing, leaves the previous state as it was.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // A missing level reads as 0, which counts as low while on battery.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                if (power == false) {
                    synchronized (listeners) {
                        for (IBatteryListener listener : listeners)
                            listener.onPowerConnected();
                    }
                }
                power = true;

            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                if (power == false) {
                    synchronized (listeners) {
                        for (IBatteryListener listener : listeners)
                            listener.onPowerConnected();
                    }
                }
                power = true;

            } else if (plugged == 0) {
                if (power == true) {
                    synchronized (listeners) {
                        for (IBatteryListener listener : listeners)
                            listener.onPowerDisconnected();
                    }
                }
                power = false;
            }

            // Full and low are mutually exclusive. Each is reset when the opposite power state is
            // active, so reconnecting then disconnecting can report low again.
            if (power) {
                low = false;
                if (level >= getParameters().getThresholdFull()) {
                    if (full == false) {
                        synchronized (listeners) {
                            for (IBatteryListener listener : listeners)
                                listener.onBatteryFulled();
                        }
                    }
                    full = true;
                } else {
                    full = false;
                }

            } else {
                full = false;
                // The threshold is inclusive. With a threshold of 15, level 15 triggers
                // onBatteryLow once, and it re-arms only after the level rises above 15 or power
                // connects.
                if (level <= getParameters().getThreshold()) {
                    if (low == false) {
                        synchronized (listeners) {
                            for (IBatteryListener listener : listeners)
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

    //--------------------------------------------------------------------------------------------------
//	Listener
//--------------------------------------------------------------------------------------------------
    public interface IBatteryListener {
        void onPowerConnected();

        void onPowerDisconnected();

        void onBatteryLow();

        void onBatteryFulled();
    }
}
