package com.dortatra.wcl;

import com.dortatra.wcl.util.JavaUtils;

/**
 * A plain value object. Validity depends only on which constructor was used; coordinates are never
 * range-checked.
 */
public class Geolocation {

    private boolean mIsValid;

    private double mLatitude;

    private double mLongitude;

    private double mPrecision;

    private String mDescription;

    /**
     * Constructor
     */
    public Geolocation() {
        // Zero coordinates combined with mIsValid false mean no data. mDescription stays null.
        mIsValid = false;
        mLatitude = 0;
        mLongitude = 0;
        mPrecision = 0;
    }

    /**
     * Constructor
     *
     * @param latitude  Latitude
     * @param longitude Longitude
     * @param precision Precision
     */
    public Geolocation(double latitude, double longitude, double precision) {
        // Any double is accepted, including NaN or a latitude over 90, and the object still
        // reports valid.
        mIsValid = true;
        mLatitude = latitude;
        mLongitude = longitude;
        mPrecision = precision;
    }

    /**
     * Constructor
     *
     * @param latitude      Latitude
     * @param longitude     Longitude
     * @param precision     Precision
     * @param description   Description
     */
    public Geolocation(double latitude, double longitude, double precision, String description) {
        mIsValid = true;
        mLatitude = latitude;
        mLongitude = longitude;
        mPrecision = precision;
        mDescription = description;
    }

    /**
     * Copy constructor.
     *
     * @param src
     *            Source geolocation to copy.
     */
    public Geolocation(Geolocation src) {
        // Copies field by field. A null src throws NullPointerException.
        mIsValid = src.isValid();
        mLatitude = src.getLatitude();
        mLongitude = src.getLongitude();
        mPrecision = src.getPrecision();
        mDescription = src.getDescription();
    }

    /**
     * Gets whether the object contains valid data.
     *
     * @return True if valid.
     */
    public boolean isValid() {
        return mIsValid;
    }

    /**
     * Gets the latitude.
     *
     * @return The latitude
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Gets the longitude.
     *
     * @return The longitude
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Gets the precision.
     *
     * @return The precision
     */
    public double getPrecision() {
        return mPrecision;
    }

    /**
     * Gets the geolocation description.
     *
     * @return The description
     */
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "valid=" + mIsValid + ", lat=" + mLatitude + ", long=" + mLongitude + ", precision=" + mPrecision
                + ", description=" + mDescription;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;

        Geolocation geoloc = (Geolocation)object;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==. Two
        // null descriptions count as equal.
        return mIsValid == geoloc.mIsValid && Double.compare(geoloc.mLatitude, mLatitude) == 0 && Double.compare(
            geoloc.mLongitude, mLongitude) == 0 && Double.compare(geoloc.mPrecision, mPrecision) == 0 && (
            (mDescription != null) ? (mDescription.equals(geoloc.mDescription)) : geoloc.mDescription == null);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares; a field added to one must be added to
        // the other.
        return JavaUtils.hashCode(mIsValid, mLatitude, mLongitude ,mPrecision, mDescription);
    }
}
