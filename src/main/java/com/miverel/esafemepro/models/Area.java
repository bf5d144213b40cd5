/*
 * An immutable value for one circular zone, holding its kind, its centre as latitude and longitude
 * in degrees, and its radius. The class does no parsing or range checks. Callers pass numbers that
 * are already split, so "0,45.5,4.8,150" would give an outside zone 150 m across in radius.
 */
package com.miverel.esafemepro.models;

/**
 * A geofence circle, from a loneworker "d,lat,lon,radius" string. The first number is the kind of
 * zone: 0 is an outside zone, any other value an inside zone.
 */
public class Area {
    private final int type;
    private final double latitude;
    private final double longitude;
    /** Radius in metres **/
    private final int radius;

    public Area(int type, double latitude, double longitude, int radius) {
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public int getType() {
        return type;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }
}
