package com.dortatra.wcl.api.enrichedcalling;

import com.dortatra.wcl.URI;

import java.util.Date;

/**
 * Provides base information about an enriched calling module
 */
public class EnrichedCallingModuleData {
    /**
     * Invalid id for an enriched calling module
     * @see #getId()
     */
    public static final int INVALID_ID = -1;

    /**
     * Null until setPeer is called; no constructor here takes a peer.
     */
    private URI mPeer;
    /**
     * An instance whose id was never set reports INVALID_ID (-1). Since equality uses only the id,
     * two such instances compare equal.
     */
    private int mId = INVALID_ID;
    private int mAccId = 0;
    private boolean mDisplayed = true;
    private boolean mIncoming = false;
    /**
     * Both timestamps are set when the object is built, so a fresh instance returns the
     * construction time for each, never null.
     */
    private Date mTimestamp = new Date();
    private Date mHistoryTimestamp = new Date();

    /**
     * Gets the id of the enriched calling module
     * @return Id of the enriched calling module
     */
    public int getId() {
        return mId;
    }

    /**
     * Gets the account id associated with the enriched calling module
     * @return Account id associated with the enriched calling module
     */
    public int getAccId() {
        return mAccId;
    }

    /**
     * Gets the history timestamp for the enriched calling module
     * @return History timestamp for this enriched calling module
     */
    public Date getHistoryTimestamp() {
        return mHistoryTimestamp;
    }

    /**
     * Gets the peer associated with the enriched calling module
     * @return Peer associated with the enriched calling module
     */
    public URI getPeer() {
        return mPeer;
    }

    /**
     * Sets the peer for the enriched calling module
     * @param peer Peer associated with the enriched calling module
     */
    public void setPeer(final URI peer) {
        mPeer = peer;
    }

    /**
     * Gets the timestamp for the enriched calling module
     * @return Timestamp for the enriched calling module
     */
    public Date getTimestamp() {
        return mTimestamp;
    }

    /**
     * Whether or not this module should be displayed
     * @return true if this module should be displayed otherwise false
     */
    public boolean isDisplayed() {
        return mDisplayed;
    }

    /**
     * Whether or not this module is an incoming one or not
     * @return true if incoming otherwise outgoing
     */
    public boolean isIncoming() {
        return mIncoming;
    }

    @Override
    public String toString() {
        return "EnrichedCallingModuleData{" +
                "mPeer=" + mPeer +
                ", mTimestamp=" + mTimestamp +
                ", mId=" + mId +
                ", mAccId=" + mAccId +
                ", mHistoryTimestamp=" + mHistoryTimestamp +
                ", mDisplayed=" + mDisplayed +
                ", mIncoming=" + mIncoming +
                '}';
    }

    /**
     * Identity is the id alone. Peer, account, timestamps and flags are ignored, so two objects
     * with the same id are equal even if every other field differs.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // The check is instanceof, so a call composer and a post call with the same id compare
        // equal to each other.
        if (obj instanceof EnrichedCallingModuleData) {
            final EnrichedCallingModuleData other = (EnrichedCallingModuleData) obj;
            return mId == other.mId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mId;
    }

    /**
     * Equals method for an enriched calling module data instance
     * @param other Another enriched calling module data instance
     * @return true if this instance is equal to the other enriched calling module data otherwise false
     */
    public boolean equals(EnrichedCallingModuleData other) {
        if (this == other) return true;
        if (other == null) return false;
        return mId == other.mId;
    }
}
