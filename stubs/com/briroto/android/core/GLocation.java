// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

/** A located point in time: position, accuracy, speed and bearing. */
public class GLocation implements GLatLng {
    private final long time;
    private final double latitude, longitude;
    private final float speed, bearing, hAccuracy;

    public GLocation(long time, double latitude, double longitude, float speed, float bearing, float hAccuracy) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.bearing = bearing;
        this.hAccuracy = hAccuracy;
    }

    public GLocation(double latitude, double longitude) {
        this(System.currentTimeMillis(), latitude, longitude, Float.NaN, Float.NaN, Float.NaN);
    }

    /** A copy of an Android location. */
    public static GLocation of(android.location.Location l) {
        return new GLocation(l.getTime(), l.getLatitude(), l.getLongitude(),
                l.hasSpeed() ? l.getSpeed() : Float.NaN, l.hasBearing() ? l.getBearing() : Float.NaN,
                l.hasAccuracy() ? l.getAccuracy() : Float.NaN);
    }

    public long getTime() {
        return time;
    }

    public boolean hasTime() {
        return time != 0L;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean hasSpeed() {
        return !Float.isNaN(speed);
    }

    public float getBearing() {
        return bearing;
    }

    public boolean hasBearing() {
        return !Float.isNaN(bearing);
    }

    public float getHAccuracy() {
        return hAccuracy;
    }

    /** Great-circle distance in metres. */
    public static double distance(GLatLng a, GLatLng b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
