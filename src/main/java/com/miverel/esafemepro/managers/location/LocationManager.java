/*
 * Holds the listener list and the settings shared by all location sources. The subclasses
 * implement starting, stopping and the provider check, and call the listeners under the list's
 * lock. The listener set is defined here, so that every source reports the same events.
 */
package com.miverel.esafemepro.managers.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the location sources (Google Play services or the platform's location service).
 * Subclasses report positions and provider changes to the listeners.
 */
public abstract class LocationManager {
    /**
     * add and remove lock this list, so subclasses lock it too while they iterate.
     */
    protected final List<ILocationListener> listeners = new ArrayList<ILocationListener>();
    /**
     * Set and cleared by the subclasses as their updates start and stop.
     */
    protected boolean isRunning = false;
    /** Update interval in seconds **/
    protected int interval;
    /**
     * Stored by the subclasses as given; this class does not use it.
     */
    protected int accuracy;

    public final void addListener(ILocationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ILocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts the updates every interval seconds. Returns false when they can't be started.
     */
    public abstract boolean startLocationUpdates(int interval, int accuracy);

    public abstract boolean stopLocationUpdates();

    /**
     * True when the GPS or the network provider is on.
     */
    public abstract boolean isLocationEnabled();

    //--------------------------------------------------------------------------------------------------
//	Listener
//--------------------------------------------------------------------------------------------------
    public interface ILocationListener {
        void onLocationUpdated(Location location);

        void onLocationProvidersEnabled();

        void onLocationProvidersDisabled();

        /** Only the Play services source reports this, so listeners may ignore it **/
        default void onPlayServicesNotAvailable() {
        }
    }
}
