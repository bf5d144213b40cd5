/*
 * Plain holder of two settings: sampling is stored as given, while scale is clamped on write.
 */
package com.miverel.pti.algofall;

/**
 * Settings of the 2016 algorithm: the accelerometer throttle in ms and the scale indexing its
 * ten-entry tables.
 */
public class AlgoFallSettings {

    /** The minimum time in ms between two samples **/
    private int sampling = 15;

    /** Index into the ten-entry tables, kept within 0..9 **/
    private int scale;

    public int getSampling() {
        return sampling;
    }

    public void setSampling(int sampling) {
        this.sampling = sampling;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        // Example: -3 is stored as 0, 12 as 9, and 4 stays 4.
        this.scale = Math.max(0, Math.min(9, scale));
    }
}
