/*
 * Registers itself with the SensorManager for the default accelerometer and turns each accepted
 * event into four samples for its listeners: raw, low-pass filtered at the cut-off given to
 * startListen, gravity, and dynamic. startListen() must run before any event arrives, since it
 * stores the context and builds both filters; stopListen() unregisters and does nothing before the
 * first start. Events closer than the sampling interval to the last accepted one are dropped, and
 * with logging on each accepted raw sample is appended to a CSV file. Listeners are added and
 * removed independently of listening.
 */
package com.miverel.pti.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.Log;

import com.miverel.esafemepro.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class controls and manages the Accelerometer. Each user owns its own instance, so each
 * detector listens to the sensor itself.
 */
public class Accelerometer implements SensorEventListener {

    private static final String TAG = Accelerometer.class.getSimpleName();

    /** The accelerometer's parameters **/
    private AccelerometerParameters parameters = new AccelerometerParameters();

    public interface IAccelerometerListener {
        /**
         * This event occurs when a new acceleration occurs. The four samples share the
         * timestamp in milliseconds.
         *
         * @param sample   The raw acceleration
         * @param filtered The acceleration low-pass filtered at the cut-off given to startListen
         * @param gravity  The slowly changing component (gravity), filtered at 0.001
         * @param dynamic  The dynamic component, filtered minus gravity
         */
        void onAccelerometerChanged(AccSample sample, AccSample filtered, AccSample gravity, AccSample dynamic);
    }

    /**
     * Listeners are notified in the order they were added, each at most once.
     */
    private final List<IAccelerometerListener> listeners = new ArrayList<>();

    /**
     * Timestamp in ms of the last accepted event; reset to 0 on each start.
     */
    private long lastTimestampSamplingMs = 0;

    /**
     * Part of the log file name; empty until the first successful start.
     */
    private String startingDate = "";

    /**
     * Set by startListen; stopListen needs it to reach the sensor manager.
     */
    private Context context;

    /** The low-pass filters, renewed on each start **/
    private AccLowPassFilter filter;
    /**
     * Its output is subtracted from the main filter's output to give the dynamic sample.
     */
    private AccLowPassFilter ccFilter;

    public Accelerometer() {
    }

    /**
     * This method return the accelerometer's parameters
     *
     * @return The AccelerometerParameters
     */
    public final AccelerometerParameters getParameters() {
        // Only reading the reference is locked; callers then change the returned object without
        // any lock.
        synchronized (this) {
            return parameters;
        }
    }

    /**
     * This method add the specified accelerometer listener to receive accelerometer's values change
     *
     * @param listener The Listener object to add
     */
    public final void addListener(IAccelerometerListener listener) {
        // The same lock is held while onSensorChanged notifies listeners. A callback that adds or
        // removes a listener on that thread therefore changes the list during iteration.
        synchronized (listeners) {
            // A listener added again by a restarted detector is kept once.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * This method removes the specified listener objects to stop receiving accelerometer values change
     *
     * @param listener The Listener object to remove
     */
    public final void removeListener(IAccelerometerListener listener) {
        synchronized (listeners) {
            // Removing a listener that is not in the list changes nothing.
            listeners.remove(listener);
        }
    }
    
    /**
     * This method activate the accelerometer "listener" for listening new acceleration's values.
     * Calling it again while listening restarts it with the new values.
     *
     * @param context          The application's context
     * @param samplingPeriodUs The sampling period given to the sensor manager
     * @param sampling         The minimum time in ms between two samples passed on
     * @param lpCutOffFreq     The low-pass cut-off of the filtered sample: 0.001, 0.2, 0.5 or
     *                         0.9 (see AccLowPassFilter)
     * @return false when there is no accelerometer
     */
    public boolean startListen(Context context, int samplingPeriodUs, int sampling, double lpCutOffFreq) {
        // Unregisters a running registration first, so a restart never leaves this listener
        // registered twice.
        stopListen();
        this.context = context;
        // The parameters object is the one getParameters hands out, so its holders see these
        // values; its other settings, such as logging, are kept across restarts.
        parameters.setSamplingPeriodUs(samplingPeriodUs);
        parameters.setSampling(sampling);
        filter = new AccLowPassFilter(lpCutOffFreq);
        ccFilter = new AccLowPassFilter(0.001);
        // Reset so the first event after a restart is compared against 0, not the last run's
        // timestamp.
        lastTimestampSamplingMs = 0;
        // With no sensor manager or no accelerometer nothing is registered and false is returned,
        // though the context and parameters stay stored.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                // With registerListener, values 0 to 3 select the SENSOR_DELAY_FASTEST, GAME, UI
                // and NORMAL constants. Any larger value is a period in microseconds, and the mode
                // string below then stays empty.
                sensorManager.registerListener(this, sensor, parameters.getSamplingPeriodUs());
                // Set on each start, so every start appends to its own log file named to the
                // second.
                startingDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String mode = "";
                if (parameters.getSamplingPeriodUs() == SensorManager.SENSOR_DELAY_FASTEST)
                    mode = "SENSOR_DELAY_FASTEST";
                else if (parameters.getSamplingPeriodUs() == SensorManager.SENSOR_DELAY_GAME)
                    mode = "SENSOR_DELAY_GAME";
                else if (parameters.getSamplingPeriodUs() == SensorManager.SENSOR_DELAY_UI)
                    mode = "SENSOR_DELAY_UI";
                else if (parameters.getSamplingPeriodUs() == SensorManager.SENSOR_DELAY_NORMAL)
                    mode = "SENSOR_DELAY_NORMAL";
                Log.i(TAG, "Start listen for accelerometer (mode " + mode + ")");
                return true;
            } else {
                Log.i(TAG, "Error in starting listen for accelerometer !");
            }
        } else {
            Log.i(TAG, "Error in starting listen for accelerometer !");
        }
        return false;
    }

