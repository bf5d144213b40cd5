/*
 * Raises a tilt-fall alert when the device stays tilted past a threshold angle for a set time
 * while its acceleration holds steady. Each sample enters through onAccelerometerChanged, which
 * computes the vector magnitude and hands it to checkForTiltFall. That method first asks
 * checkForStability, which counts consecutive samples whose magnitude lies strictly inside the
 * stable band. Only then is the angle compared with the threshold, and the wall-clock time of the
 * first tilted sample is kept in tiltFallTime. start resets this state and subscribes to the
 * accelerometer, and stop unsubscribes.
 */
package com.miverel.pti.tiltfall;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.miverel.pti.common.AccSample;
import com.miverel.pti.common.Accelerometer;
import com.miverel.pti.common.AccelerometerParameters;

import java.util.ArrayList;
import java.util.List;

public class TiltFallDetector implements Accelerometer.IAccelerometerListener {

    private static final String TAG = TiltFallDetector.class.getSimpleName();
    private Context context;
    private Accelerometer mAccelerometerManager;
    private TiltFallParameters mParameters = new TiltFallParameters();
    private final List<TiltFallListener> listeners = new ArrayList<>();
    private boolean tiltDetected = false;
    private long tiltFallTime = 0;
    private int cptStability = 0;

    public TiltFallDetector(Context context) {
        this.context=context;
        this.mAccelerometerManager = new Accelerometer();
    }

    public final TiltFallParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    public final void addListener(TiltFallListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(TiltFallListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts, or restarts with new values and no tilt pending.
     *
     * @param threshold The tilt angle in degrees
     * @param duration  The tilt duration in seconds
     */
    public void start(int threshold, int duration) {
        Log.i(TAG, "Start fall detection by tilt");
        // start writes into the same parameters object that getParameters hands out, so any holder
        // of that object sees the new threshold and duration.
        getParameters().setTiltThreshold(threshold);
        getParameters().setTiltDuration(duration);
        // Clearing both flags means a restart never inherits a pending tilt or a partial stability
        // run.
        tiltDetected = false;
        cptStability = 0;
        if (mAccelerometerManager != null) {
            mAccelerometerManager.addListener(this);
            mAccelerometerManager.startListen(context, SensorManager.SENSOR_DELAY_GAME, new AccelerometerParameters().getSampling(), 0.5);
        }
    }

    public void stop() {
        Log.i(TAG, "Stop fall detection by tilt");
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
        // At rest the magnitude is about 9.8, inside the default stable band of 7 to 13.
        if (checkForTiltFall(x, y, z, Math.sqrt(x * x + y * y + z * z), timestamp)) {
            synchronized (listeners) {
                for (TiltFallListener listener : listeners){
                    listener.onTiltFallDetected();
                }
            }
        }
    }

    private boolean checkForTiltFall(float x, float y, float z, double energy, long timestamp) {
        // A zero magnitude gives NaN components, but energy 0 then fails the stability check, so
        // nothing fires.
        float normalizedX = (float)(x / energy) ;
        float normalizedY = (float)(y / energy) ;
        float normalizedZ = (float)(z / energy) ;

        double norm = Math.sqrt(normalizedX*normalizedX + normalizedZ*normalizedZ);
        // Gives the angle between the device Y axis and the measured vector. Upright (y=1) gives
        // 0, flat (y=0, z=1) gives about 90 since atan of infinity is pi/2, and upside down (y=-1)
        // gives 0 before the flip below turns it into 180.
        int tiltAngle = Math.abs((int)(Math.atan(norm / normalizedY) * 180. / 3.14159));
        if (normalizedY < 0f) {
            tiltAngle = 180 - tiltAngle;
        }

        //check for stability
        //increment counter cptStability if  energyMinStable < accelTotale < energyMaxStable
        //set counter cptStability = 0 if accelTotale not between the two levels
        if (checkForStability(energy)) {
            if (tiltAngle > getParameters().getTiltThreshold()) {
                if (!tiltDetected) {
                    tiltDetected = true;
                    tiltFallTime = System.currentTimeMillis();
                }
                // With the default duration of 30 seconds, this fires once more than 30000 ms have
                // passed. Clearing tiltDetected restarts the timer, so a tilt that persists fires
                // again after another full duration.
                if (System.currentTimeMillis() - tiltFallTime > getParameters().getTiltDuration()*1000) {
                    tiltDetected = false;
                    return true;
                }
            } else {
                tiltDetected = false;
            }
        }
        return false;
    }

    private boolean checkForStability(double energy) {
        if (energy > getParameters().getEnergyMinStable() && energy < getParameters().getEnergyMaxStable()) {
            cptStability++;
            // The counter keeps growing while samples stay in the band. With filterStable 4, the
            // fourth consecutive in-band sample is the first to return true.
            if (cptStability >= getParameters().getFilterStable()) {
                return true;
            }
        } else {
            //reset stability counter if current acceleration is off stability level
            cptStability = 0;
        }
        return false;
    }
}
