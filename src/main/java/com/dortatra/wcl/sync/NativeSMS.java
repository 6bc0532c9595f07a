/*
 * Holds the fields of one text message as a plain mutable bean, with int constants for its message
 * class and delivery state, and one static converter from the Android message class. Setters
 * assign values without checks, so any int can be stored, including values outside the constants.
 * SMSSyncConsumer reads these fields to build provider rows. For example, a delivered outgoing
 * message gets a complete status, dated by its state timestamp.
 */
package com.dortatra.wcl.sync;

import android.telephony.SmsMessage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Keeps the values for a text message, including changes if it already exists in the native store.
 */
public class NativeSMS {
    /**
     * Class values run from 1 to 4, which leaves 0 for a message whose class is unknown or was
     * never set; 0 is also the default of mMessageClass.
     */
    public static final int UNKNOWN = 0; // Unknown class
    public static final int CLASS_0 = 1;
    public static final int CLASS_1 = 2;
    public static final int CLASS_2 = 3;
    public static final int CLASS_3 = 4;

    /**
     * SMSSyncConsumer changes the stored row of an outgoing message for only two states: DELIVERED
     * and FAILED. NONE, TRANSFERRED, OUTBOX and QUEUED all keep the sent type, and an incoming
     * message ignores its state.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_TRANSFERRED = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_DELIVERED = 3;
    public static final int STATE_OUTBOX = 4;
    public static final int STATE_QUEUED = 5;

    /**
     * Default for the slot id and native id until a setter assigns one. SMSSyncConsumer returns
     * the same value when a thread id is not found.
     */
    public static final int INVALID_ID = -1;
    /**
     * With source-only retention these markers are dropped at compile time, and they declare no
     * allowed values, so they do not restrict the ints passed with them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageClass {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    /**
     * Utility method to convert Android message class to our own version.
     *
     * @param msgClass {@link SmsMessage.MessageClass} version.
     * @return Our version of the message class.
     */
    public static int toNativeMessageClass(SmsMessage.MessageClass msgClass) {
        // Each Android class maps to the local constant of the same name; for example, CLASS_2
        // gives 3. Any other constant gives UNKNOWN, and a null argument throws
        // NullPointerException from the switch.
        return switch (msgClass) {
            case CLASS_0 -> CLASS_0;
            case CLASS_1 -> CLASS_1;
            case CLASS_2 -> CLASS_2;
            case CLASS_3 -> CLASS_3;
            default -> UNKNOWN;
        };
    }

    private int mSlotId = INVALID_ID; // For multi-SIM, to know which account the message is associated to
    private boolean mRead = false;
    private long mNativeId = INVALID_ID;
    /**
     * Starts empty rather than null because toString reads its length, so setting it to null makes
     * toString throw.
     */
    private String mContent = "";
    private String mPeer;
    private String mNetworkId;
    private boolean mIncoming = false;
    private int mState = STATE_NONE;
    /**
     * Send or receive time, written to the provider date column. By contrast, mStateTimestamp is
     * read only for a delivered or failed outgoing message, as the candidate delivery date.
     */
    private long mTimestamp;
    private long mStateTimestamp;
    private String mProtocol;
    private boolean mIsReplace;
    private int mMessageClass = UNKNOWN;
    private boolean mIsHeadless;

    public String getContent() {
        return mContent;
    }

    public long getNativeId() {
        return mNativeId;
    }

    public String getNetworkId() {
        return mNetworkId;
    }

    public String getPeer() {
        return mPeer;
    }

    public int getSlotId() {
        return mSlotId;
    }

    public long getStateTimestamp() {
        return mStateTimestamp;
    }

    @State
    public int getState() {
        return mState;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public boolean isReplace() {
        return mIsReplace;
    }

    @MessageClass
    public int getMessageClass() {
        return mMessageClass;
    }

    public boolean isHeadless() {
        return mIsHeadless;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public void setHeadless(boolean headless) {
        mIsHeadless = headless;
    }

    public void setIncoming(boolean incoming) {
        this.mIncoming = incoming;
    }

    public void setNativeId(long nativeId) {
        mNativeId = nativeId;
    }

    public void setNetworkId(String networkId) {
        mNetworkId = networkId;
    }

    public void setPeer(String peer) {
        mPeer = peer;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    public void setSlotId(int slotId) {
        mSlotId = slotId;
    }

    public void setStateTimestamp(long stateTimestamp) {
        mStateTimestamp = stateTimestamp;
    }

    public void setState(@State int state) {
        mState = state;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    public void setReplace(boolean isReplace) {
        mIsReplace = isReplace;
    }

    public void setMessageClass(@MessageClass int messageClass) {
        mMessageClass = messageClass;
    }

    @Override
    public String toString() {
        // mRead is printed under the label mDisplayed, and mIsHeadless is not printed.
        return "NativeSMS{" +
                "mSlotId=" + mSlotId +
                ", mNativeId=" + mNativeId +
                ", mState=" + mState +
                ", mPeer='" + mPeer + '\'' +
                ", mNetworkId='" + mNetworkId + '\'' +
                ", mIncoming=" + mIncoming +
                ", mDisplayed=" + mRead +
                ", mTimestamp=" + mTimestamp +
                ", mStateTimestamp=" + mStateTimestamp +
                ", mProtocol=" + mProtocol +
                ", mIsReplace=" + mIsReplace +
                ", mMessageClass=" + mMessageClass +
                // NOT printed: mContent
                ", contentLength=" + mContent.length() +
                '}';
    }
}
