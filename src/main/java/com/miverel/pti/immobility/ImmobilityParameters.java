package com.miverel.pti.immobility;

/**
 * Holds tuning values for immobility detection. Only the filter length and minimum energy setters
 * reject invalid input; the others store any value.
 */
public class ImmobilityParameters {

    /**
     * Motion detection filter length
     */
    private int mFilterStable = 4;

    /**
     * Minimum Energy Threshold for MOTION detection
     */
    private int mEnergyMinStable = 7;

    /**
     * Maximum Energy Threshold for STATIC detection
     */
    private int mEnergyMaxStable = 13;

    /**
     * Timeout to activate the alarm in minutes
     */
    private int mTimeout = 30;
    /**
     * Multiplier for the 0.3 motion threshold in MotionDetector. Zero or negative leaves the
     * threshold at 0.3, and scale 3 gives 0.9.
     */
    private int mScale = 1;

    /**
     * Set the motion detection filter length
     *
     * @param n length (n > 0)
     */
    public void setFilterStable(int n) {
        // Non-positive lengths are ignored and the previous value is kept.
        if (n <= 0) return;
        mFilterStable = n;
    }

    /**
     * @return the length of the motion detection filter
     */
    public int getFilterStable() {
        return mFilterStable;
    }

    /**
     * Set the minimum energy threshold for the MOTION detection
     *
     * @param energy value (energy >= 0)
     */
    public void setEnergyMinStable(int energy) {
        // Negative values are ignored and the previous threshold is kept.
        if (energy < 0) return;
        mEnergyMinStable = energy;
    }

    /**
     * @return the minimum energy threshold for the MOTION detection
     */
    public int getEnergyMinStable() {
        return mEnergyMinStable;
    }

    /**
     * Set the maximum energy threshold for the STATIC detection
     *
     * @param energy
     */
    public void setEnergyMaxStable(int energy) {
        mEnergyMaxStable = energy;
    }

    /**
     * @return the maximum energy threshold for the STATIC detection
     */
    public int getEnergyMaxStable() {
        return mEnergyMaxStable;
    }

    /**
     * Set the time delay before triggering the ALARM
     *
     * @param timeout value in minutes
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * @return the time delay before triggering the ALARM
     */
    public int getTimeout() {
        return mTimeout;
    }

    public void setScale(int scale) {
        mScale = scale;
    }


    public int getScale() {
        return mScale;
    }


}
