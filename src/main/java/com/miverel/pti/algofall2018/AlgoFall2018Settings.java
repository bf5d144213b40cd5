/*
 * Holds the 2018 detector's tuning values. The detector reads them through the getters on every
 * sample, so changes to the object passed to start take effect at once.
 */
package com.miverel.pti.algofall2018;

import android.hardware.SensorManager;

/**
 * Plain settings holder with no validation; every field defaults to zero, except the sampling
 * period, which defaults to SENSOR_DELAY_GAME (1).
 */
public class AlgoFall2018Settings {

	/**
	 * Warm-up length in samples before any energy, pscalar or state change is computed.
	 */
	private int samplesBuffer;
	/**
	 * Energy at or above this value, after confirmed free fall, counts as the impact.
	 */
	private double energyThreshold;
	/**
	 * Distance in samples between the two slow vectors in the scalar product.
	 */
	private int pscalarInterval;
	/**
	 * A scalar product below this value counts as a turn of the device.
	 */
	private double pscalarThreshold;
	/**
	 * This and every other duration here are compared with sample timestamp differences, so they
	 * take the timestamps' unit.
	 */
	private int pscalarTimeout;
	/**
	 * Limit on the absolute denoised value of each axis; all three must be below it for free fall.
	 */
	private double freeFallThreshold;
	/**
	 * Time allowed from the last free fall sample to the impact before the machine resets.
	 */
	private double freeFallTimeout;
	/**
	 * Time the free fall condition must hold before free fall counts as confirmed.
	 */
	private long freeFallMinDuration;
	/**
	 * Delay after the impact before a low scalar product counts as a turn.
	 */
	private int minDelayBeforeCheckRotation;
	/**
	 * Counted from the impact; once it is exceeded, the machine resets whatever its state.
	 */
	private int fallDetectionTimeout;
	/**
	 * Energy below this value counts as still.
	 */
	private double immobilityThreshold;
	/**
	 * A value of 0 reports the fall right after the turn check, with no stillness stage.
	 */
	private long immobilityMinDuration;
	/** The accelerometer's sampling period given to the sensor manager **/
	private int samplingPeriodUs = SensorManager.SENSOR_DELAY_GAME;

	public AlgoFall2018Settings() {
	}

	public int getSamplesBuffer() {
		return samplesBuffer;
	}
	public void setSamplesBuffer(int samplesBuffer) {
		this.samplesBuffer = samplesBuffer;
	}

	public double getEnergyThreshold() {
		return energyThreshold;
	}
	public void setEnergyThreshold(double energyThreshold) {
		this.energyThreshold = energyThreshold;
	}

	public int getPscalarInterval() {
		return pscalarInterval;
	}
	public void setPscalarInterval(int pscalarInterval) {
		this.pscalarInterval = pscalarInterval;
	}

	public double getPscalarThreshold() {
		return pscalarThreshold;
	}
	public void setPscalarThreshold(double pscalarThreshold) {
		this.pscalarThreshold = pscalarThreshold;
	}

	public int getPscalarTimeout() {
		return pscalarTimeout;
	}
	public void setPscalarTimeout(int pscalarTimeout) {
		this.pscalarTimeout = pscalarTimeout;
	}

	public double getFreeFallThreshold() {
		return freeFallThreshold;
	}
	public void setFreeFallThreshold(double freeFallThreshold) {
		this.freeFallThreshold = freeFallThreshold;
	}

	public double getFreeFallTimeout() {
		return freeFallTimeout;
	}
	public void setFreeFallTimeout(double freeFallTimeout) {
		this.freeFallTimeout = freeFallTimeout;
	}

	public long getFreeFallMinDuration() {
		return freeFallMinDuration;
	}
	public void setFreeFallMinDuration(long freeFallMinDuration) {
		this.freeFallMinDuration = freeFallMinDuration;
	}

	public int getMinDelayBeforeCheckRotation() {
		return minDelayBeforeCheckRotation;
	}
	public void setMinDelayBeforeCheckRotation(int minDelayBeforeCheckRotation) {
		this.minDelayBeforeCheckRotation = minDelayBeforeCheckRotation;
	}

	public int getFallDetectionTimeout() {
		return fallDetectionTimeout;
	}
	public void setFallDetectionTimeout(int fallDetectionTimeout) {
		this.fallDetectionTimeout = fallDetectionTimeout;
	}

	public double getImmobilityThreshold() {
		return immobilityThreshold;
	}
	public void setImmobilityThreshold(double immobilityThreshold) {
		this.immobilityThreshold = immobilityThreshold;
	}

	public long getImmobilityMinDuration() {
		return immobilityMinDuration;
	}
	public void setImmobilityMinDuration(long immobilityMinDuration) {
		this.immobilityMinDuration = immobilityMinDuration;
	}

	public int getSamplingPeriodUs() {
		return samplingPeriodUs;
	}
	public void setSamplingPeriodUs(int samplingPeriodUs) {
		this.samplingPeriodUs = samplingPeriodUs;
	}
}
