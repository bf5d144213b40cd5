/*
 * Holds the mutable tuning values for shake detection: how many chained peaks are needed, the peak
 * level, the allowed gap range between peaks and the high-pass filter coefficients for the X axis.
 * It has only plain getters and setters over defaults set at construction. No setter checks its
 * value, so bounds in the wrong order are stored as given.
 */
package com.miverel.pti.shakesos;

/**
 * Tuning for ShakeSosDetector. Distances are times in ms between peaks.
 */
public class ShakeSosSettings {
    /**
     * Detection needs more than this many chained peaks.
     */
    private int nbPeaks = 3; // number of peaks in order to detect a shake
    /**
     * Compared against the squared filtered X value, not raw acceleration.
     */
    private float highLevel = 50f; // level above which the signal is really a peak
    /**
     * Both distance bounds are exclusive.
     */
    private int minPeakDistance = 100; // minimum distance between two valid peaks
    private int maxPeakDistance = 300; // maximum distance between two valid peaks
    // High-pass filter coefficients for Acc X
    private float[] filterCoefs = new float[] { 0.0025387f, 0.0031757f, 0.0037822f, 0.0016533f, -0.0068735f,
            -0.0246174f, -0.0517009f, -0.0845898f, -0.1166352f,
            -0.1400617f, 0.8488975f, -0.1400617f, -0.1166352f,
            -0.0845898f, -0.0517009f, -0.0246174f, -0.0068735f,
            0.0016533f, 0.0037822f, 0.0031757f, 0.0025387f };

    public int getNbPeaks() {
        return nbPeaks;
    }

    public void setNbPeaks(int nbPeaks) {
        this.nbPeaks = nbPeaks;
    }

    public float getHighLevel() {
        return highLevel;
    }

    public void setHighLevel(float highLevel) {
        this.highLevel = highLevel;
    }

    public int getMinPeakDistance() {
        return minPeakDistance;
    }

    public void setMinPeakDistance(int minPeakDistance) {
        this.minPeakDistance = minPeakDistance;
    }

    public int getMaxPeakDistance() {
        return maxPeakDistance;
    }

    public void setMaxPeakDistance(int maxPeakDistance) {
        this.maxPeakDistance = maxPeakDistance;
    }

    /**
     * Symmetric 21-tap filter. The detector sizes its buffer from the array length it reads when
     * it is built.
     */
    public float[] getFilterCoefs() {
        // Returns the stored array itself, so writing into it changes these settings and any other
        // holder of the same array.
        return filterCoefs;
    }

    public void setFilterCoefs(float[] filterCoefs) {
        // Keeps the caller's array without copying it; a null array or one of another length is
        // stored as given.
        this.filterCoefs = filterCoefs;
    }
}
