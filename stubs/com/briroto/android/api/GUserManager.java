// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

/** The device's own user and the users whose shares it follows. */
public class GUserManager implements GCommon {
    private final GVector<GUser> users = new GVector<>();
    private GUser self;
    private int trackingMode;

    public GUser getSelf() {
        return self;
    }

    public GArray<GUser> getUsers() {
        return new GVector<>(users);
    }

    /** The users followed outside any group (here, every user but the own one). */
    public GArray<GUser> getStandaloneUsers() {
        GVector<GUser> result = new GVector<>();
        for (GUser user : users) {
            if (!user.isSelf()) {
                result.addElement(user);
            }
        }
        return result;
    }

    public GUser findUserById(String id) {
        for (GUser user : users) {
            if (user.getId().equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** A followed (incoming) ticket with this invite code. */
    public GTicket findTicketByInviteCode(String code) {
        if (code == null) {
            return null;
        }
        for (GUser user : users) {
            for (GTicket ticket : user.getTickets()) {
                if (ticket.isWatching() && code.equals(ticket.getCode())) {
                    return ticket;
                }
            }
        }
        return null;
    }

    public void setUserTrackingMode(int mode) {
        trackingMode = mode;
    }

    void setSelf(GUser self) {
        this.self = self;
        users.insertElementAt(self, 0);
    }

    void add(GUser user) {
        users.addElement(user);
    }
}
