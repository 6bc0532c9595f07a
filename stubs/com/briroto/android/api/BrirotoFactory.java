// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import android.content.Context;

/** Makes the SDK's objects. */
public final class BrirotoFactory {
    private BrirotoFactory() {
    }

    public static GBriroto createBriroto(Context context, String baseUrl, String apiKey, String deviceId) {
        return new GBriroto(context, baseUrl, apiKey, deviceId);
    }

    public static GTicket createTicket(int durationMillis, String message, GPlace destination) {
        return new GTicket(durationMillis, message, destination);
    }

    /** An invite of a type (such as 6, a link the app sends itself) to a name and address. */
    public static GInvite createInvite(int type, String name, String address) {
        return new GInvite(type, name, address);
    }

    public static GPlace createPlace(double latitude, double longitude, String name) {
        return new GPlace(latitude, longitude, name);
    }
}
