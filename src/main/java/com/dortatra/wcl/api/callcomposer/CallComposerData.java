package com.dortatra.wcl.api.callcomposer;

import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.URI;

import java.util.Date;

/**
 * Class to investigate the content of Call Composer data received and to build data to be sent
 */
public class CallComposerData {

    /**
     * mId starts at this value until setId assigns a real identifier.
     */
    public static final int INVALID_ID = -1;

    /**
     * These are bit flags in mModifiedFieldMask. Each has a distinct bit, so they combine with OR:
     * subject plus importance gives 1 | 4 = 5.
     */
    private static final int MASK_SUBJECT = 1;
    private static final int MASK_LOCATION = 2;
    private static final int MASK_IMPORTANCE = 4;
    private static final int MASK_RICH_CALL_STARTED = 8;
    private static final int MASK_BACKGROUNDFILEID = 16;

    private int mId = INVALID_ID;
    private Date mTimestamp, mHistoryTimestamp;
    private long mHistoryOrder = 0;
    private String mComposerId;
    private boolean mDisplayed = true;
    private boolean mIncoming = false;
    /**
     * Setters only ever OR bits in, and nothing in this class clears a bit. Once a field reports
     * has...() true, it stays true.
     */
    private int mModifiedFieldMask = 0;
    private URI mPeer;
    private State mState = State.STATE_IDLE;
    private boolean mRichCallStarted = false;
    /**
     * -1 means no background file.
     */
    private int mBackgroundFileId = -1;
    private CallImportance mImportance = CallImportance.STANDARD;
    private StateReason mStateReason = StateReason.STATE_REASON_UNKNOWN;
    private boolean m_spam;

    //Data of the composed message
    private String mSubject;
    private GeoURI mLocation;


    /**
     * Call importance enumeration
     */
    public enum CallImportance {
        STANDARD,
        IMPORTANT;

        /**
         * 0 gives STANDARD and 1 gives IMPORTANT. Any other code returns null, not STANDARD.
         */
        private static CallImportance fromInt(int importance) {
            CallImportance result = null;
            switch (importance) {
                case 0:
                    result = STANDARD;
                    break;
                case 1:
                    result = IMPORTANT;
                    break;
            }
            return result;
        }
    }

    /** Call Composer Data states enumeration */
    public enum State {
        /** Initial state */
        STATE_IDLE,
        /** Transferring */
        STATE_TRANSFERRING,
        /** Transferred */
        STATE_TRANSFERRED,
        /** Timeout error */
        STATE_TIMEOUT,
        /** Ready */
        STATE_READY,
        /** Failure submitted */
        STATE_FAILED;

        /**
         * Codes 0 to 5 follow the declaration order. Any other code returns null.
         */
        private static State fromInt(int value) {
            State state = null;
            switch(value) {
                case 0:
                    state = STATE_IDLE;
                    break;
                case 1:
                    state = STATE_TRANSFERRING;
                    break;
                case 2:
                    state = STATE_TRANSFERRED;
                    break;
                case 3:
                    state = STATE_TIMEOUT;
                    break;
                case 4:
                    state = STATE_READY;
                    break;
                case 5:
                    state = STATE_FAILED;
                    break;
            }
            return state;
        }
    }

    /** Call Composer transfers state reason enumeration */
    public enum StateReason {
        /** Default */
        STATE_REASON_UNKNOWN,
        /** The message was not sent because of a limitation on the number
         * of message which can be sent */
        STATE_REASON_SMS_LIMIT,
        /** The message was not sent because there was an error about
         * the user authentication */
        STATE_REASON_SMS_AUTH,
        /** The message was not sent because of a delivery error */
        STATE_REASON_SMS_DELIVERY;

        /**
         * Codes 0 to 3 follow the declaration order. Any other code returns null.
         */
        private static StateReason fromInt(int value) {
            StateReason reason = null;
            switch (value) {
                case 0:
                    reason = STATE_REASON_UNKNOWN;
                    break;
                case 1:
                    reason = STATE_REASON_SMS_LIMIT;
                    break;
                case 2:
                    reason = STATE_REASON_SMS_AUTH;
                    break;
                case 3:
                    reason = STATE_REASON_SMS_DELIVERY;
                    break;
            }
            return reason;
        }
    }

    /** Constructor using the current date and time */
    public CallComposerData() {
        // Only this constructor sets the timestamps. Both get the same moment of creation.
        mTimestamp = new Date();
        mHistoryTimestamp = new Date();
    }

    /** Constructor
     * @param composerId the custom identifier to assign */
    public CallComposerData(String composerId) {
        // This constructor leaves both timestamps null and the id at INVALID_ID.
        mComposerId = composerId;
    }

    /** Clear values of all optional CallComposer fields */
    public void clear() {
        // The subject, location and importance clears all go through their setters, so after
        // clear() hasSubject, hasLocation and hasImportance return true. The background file id
        // clear does not touch the mask.
        clearSubject();
        clearLocation();
        clearImportance();
        clearBackgroundFileId();
    }

    /** @return the custom identifier assigned to this instance */
    public String getComposerId() {
        return mComposerId;
    }

    /** Set the custom Composer Id field for the instance
     * @param composerId composer Id */
    public void setComposerId(String composerId) {
        mComposerId = composerId;
    }

    /** @return the unique identifier assigned to this instance  */
    public int getId() {
        return mId;
    }

    /** Set the instance's identifier */
    public void setId(int id) {
        mId = id;
    }

    /** @return a flag indicating if this message has been displayed in the call history */
    public boolean isDisplayed() {
        return mDisplayed;
    }

