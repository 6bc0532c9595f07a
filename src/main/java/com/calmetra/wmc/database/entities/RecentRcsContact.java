/*
 * Holds an MSISDN and the Date it was recorded, as a mutable pair; the constructor stores both
 * through the setters, and null values are kept as given.
 */
package com.calmetra.wmc.database.entities;

import java.util.Date;

public class RecentRcsContact {
    
    private String mMsisdn;
    private Date mTimestamp;
    
    public RecentRcsContact(final String msisdn, final Date timestamp) {
        setMsisdn(msisdn);
        setTimestamp(timestamp);
    }
    
    public String getMsisdn() {
        return mMsisdn;
    }
    
    public void setMsisdn(String msisdn) {
        this.mMsisdn = msisdn;
    }
    
    public Date getTimestamp() {
        return mTimestamp;
    }
    
    public void setTimestamp(Date timestamp) {
        this.mTimestamp = timestamp;
    }
}
