/*
 * Callback interface that delivers a collection of TicketEntry records in one call.
 */
package com.ixvoza.glympseextension.callbacks;

import com.ixvoza.glympseextension.database.TicketEntry;

import java.util.Collection;

public interface TicketCollectionCallback {
    void onTicketsCollected(Collection<TicketEntry> tickets);

}
