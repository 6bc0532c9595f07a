package com.dortatra.wcl.api.enrichedcalling.callcomposer;

import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.api.enrichedcalling.EnrichedCallingModuleData;

import java.util.HashMap;

/**
 * Provides a call composer enriched calling module
 */
public class EnrichedCallingCallComposer extends EnrichedCallingModuleData {
    /**
     * Enum of State to correspond to the current stage of the pre-call file status
     */
    public enum State {
        /**
         * Idle status
         */
        STATE_IDLE,
        /**
         * Pending status
         */
        STATE_PENDING,
        /**
         * Transferring status
         */
        STATE_TRANSFERRING,
        /**
         * Sent status
         */
        STATE_SENT,
        /**
         * Received status
         */
        STATE_RECEIVED,
        /**
         * Ready status
         */
        STATE_READY,
        /**
         * Failed status
         */
        STATE_FAILED;

        /**
         * Turns an integer state code into a State. 0 is STATE_IDLE through 6 for STATE_FAILED,
         * and any other value gives null, so callers must handle null. The cases are written out
         * rather than taken from ordinal(), so reordering the constants keeps this mapping. A
         * constant added without its own case is never returned.
         */
        private static State fromInt(int state) {
            switch (state) {
                case 0:
                    return STATE_IDLE;
                case 1:
                    return STATE_PENDING;
                case 2:
                    return STATE_TRANSFERRING;
                case 3:
                    return STATE_SENT;
                case 4:
                    return STATE_RECEIVED;
                case 5:
                    return STATE_READY;
                case 6:
                    return STATE_FAILED;
                default:
                    return null;
            }
        }
    }

    /**
     * Enum of state reason corresponds to the state reason for its associated State value
     */
    public enum StateReason {
        /**
         * Unknown state reason
         */
        STATE_REASON_UNKNOWN,
        /**
         * State reason for sms limit
         */
        STATE_REASON_SMS_LIMIT,
        /**
         * State reason for sms authentication
         */
        STATE_REASON_SMS_AUTH,
        /**
         * State reason for sms delivery
         */
        STATE_REASON_SMS_DELIVERY;

        /**
         * Maps reason codes 0 to 3 onto the constants in declaration order. Any other code gives
         * null rather than STATE_REASON_UNKNOWN.
         */
        private static StateReason fromInt(int stateReason) {
            switch (stateReason) {
                case 0:
                    return STATE_REASON_UNKNOWN;
                case 1:
                    return STATE_REASON_SMS_LIMIT;
                case 2:
                    return STATE_REASON_SMS_AUTH;
                case 3:
                    return STATE_REASON_SMS_DELIVERY;
                default:
                    return null;
            }
        }
    }

    /**
     * Null until set. Setting null removes it again.
     */
    private String mComposerId;
    /**
     * The setter stores the caller's map and the getter hands back that same object, not a copy.
     * Changes made through either side show up in both.
     */
    private HashMap<String, String> mExtraData;
    private GeoURI mLocation;
    private String mSubject;
    private boolean mImportant = false;
    /**
     * Starts idle with an unknown reason. This class exposes getters only for state and state
     * reason.
     */
    private State mState = State.STATE_IDLE;
    /**
     * Stays -1 until setPreCallFileId is called.
     */
    private int mPreCallFileId = -1;
    private StateReason mStateReason = StateReason.STATE_REASON_UNKNOWN;

    /**
     * Gets the composer id associated with the call composer enriched calling object
     * @return Composer id, null if one is not present
     */
    public String getComposerId() {
        return mComposerId;
    }

    /**
     * Sets the composer id associated with the call composer enriched calling object
     * @param composerId Composer id, a value of null for this parameter will remove the composer id
     */
    public void setComposerId(final String composerId) {
        mComposerId = composerId;
    }

    /**
     * Gets the data associated with the call composer enriched calling object
     * @return Hash map of strings associated with the enriched calling object, null if
     * none are present
     */
    public HashMap<String, String> getExtraData() {
        return mExtraData;
    }

    /**
     * Sets the extra data associated with the call composer enriched calling object
     * @param extraData Hash map of strings associated with the strings object, a
     *                  value of null will remove the extra data object
     */
    public void setExtraData(final HashMap<String, String> extraData) {
        mExtraData = extraData;
    }

    /**
     * Gets the location associated with the call composer enriched calling object
     * @return Geolocation location associated with the enriched calling object
     */
    public GeoURI getLocation() {
        return mLocation;
    }

    /**
     * Sets the location associated with the call composer enriched calling object
     * @param location Location object, a value of null for this will remove the location
     */
    public void setLocation(final GeoURI location) {
        mLocation = location;
    }

    /**
     * Gets the pre call file id associated with the call composer enriched calling object
     * @return Pre call file id
     */
    public int getPreCallFileId() {
        return mPreCallFileId;
    }

    /**
     * Sets the pre call file id associated with the call composer enriched calling object
     * @param id Pre call file id
     */
    public void setPreCallFileId(final int id) {
        mPreCallFileId = id;
    }

    /**
     * Gets the state associated with the call composer enriched calling object
     * @return State of the enriched calling object
     */
    public State getState() {
        return mState;
    }

    /**
     * Gets the state reason associated with the call composer enriched calling object
     * @return State reason of the enriched calling object
     */
    public StateReason getStateReason() {
        return mStateReason;
    }

    /**
     * Gets the subject associated with the call composer enriched calling object
     * @return Subject of the enriched calling object
     */
    public String getSubject() {
        return mSubject;
    }

    /**
     * Sets the subject associated with the call composer enriched calling object
     * @param subject Subject of the enriched calling object
     */
    public void setSubject(final String subject) {
        mSubject = subject;
    }

    /**
     * Whether or not the enriched calling object is considered important or not
     * @return true if this enriched calling object is considered important otherwise false
     */
    public boolean isImportant() {
        return mImportant;
    }

    /**
     * Sets whether or not the enriched calling object is considered important
     * @param important true if the enriched calling object is considered important otherwise false
     */
    public void setImportant(final boolean important) {
        mImportant = important;
    }

    /**
     * Prints this class's fields except the extra data. Inherited fields such as id, peer and
     * timestamps are not included.
     */
    @Override
    public String toString() {
        return "EnrichedCallingCallComposer{" +
                "mSubject='" + mSubject + '\'' +
                ", mLocation=" + mLocation +
                ", mComposerId='" + mComposerId + '\'' +
                ", mImportant=" + mImportant +
                ", mState=" + mState +
                ", mPreCallFileId=" + mPreCallFileId +
                ", mStateReason=" + mStateReason +
                '}';
    }
}
