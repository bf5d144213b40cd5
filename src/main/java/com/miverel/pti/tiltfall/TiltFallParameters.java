/*
 * Holds the tilt-fall settings that TiltFallDetector reads: the tilt angle in degrees, the tilt
 * duration in seconds, the number of consecutive in-band samples needed for stability, and the
 * magnitude band bounds. The stability and band setters silently keep the previous value when
 * given an out-of-range one, while the tilt setters accept any value.
 */
package com.miverel.pti.tiltfall;

public class TiltFallParameters {
    private int mTiltThreshold = 45;
    private int mTiltDuration = 30;
    private int mFilterStable = 4;
    private int mEnergyMinStable = 7;
    private int mEnergyMaxStable = 13;

    public void setTiltThreshold(int value) {
        mTiltThreshold = value;
    }
    public int getTiltThreshold() {
        return mTiltThreshold;
    }

    public void setTiltDuration(int value) {
        mTiltDuration = value;
    }
    public int getTiltDuration() {
        return mTiltDuration;
    }

    public void setFilterStable(int value) {
        // With a value of 1, a single in-band sample counts as stable. Zero or a negative value
        // keeps the old setting.
        if (value <= 0) return;
        mFilterStable = value;
    }
    public int getFilterStable() {
        return mFilterStable;
    }

    public void setEnergyMinStable(int value) {
        if (value < 0) return;
        mEnergyMinStable = value;
    }
    public int getEnergyMinStable() {
        return mEnergyMinStable;
    }

    public void setEnergyMaxStable(int value) {
        if (value < 0) return;
        mEnergyMaxStable = value;
    }

    public int getEnergyMaxStable() {
        return mEnergyMaxStable;
    }
}
