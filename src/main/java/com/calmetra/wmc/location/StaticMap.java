package com.calmetra.wmc.location;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.ReportManagerAPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class StaticMap
{

	private static final String STATIC_MAPS_API_KEY = "YOUR_STATIC_MAPS_API_KEY";
	private static final String TAG = "StaticMap";

	/**
	 * Get a google map in bitmap.
	 * 
	 * @param location
	 *            LocationShare.
	 * @param sizeX
	 *            Map width size.
	 * @param sizeY
	 *            Map height size.
	 * @param zoom
	 *            Zoom level.
	 * @return Bitmap of map.
	 */
	public static Bitmap getGoogleStaticMap(Location location, int sizeX, int sizeY, int zoom)
	{
		Bitmap bitmap = null;

		try
		{
			zoom = (zoom == -1) ? 14 : zoom;
			final String mapZoom = "zoom=" + zoom;
			sizeX = (sizeX == -1) ? 350 : sizeX;
			sizeY = (sizeY == -1) ? 250 : sizeY;
			final String mapSize = "size=" + sizeX + "x" + sizeY;
			final String mapCenter = location.getLatitude() + "," + location.getLongitude();
			final String mapMarker = "markers=color:red|label:A|" + mapCenter;
			final String mapSensor = "sensor=false";
			final String key = "key=" + STATIC_MAPS_API_KEY;
			// URL without the API key, safe to log; the setting points it at another map service
			// (a local one in tests and runs)
			final String loggedUrl = PreferencesHelper.getString(WmcApplication.getContext(), "static_map_server_url",
					"https://maps.googleapis.com/maps/api/staticmap") + "?" + mapZoom + "&" + mapSize + "&" + mapMarker + "&" + mapSensor;
			final String url = loggedUrl + "&" + key;

			final URL request = new URL(url);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "URL: " + loggedUrl);
			final InputStream in = (InputStream) request.getContent();
			try
			{
				bitmap = BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (MalformedURLException e)
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MalformedURL getting google map: " + e.toString());
		}
		catch (IOException e)
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "IO error getting google map: " + e.toString());
		}

		return bitmap;
	}

}
