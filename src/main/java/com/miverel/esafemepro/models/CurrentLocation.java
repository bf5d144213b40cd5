/*
 * A lazily created singleton that keeps the last android.location.Location handed to set. Every
 * accessor is synchronized on that one instance, so a read never interleaves with a swap of the
 * reference. Each getter returns 0 while no location is held.
 */
package com.miverel.esafemepro.models;

import android.location.Location;

/**
 * The last position received, which every Event copies. All values are 0 until one is set.
 */
public class CurrentLocation {

    private static CurrentLocation instance;

    /**
     * Kept by reference. Calling set(null) puts every getter back to returning 0.
     */
    private Location location;

    public static synchronized CurrentLocation getInstance() {
        if (instance == null)
            instance = new CurrentLocation();
        return instance;
    }

    public synchronized void set(Location location) {
        this.location = location;
    }

    /**
     * Location.getTime is milliseconds since the epoch, so a result of 0 also means that no fix
     * has been stored.
     */
    public synchronized long getTime() {
        return location != null ? location.getTime() : 0;
    }

    public synchronized double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public synchronized double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public synchronized double getAltitude() {
        return location != null ? location.getAltitude() : 0;
    }

    public synchronized float getSpeed() {
        return location != null ? location.getSpeed() : 0;
    }

    public synchronized float getBearing() {
        return location != null ? location.getBearing() : 0;
    }
}
