/*
 * Plain mutable holder for one position fix: latitude, longitude, altitude, accuracy and a time
 * value, each read and written through its own getter and setter with no checks or unit
 * conversion.
 */
package com.dortatra.wcl.sdk.platform;

public class LocationInfo
{

    private double mLatitude;
    private double mLongitude;
    private double mAltitude;
    private double mAccuracy;
    private long   mTime;

    /**
     * Every field starts at zero, so an object built this way looks the same as a real reading at
     * 0,0 with zero altitude, accuracy and time.
     */
    public LocationInfo()
    {
        mLatitude  = 0.0;
        mLongitude = 0.0;
        mAltitude  = 0.0;
        mAccuracy  = 0.0;
        mTime = 0L;
    }

    /**
     * Stores the arguments exactly as given, so out-of-range coordinates or a negative accuracy
     * pass through unchanged.
     */
    public LocationInfo(double latitude, double longitude, double altitude, double accuracy, long time)
    {
        mLatitude  = latitude;
        mLongitude = longitude;
        mAltitude  = altitude;
        mAccuracy  = accuracy;
        mTime      = time;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public void setLatitude(double latitude)
    {
        mLatitude = latitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public void setLongitude(double longitude)
    {
        mLongitude = longitude;
    }

    public double getAltitude()
    {
        return mAltitude;
    }

    public void setAltitude(double altitude)
    {
        mAltitude = altitude;
    }

    public double getAccuracy()
    {
        return mAccuracy;
    }

    public void setAccuracy(double accuracy)
    {
        mAccuracy = accuracy;
    }

    public long getTime()
    {
        return mTime;
    }

    public void setTime(long time)
    {
        mTime = time;
    }

}
