package com.briroto.android.map;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Map layer that shows a set of users and tickets and works out the region the map should follow.
 * Nearly every method goes through _layerDelegate, which only exists after start(), so start()
 * must run first.
 */
public class MapLayerConversation implements GMapLayerConversation
{
    public void setLayerListener(GMapLayerListener listener)
    {
        _layerDelegate.setLayerListener(listener);
    }

    public void start(GBriroto briroto, GMapProvider mapProvider)
    {
        // A second start() while running, or a call with a null argument, does nothing and leaves
        // the existing delegate in place.
        if (_started || (briroto == null) || (mapProvider == null)) {
            return;
        }

        _briroto = briroto;
        _mapProvider = mapProvider;

        // A fresh delegate is built on every start, so per-layer settings made before a stop are
        // not carried over.
        _layerDelegate = new ConversationLayerListener(this, _briroto, _mapProvider, this);
        _layerDelegate.start();

        // Set initial following mode (users and their destinations)
        _layerDelegate.setFollowingMode(3);

        // Started
        _started = true;

        // Immediately setup active user
        GUser activeUser = _layerDelegate.getActiveUser();
        if (null != activeUser) {
            setFocusedUser(activeUser);
        }
    }

    public void stop()
    {
        if (!_started) {
            return;
        }

        // Clear all users
        int userCount = _users.length();
        for (int i = 0; i < userCount; ++i) {
            GUser user = _users.at(i);
            _layerDelegate.removeUserFromMap(user);
            _layerDelegate.unsubscribeFromUserEvents(user);

            GTicket ticket = _layerDelegate.getCorrectTicketForUser(user);
            if (null != ticket) {
                _layerDelegate.removeTicketFromMap(ticket);
                _layerDelegate.unsubscribeFromTicketEvents(ticket);
            }

            // Stop location updates
            if (user == _briroto.getUserManager().getSelf()) {
                if (_locationActive) {
                    _briroto.getLocationManager().stopLocation(false);
                    _locationActive = false;
                }
            }
        }
        _users.removeAllElements();

        // Clear all tickets
        int ticketCount = _tickets.length();
        for (int i = 0; i < ticketCount; ++i) {
            GTicket ticket = _tickets.at(i);
            _layerDelegate.removeTicketFromMap(ticket);
            _layerDelegate.unsubscribeFromTicketEvents(ticket);
        }
        _tickets.removeAllElements();

        // Stop layer
        _layerDelegate.stop();

        // Stopped
        _started = false;
    }

    public void setConfiguration(GPrimitive config)
    {
        _layerDelegate.setConfiguration(config);
    }

    public GMapRegion getFollowRegion()
    {
        GMapRegion mapRegion = null;
        // Modes: 1 gives no region, 2 boxes the users, 3 boxes the users and their destinations, 4
        // boxes the focused user, 5 boxes the focused user's trip. Any other value also gives
        // null.
        switch (_layerDelegate.getFollowingMode()) {
            case 1: {
                // No region
                break;
            }
            case 2: {
                // Bound box around users
                mapRegion = _layerDelegate.mapRegionForUsers(_users, false);
                break;
            }
            case 3: {
                // Bound box around users and trip destinations
                mapRegion = computeUsersRegion();
                break;
            }
            case 4: {
                // Focused user
                GUser focusedUser = _layerDelegate.getActiveUser();
                // A focused user with no location yet gives no region rather than an empty box.
                if (focusedUser == null || focusedUser.getLocation() == null) {
                    // No region
                    break;
                }
                mapRegion = _layerDelegate.mapRegionForUser(focusedUser, false, true);
                break;
            }
            case 5: {
                // Focused user's trip
                GUser focusedUser = _layerDelegate.getActiveUser();
                if (focusedUser != null) {
                    // The self user's trip is framed from every ticket in _tickets. Any other user
                    // is framed by the delegate from that user's own trip.
                    mapRegion = (focusedUser.isSelf())
                        ? computeDestinationRegion()
                        : _layerDelegate.mapRegionForUser(focusedUser, true, true);
                }
                break;
            }
        }

        // Cap to minimum span
        if (mapRegion != null) {
            // Every non-null region passes through the minimum-span cap, whatever the mode.
            mapRegion.capToMinimumSpan(_layerDelegate.getMinimumSpan());
        }

        return mapRegion;
    }

