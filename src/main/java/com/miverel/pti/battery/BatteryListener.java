/*
 * Receives battery events from BatteryMonitor; each callback fires when its state changes, not on
 * every broadcast.
 */
package com.miverel.pti.battery;

public interface BatteryListener {

    /**
     * @param level The battery level in percent, reported when it changes
     */
    void onBatteryChanged(int level);

    void onBatteryLow();

    void onBatteryFull();

    void onPowerConnected();

    void onPowerDisconnected();
}
