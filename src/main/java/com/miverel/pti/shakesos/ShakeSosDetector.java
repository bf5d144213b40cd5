package com.miverel.pti.shakesos;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects an SOS shake from the X axis alone. Each sample is high-pass filtered and squared, and
 * listeners are notified when enough local maxima above highLevel follow each other at spacings
 * within the configured distance window, in ms.
 */
public class ShakeSosDetector implements Accelerometer.IAccelerometerListener {

    private static final String TAG = ShakeSosDetector.class.getSimpleName();
    private static final int NUMBER_OF_SAMPLES = 50;
    private Context context;
    private Accelerometer mAccelerometerManager;
    private ShakeSosSettings mParameters = new ShakeSosSettings();
    private final List<ShakeSosListener> listeners = new ArrayList<>();
    // Structure for storing last values of Acc X passed by high pass filter
    private AccSamplesFilter accFilter = new AccSamplesFilter();
    // Index for storage of last values
    private RotatingBufferIndex sampleIndex = new RotatingBufferIndex();
    // Local index for data buffers like Acc X values
    private RotatingBufferIndex localIndex = new RotatingBufferIndex();
    // Circular buffer for storage of last Acc X values
    private float [] accPeaks = new float[NUMBER_OF_SAMPLES];
    // Peak counters; the time since the last peak is in ms
    private long betweenPeaksCounter = 0;
    private long lastTimestamp = 0;
    private boolean firstPeakDetected = false;
    private int peaksCounter = 0;
    private int countFirstIndexes = 0;

    public ShakeSosDetector(Context context) {
        this.context=context;
        this.mAccelerometerManager = new Accelerometer();
    }

