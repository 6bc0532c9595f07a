/*
 * Stand-in (engine): see EngineStandIn. The engine's location sharing: a place to share with a
 * peer is kept as "location-send:<peer>:<name>:<latitude>,<longitude>" in EngineStandIn.events(),
 * the user's current location as "mylocation-send:<peer>:<latitude>,<longitude>:<precision>"; each
 * is kept in the peer's history as a location of the engine's own (a place, or the own location;
 * queued), handed to the callback if any, and sent (ShadowFileTransferInfo.send: its state goes
 * to the location subscribers kept here, a filtered one hearing of its peer only). The list of
 * saved places is answered through the callback from the engine's place store, which nothing in
 * the app fills (empty).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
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
        Location location = new Location();
        location.setLatitude(place.getLatitude());
        location.setLongitude(place.getLongitude());
        location.setLocationLabel(place.getName());
        location.setUrl(place.getUrl());
        share(cb, sipuri, ShadowLocation.make(sipuri, location, Location.LocationType.LOC_PLACE,
                FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE));
    }

    @Implementation
    protected static void startMyLocationShare(GeolocationAPI.SendLocationCallback cb, URI sipuri, Location location,
                                               int method_mask) {
        EngineStandIn.event("mylocation-send", sipuri + ":" + location.getLatitude() + ","
                + location.getLongitude() + ":" + location.getPrecision());
        share(cb, sipuri, ShadowLocation.make(sipuri, location, Location.LocationType.LOC_OWN_LOCATION,
                FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE));
    }

    private static void share(GeolocationAPI.SendLocationCallback cb, URI peer, Location sent) {
        HistoryEntry entry = EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_LOCATION, sent.getId(),
                peer, sent.getTimestamp(), sent);
        EngineStandIn.keepHistory(entry);
        if (cb != null) {
            cb.onLocationSent(sent);
        }
        ShadowFileTransferInfo.send(entry);
    }

    @Implementation
    protected static long jniSubscribeLocationStateChangedEvent(GeolocationAPI.EventLocationStateChangedCallback cb,
                                                               int method_mask) {
        return ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sLocations,
                location -> cb.onEventLocationStateChanged(location.getId(), location));
    }

    @Implementation
    protected static long jniSubscribeLocationStateChangedEventByURI(GeolocationAPI.EventLocationStateChangedCallback cb,
                                                                    int method_mask, URI sipuri) {
        return ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sLocations, location -> {
            if (location.getPeer().getUsername().equals(sipuri.getUsername())) {
                cb.onEventLocationStateChanged(location.getId(), location);
            }
        });
    }

    @Implementation
    protected static void jniUnsubscribeLocationStateChangedEvent(long cb_ref) {
        ShadowFileTransferInfo.unsubscribe(cb_ref);
    }

    @Implementation
    protected static void jniUnsubscribeLocationStateChangedEventByURI(long cb_ref) {
        ShadowFileTransferInfo.unsubscribe(cb_ref);
    }

    @Implementation
    protected static void listPlaces(GeolocationAPI.PlaceListCallback cb) {
        cb.onPlaceList(new ArrayList<Place>());
    }
}
