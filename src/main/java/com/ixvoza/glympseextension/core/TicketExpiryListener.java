/*
 * Expires the user's own tickets when the SDK reports the event logged as an arrival and the
 * matching local entry asks for expiry on arrival. An SDK-wide listener, added by start, watches
 * ticket add and remove events. It attaches or detaches a per-ticket listener for the user's own
 * tickets and records them in ownTickets. Type 4 events with bit 0x200000 lead to expireOwnTicket,
 * which looks up the local entry through ChatUtils and calls expire on the ticket. stop detaches
 * all listeners but keeps the set, so a later start attaches them again.
 */
package com.ixvoza.glympseextension.core;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.lib.EventsFormatter;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;

/**
 * Listens for:
 * 1. ETA to be reached and expires sharing sessions.
 * 2. New ticket added to account to be able to auto-expire on reaching ETA.
 */

class TicketExpiryListener implements GEventListener {

    private static final String TAG = TicketExpiryListener.class.getSimpleName();

    private Context context;
    private GBriroto briroto;
    private ExtensionInfo extensionInfo;
    /**
     * Own tickets currently listened to. As a HashSet it keeps a ticket added twice only once, and
     * it survives stop so start can attach the listeners again.
     */
    private final Set<GTicket> ownTickets = new HashSet<>();

    TicketExpiryListener(Context ctx, GBriroto briroto, ExtensionInfo extensionInfo) {
        this.context = ctx;
        this.briroto = briroto;
        this.extensionInfo = extensionInfo;
    }

    private void expireOwnTicket(GBriroto briroto, GTicket ticket) {
        // Expiry happens only when a local entry exists and its expire-on-arrival value is
        // positive; a value of 0 or a missing entry leaves the ticket running.
        TicketEntry entry = ChatUtils.findLocalEntry(context, briroto, ticket);
        if (entry != null && entry.getExpireOnArrival() > 0) {
            ticket.expire();
        }
    }

    /**
     * The SDK-wide listener is added here, and per-ticket listeners are re-attached to tracked
     * tickets. Other per-ticket listeners are attached as the user's own tickets are added.
     */
    public void start() {
        briroto.addListener(this);
        for (GTicket ticket : ownTickets) {
            ticket.addListener(this);
        }
    }

    /**
     * The set is kept while the listeners are removed, so the next start can restore them.
     */
    public void stop() {
        briroto.removeListener(this);
        for (GTicket ticket : ownTickets) {
            ticket.removeListener(this);
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int flags, Object object) {
        // Exceptions, including a failed cast of object, are logged and swallowed, so they never leave
        // this callback.
        try {
            if (1 == type) {
                if ((0x20000 & flags) != 0) {
                    AppLog.logInfo(TAG, EventsFormatter.format(this.briroto, type, flags, object), false);
                    GTicket ticket = (GTicket) object;

                    if (null != ticket) {
                        // Only the own user's tickets are listened to and tracked; tickets of
                        // other users are ignored here.
                        if (ticket.getUser() != null && ticket.getUser().isSelf()){
                            ticket.addListener(this);
                            ownTickets.add(ticket);
                        }
                    }
                } else if ((0x40000 & flags) != 0){
                    AppLog.logInfo(TAG, EventsFormatter.format(this.briroto, type, flags, object), false);
                    GTicket ticket = (GTicket) object;

                    if (null != ticket) {
                        if (ticket.getUser() != null && ticket.getUser().isSelf()){
                            ticket.removeListener(this);
                            ownTickets.remove(ticket);
                        }
                    }
                }
            } else if (4 == type){
                if ((0x200000 & flags) != 0) {
                    AppLog.logInfo(TAG, EventsFormatter.format(this.briroto, type, flags, object), false);
                    GTicket ticket = (GTicket) object;
                    // The event object is checked again for null and own-user status before any
                    // expiry, whichever listener delivered it.
                    if (ticket != null && ticket.getUser() != null && ticket.getUser().isSelf()) {
                        AppLog.logWarning(TAG, "One of my ticket has arrived!", false);
                        expireOwnTicket(this.briroto, ticket);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logWarning(TAG, "Caught exception in \"eventsOccurred()\"", false);
        }
    }
}
