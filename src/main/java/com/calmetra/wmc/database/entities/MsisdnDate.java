package com.calmetra.wmc.database.entities;

import java.util.Date;

/**
 * A number with the date it was seen RCS-enabled, under the name some callers use; the members
 * stand in {@link RecentRcsContact}.
 */
public class MsisdnDate extends RecentRcsContact {

    public MsisdnDate(String msisdn, Date timestamp) {
        super(msisdn, timestamp);
    }
}
