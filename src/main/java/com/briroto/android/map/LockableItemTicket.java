/*
 * Wraps a ticket as a lockable item whose map region is the single point of the ticket's
 * destination.
 */
package com.briroto.android.map;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

public class LockableItemTicket implements GLockableItem {

    private GTicket ticket;

    public LockableItemTicket(GTicket ticket) {
        this.ticket = ticket;
    }

    @Override
    public GMapRegion getMapRegion() {
        // A null ticket or a null destination gives a null region.
        if (ticket != null) {
            GLatLng location = ticket.getDestination();
            if (location != null) {
                // All four coordinates come from the same point, so the region has zero size.
                return new MapRegion(location.getLatitude(), location.getLongitude(), location.getLatitude(), location.getLongitude());
            }
        }
        return null;
    }

    @Override
    public GCommon getItem() {
        return ticket;
    }
}