    /**
     * Returns the live object, so changes made through it apply from the next sample.
     */
    public final ShakeSosSettings getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    public final void addListener(ShakeSosListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ShakeSosListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts, or restarts with new settings and no peak pending.
     */
    public void start(ShakeSosSettings settings) {
        Log.i(TAG, "Start detection SOS by shaking");
        synchronized (this) {
            mParameters = settings;
        }
        // Initialize indexes
        sampleIndex.setBufferSize(NUMBER_OF_SAMPLES);
        localIndex.setBufferSize(NUMBER_OF_SAMPLES);
        // Each start restarts the 50-sample buffer fill and the peak counters.
        sampleIndex.setCurrent(0);
        localIndex.setCurrent(0);
        countFirstIndexes = 0; //used for filling the buffer before using checkForShake the first time
        firstPeakDetected = false;
        peaksCounter = 0;
        betweenPeaksCounter = 0;
        lastTimestamp = 0;
        // Connect to accelerometer
        if (mAccelerometerManager != null) {
            mAccelerometerManager.addListener(this);
            mAccelerometerManager.startListen(context, SensorManager.SENSOR_DELAY_GAME, new AccelerometerParameters().getSampling(), 0.5);
        }
    }

    public void stop() {
        Log.i(TAG, "Stop detection SOS by shaking");
        // Disconnect from accelerometer
        if(mAccelerometerManager!=null) {
            mAccelerometerManager.removeListener(this);
            mAccelerometerManager.stopListen();
        }
    }

    @Override
    public void onAccelerometerChanged(AccSample sample, AccSample filtered, AccSample gravity, AccSample dynamic) {
        onAccelerometerChanged(sample.getX(), sample.getY(), sample.getZ(), sample.getTimestamp());
    }

    public void onAccelerometerChanged(float x, float y, float z, long timestamp) {
        accFilter.setNewSamples(x);
        long elapsed = lastTimestamp == 0 ? 0 : timestamp - lastTimestamp;
        lastTimestamp = timestamp;
        // Check for shake
        if(checkForShake(accFilter.getAccX_HF(), elapsed)) {
            // Callbacks run while holding the list lock, so add/removeListener from another thread
            // waits until every callback has returned.
            synchronized (listeners) {
                for (ShakeSosListener listener : listeners){
                    listener.onShakeSosDetected();
                }
            }
        }

    }

    /*
        Class for last values storage and high pass filtering
    */
    private class AccSamplesFilter {
        /**
         * The filter length is fixed here, at construction. mParameters is declared above
         * accFilter so that it is already set when this runs.
         */
        private final int FILTER_DEEP = mParameters.getFilterCoefs().length;
        private RotatingBufferIndex sampleIndex;
        private float[] accXBuf;
        private float accX_HF;

        AccSamplesFilter(){
            sampleIndex = new RotatingBufferIndex();
            accXBuf = new float[FILTER_DEEP];
            accX_HF = 0;
            sampleIndex.setBufferSize(FILTER_DEEP);
            sampleIndex.setCurrent(0);
        }

        // append new samples
        void setNewSamples(float accXSample) {
            // Accum new sample to local buffer
            accXBuf[sampleIndex.current()] = accXSample;
            // High-pass filter for accel X values
            accX_HF = 0;
            for (int i = 0; i<FILTER_DEEP; i++) {
                // Coefficient i is applied to the sample i steps back, with i = 0 being the sample
                // just stored.
                int shiftedIndex = sampleIndex.shiftedIndex(-i);
                accX_HF += mParameters.getFilterCoefs()[i] * accXBuf[shiftedIndex];
            }
            // Squaring makes the output non-negative, so highLevel is compared against a squared
            // value.
            accX_HF = accX_HF*accX_HF;
            // Shift to next element of circular buffer
            sampleIndex.increment();
        }

        // get last filtered X values of accelerometer
        float getAccX_HF() {
            return accX_HF;
        }
    }

    private class RotatingBufferIndex {
        private int bufferSize;
        private int currentBufferIndex;

        RotatingBufferIndex() {
            bufferSize = 2;
            currentBufferIndex = 0;
        }

        void setBufferSize(int size) {
            bufferSize = size;
        }

        void setCurrent(int index) {
            // Adding bufferSize maps a negative index back into range for any index down to
            // -bufferSize. With size 50, setCurrent(-1) gives 49. Java's % alone would return -1.
            currentBufferIndex = (index + bufferSize) % bufferSize;
        }

        int current() {
            return currentBufferIndex;
        }

        int shiftedIndex(int shift) {
            // shift must not be below -bufferSize or the result is negative. The filter shifts by
            // at most -(FILTER_DEEP - 1).
            return (currentBufferIndex + shift + bufferSize) % bufferSize;
        }

        int increment() {
            currentBufferIndex = shiftedIndex(1);
            return currentBufferIndex;
        }
    }

    private boolean checkForShake(float sample, long elapsed) {
        accPeaks[sampleIndex.current()] = sample;
        boolean shakeDetected = false;

        // No detection runs until all 50 slots hold real samples, so the neighbours compared below
        // are never leftover zeros.
        if (countFirstIndexes < NUMBER_OF_SAMPLES){ //used for filling the buffer before using checkForShake the first time
            countFirstIndexes++;
            sampleIndex.increment();
            return false;
        }
        else{
            // Move local index to the previous sample and use it for search of highest peaks
            localIndex.setCurrent(sampleIndex.shiftedIndex(-1));
        }

        // if the current peak is a local maximum
        if(accPeaks[localIndex.current()] > mParameters.getHighLevel() &&
                (accPeaks[localIndex.current()] > accPeaks[localIndex.shiftedIndex(-1)]) &&
                (accPeaks[localIndex.current()] > accPeaks[localIndex.shiftedIndex(1)])) {
            // if it's not the first peak and distance is OK
            if(firstPeakDetected &&
                    (betweenPeaksCounter > mParameters.getMinPeakDistance()) && (betweenPeaksCounter < mParameters.getMaxPeakDistance())) {
                // When a sample is checked, betweenPeaksCounter equals its time from the last
                // peak. With 100 and 300, only gaps strictly between them extend the chain.
                peaksCounter++;
                // if we found enough peaks
                if(peaksCounter > mParameters.getNbPeaks()) {
                    // then a shake has been detected
                    shakeDetected = true;
                    // reset the algorithm parameters
                    firstPeakDetected = false;
                    peaksCounter = 0;
                }
            }
            // usual case : it's the first detected peak
            else {
                // A peak whose spacing is too short or too long is not dropped. It starts a new
                // chain as peak 1.
                firstPeakDetected = true;
                peaksCounter = 1;
            }
            // reset the between peaks counter
            betweenPeaksCounter = 0;
            synchronized (listeners) {
                for (ShakeSosListener listener : listeners)
                    listener.onShakeSosLog(lastTimestamp + ";" + accPeaks[localIndex.current()] + ";" + peaksCounter);
            }
        }
        // if after MaxPeakDistance ms no new peak is detected
        if(betweenPeaksCounter > mParameters.getMaxPeakDistance()) {
            // reset the algorithm parameters
            firstPeakDetected = false;
            // The chain is abandoned once more than maxPeakDistance ms pass with no peak.
            betweenPeaksCounter = 0;
            peaksCounter = 0;
        }

        // Detection completed, increment to next accel X position in array
        sampleIndex.increment();
        betweenPeaksCounter += elapsed;
        return shakeDetected;
    }

}
