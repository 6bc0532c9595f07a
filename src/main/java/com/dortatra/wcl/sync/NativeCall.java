package com.dortatra.wcl.sync;

/**
 * Keeps the values of one call log entry, passed between the phone's call log and the engine's
 * history.
 */
public class NativeCall {
    public static final int INVALID_ID = -1;

    private long mNativeId = INVALID_ID;
    private String mPeer;
    private long mTimestamp;
    private long mDuration;
    private boolean mIncoming;
    private boolean mMissed;
    private boolean mRejected;
    private boolean mDisplayed;
    private boolean mHasVideo;
    private int mSlotId = -1;

    public long getNativeId() {
        return mNativeId;
    }

    public void setNativeId(long nativeId) {
        mNativeId = nativeId;
    }

    public String getPeer() {
        return mPeer;
    }

    public void setPeer(String peer) {
        mPeer = peer;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public void setIncoming(boolean incoming) {
        mIncoming = incoming;
    }

    public boolean isMissed() {
        return mMissed;
    }

    public void setMissed(boolean missed) {
        mMissed = missed;
    }

    public boolean isRejected() {
        return mRejected;
    }

    public void setRejected(boolean rejected) {
        mRejected = rejected;
    }

    public boolean isDisplayed() {
        return mDisplayed;
    }

    public void setDisplayed(boolean displayed) {
        mDisplayed = displayed;
    }

    public void setHasVideo(boolean hasVideo) {
        mHasVideo = hasVideo;
    }

    public int getSlotId() {
        return mSlotId;
    }

    public void setSlotId(int slotId) {
        mSlotId = slotId;
    }

    @Override
    public String toString() {
        return "NativeCall{id=" + mNativeId + ", peer=" + mPeer + ", timestamp=" + mTimestamp + ", incoming=" + mIncoming
                + ", missed=" + mMissed + ", rejected=" + mRejected + ", video=" + mHasVideo + ", slot=" + mSlotId + "}";
    }
}
