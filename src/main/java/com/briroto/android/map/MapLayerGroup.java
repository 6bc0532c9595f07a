package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Drives a GroupLayerListener that is created only in start(). Every delegating method
 * dereferences that layer, so calling one before start() throws a NullPointerException.
 */
public class MapLayerGroup implements GMapLayerGroup {

    /**
     * Constructor for the MapLayer
     */
    public MapLayerGroup() { }


    /**
     * Sets an event listener for this layer.
     *
     * @param  listener  The layer event listener.
     */
    public void setLayerListener(GMapLayerListener listener) {
        layer.setLayerListener(listener);
    }

    /**
     * Starts the layer.
     *
     * @param  briroto  The instance of the Briroto SDK API
     * @param  provider  The instance of the map provider
     */
    public void start(final GBriroto briroto, final GMapProvider provider) {
        // Ensure we are not already started and we have the proper params
        if((started == false) && (briroto != null) && (provider != null)) {
            // Set the private members
            this.briroto = briroto;
            // A repeated start(), or one with a null argument, does nothing, so an existing layer
            // is never replaced.
            this.mapProvider = provider;

            // Create a new layer listener
            layer = new GroupLayerListener(this, this.briroto, this.mapProvider, this);

            // Start the layer
            layer.start();

            // Default following mode
            layer.setFollowingMode(3);

            // Set the ticket lookup class
            layer.setTicketLookup(new MapLayerGroup$GroupTicketLookup(this, layer.getTicketsByUser()));

            // If there's a group already set, set it
            if(group != null) {
                // start() marks the layer started only after this step, so a started layer has
                // always finished its setup.
                GGroup current = group;
                group = null;
                setGroup(current);
            }

            // Now we're started
            started = true;
        }
    }

    /**
     * Stops and terminates the layer.
     *
     */
    public void stop() {
        // If we've started, then stop
        if(started == true) {
            // Clear out the group, keeping it for a later start()
            GGroup current = group;
            setGroup(null);

            // Stop the layer
            layer.stop();
            group = current;

            // Now stopped
            started = false;
        }
    }

    /**
     * Sets the configuration for the layer.  This configuration is layer
     * specific and can configure various aspects of the layer.
     *
     * @param  config  A GPrimitive list of the various configurations.
     */
    public void setConfiguration(GPrimitive config) {
        layer.setConfiguration(config);
    }

    /**
     * Returns the region that can be followed.
     *
     * @return The MapRegion for the following area
     */
    public GMapRegion getFollowRegion() {
        // Assume no region.
        GMapRegion region = null;

        // Ensure we have a valid group
        if(group != null) {
            // If the items are locked, use the region of the locked items
            if(layer.isLocked() == true) {
                // A lock overrides the following mode: the locked items set the region.
                region = layer.getLockableItemsRegion();
            }
            else {
                // Get the group members.  Note that we could have no members.
                GArray<GGroupMember> members = group.getMembers(false);
                // The member list may be empty. Modes 2 and 3 then pass an empty user vector to
                // the region helper.
                GVector<GUser> users;

                // Based on the mode we know how to handle this
                switch(layer.getFollowingMode()) {
                    // Unknown modes fall through to mode 1 and produce no region.
                    default:
                    case 1:
                        // We know there is no region, just leave it at null
                        break;

                    // Only users with an attached ticket count. A member without a user, or
                    // without a ticket, is skipped.
                    case 2:
                        // Create a vector of users with tickets
                        users = new GVector<GUser>();
                        for(int i = 0, length = members.length(); i < length; ++i) {
                            // Get the user object
                            GUser user = members.at(i).getUser();

                            // Check to see if this user has a ticket
                            if((user != null) && (layer.getTicketsByUser().containsKey(user))) {
                                users.addElement(user);
                            }
                        }

                        // Create a region with these users
                        region = layer.mapRegionForUsers(users, false);
                        break;

                    // This is like mode 2, but it also needs the user's icon to be visible. It
                    // passes true to the region helper where mode 2 passes false.
                    case 3:
                        // Create a vector of users with tickets and visible icons
                        users = new GVector<GUser>();
                        for(int i = 0, length = members.length(); i < length; ++i) {
                            // Get the user object
                            GUser user = members.at(i).getUser();

                            // Check to see if this user has a ticket and a visible icon
                            if(user != null && layer.getTicketsByUser().containsKey(user)) {
                                // This assumes every user with a ticket also has an entry in
                                // getUserElements().
                                UserElementHolder holder = layer.getUserElements().get(user);
                                if (holder._isUserIconVisible) {
                                    users.addElement(user);
                                }
                            }
                        }

                        // Create a region with these users
                        region = layer.mapRegionForUsers(users, true);
                        break;

                    // This follows only the active user, and only when that user has both a
                    // location and an attached ticket.
                    case 4:
                        // Get the active user
                        GUser activeUser = layer.getActiveUser();

                        // Check to see if the user has location
                        if ((activeUser != null) && (activeUser.getLocation() != null) && layer.getTicketsByUser().containsKey(activeUser)) {
                            region = layer.mapRegionForUser(activeUser, false, true);
                        }
                        break;

                    // Unlike mode 4, this does not need a location; an active user with a ticket
                    // is enough.
                    case 5:
                        // Get the active user
                        activeUser = layer.getActiveUser();

                        // Check to see if a user is active
                        if((activeUser != null) && layer.getTicketsByUser().containsKey(activeUser)) {
                            region = layer.mapRegionForUser(activeUser, true, true);
                        }
                        break;
                }
            }

            // If we have a region, cap it to the minimum span
            if(region != null) {
                // Every non-null region is widened to at least the layer's minimum span. A single
                // user would otherwise give a region with no size.
                region.capToMinimumSpan(layer.getMinimumSpan());
            }
        }

        return region;
    }