    /** Set a flag indicating if this message has been displayed in the call history
     * @param displayed a flag indicating if this message has been displayed */
    public void setDisplayed(boolean displayed) {
        mDisplayed = displayed;
    }

    /** @return a flag indicating if this is an incoming message */
    public boolean isIncoming() {
        return mIncoming;
    }

    /** Set a flag indicating if this an incoming message
     * @param incoming a flag indicating if this an incoming message */
    public void setIncoming(boolean incoming) {
        mIncoming = incoming;
    }

    /** @return a flag indicating if this message is processed as spam */
    public boolean isSpam() {
        return m_spam;
    }

    /** @return the order of this item in the call history */
    public long getHistoryOrder() {
        return mHistoryOrder;
    }

    /** @param historyOrder the call history order to set */
    public void setHistoryOrder(long historyOrder) {
        mHistoryOrder = historyOrder;
    }

    /** @return the timestamp of this item in the call history  */
    public Date getHistoryTimestamp() {
        return mHistoryTimestamp;
    }

    /** @param historyTimestamp the call history timestamp to set */
    public void setHistoryTimestamp(Date historyTimestamp) {
        mHistoryTimestamp = historyTimestamp;
    }

    /** @return the peer of the call composer (either callee or caller) */
    public URI getPeer() {
        return mPeer;
    }

    /** Set the peer of the call composer
     * @param peer the URI of the peer */
    public void setPeer(URI peer) {
        mPeer = peer;
    }

    /** @return a flag indicating whether a rich call has been started when processing this data */
    public boolean getRichCallStarted() {
        return mRichCallStarted;
    }

    /** @return true if RichCallStarted has been set to a known value */
    public boolean hasRichCallStarted() {
        // getRichCallStarted returning false can mean either "never set" or "set to false". This
        // bit tells the two apart.
        return ((mModifiedFieldMask & MASK_RICH_CALL_STARTED) == MASK_RICH_CALL_STARTED);
    }

    /** Set a flag indicating whether a rich call has been started when processing this data
     * @param value the new flag to set */
    public void setRichCallStarted(boolean value) {
        mRichCallStarted = value;
        // Marks the flag as known, even when value is false.
        mModifiedFieldMask |= MASK_RICH_CALL_STARTED;
    }

    /** @return the state */
    public State getState() {
        return mState;
    }

    /** @param state the state set */
    public void setState(State state) {
        mState = state;
    }

    /** @return Get the reason for state change */
    public StateReason getStateReason() {
        return mStateReason;
    }

    /** @param stateReason state change reason */
    public void setStateReason(StateReason stateReason) {
        mStateReason = stateReason;
    }

    /** Set an empty Subject field */
    public void clearSubject() {
        // Stores an empty string, not null, and marks the subject as set, so hasSubject is true
        // afterwards.
        setSubject("");
    }

    /** @return the Subject field */
    public String getSubject() {
        return mSubject;
    }

    /** Indicates if the Subject field has been set */
    public boolean hasSubject() {
        return ((mModifiedFieldMask & MASK_SUBJECT) == MASK_SUBJECT);
    }

    /** Set the Subject field.
     * @param subject the subject to set */
    public void setSubject(String subject) {
        mSubject = subject;
        mModifiedFieldMask |= MASK_SUBJECT;
    }

    /** Set an empty Location field */
    public void clearLocation() {
        // An empty GeoURI stands for "no location". It still marks the location as set.
        setLocation(new GeoURI());
    }

    /** @return the Location field */
    public GeoURI getLocation() {
        return mLocation;
    }

    /** Indicate if the Location field has been set */
    public boolean hasLocation() {
        return ((mModifiedFieldMask & MASK_LOCATION) == MASK_LOCATION);
    }

    /**
     * Set the Location field.
     * @param location the location to set
     */
    public void setLocation(GeoURI location) {
        mLocation = location;
        mModifiedFieldMask |= MASK_LOCATION;
    }

    /** Reset the Importance field to standard */
    public void clearImportance() {
        setImportance(CallImportance.STANDARD);
    }

    /** Return the Importance field */
    public CallImportance getImportance() {
        return mImportance;
    }

    /** Check if the Importance field has been set */
    public boolean hasImportance() {
        return ((mModifiedFieldMask & MASK_IMPORTANCE) == MASK_IMPORTANCE);
    }

    /** Set the Importance field in the composer message
     * @param importance the importance set, standard if null
     */
    public void setImportance(CallImportance importance) {
        // Null is stored as STANDARD, so getImportance never returns null after this call. The
        // field is still marked as set.
        if (importance == null) {
            mImportance = CallImportance.STANDARD;
        } else {
            mImportance = importance;
        }
        mModifiedFieldMask |= MASK_IMPORTANCE;
    }

    /** Clears the background file id */
    public void clearBackgroundFileId() {
            // Only the value returns to -1. The mask bit is unchanged, so hasBackgroundFileId
            // keeps whatever it reported before.
            mBackgroundFileId = -1;
    }

   /** Returns the background file id previously set */
    public int getBackgroundFileId() {
            return mBackgroundFileId;
    }

    /** Returns true if the background file id has been previously set */
    public boolean hasBackgroundFileId() {
        return ((mModifiedFieldMask & MASK_BACKGROUNDFILEID) == MASK_BACKGROUNDFILEID);
    }

    /** Sets the background file id
     *
     * @param fileId the id of the background file
     */
    public void setBackgroundFileId(int fileId) {
        mBackgroundFileId = fileId;
        // Any value, including -1, marks the background file id as set.
        mModifiedFieldMask |= MASK_BACKGROUNDFILEID;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp;
    }
}
