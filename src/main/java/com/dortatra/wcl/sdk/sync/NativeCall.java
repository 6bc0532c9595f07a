/*
 * Holds one call-log record exchanged with the native sync manager as a mutable SyncEntry whose
 * type is always CALL. The record is identified by two keys: a native id, which starts at
 * INVALID_ID until one is assigned, and a network id. The other fields describe the call itself.
 * getSyncTimestamp and getTimestamp read the same field, so setTimestamp also changes the value
 * used for sync.
 */
package com.dortatra.wcl.sdk.sync;

/**
 * PRIVATE class used to communicate between the SDK and the Java Native Sync Manager
 */
public class NativeCall implements SyncEntry {

    /**
     * Sentinel for a native id that has not been assigned yet; the constructor gives every new
     * instance this value.
     */
    public static final int INVALID_ID = -1;

    private long mNativeId;
    private String mNetworkId;
    private long mTimestamp;
    private boolean mDisplayed;
    private boolean mIncoming;
    private boolean mMissed;
    private boolean mRejected;
    private long mDuration;
    private String mPeer;

    public NativeCall() {
        mNativeId = INVALID_ID;
    }

    /**
     * True until setNativeId stores a real id. It compares against the literal -1, which equals
     * INVALID_ID, so changing the constant alone would not change this check.
     */
    public boolean isNew() {
        return mNativeId == -1;
    }

    /* ----------- Override methods ----------- */

    @Override
    public Type getType() {
        return Type.CALL;
    }

    @Override
    public long getNativeId() {
        return mNativeId;
    }

    @Override
    public void setNativeId(final long id) {
        mNativeId = id;
    }

    @Override
    public String getNetworkId() {
        return mNetworkId;
    }

    @Override
    public void setNetworkId(String networkId) {
        mNetworkId = networkId;
    }

    /**
     * Backed by the same field as getTimestamp, so the sync timestamp and the call timestamp
     * cannot differ.
     */
    @Override
    public long getSyncTimestamp() {
        return mTimestamp;
    }

    /* ----------- Getters and setters ----------- */

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(final long timestamp) {
        mTimestamp = timestamp;
    }

    @Override
    public boolean isDisplayed() {
        return mDisplayed;
    }

    @Override
    public void setDisplayed(boolean displayed) {
        mDisplayed = displayed;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public void setIncoming(final boolean isIncoming) {
        mIncoming = isIncoming;
    }

    public boolean isMissed() {
        return mMissed;
    }

    public void setMissed(final boolean isMissed) {
        mMissed = isMissed;
    }

    public boolean isRejected() {
        return mRejected;
    }

    public void setRejected(final boolean isRejected) {
        mRejected = isRejected;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(final long duration) {
        mDuration = duration;
    }

    public String getPeer() {
        return mPeer;
    }

    public void setPeer(final String peer) {
        mPeer = peer;
    }
}
