// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/** A member of a group: its user and the ticket it shares with the group. */
public class GGroupMember implements GCommon {
    private final GUser user;
    private GTicket ticket;

    GGroupMember(GUser user, GTicket ticket) {
        this.user = user;
        this.ticket = ticket;
    }

    public GUser getUser() {
        return user;
    }

    public GTicket getTicket() {
        return ticket;
    }
}
