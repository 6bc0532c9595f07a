/*
 * Answers a map layer's ticket lookups from a user-to-ticket table that the layer group passes in,
 * keeping that same table object rather than a copy.
 */
package com.briroto.android.map;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.hal.GHashtable;

public class MapLayerGroup$GroupTicketLookup implements GTicketLookup {
  final MapLayerGroup layerGroup;
  GHashtable<GUser, GTicket> ticketsByUser;
  
  public MapLayerGroup$GroupTicketLookup(MapLayerGroup group, GHashtable<GUser, GTicket> ticketshashtable) {
    layerGroup = group;
    ticketsByUser = ticketshashtable;
  }
  
  /**
   * Looks the user up in the shared table, so tickets added or removed there later affect the
   * result.
   */
  public GTicket getCorrectTicketForUser(GUser guser) {
    return ticketsByUser.get(guser);
  }
}
