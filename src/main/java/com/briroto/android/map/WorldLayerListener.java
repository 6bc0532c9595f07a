/*
 * Keeps a world map layer in step with user and ticket events after MapLayerCommon's handling. For
 * event type 1 each flag bit is tested on its own. 0x2000 and 0x4000 add or remove a user along
 * with that user's tickets. 0x8000 refreshes the active region, and 0x400 redraws the self user.
 * 0x20000 and 0x40000 add or remove a single ticket. Every add to the map is paired with an event
 * subscription and every removal with an unsubscribe, so the layer only listens to what it shows.
 * The self user is handled with all history tickets, while other users get one chosen ticket.
 */
package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;

class WorldLayerListener extends MapLayerCommon
{
    public WorldLayerListener(MapLayerWorld layer, GBriroto briroto, GMapProvider provider, MapLayerWorld parent)
    {
        super(briroto, provider);
        this.worldLayer = layer;
        worldLayerRef = parent;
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
            if ((eventFlags & 0x2000) != 0)
            {
                // For the add and remove flags, eventObj must be a GUser, or the cast throws
                // ClassCastException.
                addUser((GUser)eventObj);
            }
            if ((eventFlags & 0x4000) != 0)
            {
                GUser user = (GUser)eventObj;
                removeUser(user);
                if (itemsLocked)
                {
                    // Releases the lock on a removed user while items are locked.
                    unlockItem(user);
                }
            }

            // notify listeners that something has changed
            if (((eventFlags & 0x8000) != 0) && (layerListener != null))
            {
                layerListener.activeRegionChanged();
            }

            if ((eventFlags & 0x400) != 0)
            {
                GUser self = this.briroto.getUserManager().getSelf();
                updateUserLocation(self);
                // The location is always redrawn, but the region is only refreshed when the view
                // follows the self user.
                if (_isFollowingSelfUser && (layerListener != null))
                {
                    layerListener.activeRegionChanged();
                }
            }

            if ((eventFlags & 0x20000) != 0)
            {
                addTicket((GTicket)eventObj);

                // After a ticket is added, the self user's style is reapplied: active if the self
                // user is the active user, otherwise non-active.
                if (activeUser != null && activeUser.isSelf())
                {
                    setUserStateActive(activeUser);
                }
                else
                {
                    setUserStateNonActive(this.briroto.getUserManager().getSelf());
                }
            }
            if ((eventFlags & 0x40000) != 0)
            {
                GTicket ticket = (GTicket)eventObj;
                removeTicket(ticket);
                if (itemsLocked)
                {
                    // While items are locked, the destination marker is updated to reflect the
                    // removed ticket.
                    updateDestinationMarker(ticket);
                }
            }
        }
    }

    /********************************** Models (Private) **********************************/

    private void addUser(GUser user)
    {
        // The marker is placed before subscribing, and removeUser undoes both steps in the same
        // order.
        addUserToMap(user);
        subscribeToUserEvents(user);

        GTicket ticket;
        // The self user gets every active ticket found in history. Any other user gets only the
        // ticket that getCorrectTicketForUser returns, if there is one.
        if (user.isSelf())
        {
            // special case here, look for all active tickets
            // on the self user
            GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
            int count = tickets.length();
            for (int i = 0; i < count; i++)
            {
                ticket = tickets.at(i);
                // Null entries and inactive tickets are skipped.
                if (ticket != null && ticket.isActive())
                {
                    addTicket(ticket);
                }
            }
        }
        else
        {
            ticket = getCorrectTicketForUser(user);
            if (ticket != null)
            {
                addTicket(ticket);
            }
        }

        // A newly added user always starts out in the non-active style.
        setUserStateNonActive(user);

        if (layerListener != null)
        {
            layerListener.activeRegionChanged();
        }
    }

    private void removeUser(GUser user)
    {
        removeUserFromMap(user);
        unsubscribeFromUserEvents(user);

        GTicket ticket;
        if (user.isSelf())
        {
            // On removal every history ticket is removed, active or not; removeTicket ignores null
            // entries.
            GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
            int count = tickets.length();
            for (int i = 0; i < count; i++)
            {
                ticket = tickets.at(i);
                removeTicket(ticket);
            }
        }
        else
        {
            ticket = getCorrectTicketForUser(user);
            if (ticket != null)
            {
                removeTicket(ticket);
            }
        }

        if (user == activeUser)
        {
            setActiveUser(user);
        }

        if (layerListener != null)
        {
            layerListener.activeRegionChanged();
        }
    }

    private void addTicket(GTicket ticket)
    {
        // The null check lets callers pass array entries or lookup results straight in, without
        // checking them first.
        if (ticket != null)
        {
            addTicketToMap(ticket);
            subscribeToTicketEvents(ticket);
        }
    }

    private void removeTicket(GTicket ticket)
    {
        if (ticket != null)
        {
            removeTicketFromMap(ticket);
            unsubscribeFromTicketEvents(ticket);
        }
    }

    /********************************** Properties (Private) **********************************/

    final MapLayerWorld worldLayer;

    private MapLayerWorld worldLayerRef;
}
