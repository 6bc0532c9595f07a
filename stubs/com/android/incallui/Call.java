/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.net.Uri;

/**
 * One call of the in-call UI, wrapping a telecom call (when there is one).
 */
public class Call {

    /** Call states, as the in-call UI numbers them. */
    public static class State {
        public static final int INVALID = 0;
        public static final int NEW = 1;
        public static final int IDLE = 2;
        public static final int ACTIVE = 3;
        public static final int INCOMING = 4;
        public static final int CALL_WAITING = 5;
        public static final int DIALING = 6;
        public static final int REDIALING = 7;
        public static final int ONHOLD = 8;
        public static final int DISCONNECTING = 9;
        public static final int DISCONNECTED = 10;
        public static final int CONFERENCED = 11;
        public static final int SELECT_PHONE_ACCOUNT = 12;
        public static final int CONNECTING = 13;

        private static final String[] NAMES = {"INVALID", "NEW", "IDLE", "ACTIVE", "INCOMING",
                "CALL_WAITING", "DIALING", "REDIALING", "ONHOLD", "DISCONNECTING", "DISCONNECTED",
                "CONFERENCED", "SELECT_PHONE_ACCOUNT", "CONNECTING"};

        public static String toString(int state) {
            return state >= 0 && state < NAMES.length ? NAMES[state] : "UNKNOWN";
        }
    }

    private static int sIdCounter;

    private final String mId;
    private final android.telecom.Call mTelecommCall;
    private int mState = State.INVALID;
    private String mNumber;

    public Call(int state) {
        mId = "DUMMY_CALL_" + (sIdCounter++);
        mTelecommCall = null;
        mState = state;
    }

    public Call(android.telecom.Call telecommCall) {
        mId = "TELECOM_CALL_" + (sIdCounter++);
        mTelecommCall = telecommCall;
        updateFromTelecommCall();
    }

    /** Reads state and number again from the telecom call. */
    protected void updateFromTelecommCall() {
        if (mTelecommCall == null) {
            return;
        }
        mState = translateState(mTelecommCall.getState());
        android.telecom.Call.Details details = mTelecommCall.getDetails();
        Uri handle = details == null ? null : details.getHandle();
        mNumber = handle == null ? null : handle.getSchemeSpecificPart();
    }

    private static int translateState(int telecomState) {
        switch (telecomState) {
            case android.telecom.Call.STATE_NEW:
            case android.telecom.Call.STATE_CONNECTING:
                return State.CONNECTING;
            case android.telecom.Call.STATE_SELECT_PHONE_ACCOUNT:
                return State.SELECT_PHONE_ACCOUNT;
            case android.telecom.Call.STATE_DIALING:
                return State.DIALING;
            case android.telecom.Call.STATE_RINGING:
                return State.INCOMING;
            case android.telecom.Call.STATE_ACTIVE:
                return State.ACTIVE;
            case android.telecom.Call.STATE_HOLDING:
                return State.ONHOLD;
            case android.telecom.Call.STATE_DISCONNECTED:
                return State.DISCONNECTED;
            case android.telecom.Call.STATE_DISCONNECTING:
                return State.DISCONNECTING;
            default:
                return State.INVALID;
        }
    }

    /** Called when the telecom call changed. */
    public void update() {
        updateFromTelecommCall();
    }

    public String getId() {
        return mId;
    }

    public android.telecom.Call getTelecommCall() {
        return mTelecommCall;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public boolean isConferenceCall() {
        return mTelecommCall != null && mTelecommCall.getDetails() != null
                && mTelecommCall.getDetails().hasProperty(android.telecom.Call.Details.PROPERTY_CONFERENCE);
    }

    public boolean hasProperty(int property) {
        return mTelecommCall != null && mTelecommCall.getDetails() != null
                && mTelecommCall.getDetails().hasProperty(property);
    }

    public long getConnectTimeMillis() {
        return mTelecommCall == null || mTelecommCall.getDetails() == null ? 0
                : mTelecommCall.getDetails().getConnectTimeMillis();
    }

    @Override
    public String toString() {
        // This stub prints only the id and the raw state number, so state 3 shows as "3". The
        // in-call UI's own toString instead names the state through State.toString, giving
        // "ACTIVE", and adds further fields such as the child and parent calls.
        return "[" + mId + ", " + mState + "]";
    }
}