    public void setFollowingMode(int followingMode)
    {
        // The following-self flag is recomputed from the new mode once it is stored.
        _layerDelegate.setFollowingMode(followingMode);
        updateFollowingSelfUser();
    }

    public int getFollowingMode()
    {
        return _layerDelegate.getFollowingMode();
    }

    public void annotationWasSelected(GMapAnnotation annotation)
    {
        GUser user = _layerDelegate.getUserForAnnotation(annotation);
        if (null != user) {
            // 2: user annotation, 3: user destination annotation
            if (2 == annotation.getAnnotationType()) {
                if (_conversationListener != null) {
                    _conversationListener.userWasSelected(Helpers.wrapThis(this), user);
                }
            } else if (3 == annotation.getAnnotationType()) {
                if (_conversationListener != null) {
                    _conversationListener.userDestinationWasSelected(Helpers.wrapThis(this), user);
                }
            }
        }
    }

    public void locationWasTapped(GLatLng location) {}

    public void mapRegionWasChanged(boolean programmaticChange)
    {
        _layerDelegate.mapRegionWasChanged(programmaticChange);
    }

    public void userMapMovement()
    {
        // Map is moving
        _layerDelegate.userMapMovement();
    }

    public void setMapLayerConversationListener(GMapLayerConversationListener listener)
    {
        _conversationListener = listener;
    }

    public void setUserVisualAdjustmentEnabled(boolean enabled)
    {
        _layerDelegate.setUserActiveStateAdjustStyle(enabled);
    }

    public boolean getUserVisualAdjustmentEnabled()
    {
        // Check layer state
        return _layerDelegate.getUserActiveStateAdjustStyle();
    }

    public void setTrackingSelfUserEnabled(boolean enabled)
    {
        // Disabling stops updates at once. Enabling starts nothing: updates start only when the
        // self user is next added.
        _needsSelfLocation = enabled;
        if (!_needsSelfLocation && _locationActive) {
            _briroto.getLocationManager().stopLocation(false);
            _locationActive = false;
        }
    }

    public void addUser(GUser user)
    {
        addUser(user, null);
    }

    public void addUser(GUser user, GPrimitive styleDefault)
    {
        // Safety
        if (null == user) {
            return;
        }

        // See if this is the self user
        if (user.isSelf()) {
            _hasSelfUser = true;
        }

        // Keep track of all users
        _users.addElement(user);

        // Add the annotations
        if (styleDefault != null) {
            _layerDelegate.addUserToMap(user, styleDefault);
        } else {
            _layerDelegate.addUserToMap(user);
        }

        // Subscribe for events
        _layerDelegate.subscribeToUserEvents(user);

        // Add in the ticket (if we have one)
        if (!user.isSelf()) {
            GTicket ticket = _layerDelegate.getCorrectTicketForUser(user);
            if (null != ticket) {
                if (styleDefault != null) {
                    _layerDelegate.addTicketToMap(ticket, styleDefault);
                }
                else {
                    _layerDelegate.addTicketToMap(ticket);
                }
                _layerDelegate.subscribeToTicketEvents(ticket);
            }
        }

        // Update location if self
        if (user == _briroto.getUserManager().getSelf()) {
            // Location is started each time the self user is added while tracking is enabled.
            if (_needsSelfLocation) {
                _briroto.getLocationManager().startLocation();
                _locationActive = true;
            }
        }

        // Notify if active region has changed
        if (_layerDelegate.getLayerListener() != null) {
            _layerDelegate.getLayerListener().activeRegionChanged();
        }
    }

    public void setDefaultStyle(GPrimitive styleDefault)
    {
        _layerDelegate.setDefaultStyle(styleDefault);
    }

    public void setUserStyle(GUser user, GPrimitive styleDefault)
    {
        // Safety
        if (null == user) {
            return;
        }

        // Update style for the user
        _layerDelegate.styleUser(user, styleDefault);

        // Update all the tickets if this is self
        if (user == _briroto.getUserManager().getSelf()) {
            int ticketCount = _tickets.length();
            for (int i = 0; i < ticketCount; ++i) {
                GTicket ticket = _tickets.at(i);
                _layerDelegate.styleTicket(ticket, styleDefault);
            }
        } else {
            // Just the correct ticket otherwise
            GTicket ticket = _layerDelegate.getCorrectTicketForUser(user);
            if (null != ticket) {
                _layerDelegate.styleTicket(ticket, styleDefault);
            }
        }
    }

