package com.calmetra.wmc.database.entities;

import java.util.Date;

/**
 * Tell-a-friend state of a number, with the date it was invited, under the name some callers use;
 * the other members stand in {@link TellAFriendEntry}.
 */
public class ContactInvite extends TellAFriendEntry {

    private Date inviteTimestamp;

    public ContactInvite(String msisdn, boolean isRecognized, boolean isInvited, Date timestamp, Date inviteTimestamp) {
        super(msisdn, isRecognized, isInvited, timestamp);
        this.inviteTimestamp = inviteTimestamp;
    }

    /**
     * @return when the number was invited, or null
     */
    public Date getInviteTimestamp() {
        return inviteTimestamp;
    }

    public void setInviteTimestamp(Date inviteTimestamp) {
        this.inviteTimestamp = inviteTimestamp;
    }
}
