package com.calmetra.wmc.location;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixvoza.messaging.R;

public class LocationUtils
{

	private final static String LAT_PARAM = "<lat>";
	private final static String LNG_PARAM = "<lng>";

	private static String googleUrl = "http://maps.google.com/?q=" + LAT_PARAM + "," + LNG_PARAM;

	/**
	 * Get a Google URL Maps for show the location.
	 * 
	 * @param latitude
	 *            Latitude coordinate.
	 * @param longitude
	 *            Longitude coordinate.
	 * @return Google Maps URI.
	 */
	public static String getGoogleUrl(double latitude, double longitude)
	{
		final String url = googleUrl.replace(LAT_PARAM, "" + latitude);
		return url.replace(LNG_PARAM, "" + longitude);
	}

	/**
	 * Open a location from a given activity.
	 * 
	 * @param activity
	 *            Activity.
	 * @param intent
	 *            Intent.
	 */
	public static void openLocation(Activity activity, Intent intent)
	{
		int avaiable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Check if Google Play Services is installed and up to date
		if (avaiable != ConnectionResult.SUCCESS)
		{
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(avaiable, activity, 1);
			if (dialog != null)
			{
				dialog.show();
			}
			else
			{
				Toast.makeText(activity, activity.getString(R.string.location_no_map), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			activity.startActivity(intent);
		}
	}
}
