// Part of the stand-in for Google Play services' location API (see LocationServices for why):
// answers the settings check from the system's location providers.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

class LocationSettingsChecker implements SettingsApi {
    /**
     * SUCCESS when a provider that the requests can use is on (GPS for high accuracy, else GPS or
     * network); RESOLUTION_REQUIRED, resolved by the system's location settings screen, when the
     * device has such a provider switched off; SETTINGS_CHANGE_UNAVAILABLE when it has none.
     */
    @Override
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean needsGps = request.needsHighAccuracy();
        boolean hasGps = manager != null && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = manager != null && manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsOn = hasGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = hasNetwork && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Status status;
        if (needsGps ? gpsOn : (gpsOn || networkOn)) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else if (needsGps ? hasGps : (hasGps || hasNetwork)) {
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution);
        } else {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
        }
        return PendingResults.immediatePendingResult(new LocationSettingsResult(status), client);
    }
}
