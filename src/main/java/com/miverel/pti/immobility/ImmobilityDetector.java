/*
 * Signals immobility when no motion is seen for a number of minutes. Each axis is low-pass
 * filtered with 11 coefficients to estimate gravity, which is subtracted from the raw sample of 5
 * samples earlier; the mean length of that linear acceleration over the last 11 samples is
 * compared with 0.3 times the scale. Motion restarts a CountDownTimer, whose finish notifies every
 * ImmobilityListener and starts it again.
 */
package com.miverel.pti.immobility;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.util.Log;

import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerParameters;

import java.util.ArrayList;
import java.util.List;

public class ImmobilityDetector  implements Accelerometer.IAccelerometerListener {

    private static final String TAG = ImmobilityDetector.class.getSimpleName();

    // low pass filter coefficient
    private static final double[] FILTER_COEFFICIENTS = {0.0067513,  0.0200196,  0.0610423,  0.1243062,  0.1837670,  0.2082273,  0.1837670,  0.1243062,  0.0610423,  0.0200196, 0.0067513};

    private ImmobilityParameters parameters = new ImmobilityParameters();
    private final List<ImmobilityListener> listeners = new ArrayList<>();
    private Accelerometer accelerometerManager;

    private int writeIndex = 0;
    private long lastMotionMillis = 0;
    /**
     * startTimer cancels the previous instance before creating a new one, so only one countdown
     * runs.
     */
    private CountDownTimer timer;

    private Context context;

    // accelerometer
    private final int NB_SAMPLES = FILTER_COEFFICIENTS.length;
    /**
     * All buffers share one write position over the last 11 samples; they start at zero and are
     * never cleared, so the first samples after construction are filtered against zeros.
     */
    private double accX[] = new double[NB_SAMPLES];
    private double accY[] = new double[NB_SAMPLES];
    private double accZ[] = new double[NB_SAMPLES];
    // gravitational
    private double graX[] = new double[NB_SAMPLES];
    private double graY[] = new double[NB_SAMPLES];
    private double graZ[] = new double[NB_SAMPLES];
    // accelerometer shifted
    private double accXShifted[] = new double[NB_SAMPLES];
    private double accYShifted[] = new double[NB_SAMPLES];
    private double accZShifted[] = new double[NB_SAMPLES];
    // linear acceleration
    private double linX[] = new double[NB_SAMPLES];
    private double linY[] = new double[NB_SAMPLES];
    private double linZ[] = new double[NB_SAMPLES];
    private double energyLin[] = new double[NB_SAMPLES];

    public ImmobilityDetector(Context context) {
        this.context = context;
        this.accelerometerManager = new Accelerometer();
    }

    public final ImmobilityParameters getParameters() {
        synchronized (this) {
            return parameters;
        }
    }

