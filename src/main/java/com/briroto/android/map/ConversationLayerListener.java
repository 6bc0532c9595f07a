/*
 * Reacts to events for a conversation map layer after MapLayerCommon has done its shared handling.
 * For event type 1 it tests flag bits in a fixed order and acts only on the first one set. Flag
 * 0x8000 refreshes the active region if any known user is in the parent layer's user set. Flag
 * 0x400 redraws the self user's location. Flag 0x40000 removes a ticket that the parent layer
 * holds. User names come from the parent layer's name provider when it has one.
 */
package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;

class ConversationLayerListener extends MapLayerCommon
{
    public ConversationLayerListener(MapLayerConversation layer,
                                     GBriroto briroto,
                                     GMapProvider provider,
                                     MapLayerConversation parent)
    {
        super(briroto, provider);
        conversationLayer = layer;
        parentLayer = parent;
    }

    /********************************** MapLayerCommon **********************************/

    @Override
    protected String getUserNickname(GUser user)
    {
        // Without a name provider on the parent layer, the nickname from MapLayerCommon is used.
        if (parentLayer.getUserNameProvider() != null)
        {
            return parentLayer.getUserNameProvider().getUserName(user);
        }
        return super.getUserNickname(user);
    }

    /********************************** GEventListener **********************************/

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventFlags, Object eventObj)
    {
        // The shared handling always runs first, before this layer's own checks.
        super.eventsOccurred(briroto, eventType, eventFlags, eventObj);

        if (1 == eventType)
        {
            // This is an else-if chain, so an event that sets 0x8000 together with 0x400 or
            // 0x40000 only triggers the 0x8000 branch.
            if ((0x8000 & eventFlags) != 0)
            {
                GArray<GUser> users = this.briroto.getUserManager().getUsers();
                int count = users.length();
                boolean needsUpdate = false;
                // The whole user list is scanned, and one match is enough to set needsUpdate. An
                // empty list, or no shared users, sends no notification.
                for (int ii = 0; ii < count; ++ii)
                {
                    GUser user = users.at(ii);
                    if (parentLayer._users.contains(user))
                    {
                        needsUpdate = true;
                    }
                }
                // notify listener
                if (needsUpdate && (layerListener != null))
                {
                    layerListener.activeRegionChanged();
                }
            }
            else if ((0x400 & eventFlags) != 0)
            {
                // The self user's marker is only moved when the parent layer shows that user.
                if (parentLayer._hasSelfUser)
                {
                    updateUserLocation(this.briroto.getUserManager().getSelf());
                }

                // This check does not depend on _hasSelfUser. A layer that follows the self user
                // refreshes its region on every location event.
                if (_isFollowingSelfUser && (layerListener != null))
                {
                    layerListener.activeRegionChanged();
                }
            }
            else if ((0x40000 & eventFlags) != 0)
            {
                // For this flag, eventObj must be a GTicket, or the cast throws
                // ClassCastException. Tickets that the parent layer does not hold are ignored.
                GTicket ticket = (GTicket) eventObj;
                if (parentLayer._tickets.contains(ticket))
                {
                    parentLayer.removeTicket(ticket);
                }
            }
        }
    }

    /**
     * Set once in the constructor and never reassigned.
     */
    final MapLayerConversation conversationLayer;

    /**
     * Supplies the user set, the ticket set, the self-user flag and the name provider used above.
     */
    private MapLayerConversation parentLayer;
}
