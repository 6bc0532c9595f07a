/*
 * Copies the fields of a Location or a Place into primitives and strings so that the copy can be
 * serialized and rebuilt as either type later.
 */
package com.calmetra.wmc.utils;

import com.dortatra.wcl.Location;
import com.dortatra.wcl.Place;

import java.io.Serializable;

/**
 * Serializable copy of a Location or a Place, so that either can be
 * restored later.
 */
public class LocationPlaceWrapper implements Serializable {
    /**
     * Set by whichever constructor ran; isLocation exposes it so the matching getter can be
     * chosen.
     */
    private boolean mIsLocation;
    private double mLatitude;
    private double mLongitude;
    /**
     * Filled only from a Location; a copy built from a Place keeps 0.0, which getLocation would
     * return as its precision.
     */
    private double mPrecision;
    private String mUrl;
    /**
     * Filled only from a Place; a copy built from a Location leaves it null for getPlace.
     */
    private String mName;

    public LocationPlaceWrapper(Location location) {
        mIsLocation = true;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mPrecision = location.getPrecision();
        mUrl = location.getUrl();
    }

    public LocationPlaceWrapper(Place place) {
        mIsLocation = false;
        mName = place.getName();
        mLatitude = place.getLatitude();
        mLongitude = place.getLongitude();
        mUrl = place.getUrl();
    }

    public Location getLocation() {
        Location location = new Location();
        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);
        location.setPrecision(mPrecision);
        location.setUrl(mUrl);
        return location;
    }

    public Place getPlace() {
        Place place = new Place();
        place.setName(mName);
        place.setLatitude(mLatitude);
        place.setLongitude(mLongitude);
        place.setUrl(mUrl);
        return place;
    }

    public boolean isLocation() {
        return mIsLocation;
    }
}
