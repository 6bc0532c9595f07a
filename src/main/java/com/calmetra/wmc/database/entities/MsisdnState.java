package com.calmetra.wmc.database.entities;

import java.util.Date;

/**
 * Batch invite state of a number under the name some callers use; the members stand in
 * {@link BatchInvitesEntry}.
 */
public class MsisdnState extends BatchInvitesEntry {

    public MsisdnState(String msisdn, int state, Date timestamp) {
        super(msisdn, state, timestamp);
    }
}
