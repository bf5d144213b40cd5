/*
 * startLocationUpdates reports the current provider state, checks the permission, reports the
 * newest last known position, and then requests updates from each present provider on the main
 * looper. A single LocationListener handles positions and provider changes. Provider changes pass
 * through checkProviders, which compares against the last reported overall state so that listeners
 * hear only real transitions.
 */
package com.miverel.esafemepro.managers.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

/**
 * Location source over the platform's location service, for devices without Google Play services.
 * Positions come from the GPS and the network providers.
 */
@SuppressWarnings("MissingPermission")
public class LocationManagerFrmk extends LocationManager {
    private static final String TAG = LocationManagerFrmk.class.getSimpleName();

    /**
     * Both providers are always requested; none is preferred over the other.
     */
    private static final String[] PROVIDERS = {android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final android.location.LocationManager locationManager;
    /**
     * The overall enabled state last reported to the listeners.
     */
    private boolean location;

    public LocationManagerFrmk(Context context) {
        this.context = context;
        locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean startLocationUpdates(int interval, int accuracy) {
        // A zero or negative interval is rejected and leaves any running updates unchanged.
        if (interval <= 0) {
            return false;
        }

        // Same rules as LocationManagerGms: the same interval is a no-op, another one restarts.
        if (isRunning) {
            // A change of accuracy alone does not restart the updates.
            if (this.interval == interval) {
                return true;
            }
            stopLocationUpdates();
        }
        Log.i(TAG, "Start location updates with update interval=" + interval + "s");
        this.interval = interval;
        this.accuracy = accuracy;

        // The current provider state is reported on every start, later only its changes
        location = isLocationEnabled();
        synchronized (listeners) {
            for (ILocationListener l : listeners) {
                if (location) {
                    l.onLocationProvidersEnabled();
                } else {
                    l.onLocationProvidersDisabled();
                }
            }
        }

        // The provider state has already been reported at this point; without permission the call
        // returns false, and isRunning stays false.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // The most recent last known position is reported first
        Location last = null;
        for (String provider : PROVIDERS) {
            // A provider the device does not have, such as GPS on some tablets, is skipped.
            if (locationManager.getAllProviders().contains(provider)) {
                Location l = locationManager.getLastKnownLocation(provider);
                // The newest fix by getTime() wins across the providers.
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
                // The interval is in milliseconds (10 s becomes 10000) with no minimum distance,
                // and callbacks arrive on the main looper.
                locationManager.requestLocationUpdates(provider, 1000L * interval, 0f, locationListener, Looper.getMainLooper());
            }
        }
        if (last != null) {
            notifyLocation(last);
        }

        isRunning = true;
        return true;
    }

    @Override
    public boolean stopLocationUpdates() {
        Log.i(TAG, "Stop location updates");
        // A single call removes the listener from every provider it was registered with.
        locationManager.removeUpdates(locationListener);
        isRunning = false;
        return true;
    }

    @Override
    public boolean isLocationEnabled() {
        // Either provider is enough: with GPS off and network on, the result is true.
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    return true;
                }
            } catch (Exception e) {
                // provider state unknown, treated as disabled
            }
        }
        return false;
    }

    private void notifyLocation(Location l) {
        synchronized (listeners) {
            for (ILocationListener listener : listeners) {
                listener.onLocationUpdated(l);
            }
        }
    }

    /**
     * Listeners hear only transitions of the overall state (GPS or network on).
     */
    private void checkProviders() {
        boolean enabled = isLocationEnabled();
        // For example, turning GPS off while network stays on keeps the result true, so no
        // callback is sent.
        if (enabled == location) {
            return;
        }
        location = enabled;
        synchronized (listeners) {
            for (ILocationListener l : listeners) {
                if (enabled) {
                    l.onLocationProvidersEnabled();
                } else {
                    l.onLocationProvidersDisabled();
                }
            }
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            notifyLocation(l);
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Both provider callbacks recheck the overall state rather than trusting the single
            // provider named.
            checkProviders();
        }

        @Override
        public void onProviderDisabled(String provider) {
            checkProviders();
        }

        // Abstract before API 29, so it is kept for older devices
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
