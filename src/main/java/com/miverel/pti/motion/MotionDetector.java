/*
 * Turns raw accelerometer samples into motion events. start registers this object with an
 * Accelerometer, which then calls onAccelerometerChanged for each sample. Each sample goes into
 * 11-slot circular arrays that all share sampleIndex. A low-pass filter estimates gravity, and the
 * part left over after removing it gives a magnitude. When the mean of the last 11 magnitudes
 * exceeds level times the scale, registered listeners are told, at most once per 1000 timestamp
 * units.
 */
package com.miverel.pti.motion;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerParameters;
import com.miverel.pti.immobility.ImmobilityParameters;

import java.util.ArrayList;
import java.util.List;

public class MotionDetector implements Accelerometer.IAccelerometerListener {

    private static final String TAG = MotionDetector.class.getSimpleName();

    /**
     * The taps are symmetric around index 5 and sum to 1, so a constant input such as steady
     * gravity passes through unchanged.
     */
    private static final double[] COEFFICIENTS = new double[]{
            0.0067513, 0.0200196, 0.0610423, 0.1243062, 0.1837670, 0.2082273, 0.1837670, 0.1243062,
            0.0610423, 0.0200196, 0.0067513
    };

    private ImmobilityParameters parameters = new ImmobilityParameters();

    private final List<MotionListener> listeners = new ArrayList<>();

    private static final int NB_SAMPLES = COEFFICIENTS.length;
    private double[] accX = new double[NB_SAMPLES];
    private double[] accY = new double[NB_SAMPLES];
    private double[] accZ = new double[NB_SAMPLES];
    private double[] graX = new double[NB_SAMPLES];
    private double[] graY = new double[NB_SAMPLES];
    private double[] graZ = new double[NB_SAMPLES];
    private double[] accXShifted = new double[NB_SAMPLES];
    private double[] accYShifted = new double[NB_SAMPLES];
    private double[] accZShifted = new double[NB_SAMPLES];
    private double[] linX = new double[NB_SAMPLES];
    private double[] linY = new double[NB_SAMPLES];
    private double[] linZ = new double[NB_SAMPLES];
    private double[] energyLin = new double[NB_SAMPLES];

    /**
     * Slot for the next sample; it is wrapped at the start of each call rather than after the
     * increment.
     */
    private int sampleIndex = 0;
    private Accelerometer accelerometerManager;
    /**
     * Zero means no sample has been seen yet; otherwise it holds the timestamp of the first sample
     * or of the last notification.
     */
    private long lastMotionMillis = 0;
    private Context context;

    /**
     * The motion threshold before the scale is applied
     */
    private float level = 0.3f;

    public MotionDetector(Context context) {
        this.context = context;
        this.accelerometerManager = new Accelerometer();
    }

    /**
     * Returns the shared instance itself, so callers tune the detector by mutating it; the scale
     * is read again on every sample.
     */
    public final ImmobilityParameters getParameters() {
        synchronized (this) {
            return parameters;
        }
    }

    public final void addListener(MotionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(MotionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * @param level The motion threshold
     */
    public void start(float level) {
        Log.i(TAG, "Start motion detection");
        this.level = level;
        if (accelerometerManager != null) {
            accelerometerManager.addListener(this);
            accelerometerManager.startListen(context, SensorManager.SENSOR_DELAY_GAME, new AccelerometerParameters().getSampling(), 0.5);
        }
    }

    public void stop() {
        Log.i(TAG, "Stop motion detection");
        if (accelerometerManager != null) {
            accelerometerManager.removeListener(this);
            accelerometerManager.stopListen();
        }
    }

    @Override
    public void onAccelerometerChanged(AccSample sample, AccSample filtered, AccSample gravity, AccSample dynamic) {
        onAccelerometerChanged(sample.getX(), sample.getY(), sample.getZ(), sample.getTimestamp());
    }

    public void onAccelerometerChanged(float accelerationX, float accelerationY, float accelerationZ, long timeStamp) {

        double energyMean = 0;

        // Wrapping here keeps the index in 0..10 even though the previous call left it one past
        // the end.
        sampleIndex %= NB_SAMPLES;

        // The filter loop accumulates with +=, so this slot must start from zero.
        graX[sampleIndex] = graY[sampleIndex] = graZ[sampleIndex] = 0;
        accX[sampleIndex] = accelerationX;
        accY[sampleIndex] = accelerationY;
        accZ[sampleIndex] = accelerationZ;

        // Low-pass filter : gravity estimate
        for (int i = 0; i < NB_SAMPLES; i++) {
            // Tap i reads the sample i steps back; with sampleIndex 2 and i = 5, it reads slot (2
            // + 11 - 5) % 11 = 8.
            graX[sampleIndex] += COEFFICIENTS[i] * accX[(sampleIndex + NB_SAMPLES - i) % NB_SAMPLES];
            graY[sampleIndex] += COEFFICIENTS[i] * accY[(sampleIndex + NB_SAMPLES - i) % NB_SAMPLES];
            graZ[sampleIndex] += COEFFICIENTS[i] * accZ[(sampleIndex + NB_SAMPLES - i) % NB_SAMPLES];
        }

        // Taking the raw sample five steps back aligns it with the filter's centre tap, so gravity
        // is subtracted from the same moment it was estimated for.
        accXShifted[sampleIndex] = accX[(sampleIndex + NB_SAMPLES - 5) % NB_SAMPLES];
        accYShifted[sampleIndex] = accY[(sampleIndex + NB_SAMPLES - 5) % NB_SAMPLES];
        accZShifted[sampleIndex] = accZ[(sampleIndex + NB_SAMPLES - 5) % NB_SAMPLES];

        linX[sampleIndex] = accXShifted[sampleIndex] - graX[sampleIndex];
        linY[sampleIndex] = accYShifted[sampleIndex] - graY[sampleIndex];
        linZ[sampleIndex] = accZShifted[sampleIndex] - graZ[sampleIndex];

        energyLin[sampleIndex] = Math.sqrt((linX[sampleIndex] * linX[sampleIndex]) + (linY[sampleIndex] * linY[sampleIndex]) + (linZ[sampleIndex] * linZ[sampleIndex]));

        // Slots not yet written still hold their initial zeros, so the mean stays low during the
        // first 11 samples.
        for (int i = 0; i < NB_SAMPLES; i++) {
            energyMean += energyLin[i];
        }

        double threshold = level;

        // A scale of 2 doubles the level; non-positive scales keep it.
        if (getParameters().getScale() > 0) {
            threshold *= getParameters().getScale();
        }

        // Seeding with the first timestamp means no notification can fire until more than 1000
        // units after it.
        if (lastMotionMillis == 0) {
            lastMotionMillis = timeStamp;
        }
        
        // With level 0.3 and scale 2, the threshold is 0.6, so a mean of 0.7 reached 1500 units
        // after the last event notifies.
        if ((energyMean / NB_SAMPLES) > threshold &&
                (timeStamp - lastMotionMillis) > 1000) {
            lastMotionMillis = timeStamp;
            synchronized (listeners)
            {
                for (MotionListener listener : listeners)
                {
                    listener.onMotionDetected();
                }
            }
        }

        sampleIndex++;
    }
}
