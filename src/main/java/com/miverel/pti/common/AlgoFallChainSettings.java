/*
 * Holds the thresholds and limits that AlgoFallChain reads straight from the protected fields; the
 * impact fields have no setter here. startChain accepts an instance only when freeFallThreshold,
 * pscalarInterval and pscalarThreshold are set.
 */
package com.miverel.pti.common;

/**
 * Settings shared by the 2020, 2021 and 2022 fall algorithms (see AlgoFallChain). Times are in ms
 * of sample timestamps. Every value defaults to -1, which means the setting is absent.
 */
public class AlgoFallChainSettings {

    /**
     * Compared with the time since the first sample; -1 passes at once.
     */
    protected int samplesBuffer = -1;
    /**
     * Measured from the free fall end for impact and rotation, and from the rotation for the start
     * of immobility.
     */
    protected int fallDetectionTimeout = -1;
    /**
     * Compared with each denoised axis's absolute value, in m/s².
     */
    protected double freeFallThreshold = -1;
    protected long freeFallMinDuration = -1;
    protected int freeFallMaxDuration = -1;
    protected int maxDelayForCheckLevel = -1;
    protected int minDelayBeforeCheckRotation = -1;
    protected int pscalarTimeout = -1;
    protected int pscalarInterval = -1;
    /**
     * Compared with the scalar product of two gravity samples, in (m/s²)².
     */
    protected double pscalarThreshold = -1;
    /**
     * Compared with the dynamic energy, in (m/s²)².
     */
    protected double immobilityThreshold = -1;
    /**
     * 0 or less skips the immobility stage, as -1 does.
     */
    protected long immobilityMinDuration = -1;

    // Impact checks; each version's settings set its own
    protected double sumThreshold = -1;
    protected double maxDiffThreshold = -1;
    protected double maxDynDiffThreshold = -1;
    protected double levelThreshold = -1;
    /**
     * Width in ms of the area window; -1 keeps every slice of the impact stage.
     */
    protected int areaTimeInterval = -1;

    public void setSamplesBuffer(int samplesBuffer) {
        this.samplesBuffer = samplesBuffer;
    }

    public void setFallDetectionTimeout(int fallDetectionTimeout) {
        this.fallDetectionTimeout = fallDetectionTimeout;
    }

    public void setFreeFallThreshold(double freeFallThreshold) {
        this.freeFallThreshold = freeFallThreshold;
    }

    public void setFreeFallMinDuration(long freeFallMinDuration) {
        this.freeFallMinDuration = freeFallMinDuration;
    }

    public void setFreeFallMaxDuration(int freeFallMaxDuration) {
        this.freeFallMaxDuration = freeFallMaxDuration;
    }

    public void setMaxDelayForCheckLevel(int maxDelayForCheckLevel) {
        this.maxDelayForCheckLevel = maxDelayForCheckLevel;
    }

    public void setMinDelayBeforeCheckRotation(int minDelayBeforeCheckRotation) {
        this.minDelayBeforeCheckRotation = minDelayBeforeCheckRotation;
    }

    public void setPscalarTimeout(int pscalarTimeout) {
        this.pscalarTimeout = pscalarTimeout;
    }

    public void setPscalarInterval(int pscalarInterval) {
        this.pscalarInterval = pscalarInterval;
    }

    public void setPscalarThreshold(double pscalarThreshold) {
        this.pscalarThreshold = pscalarThreshold;
    }

    public void setImmobilityThreshold(double immobilityThreshold) {
        this.immobilityThreshold = immobilityThreshold;
    }

    public void setImmobilityMinDuration(long immobilityMinDuration) {
        this.immobilityMinDuration = immobilityMinDuration;
    }
}
