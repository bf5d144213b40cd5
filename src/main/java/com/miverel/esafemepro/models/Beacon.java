/*
 * A mutable holder for one beacon, filled through setters. The uuid stays null until setUuid is
 * called.
 */
package com.miverel.esafemepro.models;

/**
 * A BLE beacon: its UUID and its battery level in percent, -1 while unknown.
 */
public class Beacon {
    private String uuid;
    private int batteryLevel = -1;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
