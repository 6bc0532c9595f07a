/*
 * Callback interface that delivers a list of Destination records as tickets.
 */
package com.ixvoza.glympseextension.callbacks;

import com.ixvoza.glympseextension.database.Destination;

import java.util.List;

public interface TicketsCallback {
    void onTicketsReceived(List<Destination> tickets);

}
