/*
 * Turns a place, one user or a list of users into latitude/longitude bounds and moves the map to
 * show them. The private builders return null when there is nothing to show, and zoomToBounds then
 * leaves the map as it is. Otherwise zoomToBounds turns the bounds into a MapRegion, can stretch
 * it southward, and hands it to the map manager. zoomToUsers merges the corners of each user's
 * bounds into one box before making that same call.
 */
package com.ixvoza.glympseextension.fullscreenglympse;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GLocation;
import com.briroto.android.map.GMapManager;
import com.briroto.android.map.MapRegion;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

class MapBoundsHelper {

    /**
     * Returns null for a null place, or else bounds made of that single point. Their span is
     * therefore zero before zoomToBounds calls capToMinimumSpan(0.01).
     */
    private LatLngBounds placeBounds(GPlace place) {
        LatLngBounds bounds;
        if (place == null) bounds = null;
        else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(place.getLatitude(), place.getLongitude()));
            bounds = builder.build();
        }
        return bounds;
    }

    /**
     * Returns null when the avatar has no user or the user has no location. Otherwise the bounds
     * start at the user's current location.
     */
    private LatLngBounds userBounds(UserAvatar userAvatar) {
        LatLngBounds bounds;

        GTicket ticket = userAvatar.getTicket();
        GUser gUser = userAvatar.getUser();
        if (gUser != null && gUser.getLocation() != null) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            GLocation location = gUser.getLocation();
            builder.include(new LatLng(location.getLatitude(), location.getLongitude()));

            // include the destination while the ticket is still active
            if (ticket != null && !ticket.isCompleted() && ticket.getDestination() != null) {
                GPlace destination = ticket.getDestination();
                builder.include(new LatLng(destination.getLatitude(), destination.getLongitude()));
            }

            bounds = builder.build();
        } else bounds = null;

        return bounds;
    }

    void zoomToPlace(GMapManager mapManager, GPlace place) {
        // Passes false, so a place is never stretched southward.
        zoomToBounds(mapManager, placeBounds(place), false);
    }

    /**
     * A null bounds does nothing, which lets callers pass the result of the bounds builders
     * straight through.
     */
    void zoomToBounds(GMapManager mapManager, LatLngBounds bounds, boolean zoomAdjust) {
        if (bounds != null) {
            // Calculate bounds expansion
            double expansion = 0;
            if (zoomAdjust) {
                // The stretch equals the bounds' own latitude span and is taken off the south edge
                // only. For example, bounds from 10.0 to 10.5 give an expansion of 0.5 and a
                // region from 9.5 to 10.5, so the content fills the upper half.
                expansion = (bounds.northeast.latitude - bounds.southwest.latitude);
            }

            MapRegion region = new MapRegion(bounds.southwest.latitude - expansion, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude);
            region.capToMinimumSpan(0.01);
            mapManager.setMapRegion(region);
        }
    }

    /**
     * When zoomAdjust is true, the stretch is based on the span between the user and an active
     * destination, and is zero if only the location is known.
     */
    void zoomToUser(GMapManager mapManager, UserAvatar userAvatar, boolean zoomAdjust) {
        zoomToBounds(mapManager, userBounds(userAvatar), zoomAdjust);
    }

    void zoomToUsers(GMapManager mapManager, List<UserAvatar> users, boolean zoomAdjust) {
        LatLngBounds bounds;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Users whose userBounds is null add no points. Each remaining user adds both corners, so
        // any destination stays inside the merged box.
        for (UserAvatar user : users) {
            bounds = userBounds(user);
            if (bounds != null) {
                builder.include(bounds.northeast);
                builder.include(bounds.southwest);
            }
        }
        zoomToBounds(mapManager, builder.build(), zoomAdjust);
    }

}
