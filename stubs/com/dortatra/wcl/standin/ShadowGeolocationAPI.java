/*
 * Stand-in (engine): see EngineStandIn. The engine's location sharing: a place to share with a
 * peer is kept as "location-send:<peer>:<name>:<latitude>,<longitude>" in
 * EngineStandIn.events() (nothing is sent; the app's callers pass no callback); the user's current
 * location to share is kept as "mylocation-send:<peer>:<latitude>,<longitude>:<precision>" and in
 * the peer's history as a location of the engine's own (queued), handed to the callback if any;
 * and the list of saved places is answered through the callback from the engine's place store,
 * which nothing in the app fills (empty).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.Location;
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
    protected static void startMyLocationShare(GeolocationAPI.SendLocationCallback cb, URI sipuri, Location location,
                                               int method_mask) {
        EngineStandIn.event("mylocation-send", sipuri + ":" + location.getLatitude() + ","
                + location.getLongitude() + ":" + location.getPrecision());
        Location sent = ShadowLocation.make(sipuri, location, Location.LocationType.LOC_OWN_LOCATION,
                FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE);
        EngineStandIn.keepHistory(EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_LOCATION, sent.getId(),
                sipuri, sent.getTimestamp(), sent));
        if (cb != null) {
            cb.onLocationSent(sent);
        }
    }

    @Implementation
    protected static void listPlaces(GeolocationAPI.PlaceListCallback cb) {
        cb.onPlaceList(new ArrayList<Place>());
    }
}
