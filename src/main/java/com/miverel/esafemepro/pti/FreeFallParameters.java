/*
 * Holds the two values FreeFallDetector reads on each sample: the per-axis threshold compared with
 * absolute accelerometer values, and the duration in milliseconds compared with wall-clock time.
 */
package com.miverel.esafemepro.pti;

public class FreeFallParameters {

    // Detection threshold
    private int mFreefallEnergyThreshold = 3;
    // Minimum duration of freefall
    private int mFreefallDuration = 400;

    public void setFreefallEnergyThreshold(int freefallEnergyThreshold) { this.mFreefallEnergyThreshold = freefallEnergyThreshold; }
    public int getFreefallEnergyThreshold() { return mFreefallEnergyThreshold; }

    public void setFreefallDuration(int freefallDuration) { this.mFreefallDuration = freefallDuration; }
    public int getFreefallDuration() { return mFreefallDuration; }
}
