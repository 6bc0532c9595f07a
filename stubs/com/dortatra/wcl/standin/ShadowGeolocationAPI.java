/*
 * Stand-in (engine): see EngineStandIn. The engine's location sharing: a place to share with a
 * peer is kept as "location-send:<peer>:<name>:<latitude>,<longitude>" in
 * EngineStandIn.events() (nothing is sent; the app's callers pass no callback), and the list of
 * saved places is answered through the callback from the engine's place store, which nothing in
 * the app fills (empty).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(value = GeolocationAPI.class, isInAndroidSdk = false)
public class ShadowGeolocationAPI {
    @Implementation
    protected static void startPlaceShare(GeolocationAPI.SendLocationCallback cb, URI sipuri, Place place,
                                          int method_mask) {
        EngineStandIn.event("location-send", sipuri + ":" + place.getName() + ":" + place.getLatitude()
                + "," + place.getLongitude());
    }

    @Implementation
    protected static void listPlaces(GeolocationAPI.PlaceListCallback cb) {
        cb.onPlaceList(new ArrayList<Place>());
    }
}
