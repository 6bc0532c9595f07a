// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * The own user's location, taken from the device's location providers while the SDK runs and
 * location is wanted (a share is running or the app asked for it).
 */
public class GLocationManager implements GCommon {
    private final GBriroto briroto;
    private final Context context;
    private boolean profilesEnabled;
    private final Map<Integer, GLocationProfile> profiles = new HashMap<>();
    private int requests;
    private LocationListener listener;

    GLocationManager(GBriroto briroto, Context context) {
        this.briroto = briroto;
        this.context = context;
    }

    /** The own user's newest location, else the device's last known one, else null. */
    public GLocation getLocation() {
        GUser self = briroto.getUserManager().getSelf();
        if (self != null && self.getLocation() != null) {
            return self.getLocation();
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                try {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null && (best == null || last.getTime() > best.getTime())) {
                        best = last;
                    }
                } catch (SecurityException e) {
                    // no location permission: no location
                }
            }
        }
        return best == null ? null : GLocation.of(best);
    }

    public void enableProfiles(boolean enable) {
        profilesEnabled = enable;
    }

    public boolean areProfilesEnabled() {
        return profilesEnabled;
    }

    public void updateProfile(GLocationProfile profile) {
        profiles.put(profile.getProfileId(), profile);
    }

    /** Asks for location updates until the matching stopLocation. */
    public void startLocation() {
        requests++;
        update();
    }

    public void stopLocation(boolean force) {
        requests = force ? 0 : Math.max(0, requests - 1);
        update();
    }

    /** Starts or stops the providers' updates as the SDK's state needs. */
    void update() {
        boolean wanted = briroto.isStarted() && (requests > 0 || briroto.hasActiveShare());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (wanted && listener == null) {
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    briroto.selfMoved(GLocation.of(location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            GLocationProfile fine = profilesEnabled ? profiles.get(3) : null;
            long interval = fine != null ? fine.getFrequency() * 1000L : 1000L;
            float distance = fine != null ? fine.getDistance() : 0f;
            for (String provider : manager.getProviders(true)) {
                try {
                    manager.requestLocationUpdates(provider, interval, distance, listener, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission or no such provider: no updates from it
                }
            }
        } else if (!wanted && listener != null) {
            manager.removeUpdates(listener);
            listener = null;
        }
    }
}