    public final void addListener(ImmobilityListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ImmobilityListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts, or restarts with new values, the countdown and the listening.
     *
     * @param timeout The immobility time in minutes
     * @param scale   The multiplier of the 0.3 motion threshold
     */
    public void start(int timeout, int scale) {
        Log.i(TAG, "Start immobility detection");

        getParameters().setTimeout(timeout);
        getParameters().setScale(scale);
        if (accelerometerManager != null) {
            accelerometerManager.addListener(this);
            // The sampling value comes from default AccelerometerParameters, not from the
            // ImmobilityParameters just set.
            accelerometerManager.startListen(context, SensorManager.SENSOR_DELAY_GAME, new AccelerometerParameters().getSampling(), 0.5);
            // Minutes become milliseconds in int arithmetic: 30 gives 1,800,000, and values above
            // 35791 overflow.
            startTimer(getParameters().getTimeout() * 60 * 1000);
        }
    }

    public void stop() {
        Log.i(TAG, "Stop immobility detection");

        if (accelerometerManager != null) {
            accelerometerManager.removeListener(this);
            accelerometerManager.stopListen();
        }
        // Neither lastMotionMillis nor the buffers are reset, so a later start resumes with the
        // old filter history.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAccelerometerChanged(AccSample sample, AccSample filtered, AccSample gravity, AccSample dynamic) {
        onAccelerometerChanged(sample.getX(), sample.getY(), sample.getZ(), sample.getTimestamp());
    }

    public void onAccelerometerChanged(float ax, float ay, float az, long timestamp) {

        writeIndex %= NB_SAMPLES;
        graX[writeIndex] = 0;
        graY[writeIndex] = 0;
        graZ[writeIndex] = 0;
        accX[writeIndex] = ax;
        accY[writeIndex] = ay;
        accZ[writeIndex] = az;
        for (int i = 0; i < NB_SAMPLES; i++) {
            // Coefficient i multiplies the sample written i samples ago, so all 11 buffered
            // samples contribute.
            graX[writeIndex] += FILTER_COEFFICIENTS[i] * accX[(writeIndex + NB_SAMPLES - i) % NB_SAMPLES];
            graY[writeIndex] += FILTER_COEFFICIENTS[i] * accY[(writeIndex + NB_SAMPLES - i) % NB_SAMPLES];
            graZ[writeIndex] += FILTER_COEFFICIENTS[i] * accZ[(writeIndex + NB_SAMPLES - i) % NB_SAMPLES];
        }
        // NB_SAMPLES / 2 is 5, so the raw sample comes from the middle of the filter window before
        // gravity is subtracted.
        accXShifted[writeIndex] = accX[(writeIndex + NB_SAMPLES - (NB_SAMPLES / 2)) % NB_SAMPLES];
        accYShifted[writeIndex] = accY[(writeIndex + NB_SAMPLES - (NB_SAMPLES / 2)) % NB_SAMPLES];
        accZShifted[writeIndex] = accZ[(writeIndex + NB_SAMPLES - (NB_SAMPLES / 2)) % NB_SAMPLES];
        linX[writeIndex] = accXShifted[writeIndex] - graX[writeIndex];
        linY[writeIndex] = accYShifted[writeIndex] - graY[writeIndex];
        linZ[writeIndex] = accZShifted[writeIndex] - graZ[writeIndex];
        energyLin[writeIndex] = Math.sqrt(linX[writeIndex] * linX[writeIndex] + linY[writeIndex] * linY[writeIndex] + linZ[writeIndex] * linZ[writeIndex]);

        double sum = 0.0d;
        // Summing every slot makes the average cover the last 11 linear-acceleration lengths.
        for (int i = 0 ; i < NB_SAMPLES ; i++)
        {
            sum += energyLin[i];
        }

        // change threshold depending of the scale
        double threshold = 0.3d;
        // Scale 0 or negative keeps 0.3; scale 2 gives 0.6, so a larger scale needs stronger
        // motion.
        if (getParameters().getScale() > 0) {
            threshold *= getParameters().getScale();
        }
        // if device is moving
        if ((sum / NB_SAMPLES ) > threshold) {
            // restart timer only if more than 5 seconds have passed since the last motion
            if (timestamp - lastMotionMillis > 5 * 1000) {
                lastMotionMillis = timestamp;
                startTimer(getParameters().getTimeout() * 60 * 1000);
            }
        }

        writeIndex++;
    }

    private void startTimer(int interval) {
        if (timer != null) {
            timer.cancel();
        }
        // Ticks come every minute but onTick does nothing; only onFinish acts.
        timer = new CountDownTimer(interval, 1 * 60 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "Timeout for immobility is elapsed");

                synchronized (listeners) {
                    for (ImmobilityListener listener : listeners)
                        listener.onImmobilityDetected();
                }
                // Restarting here repeats the notification every timeout period until motion or
                // stop cancels the timer.
                startTimer(getParameters().getTimeout() * 60 * 1000);
            }
        }.start();
    }
}