    /**
     * Sets the new following mode.  Depending on the mode, the behavior of the
     * layer is slightly different.
     *
     * @param  followingMode  The new following mode
     */
    public void setFollowingMode(int followingMode) {
        layer.setFollowingMode(followingMode);
    }

    /**
     * Returns the active following mode of the layer.
     *
     * @return The following mode
     */
    public int getFollowingMode() {
        return layer.getFollowingMode();
    }

    /**
     * A annotation was tapped.  This is the callback mechanism that the layer
     * holds to determine which annotation was tapped.
     *
     * @param  annotation  The tapped annotation.
     */
    public void annotationWasSelected(GMapAnnotation annotation) {
        // Get the user for the selected annotation
        GUser user = layer.getUserForAnnotation(annotation);

        // Was a user found on an annotation
        if(user != null) {
            // Was the user's location marker selected
            if(2 == annotation.getAnnotationType()) {
                // yes, notify the listener of the user selection. Only do this for
                // the location marker. Does not apply to destination markers.
                if (groupListener != null) {
                    // Only type 2 and type 3 annotations reach the group listener. Any other type
                    // is ignored, even when a user was found.
                    groupListener.userWasSelected(Helpers.wrapThis(this), user);
                }
            }
            else if(3 == annotation.getAnnotationType()){
                // the destination marker was selected, but not the user location marker.
                if (groupListener != null) {
                    groupListener.userDestinationWasSelected(Helpers.wrapThis(this), user);
                }
            }
        }
    }

    /**
     * A location on the map was tapped.  This is the callback mechanism that the layer
     * holds to know where a map location was tapped.
     *
     * @param  location  The tapped location.
     */
    public void locationWasTapped(GLatLng location) {
        // Do nothing
    }

    /**
     * The map region was changed by a user.
     *
     * @param  hasZoomChanged  True if the MapRegion span has changed.
     */
    public void mapRegionWasChanged(boolean hasZoomChanged) {
        layer.mapRegionWasChanged(hasZoomChanged);
    }

    /**
     * The map is being moved physically by the user.
     * This allows us to set the lock to false.
     */
    public void userMapMovement() {
        // A manual drag breaks any lock. The lockable listener hears of it only when a lock was
        // actually in place.
        if( layer.isLocked() ) {
            layer.unlockItems();
            if(lockableListener != null) {
                lockableListener.lockWasBroken(Helpers.wrapThis(this));
            }
        }
        // The layer always gets the movement, and it gets it after any unlock.
        layer.userMapMovement();
    }


    /**
     * Sets GMapLayerGroup event listener for this layer.
     *
     * @param  groupListener  The GMapLayerGroup event listener.
     */
    public void setMapLayerGroupListener(GMapLayerGroupListener groupListener) {
        this.groupListener = groupListener;
    }