    public void setUserStateDrawable(GUser user, int state, GDrawable drawable)
    {
        if (null != user) {
            _layerDelegate.setUserStateDrawable(user, state, drawable);
        }
    }

    public void setUserDestinationDrawable(GUser user, int state, GDrawable drawable)
    {
        if (null != user) {
            _layerDelegate.setUserDestinationDrawable(user, state, drawable);
        }
    }

    public void setUserBubbleDrawable(GUser user, GDrawable drawable)
    {
        _layerDelegate.setUserBubbleDrawable(user, drawable);
    }

    public void removeUser(GUser user)
    {
        // See if this is the self user
        if (user.isSelf()) {
            _hasSelfUser = false;
        }

        // Remove user from vector
        _users.removeElement(user);

        // Remove user from map
        _layerDelegate.removeUserFromMap(user);

        // Unsubscribe from user
        _layerDelegate.unsubscribeFromUserEvents(user);

        // Remove related ticket from map (if any)
        GTicket ticket = _layerDelegate.getCorrectTicketForUser(user);
        if (null != ticket) {
            _layerDelegate.removeTicketFromMap(ticket);
            _layerDelegate.unsubscribeFromTicketEvents(ticket);
        }

        if (user == _briroto.getUserManager().getSelf()) {
            // Clean up self
            if (_locationActive) {
                _briroto.getLocationManager().stopLocation(false);
                _locationActive = false;
            }
        }

        // Notify if active region has changed
        if (_layerDelegate.getLayerListener() != null) {
            _layerDelegate.getLayerListener().activeRegionChanged();
        }
    }

    public void setFocusedUser(GUser user)
    {
        setActiveUser(user);
    }

    public void setActiveUser(GUser user)
    {
        // Setting the current active user again is a no-op, so no region change is reported.
        if (user == _layerDelegate.getActiveUser()) {
            return;
        }

        if (null != user) {
            // A user never added to this layer is ignored, but the following-self flag is still
            // recomputed below.
            if (_users.contains(user)) {
                _layerDelegate.setActiveUser(user);

                // Notify if active region has changed
                if (_layerDelegate.getLayerListener() != null) {
                    _layerDelegate.getLayerListener().activeRegionChanged();
                }
            }
        } else {
            _layerDelegate.setActiveUser(null);
        }

        updateFollowingSelfUser();
    }

    public void addTicket(GTicket ticket)
    {
        addTicket(ticket, null);
    }

    public void addTicket(GTicket ticket, GPrimitive styleDefault)
    {
        // Make sure the ticket is valid and not being watched
        if ((null == ticket) || ticket.isWatching()) {
            return;
        }

        // Add it to our tickets vector
        _tickets.addElement(ticket);

        // Add marker and polyline for ticket
        if (styleDefault != null) {
            _layerDelegate.addTicketToMap(ticket, styleDefault);
        } else {
            _layerDelegate.addTicketToMap(ticket);
        }
        _layerDelegate.subscribeToTicketEvents(ticket);

        // Notify if active region has changed
        if (_layerDelegate.getLayerListener() != null) {
            _layerDelegate.getLayerListener().activeRegionChanged();
        }
    }

    public void removeTicket(GTicket ticket)
    {
        // Make sure the ticket is valid
        if (null == ticket) {
            return;
        }

        // Remove it from our tickets vector
        _tickets.removeElement(ticket);

        // Remove marker and polyline for ticket
        _layerDelegate.removeTicketFromMap(ticket);
        _layerDelegate.unsubscribeFromTicketEvents(ticket);

        // Notify if active region has changed
        if (_layerDelegate.getLayerListener() != null) {
            _layerDelegate.getLayerListener().activeRegionChanged();
        }
    }

    public void setUserNameProvider(GUserNameProvider provider)
    {
        _userNameProvider = provider;
    }

    protected GUserNameProvider getUserNameProvider()
    {
        return _userNameProvider;
    }

