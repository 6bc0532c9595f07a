/*
 * Holds one contact's MSISDN together with two independent flags, recognized and invited, and a
 * Date, as a mutable record with no rule linking the flags.
 */
package com.calmetra.wmc.database.entities;

import java.util.Date;

public class TellAFriendEntry {

    private String mMsisdn;
    private boolean mIsRecognized;
    private boolean mIsInvited;
    private Date mTimestamp;

    /**
     * Each argument goes through its setter, so construction and later updates share one path;
     * nulls are stored unchanged.
     */
    public TellAFriendEntry(final String msisdn, final boolean isRecognized,
            final boolean isInvited, final Date timestamp) {
        setMsisdn(msisdn);
        setRecognized(isRecognized);
        setInvited(isInvited);
        setTimestamp(timestamp);
    }

    public String getMsisdn() {
        return mMsisdn;
    }

    public void setMsisdn(String mMisidn) {
        this.mMsisdn = mMisidn;
    }

    public boolean isRecognized() {
        return mIsRecognized;
    }

    public void setRecognized(boolean mIsRecognized) {
        this.mIsRecognized = mIsRecognized;
    }

    public boolean isInvited() {
        return mIsInvited;
    }

    public void setInvited(boolean mIsInvited) {
        this.mIsInvited = mIsInvited;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

}