    /**
     * Sets the map's group for updates
     *
     * @param  group  The new GGroup for map updates.
     */
    public void setGroup(GGroup group) {
        // Ensure we have a group and not the current group
        if((this.group == null) || (group != this.group)) {
            // If there's a previous group, unsubscribe
            if(this.group != null) {
                // Remove all of the tickets from this layer
                GArray<GGroupMember> members = this.group.getMembers(false);
                // Every current member is replayed through eventsOccurred as a removal. Their
                // users and tickets are torn down by the layer's normal event handling before the
                // group is unsubscribed.
                for(int i = 0, length = members.length(); i < length; ++i) {
                    // Get the group member
                    GGroupMember member = members.at(i);

                    // Simulate the member being removed
                    layer.eventsOccurred(briroto, 10, 32, member);
                }

                // Unsubscribe from current group
                layer.unsubscribeFromGroupEvents(this.group);
                this.group = null;
            }

            // If with have a group, subscribe to it
            if(group != null) {
                // The layer subscribes before the members are replayed, so events arriving during
                // the replay are not lost.
                layer.subscribeToGroupEvents(group);

                // Set the new group
                this.group = group;

                // Add all of the members to this layer
                GArray<GGroupMember> members = this.group.getMembers(false);
                // Each existing member is replayed as an addition, so a new group fills the map in
                // the same way as live member events would.
                for(int i = 0, length = members.length(); i < length; ++i) {
                    // Get the group member
                    GGroupMember member = members.at(i);

                    // Simulate the member being added
                    layer.eventsOccurred(briroto, 10, 16, member);
                }
            }
        }
    }

    /**
     * Enables or disables the user state visual adjustments for active and non-active.
     *
     * @param enabled  True to enable adjustments, false to disable.
     */
    public void setUserVisualAdjustmentEnabled(boolean enabled) {
        layer.setUserActiveStateAdjustStyle(enabled);
    }

    /**
     * Determines if the user state visual adjustments for active and non-active are enabled or disabled.
     *
     * @return  True if adjustments are enabled, false otherwise.
     */
    public boolean getUserVisualAdjustmentEnabled() {
        return layer.getUserActiveStateAdjustStyle();
    }

    /**
     * Set users as active.
     *
     * @param user The user to set as the active user. Pass null to clear the active user.
     */
    public void setActiveUser(GUser user) {
        layer.setActiveUser(user);
    }

    /**
     * Set the default style for all users in this GMapLayerGroup.
     *
     * @param  style  A GPrimitive which provides the style configuration for a map element.
     */
    public void setDefaultStyle(GPrimitive style) {
        layer.setDefaultStyle(style);
    }

    /**
     * Set the style configurations for the specified user.
     *
     * @param  user  The user to set the configuration for.
     * @param  style   A GPrimitive which provides the style configuration for the specified user.
     */
    public void setUserStyle(GUser user, GPrimitive style) {
        layer.setUserStyle(user, style);
    }

    /**
     * Sets drawable for a connected user based on whether it is in an active or inactive state.
     *
     * @param user  The user to set the drawable for.
     * @param isActive The state the drawable is for.
     * @param drawable A {@link com.briroto.android.core.GDrawable GDrawable} as the user icon.
     */
    public void setUserStateDrawable(GUser user, int isActive, GDrawable drawable) {
        layer.setUserStateDrawable(user, isActive, drawable);
    }

    /**
     * Sets destination drawable for a connected user based on whether it is in an active or inactive state.
     *
     * @param user  The user to set the drawable for.
     * @param isActive The state the drawable is for.
     * @param drawable A {@link com.briroto.android.core.GDrawable GDrawable} as the user icon.
     */
    public void setUserDestinationDrawable(GUser user, int isActive, GDrawable drawable) {
        layer.setUserDestinationDrawable(user, isActive, drawable);
    }

    /**
     * Sets the bubble drawable for a connected user.
     *
     * @param user  The user to set the drawable for.
     * @param drawable A {@link com.briroto.android.core.GDrawable GDrawable}.
     */
    public void setUserBubbleDrawable(GUser user, GDrawable drawable) {
        layer.setUserBubbleDrawable(user, drawable);
    }


    /* GMapLayerGroup */
    private GMapLayerGroupListener groupListener;
    private GGroup group;

    // Internal functions
    final void updateMember(GGroupMember member) {
        // Only members with a ticket are handled
        if(member.getTicket() != null) {
            // Get the user for caching
            GUser user = member.getUser();

            // Check to see if the user is in the map
            if(layer.getTicketsByUser().containsKey(user) == false) {
                // No, add them to the map
                addMember(member);
            }

            // Get the ticket for the user.  This ensures we don't attach a ticket twice.
            GTicket ticket = layer.getCorrectTicketForUser(user);
            if(ticket == null) {
                // Attach it to the user
                attachTicket(member);
            }
        }
    }

