package com.dortatra.wcl;

/**
 * Coordinates are stored as given, with no range check on latitude or longitude.
 */
public class GeoURI
{
	private boolean mValid;
	private double mLatitude;
	private double mLongitude;

	/**
	 * Create an invalid URI, GeoURI.isValid() will return false.
	 */
	public GeoURI()
	{
		// Zero coordinates are a real location, so mValid, not the values, tells a set instance
		// from an unset one.
		mLatitude = 0.0;
		mLongitude = 0.0;
		mValid = false;
	}

	/**
	 * Create an instance from coordinates.
	 * @param latitude
	 * @param longitude
	 */
	public GeoURI(double latitude, double longitude)
	{
		mLatitude = latitude;
		mLongitude = longitude;
		mValid = true;
	}

	/**
	 * The URI is valid when coordinates have been set.
	 */
	public boolean isValid()
	{
		return mValid;
	}

	/**
	 * A positive value indicates north, a negative value indicates south.
	 */
	public double getLatitude()
	{
		return mLatitude;
	}

	/**
	 * A positive value indicates east, a negative value indicates west.
	 */
	public double getLongitude()
	{
		return mLongitude;
	}
	
	/**
	 * Sets the GEO coordinates for the URI, setting the valid flag.
	 *
	 * @param latitude
	 * @param longitude
	 */
	public void setCoordinates(double latitude, double longitude)
	{
		mLatitude = latitude;
		mLongitude = longitude;

		mValid = true;
	}

	@Override
	public String toString()
	{
		// An invalid instance prints as an empty string. For example, new GeoURI() prints "",
		// while (1.5, -2.0) prints "lat=1.5, long=-2.0, valid=true".
		return mValid ? ("lat=" + mLatitude + ", long=" + mLongitude + ", valid=" + mValid) : "";
	}
}