    /**
     * This method stops the accelerometer "listener" for listening new Accelerometer's values
     */
    public void stopListen() {
        // The listener list is not cleared here, so a later start notifies the same listeners.
        if (context == null)
            return;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            Log.i(TAG, "Stop listen for accelerometer");
            // Removes this listener from all sensors it was registered for.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Other sensor types are ignored. With sampling 15, events at 1000, 1010, 1016 and 1030
        // ms: 1000 passes, 1010 is 10 ms after it and dropped, 1016 passes, 1030 is 14 ms after
        // 1016 and dropped.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // Timestamp
            long t = getTimestampInMs(event.timestamp);

            // Sampling
            if (t - lastTimestampSamplingMs < parameters.getSampling())
                return;
            // Throttle: events arriving less than "sampling" ms after the last accepted one are
            // dropped. The default of 15 ms lets through about 66 samples per second, and a value
            // of 0 or less drops nothing.
            lastTimestampSamplingMs = t;

            // Acceleration
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Log
            if (parameters.getLog()) {
                // One "t;x;y;z" line per accepted sample, appended on the sensor callback thread.
                String line = Long.toString(t) + ";" +
                        Float.toString(x) + ";" +
                        Float.toString(y) + ";" +
                        Float.toString(z) + "\r\n";
                // The file lies under the external storage root; the line is encoded with the
                // platform default charset.
                FileUtils.write(Environment.getExternalStorageDirectory().getPath() + "/MIVEREL/eSafeMePRO/acc_" + startingDate + ".csv", new ByteArrayInputStream(line.getBytes()), true);
            }

            // Both filters read the same raw sample and write into their own empty output sample.
            AccSample sample = new AccSample(x, y, z, t);
            AccSample filtered = new AccSample();
            AccSample gravity = new AccSample();
            filter.setNewSamples(sample, filtered);
            ccFilter.setNewSamples(sample, gravity);
            // Per axis, e.g. filtered z 10.3 and gravity z 9.8 give dynamic z 0.5 m/s².
            AccSample dynamic = new AccSample(filtered.getX() - gravity.getX(), filtered.getY() - gravity.getY(), filtered.getZ() - gravity.getZ(), t);

            // Notify all listeners
            synchronized (listeners) {
                // Listeners run on the sensor callback thread while the list lock is held.
                for (IAccelerometerListener listener : listeners)
                    listener.onAccelerometerChanged(sample, filtered, gravity, dynamic);
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Converts a sensor timestamp in nanoseconds to whole milliseconds **/
    private long getTimestampInMs(long nanos) {
        // Sensor timestamps are in nanoseconds. Dividing by 1e6 and removing the fraction
        // truncates, e.g. 1234567890 ns gives 1234.56789, then 1234 ms.
        double ms_raw = (double) nanos / 1000000;
        return (long) (ms_raw - ms_raw % 1);
    }
}
