/*
 * Turns two system broadcasts into callbacks on one IPowerSaveListener: battery saver switching on
 * or off, and this app entering or leaving the battery optimization exemption list. listen()
 * records the current exemption state, then registers a receiver that other apps cannot send to.
 * Each power-save broadcast is reported with the mode read at that moment. An exemption-list
 * broadcast is reported only when this app's own state differs from the recorded one. The receiver
 * field is shared with unlisten(), which does nothing when no receiver is held.
 */
package com.miverel.esafemepro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

/**
 * Watches the battery saver and whether the app is exempt from battery optimizations.
 */
public class PowerSaveListener {

    /**
     * Sent by the system when the list of apps exempt from battery optimizations changes
     * (PowerManager.ACTION_POWER_SAVE_WHITELIST_CHANGED, not in the public API).
     */
    private static final String ACTION_POWER_SAVE_WHITELIST_CHANGED = "android.os.action.POWER_SAVE_WHITELIST_CHANGED";

    /**
     * Callbacks run on the main thread, since the receiver is registered without a handler.
     */
    public interface IPowerSaveListener {
        void onPowerSaveModeEnabled();

        void onPowerSaveModeDisabled();

        /**
         * The app is subject to battery optimizations.
         */
        void onBatteryOptimizationsList();

        /**
         * The app has just become exempt, the opposite of onBatteryOptimizationsList.
         */
        void onNotOnBatteryOptimizationsList();
    }

    private final Context context;
    private BroadcastReceiver receiver;
    /**
     * Last exemption state reported, so that a change for another app is not reported.
     */
    private boolean ignoringBatteryOptimizations;

    public PowerSaveListener(Context context) {
        this.context = context;
    }

    /**
     * Reports each later change of the battery saver or of the exemption list.
     */
    public void listen(final IPowerSaveListener listener) {
        // Set before registering, so the first exemption broadcast is compared with the state at
        // listen time rather than the default false.
        ignoringBatteryOptimizations = isIgnoringBatteryOptimizations(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions share one filter, so the action tells them apart; any other
                // broadcast falls through to the exemption check.
                if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
                    if (isPowerSaveMode(context))
                        listener.onPowerSaveModeEnabled();
                    else
                        listener.onPowerSaveModeDisabled();
                } else if (isIgnoringBatteryOptimizations(context) != ignoringBatteryOptimizations) {
                    // Flipping is enough because the check above proved the new state is the
                    // opposite: recorded false and read true gives stored true and
                    // onNotOnBatteryOptimizationsList.
                    ignoringBatteryOptimizations = !ignoringBatteryOptimizations;
                    if (ignoringBatteryOptimizations)
                        listener.onNotOnBatteryOptimizationsList();
                    else
                        listener.onBatteryOptimizationsList();
                }
            }
        };
        IntentFilter filter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        filter.addAction(ACTION_POWER_SAVE_WHITELIST_CHANGED);
        // RECEIVER_NOT_EXPORTED blocks broadcasts from other apps while system broadcasts still
        // arrive.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unlisten() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Cleared so a second unlisten() does not unregister twice, which would throw
            // IllegalArgumentException.
            receiver = null;
        }
    }

    public boolean isPowerSaveMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isPowerSaveMode();
    }

    /**
     * Asks about this app's own package, so a change to another app's exemption reads the same
     * value and listen() ignores it.
     */
    public boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
