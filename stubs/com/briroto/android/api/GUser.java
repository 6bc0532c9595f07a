// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GVector;
import com.briroto.android.lib.GUserPrivate;

/**
 * A person who shares a location: this device's own user or one whose share it follows. Events
 * (type 3): 1 nickname changed, 2 new active ticket, 8 ticket removed, 0x40 active ticket gone.
 */
public class GUser extends GEventSink implements GUserPrivate {
    GBriroto briroto;
    private final String id;
    private final boolean self;
    private String nickname;
    private GLocation location;
    private final GTrack track = new GTrack();
    private final GVector<GTicket> tickets = new GVector<>();

    GUser(GBriroto briroto, String id, boolean self) {
        this.briroto = briroto;
        this.id = id;
        this.self = self;
    }

    public String getId() {
        return id;
    }

    public boolean isSelf() {
        return self;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean setNickname(String nickname) {
        if (nickname == null ? this.nickname == null : nickname.equals(this.nickname)) {
            return false;
        }
        this.nickname = nickname;
        post(briroto, 3, 1, this);
        return true;
    }

    public GLocation getLocation() {
        return location;
    }

    public GTrack getTrack() {
        return track;
    }

    /** The user's tickets, newest first. */
    public GArray<GTicket> getTickets() {
        return new GVector<>(tickets);
    }

    /** The newest ticket that is still running, if any. */
    public GTicket getActive() {
        for (GTicket ticket : tickets) {
            if (ticket.isActive()) {
                return ticket;
            }
        }
        return null;
    }

    /** The running ticket shown for the user outside any group. */
    public GTicket getActiveStandalone() {
        return getActive();
    }

    void addTicket(GTicket ticket) {
        tickets.insertElementAt(ticket, 0);
        post(briroto, 3, 2, this);
    }

    void ticketEnded(GTicket ticket) {
        if (getActive() == null) {
            post(briroto, 3, 0x40, this);
        }
    }

    void setLocation(GLocation location) {
        this.location = location;
        track.add(location);
        for (GTicket ticket : tickets) {
            if (ticket.isActive()) {
                ticket.moved(location);
            }
        }
    }
}
