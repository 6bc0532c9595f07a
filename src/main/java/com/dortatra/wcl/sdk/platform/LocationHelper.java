/*
 * Wraps the system LocationManager so that each location call first checks runtime permissions and
 * turns any exception into a logged error instead of a throw. The permission-gated methods need
 * READ_PHONE_STATE plus either coarse or fine location. They check against COMLibApp.getContext()
 * rather than the context given to the constructor, and removeUpdates skips the check. When a
 * check fails or a call throws, methods return false or null, and requestLocationUpdates returns
 * nothing.
 */
package com.dortatra.wcl.sdk.platform;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;

public class LocationHelper
{
	private final static String TAG = "COMLib.LocationHelper";

	/**
	 * Set once in the constructor; if getSystemService returned null, later calls throw a
	 * NullPointerException that the catch blocks log like any other failure.
	 */
	private LocationManager locationManager = null;

	public LocationHelper(Context context)
	{
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isProviderEnabled(String provider)
	{
		boolean providerState = false;
		// Example: READ_PHONE_STATE granted, coarse denied and fine granted passes;
		// READ_PHONE_STATE denied returns false even with both location grants.
		if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
				&& (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
			try
			{
				providerState = locationManager.isProviderEnabled(provider);
			}
			catch (Exception ex)
			{
				ReportManagerAPI.error(TAG, "Failed to retrieve provider state: " + ex.getMessage());
			}
		}
		return providerState;
	}

	@Nullable
	public Location getLastKnownLocation(String provider)
	{
		Location location = null;
		// Returns null when permissions are missing, when the manager has no cached fix and when
		// it throws, so callers cannot tell these cases apart.
		if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
				&& (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
			try
			{
				location = locationManager.getLastKnownLocation(provider);
			}
			catch (Exception ex)
			{
				ReportManagerAPI.error(TAG, "Failed to retrieve lastKnownLocation: " + ex.getMessage());
			}
		}
		return location;
	}

	public boolean requestSingleUpdate(String provider, LocationListener listener, Looper looper)
	{
		boolean requestStatus = false;
		if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
				&& (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
			try
			{
				locationManager.requestSingleUpdate(provider, listener, looper);
				// Reached only if requestSingleUpdate did not throw, so true means the request was
				// accepted, not that a location arrived.
				requestStatus = true;
			}
			catch (Exception ex)
			{
				ReportManagerAPI.error(TAG, "Failed to requestSingleUpdate: " + ex.getMessage());
			}
		}
		return requestStatus;
	}

	public boolean removeUpdates(LocationListener listener)
	{
		boolean removeStatus = false;
		// No permission check here, so a listener can be removed even after location permissions
		// were revoked.
		try
		{
			locationManager.removeUpdates(listener);
			removeStatus = true;
		}
		catch (Exception ex)
		{
			ReportManagerAPI.error(TAG, "Failed to removeUpdates: " + ex.getMessage());
		}
		return removeStatus;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener)
	{
		// Void result: a missing permission or a thrown exception leaves the caller nothing to
		// check, and only the exception case is logged.
		if (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
				&& (ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
			try
			{
				locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
			}
			catch (Exception ex)
			{
				ReportManagerAPI.error(TAG, "Failed to requestLocationUpdates: " + ex.getMessage());
			}
		}
	}
}
