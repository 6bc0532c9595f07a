// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;

/** The tickets this device's user has shared, newest first. */
public class GHistoryManager implements GCommon {
    private final GVector<GTicket> tickets = new GVector<>();
    private boolean cancellationTimerEnabled;
    private int cancellationTimeout;

    public GArray<GTicket> getTickets() {
        return new GVector<>(tickets);
    }

    public GTicket findTicketByInviteCode(String code) {
        if (code == null) {
            return null;
        }
        for (GTicket ticket : tickets) {
            if (code.equals(ticket.getCode())) {
                return ticket;
            }
            for (GInvite invite : ticket.getInvites()) {
                if (code.equals(invite.getCode())) {
                    return ticket;
                }
            }
        }
        return null;
    }

    public void enableCancellationTimer(boolean enable) {
        cancellationTimerEnabled = enable;
    }

    public void setCancellationTimeout(int millis) {
        cancellationTimeout = millis;
    }

    /** Whether the history has been loaded from the service (always, as nothing is restored). */
    public boolean isSynced() {
        return true;
    }

    void add(GTicket ticket) {
        tickets.insertElementAt(ticket, 0);
    }
}