    //! Calculate the correct map region for a destination
    private GMapRegion computeDestinationRegion()
    {
        // Create a list of points
        GMapRegion region = null;
        GVector<GLatLng> points = new GVector<GLatLng>();
        GLatLng locSelf = _layerDelegate.getActiveUser().getLocation();
        if (locSelf == null) {
            return null;
        }

        // Compute deltas
        double deltaLat = 0.0;
        double deltaLng = 0.0;

        // Loop over all tickets
        for (int i = 0, size = _tickets.length(); i < size; ++i) {
            GTicket ticket = _tickets.at(i);
            GLatLng loc = ticket.getDestination();
            if (loc != null) {
                double currentDeltaLat = Math.abs(loc.getLatitude() - locSelf.getLatitude());
                double currentDeltaLng = Math.abs(loc.getLongitude() - locSelf.getLongitude());
                if (currentDeltaLat > deltaLat) { deltaLat = currentDeltaLat; }
                if (currentDeltaLng > deltaLng) { deltaLng = currentDeltaLng; }
            }
        }

        // Zoom in if there is no active ticket
        if ((0.0 == deltaLat) && (0.0 == deltaLng)) {
            points.addElement(locSelf);
        }
        // Otherwise frame up trip
        else {
            double lat = locSelf.getLatitude();
            double lng = locSelf.getLongitude();
            GLatLng min = new MapLatLng(lat - deltaLat, lng - deltaLng);
            GLatLng max = new MapLatLng(lat + deltaLat, lng + deltaLng);
            points.addElement(min);
            points.addElement(max);
        }

        // Get the best map region using the points provided
        region = _layerDelegate.followRegionForLatLngs(points);

        return region;
    }

    //! Calculate the correct map region for a bunch of users and their destinations
    private GMapRegion computeUsersRegion()
    {
        // Create a list of points
        GMapRegion region = null;
        GVector<GLatLng> points = new GVector<GLatLng>();

        // Loop through all users added to group layer
        for (int i = 0, size = _users.length(); i < size; ++i) {
            GUser user = _users.at(i);
            if (user.isSelf()) {
                GLocation loc = user.getLocation();
                if (loc != null) {
                    points.addElement(loc);
                }
                for (int j = 0, tickets = _tickets.length(); j < tickets; ++j) {
                    GTicket ticket = _tickets.at(j);
                    GPlace destination = ticket.getDestination();
                    if (destination != null) {
                        points.addElement(destination);
                    }
                }
            } else {
                // Ticket and destination (frame up whole trip)
                region = _layerDelegate.mapRegionForUser(user, true, false);
                if (region != null) {
                    points.addElement(region.getBottomLeft());
                    points.addElement(region.getTopRight());
                }
            }
        }

        // Get the best map region using the points provided
        region = _layerDelegate.followRegionForLatLngs(points);

        return region;
    }

    //! Update following self state
    protected void updateFollowingSelfUser()
    {
        boolean updated = false;
        if (_hasSelfUser) {
            GUser activeUser = _layerDelegate.getActiveUser();
            if (activeUser != null && activeUser.isSelf()) {
                switch (_layerDelegate.getFollowingMode()) {
                    case 4:
                    case 5:
                        updated = true;
                        break;
                }
            }

            switch (_layerDelegate.getFollowingMode()) {
                case 2:
                case 3:
                    updated = true;
                    break;
            }
        }

        _layerDelegate._isFollowingSelfUser = updated;
    }

    //! Layer implementation delegate
    private ConversationLayerListener _layerDelegate;

    //! Conversation layer listener
    private GMapLayerConversationListener _conversationListener;

    //! Attached Briroto
    private GBriroto _briroto;

    //! Attached map provider
    private GMapProvider _mapProvider;


    //! Started
    private boolean _started = false;

    //! Users that should be visible on the map
    GVector<GUser> _users = new GVector<GUser>();

    //! Tickets that should be visible on the map
    GVector<GTicket> _tickets = new GVector<GTicket>();

    //! Location state
    private boolean _needsSelfLocation = false;
    private boolean _locationActive = false;

    //! User name provider
    private GUserNameProvider _userNameProvider;

    //! Flag for self user
    boolean _hasSelfUser = false;
}
