package com.miverel.esafemepro.managers;

import android.content.Context;
import android.location.Location;
import android.os.CountDownTimer;
import android.util.Log;

import com.miverel.esafemepro.managers.location.LocationManager;
import com.miverel.esafemepro.models.TrackerParameters;

import java.util.ArrayList;
import java.util.List;

public class Tracker implements LocationManager.ILocationListener {
    private static final String TAG = Tracker.class.getSimpleName();

    private CountDownTimer timer;
    private TrackerParameters mParameters = new TrackerParameters();
    private final List<ITrackerListener> listeners = new ArrayList<ITrackerListener>();
    private Context context;
    private Location lastLocation;
    private LocationManager locationManager;

    public Tracker(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
    }

    public final TrackerParameters getParameters() {
        synchronized (this) {
            return mParameters;
        }
    }

    public final void addListener(ITrackerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ITrackerListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Fires one track immediately, then repeats every interval. TimesInterval is in seconds, so 60
     * becomes a 60000 ms timer.
     */
    public void start() {
        // Start a timer if time interval is enabled
        if (getParameters().getTimesInterval() > 0) {
            Log.i(TAG, "Start periodic track " + getParameters().getTimesInterval() + "s");
            synchronized (listeners) {
                for (ITrackerListener listener : listeners)
                    listener.onTrackDetected();
            }
            startTimer(getParameters().getTimesInterval() * 1000);
        }

        // Unregister from location updates first
        if (locationManager != null) {
            // Removing before adding keeps repeated start() calls from registering this tracker
            // twice.
            locationManager.removeListener(this);
        }

        // Register the listener with distance manager
        if (getParameters().getDistanceInterval() > 0) {
            Log.i(TAG, "Start distance track");
            if (locationManager != null) {
                locationManager.addListener(this);
            }
        }

    }

    public void stop() {
        Log.i(TAG, "Stop tracker");

        if (locationManager != null) {
            locationManager.removeListener(this);
        }

        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onLocationUpdated(Location newLocation) {
        // First position
        if (lastLocation == null) {
            // The first fix only sets the reference point and never fires a track.
            lastLocation = newLocation;
        } else {
            // Check distance when distance interval is set
            if (getParameters().getDistanceInterval() > 0) {
                float[] result = {0f};
                Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), newLocation.getLatitude(), newLocation.getLongitude(), result);
                // The distance is truncated to whole metres and must strictly exceed the interval.
                // The reference moves only when a track fires, so with an interval of 100, fixes
                // at 60 m and 120 m from it fire once, at 120 m.
                if ((int) result[0] > getParameters().getDistanceInterval()) {
                    lastLocation = newLocation;

                    synchronized (listeners) {
                        for (ITrackerListener listener : listeners) {
                            listener.onTrackDetected();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLocationProvidersEnabled() {
    }

    @Override
    public void onLocationProvidersDisabled() {
    }

    private void startTimer(int referenceTime) {
        if (timer != null) {
            timer.cancel();
        }
        // The 1 s ticks are unused. Only onFinish matters, and it re-arms a new timer, which makes
        // the countdown periodic until stop() cancels it.
        timer = new CountDownTimer(referenceTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "Timeout for periodic track is triggered");
                synchronized (listeners) {
                    for (ITrackerListener listener : listeners)
                        listener.onTrackDetected();
                }
                startTimer(getParameters().getTimesInterval() * 1000);
            }
        }.start();
    }

    //--------------------------------------------------------------------------------------------------
//	Listener
//--------------------------------------------------------------------------------------------------
    public interface ITrackerListener {
        void onTrackDetected();
    }
}
