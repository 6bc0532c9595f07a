// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/** A ticket together with the user who shares it. */
public class GUserTicket implements GCommon {
    private final GUser user;
    private final GTicket ticket;

    GUserTicket(GUser user, GTicket ticket) {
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
