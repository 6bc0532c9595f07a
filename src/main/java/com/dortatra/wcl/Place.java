package com.dortatra.wcl;

/**
 * A named place (a saved or picked location) that is shared like a location: an id, a name,
 * coordinates with their precision, an address and a map URL.
 */
public class Place {
    private int mId = -1;
    private String mName;
    private double mLatitude;
    private double mLongitude;
    private double mPrecision;
    private String mAddress;
    private String mUrl;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setPrecision(double precision) {
        mPrecision = precision;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public String toString() {
        return "Place{id=" + mId + ", name=" + mName + ", lat=" + mLatitude + ", lon=" + mLongitude + "}";
    }
}
