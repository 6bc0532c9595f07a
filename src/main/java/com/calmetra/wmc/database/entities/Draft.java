/*
 * Holds an unsent message draft: its text, a timestamp and the peer it is for, where the peer is
 * kept only when it is a real address.
 */
package com.calmetra.wmc.database.entities;

import java.util.Date;

public class Draft {
    private String mNumber;
    private String mMessage;
    private Date mTimestamp;

    public void setPeer(String mNumber) {
        this.mNumber = mNumber;
    }

    public String getPeer() {
        return mNumber;
    }

    public String getmMessage() {
        return mMessage;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public Date getmTimestamp() {
        return mTimestamp;
    }

    public void setmTimestamp(Date mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    /**
     * Draft constructor
     * 
     * @param peer
     * @param message
     * @param timestamp
     */
    public Draft(String peer, String message, Date timestamp) {
        /** Persist MSISDN only if it was reported */
        if (peer != null && !peer.equals("sip:VDF_URI_SINGLE@message.plus")
                && !peer.equals("sip:+VDF_URI_GROUP@message.plus")) {
            // The peer stays null when it is null or equals either of the two fixed URIs checked
            // above, so getPeer returns null for those.
            mNumber = peer;
        }
        mMessage = message;
        mTimestamp = timestamp;
    }
}
