package com.miverel.pti.common;

import android.hardware.SensorManager;

/**
 * Plain holder with no validation; the accelerometer manager reads it on every sensor event.
 */
public class AccelerometerParameters {
    /** The accelerometer's sampling in ms : defines the refresh rate of the data's computing **/
    private int sampling = 15;

    /** The log's mode **/
    private boolean log = false;

    /** The accelerometer's sampling period given to the sensor manager **/
    private int samplingPeriodUs = SensorManager.SENSOR_DELAY_GAME;

    public void setSampling(int sampling) {
        this.sampling = sampling;
    }

    public int getSampling() {
        return sampling;
    }

    public boolean getLog() {
        return log;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public int getSamplingPeriodUs() {
        return samplingPeriodUs;
    }

    public void setSamplingPeriodUs(int samplingPeriodUs) {
        this.samplingPeriodUs = samplingPeriodUs;
    }
}
