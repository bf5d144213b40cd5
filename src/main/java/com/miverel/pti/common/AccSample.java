/*
 * A mutable accelerometer sample that Accelerometer creates for each accepted event and hands to
 * its filters and listeners.
 */
package com.miverel.pti.common;

/**
 * One accelerometer sample: the three axes in m/s² and the timestamp in milliseconds.
 */
public class AccSample {
    private float x;
    private float y;
    private float z;
    private long timestamp;

    /**
     * Leaves every axis and the timestamp at zero; Accelerometer passes such samples to its
     * filters as outputs to fill.
     */
    public AccSample() {
    }

    public AccSample(float x, float y, float z, long timestamp) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.timestamp = timestamp;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
