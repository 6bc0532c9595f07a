// Stand-in for the Google Maps SDK's MapsInitializer (see MapView for why). As with the SDK, the
// maps need Google Play services: the result is the device's Play services status.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
