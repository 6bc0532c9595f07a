/*
 * Mutable holder for one call-unanswered entry: ids, direction, display and spam flags, history
 * ordering, timestamps, peer, transfer state and its reason. A fresh object is displayed,
 * outgoing, idle with an unknown state reason, and has both ids at INVALID_ID. The reason text and
 * the voice-note file id are also tracked in a bit mask. This lets a caller tell a value that was
 * set explicitly, even null or INVALID_ID, from one that was never set.
 */
package com.dortatra.wcl.api.callunanswered;

import com.dortatra.wcl.URI;

import java.util.Date;

public class CallUnansweredData
{
    /**
     * Marks an id that has not been assigned; mId and mVoiceNoteFileId both start with it.
     */
    public final static int INVALID_ID = -1;

    public enum StateReason
    {
        STATE_REASON_UNKNOWN,
        STATE_REASON_SMS_LIMIT,
        STATE_REASON_SMS_AUTH,
        STATE_REASON_SMS_DELIVERY;

        /**
         * Maps the codes 0 to 3 onto the constants in declaration order, so each code equals the
         * constant's ordinal(). Any other value, such as 7 or -1, falls to default and returns
         * null rather than throwing, so callers must handle null.
         */
        private static StateReason fromInt(
                final int __value)
        {
            StateReason stateReason = null;

            switch (__value)
            {
                case 0:
                    stateReason = STATE_REASON_UNKNOWN;
                    break;

                case 1:
                    stateReason = STATE_REASON_SMS_LIMIT;
                    break;

                case 2:
                    stateReason = STATE_REASON_SMS_AUTH;
                    break;

                case 3:
                    stateReason = STATE_REASON_SMS_DELIVERY;
                    break;

                default:
                    break;
            }

            return stateReason;
        }
    }

    public enum State
    {
        STATE_IDLE,
        STATE_TRANSFERRING,
        STATE_TRANSFERRED,
        STATE_FAILED;

        /**
         * Uses the same scheme as StateReason.fromInt: 0 idle, 1 transferring, 2 transferred, 3
         * failed, and null for anything else.
         */
        private static State fromInt(
                final int __value)
        {
            State state = null;

            switch (__value)
            {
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
                    state = STATE_FAILED;
                    break;

                default:
                    break;
            }

            return state;
        }
    }

    /**
     * Bits in mModifiedFieldMask; they are distinct powers of two, so each flag can be set and
     * tested independently of the other.
     */
    private final static int MASK_REASON         = 0x01;
    private final static int MASK_VOICENOTEFILEID = 0x02;

    private boolean          mDisplayed          = true;
    private boolean          mIncoming           = false;
    private boolean          m_spam;
    private long             mHistoryOrder       = 0;
    private int              mId                 = INVALID_ID;
    private int              mVoiceNoteFileId    = INVALID_ID;
    /**
     * Both dates start null. The getters return the same Date instance that was set, so later
     * changes to it by a caller show through.
     */
    private Date             mHistoryTimestamp;
    private Date             mTimestamp;
    private State            mState              = State.STATE_IDLE;
    private StateReason      mStateReason        = StateReason.STATE_REASON_UNKNOWN;
    private String           mReason;
    private URI              mPeer;
    /**
     * Starts with no bits set, so hasReason and hasVoiceNoteFileId are false until the matching
     * setter runs. Bits are only ORed in here, never cleared.
     */
    private int              mModifiedFieldMask  = 0x00;

    public int getId()
    {
        return mId;
    }

    public void setId(
            final int __id)
    {
        mId = __id;
    }

    public boolean isDisplayed()
    {
        return mDisplayed;
    }

    public void setDisplayed(
            final boolean __displayed)
    {
        mDisplayed = __displayed;
    }

    public boolean isIncoming()
    {
        return mIncoming;
    }

    public void setIncoming(
            final boolean __incoming)
    {
        mIncoming = __incoming;
    }

    public boolean isSpam()
    {
        return m_spam;
    }

    public long getHistoryOrder()
    {
        return mHistoryOrder;
    }

    public void setHistoryOrder(
            final long __order)
    {
        mHistoryOrder = __order;
    }

    public Date getHistoryTimestamp()
    {
        return mHistoryTimestamp;
    }

    public void setHistoryTimestamp(
            final Date __date)
    {
        mHistoryTimestamp = __date;
    }

    public URI getPeer()
    {
        return mPeer;
    }

    public void setPeer(
            final URI __peer)
    {
        mPeer = __peer;
    }

    public String getReason()
    {
        return mReason;
    }

    public boolean hasReason()
    {
        // Tests the flag bit rather than mReason != null, so after setReason(null) this is true
        // while getReason returns null.
        return (mModifiedFieldMask & MASK_REASON) == MASK_REASON;
    }

    public void setReason(
            final String __reason)
    {
        mReason = __reason;

        // Marks the field as set whatever value was passed.
        mModifiedFieldMask |= MASK_REASON;
    }

    public State getState()
    {
        return mState;
    }

    public void setState(
            final State __state)
    {
        mState = __state;
    }

    public StateReason getStateReason()
    {
        return mStateReason;
    }

    public void setStateReason(
            final StateReason __stateReason)
    {
        mStateReason = __stateReason;
    }

    public int getVoiceNoteFileId()
    {
        return mVoiceNoteFileId;
    }

    public boolean hasVoiceNoteFileId()
    {
        // A fresh object has mask 0, so 0 & 0x02 = 0 and this is false. After
        // setVoiceNoteFileId(INVALID_ID) the mask is 0x02 and this is true, even though the id
        // still equals its default.
        return (mModifiedFieldMask & MASK_VOICENOTEFILEID) == MASK_VOICENOTEFILEID;
    }

    public void setVoiceNoteFileId(
            final int __id)
    {
        mVoiceNoteFileId = __id;

        mModifiedFieldMask |= MASK_VOICENOTEFILEID;
    }

    public Date getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(
            final Date __timestamp)
    {
        mTimestamp = __timestamp;
    }
}
