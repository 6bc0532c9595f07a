// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

import java.io.IOException;
import java.util.List;

/**
 * Looks places up by name with the device's geocoder, near a location. Reports event type 16:
 * flag 1 with the results, flag 2 when the search failed.
 */
public class GPlaceSearchEngine extends GEventSink {
    private final GBriroto briroto;
    private final Context context;

    GPlaceSearchEngine(GBriroto briroto, Context context) {
        this.briroto = briroto;
        this.context = context;
    }

    public boolean search(final String query, final GLocation near, GPrimitive options) {
        if (query == null || query.length() == 0) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> found;
                    Geocoder geocoder = new Geocoder(context);
                    if (near != null) {
                        // about 1 degree around the location first, then anywhere
                        found = geocoder.getFromLocationName(query, 10, near.getLatitude() - 1, near.getLongitude() - 1,
                                near.getLatitude() + 1, near.getLongitude() + 1);
                        if (found == null || found.isEmpty()) {
                            found = geocoder.getFromLocationName(query, 10);
                        }
                    } else {
                        found = geocoder.getFromLocationName(query, 10);
                    }
                    GVector<GPlaceSearchResult> results = new GVector<>();
                    if (found != null) {
                        for (Address a : found) {
                            if (!a.hasLatitude() || !a.hasLongitude()) {
                                continue;
                            }
                            StringBuilder address = new StringBuilder();
                            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                                if (address.length() > 0) address.append(", ");
                                address.append(a.getAddressLine(i));
                            }
                            String name = a.getFeatureName() != null ? a.getFeatureName() : address.toString();
                            results.addElement(new GPlaceSearchResult(name, address.toString(),
                                    new GLocation(a.getLatitude(), a.getLongitude())));
                        }
                    }
                    post(briroto, 16, 1, new GPlaceSearchResults(query, results));
                } catch (IOException | RuntimeException e) {
                    post(briroto, 16, 2, null);
                }
            }
        }, "place-search").start();
        return true;
    }
}
