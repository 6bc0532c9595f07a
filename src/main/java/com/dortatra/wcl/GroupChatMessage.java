/*
 * Exposes a group chat message whose data all comes from native methods: the group chat ID and
 * URI, the sender, per-participant states with dates, the sender's own state, and summary states
 * saying whether none, some or all participants reached sending, delivery, display, failure,
 * revocation or timeout.
 */
package com.dortatra.wcl;

import android.util.Pair;

import java.util.Date;
import java.util.Map;

public class GroupChatMessage extends ChatMessage
{
    public enum PartialState
    {
        NONE,   // Nobody has reached the particular state.
        SOME,   // Some have but not all.
        FULL;   // Everybody has reached the particular state.

        /**
         * Maps 0, 1 and 2 to NONE, SOME and FULL in declaration order; any other value gives null.
         */
        private static PartialState fromInt(int value)
        {
            switch(value)
            {
                case 0:
                    return NONE;
                case 1:
                    return SOME;
                case 2:
                    return FULL;
            }
            return null;
        }
    }

    /** Delivery state of a group chat message, for the sender and per participant. */
    public enum GroupChatMessageState
    {
        GCM_STATE_PENDING,
        GCM_STATE_SENDING,
        GCM_STATE_SENT,
        GCM_STATE_DELIVERED,
        GCM_STATE_DISPLAYED,
        GCM_STATE_FAILED
    }

    private GroupChatMessage (){};
    /**
     * Both constructors are private, so code outside this class cannot create instances with new.
     */
    private GroupChatMessage(long nativePtr)
    {
        super(nativePtr);
    }

    public native int getGroupChatId();

    public native URI getGroupChatURI();

    public native URI getFrom();

    /**
     * Keyed by participant URI; unlike getParticipantStates, each pair holds a ChatMessage.State
     * rather than a GroupChatMessageState.
     */
    public native Map<URI, Pair<ChatMessage.State,Date>> getParticipantsStates();

    public native GroupChatMessageState getOwnState();

    public native Map<URI, Pair<GroupChatMessageState, Date>> getParticipantStates();

    public native PartialState getSendPartialState();
    public native PartialState getDeliverPartialState();
    public native PartialState getDisplayPartialState();
    public native PartialState getFailPartialState();
    public native PartialState getRevocationPartialState();
    public native PartialState getTimedoutPartialState();

    @Override
    protected native long jniCtor();

    @Override
    protected native void jniDtor(long nativePtr);
}
