// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/**
 * A named group whose members share with each other. Events (type 10): 0x10 member added,
 * 0x20 member removed.
 */
public class GGroup extends GEventSink {
    private final String name;
    private final GVector<GGroupMember> members = new GVector<>();

    GGroup(String name) {
        this.name = name;
    }

    /** The members; with onlyWithTickets, those that share a ticket. */
    public GArray<GGroupMember> getMembers(boolean onlyWithTickets) {
        GVector<GGroupMember> result = new GVector<>();
        for (GGroupMember member : members) {
            if (!onlyWithTickets || member.getTicket() != null) {
                result.addElement(member);
            }
        }
        return result;
    }
}
