package com.briroto.android.map;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;

/**
 * Picks the ticket that a layer shows for a user.
 */
public interface GTicketLookup extends GCommon {
    GTicket getCorrectTicketForUser(GUser user);
}