    /**
     * The user goes onto the map here, but goes into ticketsByUser only when a ticket is attached.
     * updateMember keeps calling this until attachTicket records the user. A null user is skipped
     * without any notification.
     */
    private void addMember(GGroupMember member) {
        // Get user and ensure it's not null
        GUser user = member.getUser();
        if(user != null) {
            // Add the member to the map
            layer.addUserToMap(user);
            layer.subscribeToUserEvents(user);

            // Show the user as non-active if styles adjust to the active state.
            if( layer._userActiveStateAdjustsStyle ) {
                // A newly added user starts as non-active when styles depend on the active state.
                layer.setUserStateNonActive(user);
            }

            // Notify listeners that the active region has changed.
            if(layer.getLayerListener() != null) {
                layer.getLayerListener().activeRegionChanged();
            }
        }
    }

    /**
     * The order is: map entry, user events, ticket, active-user state, then notification. The
     * listener therefore sees a layer that no longer references the user. A null user is skipped,
     * and its ticket is left attached.
     */
    final void removeMember(GGroupMember member) {
        // Get user and ensure it's not null
        GUser user = member.getUser();
        if(user != null) {
            // Remove the member from the map
            layer.removeUserFromMap(user);
            layer.unsubscribeFromUserEvents(user);

            // See if the user had any tickets
            detachTicket(member);

            // Clear active user if needed.
            if (user == layer.getActiveUser()) {
                // The active user is cleared so it cannot point at a user who is no longer on the
                // map.
                layer.setActiveUser(null);
            }

            // Notify listeners that the active region has changed.
            if(layer.getLayerListener() != null) {
                layer.getLayerListener().activeRegionChanged();
            }
        }
    }

    /**
     * A null user changes nothing. A null ticket still updates the user's active/non-active state.
     */
    private void attachTicket(GGroupMember member) {
        // Get the ticket and attach it to the user
        GTicket ticket = member.getTicket();

        // Get the user for hashing.  Also check that the user is not null
        GUser user = member.getUser();
        if(user != null) {
            // Update ticket style to match existing
            final UserElementHolder holder = layer.getUserElements().get(user);
            // A replacement ticket reuses the ticket style stored for the user. If the user has no
            // element holder, the style is null.
            final GPrimitive style = (null != holder) ? holder._ticketStyle : null;

            if(ticket != null) {
                layer.addTicketToMap(ticket, style);
                layer.subscribeToTicketEvents(ticket);
                // The table entry is what updateMember and the ticket lookup use to see that this
                // user is already handled.
                layer.getTicketsByUser().put(user, ticket);
            }

            // Show the user as non-active unless it is the active user or styles don't adjust.
            if( layer._userActiveStateAdjustsStyle && user != layer.getActiveUser() ) {
                layer.setUserStateNonActive(user);
            }
            else {
                layer.setUserStateActive(user);
            }
        }
    }

    /**
     * A member without a ticket leaves the map and the table unchanged. The table entry is removed
     * by the member's user, not by the ticket.
     */
    final void detachTicket(GGroupMember member) {
        // Get the ticket
        GTicket ticket = member.getTicket();

        // Ensure we have a real ticket
        if(ticket != null) {
            // Remove the ticket from the map and the lookup
            layer.removeTicketFromMap(ticket);
            layer.unsubscribeFromTicketEvents(ticket);
            // Once this entry is gone, later updates for the member will add and attach it again.
            layer.getTicketsByUser().remove(member.getUser());
        }
    }


    /**
     * This listener is told only when a user's map movement breaks a lock, not when unlockItems()
     * is called.
     */
    private GMapLockableLayerListener lockableListener;

    public void setMapLockableLayerListener(GMapLockableLayerListener lockableListener) {
        this.lockableListener = lockableListener;
    }

    /**
     * Each member contributes two items, its user and its ticket, even when getTicket() is null.
     * With no group, an empty vector is still passed to lockOnItems.
     */
    public void lockItems() {
        // Create a vector for storing lockable items
        GVector<GLockableItem> lockables = new GVector<GLockableItem>();

        if(group != null) {
            // Get the group members.
            GArray<GGroupMember> members = group.getMembers(false);

            // Iterate over the members getting users and tickets
            for(int i = 0, length = members.length(); i < length; ++i) {
                GGroupMember member = members.at(i);
                lockables.addElement(new LockableItemUser(member.getUser()));
                lockables.addElement(new LockableItemTicket(member.getTicket()));
            }
        }

        layer.lockOnItems(lockables);
    }

    /**
     * This unlocks without notifying the lockable listener.
     */
    public void unlockItems() {
        layer.unlockItems();
    }

    /* Common */
    private GroupLayerListener layer;

    /* Briroto state */
    private GBriroto briroto;

    /* Map state */
    private GMapProvider mapProvider;

    /* Internal state */
    private boolean started = false;
}
