package com.calmetra.wmc.database.entities;

import java.util.Date;

/**
 * Tracks one contact's batch invite progress. mState should hold one of the constants below, but
 * the constructor and setter accept any int.
 */
public class BatchInvitesEntry {

    /** Contact was not yet invited */
    public static final int NOT_INVITED = 0;
    /** Contact was already shown for him to be invited */
    public static final int SHOWN_FOR_INVITE = 1;
    /** invite attempt is currently ongoing */
    public static final int INVITING = 2;
    /** Contact was already invited */
    public static final int INVITED = 3;

    private String mMsisdn;
    /**
     * Expected to move from NOT_INVITED through SHOWN_FOR_INVITE and INVITING to INVITED.
     */
    private int mState;
    private Date mTimestamp;

    public BatchInvitesEntry(final String msisdn, final int state, final Date timestamp) {
        mMsisdn = msisdn;
        mState = state;
        mTimestamp = timestamp;
    }

    public String getMsisdn() {
        return mMsisdn;
    }

    public void setMsisdn(String mMisidn) {
        this.mMsisdn = mMisidn;
    }

    public int getState() {
        return mState;
    }

    public void setState(int mState) {
        this.mState = mState;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date mTimestamp) {
        this.mTimestamp = mTimestamp;
    }
}
