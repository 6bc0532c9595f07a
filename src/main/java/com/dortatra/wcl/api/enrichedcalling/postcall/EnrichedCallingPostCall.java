package com.dortatra.wcl.api.enrichedcalling.postcall;

import com.dortatra.wcl.api.enrichedcalling.EnrichedCallingModuleData;

/**
 * Provides a post call enriched calling module
 */
public class EnrichedCallingPostCall extends EnrichedCallingModuleData {
    /**
     * Enum of State to correspond to the current stage of the post call
     */
    public enum State {
        /**
         * Idle state
         */
        STATE_IDLE,
        /**
         * Pending state
         */
        STATE_PENDING,
        /**
         * Transferring state
         */
        STATE_TRANSFERRING,
        /**
         * Sent state
         */
        STATE_SENT,
        /**
         * Received state
         */
        STATE_RECEIVED,
        /**
         * Failed state
         */
        STATE_FAILED;

        /**
         * Integer codes 0 to 5 map to the states in declaration order, and anything else gives
         * null. There is no ready state here, so code 5 means STATE_FAILED for a post call. The
         * same code means STATE_READY in the call composer's State.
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
         * Codes 0 to 3 map to the reasons in declaration order. Any other code gives null, not
         * STATE_REASON_UNKNOWN.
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
     * Null unless assigned elsewhere, since this class has no setter for it.
     */
    private String mReason;
    private State mState = State.STATE_IDLE;
    /**
     * A voice note file id of -1 is what an instance reports before any id is assigned.
     */
    private int mVoiceNoteFileId = -1;
    private StateReason mStateReason = StateReason.STATE_REASON_UNKNOWN;

    /**
     * Gets the reason for the post call enriched calling object
     * @return String of the reason for the post call enriched calling object
     */
    public String getReason() {
        return mReason;
    }

    /**
     * Gets the state of the post call enriched calling object
     * @return State of the post call enriched calling object
     */
    public State getState() {
        return mState;
    }

    /**
     * Gets the state reason of the post call enriched calling object
     * @return State reason of the post call enriched calling object
     */
    public StateReason getStateReason() {
        return mStateReason;
    }

    /**
     * Gets the voice note file id associated with the post call enriched calling object
     * @return Voice note file id associated with the post call enriched calling object
     */
    public int getVoiceNoteFileId() {
        return mVoiceNoteFileId;
    }

    /**
     * Only this class's fields are printed. The inherited id, peer and timestamps are left out.
     */
    @Override
    public String toString() {
        return "EnrichedCallingPostCall{" +
                "mReason='" + mReason + '\'' +
                ", mState=" + mState +
                ", mVoiceNoteFileId=" + mVoiceNoteFileId +
                ", mStateReason=" + mStateReason +
                '}';
    }
}
