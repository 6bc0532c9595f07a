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

import java.util.Enumeration;

/**
 * The app's own map layer: the self user with its newest running share, the members of a group
 * with their tickets, and users the app locks the map onto. A UserTicketLayer made in start()
 * does the drawing and hears the SDK's events; it calls back into the package fields and methods
 * below.
 */
public class MapLayerApp implements GMapLayerApp {
    /** The self user is drawn by this layer (not only as a group member). */
    boolean selfOnMap;
    /** The self user's own marker is hidden because it is shown as a group member. */
    boolean userSuppressed;
    /** The self user is among the locked users. */
    boolean selfLocked;
    /** The history ticket drawn for the self user. */
    GTicket selfHistoryTicket;
    GGroup group;
    boolean alwaysShowSelf;

    private UserTicketLayer layer;
    private GBriroto briroto;
    private GMapProvider mapProvider;
    private GMapLayerAppListener appListener;
    private GMapLayerListener pendingLayerListener;
    private final GVector<GUser> lockedUsers = new GVector<GUser>();
    private final GVector<GTicket> lockedTickets = new GVector<GTicket>();
    private boolean started;

    public MapLayerApp() { }

    public void start(GBriroto briroto, GMapProvider provider) {
        if (started || briroto == null || provider == null) {
            return;
        }
        this.briroto = briroto;
        this.mapProvider = provider;
        layer = new UserTicketLayer(this, briroto, provider, this);
        if (pendingLayerListener != null) {
            layer.setLayerListener(pendingLayerListener);
        }
        layer.start();
        layer.setFollowingMode(3);
        layer.setTicketLookup(new GTicketLookup() {
            @Override
            public GTicket getCorrectTicketForUser(GUser user) {
                return layer.getTicketsByUser().get(user);
            }
        });
        started = true;
        if (alwaysShowSelf) {
            showSelf();
        }
        if (group != null) {
            GGroup current = group;
            group = null;
            setGroup(current);
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        setGroup(null);
        hideSelf();
        userSuppressed = false;
        layer.stop();
        started = false;
    }

    public void setLayerListener(GMapLayerListener listener) {
        pendingLayerListener = listener;
        if (layer != null) {
            layer.setLayerListener(listener);
        }
    }

    public void setConfiguration(GPrimitive config) {
        layer.setConfiguration(config);
    }

    /** The locked items when locked, else by following mode: 2 users, 3 users with icons shown. */
    public GMapRegion getFollowRegion() {
        GMapRegion region = null;
        if (layer.isLocked()) {
            region = layer.getLockableItemsRegion();
        } else {
            switch (layer.getFollowingMode()) {
                case 2:
                    region = layer.mapRegionForUsers(getVisibleUsers(), false);
                    break;
                case 3:
                    region = layer.mapRegionForUsers(getVisibleUsers(), true);
                    break;
                case 4:
                case 5:
                    GUser active = layer.getActiveUser();
                    if (active != null && (layer.getFollowingMode() == 5 || active.getLocation() != null)) {
                        region = layer.mapRegionForUser(active, layer.getFollowingMode() == 5, true);
                    }
                    break;
                default:
                    break;
            }
        }
        if (region != null) {
            region.capToMinimumSpan(layer.getMinimumSpan());
        }
        return region;
    }

    public void setFollowingMode(int mode) {
        layer.setFollowingMode(mode);
    }

    public int getFollowingMode() {
        return layer.getFollowingMode();
    }

    public void annotationWasSelected(GMapAnnotation annotation) {
        GUser user = layer.getUserForAnnotation(annotation);
        if (user != null && appListener != null) {
            if (2 == annotation.getAnnotationType()) {
                appListener.userWasSelected(Helpers.wrapThis(this), user);
            } else if (3 == annotation.getAnnotationType()) {
                appListener.userDestinationWasSelected(Helpers.wrapThis(this), user);
            }
        }
    }

    public void locationWasTapped(GLatLng location) {
    }

    public void mapRegionWasChanged(boolean isUserInitiated) {
        layer.mapRegionWasChanged(isUserInitiated);
    }

    /** A drag by the user breaks any lock. */
    public void userMapMovement() {
        if (layer.isLocked()) {
            removeAllLockedItems();
            if (appListener != null) {
                appListener.appLayerLockWasBroken(Helpers.wrapThis(this));
            }
        }
        layer.userMapMovement();
    }

    public void setMapLayerAppListener(GMapLayerAppListener listener) {
        appListener = listener;
    }

    /** Replays the old group's members as removed and the new group's members as added. */
    public void setGroup(GGroup group) {
        if (!started) {
            this.group = group;
            return;
        }
        if (group == this.group) {
            return;
        }
        if (this.group != null) {
            GArray<GGroupMember> members = this.group.getMembers(false);
            for (int i = 0, length = members.length(); i < length; ++i) {
                layer.eventsOccurred(briroto, 10, 0x20, members.at(i));
            }
            layer.unsubscribeFromGroupEvents(this.group);
        }
        this.group = group;
        if (group != null) {
            layer.subscribeToGroupEvents(group);
            GArray<GGroupMember> members = group.getMembers(false);
            for (int i = 0, length = members.length(); i < length; ++i) {
                layer.eventsOccurred(briroto, 10, 0x10, members.at(i));
            }
        }
    }

    public void setDefaultStyle(GPrimitive props) {
        layer.setDefaultStyle(props);
    }

    public void setUserStyle(GUser user, GPrimitive props) {
        layer.setUserStyle(user, props);
    }

    public GArray<GUser> getLockedUsers() {
        return new GVector<GUser>(lockedUsers);
    }

    /** The users this layer draws. */
    public GVector<GUser> getVisibleUsers() {
        GVector<GUser> users = new GVector<GUser>();
        Enumeration<GUser> keys = layer.getUserElements().keys();
        while (keys.hasMoreElements()) {
            users.addElement(keys.nextElement());
        }
        return users;
    }

    public void addLockedMembersAndTickets(GVector<GGroupMember> members, GVector<GTicket> tickets) {
        for (GGroupMember member : members) {
            if (member.getUser() != null && !lockedUsers.contains(member.getUser())) {
                lockedUsers.addElement(member.getUser());
            }
        }
        for (GTicket ticket : tickets) {
            if (!lockedTickets.contains(ticket)) {
                lockedTickets.addElement(ticket);
            }
        }
        relock();
    }

    public void addLockedUsers(GVector<GUser> users) {
        for (GUser user : users) {
            if (!lockedUsers.contains(user)) {
                lockedUsers.addElement(user);
            }
        }
        relock();
    }

    public void addLockedUser(GUser user) {
        GVector<GUser> users = new GVector<GUser>();
        users.addElement(user);
        addLockedUsers(users);
    }

    public void removeLockedUsers(GVector<GUser> users) {
        for (GUser user : users) {
            lockedUsers.removeElement(user);
        }
        relock();
    }

    public void removeLockedUser(GUser user) {
        lockedUsers.removeElement(user);
        relock();
    }

    public void removeAllLockedItems() {
        lockedUsers.removeAllElements();
        lockedTickets.removeAllElements();
        relock();
    }

    /** Locks the map onto the locked users, their tickets and the locked tickets. */
    private void relock() {
        selfLocked = false;
        if (lockedUsers.isEmpty() && lockedTickets.isEmpty()) {
            layer.unlockItems();
            return;
        }
        GVector<GLockableItem> lockables = new GVector<GLockableItem>();
        for (GUser user : lockedUsers) {
            selfLocked |= user.isSelf();
            lockables.addElement(new LockableItemUser(user));
            GTicket ticket = layer.getTicketsByUser().get(user);
            if (ticket != null) {
                lockables.addElement(new LockableItemTicket(ticket));
            }
        }
        for (GTicket ticket : lockedTickets) {
            lockables.addElement(new LockableItemTicket(ticket));
        }
        layer.lockOnItems(lockables);
    }

    public GArray<GTicket> getLockedDestinationsAsTickets() {
        GVector<GTicket> tickets = new GVector<GTicket>();
        for (GUser user : lockedUsers) {
            GTicket ticket = layer.getTicketsByUser().get(user);
            if (ticket != null && ticket.getDestination() != null) {
                tickets.addElement(ticket);
            }
        }
        for (GTicket ticket : lockedTickets) {
            if (ticket.getDestination() != null && !tickets.contains(ticket)) {
                tickets.addElement(ticket);
            }
        }
        return tickets;
    }

    /** The tickets of the drawn users that have a destination; with includeUsers, all of them. */
    public GVector<GTicket> getVisibleDestinationsAsTickets(boolean includeUsers) {
        GVector<GTicket> tickets = new GVector<GTicket>();
        for (GUser user : getVisibleUsers()) {
            GTicket ticket = layer.getTicketsByUser().get(user);
            if (ticket != null && (includeUsers || ticket.getDestination() != null)) {
                tickets.addElement(ticket);
            }
        }
        return tickets;
    }

    public void setUserVisualAdjustmentEnabled(boolean value) {
        layer.setUserActiveStateAdjustStyle(value);
    }

    public boolean getUserVisualAdjustmentEnabled() {
        return layer.getUserActiveStateAdjustStyle();
    }

    public void setAlwaysShowSelf(boolean value) {
        alwaysShowSelf = value;
        if (started) {
            if (value && !userSuppressed) {
                showSelf();
            } else if (!value) {
                hideSelf();
                userSuppressed = false;
            }
        }
    }

    public boolean isSelfAlwaysShown() {
        return alwaysShowSelf;
    }

    public void setUserStateDrawable(GUser user, int state, GDrawable drawable) {
        layer.setUserStateDrawable(user, state, drawable);
    }

    public void setUserDestinationDrawable(GUser user, int state, GDrawable drawable) {
        layer.setUserDestinationDrawable(user, state, drawable);
    }

    // Called by UserTicketLayer

    void addTicketForUser(GUser user, GTicket ticket) {
        UserElementHolder holder = layer.getUserElements().get(user);
        layer.addTicketToMap(ticket, holder != null ? holder._ticketStyle : null);
        layer.subscribeToTicketEvents(ticket);
        layer.getTicketsByUser().put(user, ticket);
    }

    void removeTicketForUser(GUser user, GTicket ticket) {
        layer.removeTicketFromMap(ticket);
        layer.unsubscribeFromTicketEvents(ticket);
        layer.getTicketsByUser().remove(user);
    }

    /** Draws the self user with its newest running history ticket. */
    void showSelf() {
        if (selfOnMap || layer == null) {
            return;
        }
        GUser self = briroto.getUserManager().getSelf();
        if (self == null) {
            return;
        }
        layer.addUserToMap(self);
        layer.subscribeToUserEvents(self);
        selfOnMap = true;
        userSuppressed = false;
        GArray<GTicket> history = briroto.getHistoryManager().getTickets();
        GTicket newest = history.length() > 0 ? history.at(0) : null;
        selfHistoryTicket = (newest != null && newest.isActive()) ? newest : null;
        if (selfHistoryTicket != null) {
            addTicketForUser(self, selfHistoryTicket);
        }
    }

    /** Stops drawing the self user of this layer; it is then shown as a group member, if at all. */
    void hideSelf() {
        if (!selfOnMap) {
            return;
        }
        GUser self = briroto.getUserManager().getSelf();
        if (selfHistoryTicket != null) {
            removeTicketForUser(self, selfHistoryTicket);
            selfHistoryTicket = null;
        }
        layer.removeUserFromMap(self);
        layer.unsubscribeFromUserEvents(self);
        selfOnMap = false;
        userSuppressed = true;
    }

    void createMemberUserAnnotation(GGroupMember member) {
        GUser user = member.getUser();
        layer.addUserToMap(user);
        layer.subscribeToUserEvents(user);
    }

    void updateMemberTicket(GGroupMember member) {
        GUser user = member.getUser();
        GTicket ticket = member.getTicket();
        if (user != null && ticket != null && !layer.getTicketsByUser().containsKey(user)) {
            addTicketForUser(user, ticket);
        }
    }

    void clearMemberTicket(GGroupMember member) {
        GUser user = member.getUser();
        GTicket ticket = user == null ? null : layer.getTicketsByUser().get(user);
        if (ticket != null) {
            removeTicketForUser(user, ticket);
        }
    }

    void detachMember(GGroupMember member) {
        GUser user = member.getUser();
        clearMemberTicket(member);
        layer.removeUserFromMap(user);
        layer.unsubscribeFromUserEvents(user);
    }
}
