/*
 * Relays events to a group map layer after MapLayerCommon's handling. Event type 1 with flag
 * 0x8000 refreshes the active region. Type 3 with flag 8 drops a ticket's marker and its
 * subscription. For type 10, eventObj is a group member, and the parent layer updates it, removes
 * it, or detaches its ticket according to the flag bits. The type 10 bits are tested one by one
 * rather than as an else-if chain, so a single event can trigger several of these actions. The
 * class also owns a user-to-ticket table that it exposes to callers.
 */
package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.hal.GHashtable;

/**
 * GroupLayerListener - listens to events for the group map layer
 */
class GroupLayerListener extends MapLayerCommon {

    public GroupLayerListener(MapLayerGroup layer, GBriroto briroto, GMapProvider provider, MapLayerGroup parent)
    {
        super(briroto, provider);
        this.groupLayer = layer;
        groupLayerRef = parent;

        // The table starts empty, and no code in this class adds to it.
        ticketsByUser = new GHashtable<GUser, GTicket>();
        // In this layer, whether a user is active changes how that user is styled.
        _userActiveStateAdjustsStyle = true;
    }

    /********************************** GEventListener **********************************/

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventFlags, Object eventObj)
    {
        super.eventsOccurred(briroto, eventType, eventFlags, eventObj);

        if (1 == eventType)
        {
            if ((0x8000 & eventFlags) != 0)
            {
                if (layerListener != null)
                {
                    layerListener.activeRegionChanged();
                }
            }
        }
        else if (3 == eventType)
        {
            if ((8 & eventFlags) != 0)
            {
                GTicket ticket = (GTicket) eventObj;
                // The marker is removed first, and then ticket events stop arriving for this
                // ticket.
                removeTicketFromMap(ticket);
                unsubscribeFromTicketEvents(ticket);
            }
        }
        else if(10 == eventType)
        {
            if ((eventFlags & 0x10) != 0)
            {
                GGroupMember groupMember = (GGroupMember) eventObj;
                groupLayerRef.updateMember(groupMember);
            }

            if ((eventFlags & 0x20) != 0)
            {
                GGroupMember groupMember = (GGroupMember) eventObj;
                groupLayerRef.removeMember(groupMember);
                // A removed member's user is also unlocked while items are locked, so that no lock
                // outlives the member.
                if (itemsLocked)
                {
                    unlockItem(groupMember.getUser());
                }
            }

            if ((eventFlags & 0x400) != 0)
            {
                GGroupMember groupMember = (GGroupMember) eventObj;
                // After the parent layer detaches the ticket, the destination marker is redrawn
                // (only while items are locked) and the region is refreshed.
                groupLayerRef.detachTicket(groupMember);

                if (itemsLocked)
                {
                    updateDestinationMarker(groupMember.getTicket());
                }

                if (layerListener != null)
                {
                    layerListener.activeRegionChanged();
                }
            }

            // Flag 0x200 updates the member just as 0x10 does, but it also asks for a region
            // refresh.
            if ((eventFlags & 0x200) != 0)
            {
                GGroupMember groupMember = (GGroupMember) eventObj;
                groupLayerRef.updateMember(groupMember);

                if (layerListener != null)
                {
                    layerListener.activeRegionChanged();
                }
            }
        }
    }

    /**
     * Returns the field itself, so callers share the same table and see its later changes.
     */
    public GHashtable<GUser, GTicket> getTicketsByUser()
    {
        return ticketsByUser;
    }

    final MapLayerGroup groupLayer;

    private MapLayerGroup groupLayerRef;

    private GHashtable<GUser, GTicket> ticketsByUser;
}
