package com.calmetra.wmc.database.entities;

import java.util.Date;

/**
 * A tell-a-friend status request under the name some callers use; the members stand in
 * {@link TellAFriendRequestEntry}.
 */
public class MsisdnTime extends TellAFriendRequestEntry {

    public MsisdnTime(String msisdn, Date timestamp) {
        super(msisdn, timestamp);
    }
}
