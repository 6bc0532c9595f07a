/*
 * Holds one MMS record exchanged with the native sync manager as a mutable SyncEntry whose type is
 * always MMS. It carries the peer, the attached file's path and type, the direction and a transfer
 * State. The native side reports states as integers, which State.fromInt turns into constants.
 * clone gives a separate copy whose fields can then be changed without touching the original.
 */
package com.dortatra.wcl.sdk.sync;

/**
 * PRIVATE class used to communicate between the SDK and the Java Native Sync Manager
 */
public class NativeMMS implements SyncEntry {

    public static final int INVALID_ID = -1;

    /**
     * PRIVATE enumeration for the Data State.
     */
    public enum State {
        NONE,
        TRANSFERRING,
        TRANSFERRED,
        EXPIRED,
        FAILED,
        DELIVERED,
        DISPLAYED,
        PENDING_ACCEPT;

        // Maps the native state value to a State, or null if unknown
        static State fromInt(int state) {
            // Mapping is by explicit value, not by ordinal, so 5 gives DELIVERED whatever the
            // constant order. Any value outside 0 to 7, such as 8 or -1, falls through to null, so
            // callers must handle a null State.
            switch (state) {
                case 0:
                    return NONE;
                case 1:
                    return TRANSFERRING;
                case 2:
                    return TRANSFERRED;
                case 3:
                    return EXPIRED;
                case 4:
                    return FAILED;
                case 5:
                    return DELIVERED;
                case 6:
                    return DISPLAYED;
                case 7:
                    return PENDING_ACCEPT;
            }

            return null;
        }
    }

    /**
     * There is no initializer or constructor, so a new instance holds 0 here rather than
     * INVALID_ID until setNativeId is called.
     */
    private long mNativeId;
    private String mNetworkId;
    private boolean mDisplayed;
    private long mTimestamp;
    private boolean mIncoming;
    private String mPeer;
    private String mFilePath;
    private String mFileType;
    /**
     * Null until setState is called.
     */
    private State mState;

    /**
     * True only when the native id equals -1, the value of INVALID_ID.
     */
    public boolean isNew() {
        return mNativeId == -1;
    }

    /* ----------- Override methods ----------- */

    @Override
    public Type getType() {
        return Type.MMS;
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

    @Override
    public boolean isDisplayed() {
        return mDisplayed;
    }

    @Override
    public void setDisplayed(boolean displayed) {
        mDisplayed = displayed;
    }

    /**
     * Uses the same field as getTimestamp, so setTimestamp also moves the value used for sync
     * ordering.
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

    public boolean isIncoming() {
        return mIncoming;
    }

    public void setIncoming(final boolean isIncoming) {
        mIncoming = isIncoming;
    }

    public String getPeer() {
        return mPeer;
    }

    public void setPeer(final String peer) {
        mPeer = peer;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(final String path) {
        mFilePath = path;
    }

    public String getFileType() {
        return mFileType;
    }

    public void setFileType(final String fileType) {
        mFileType = fileType;
    }

    public State getState() {
        return mState;
    }

    public void setState(final State state) {
        mState = state;
    }

    @Override
    public NativeMMS clone() {
        // Copies every field through its setter into a fresh instance without calling
        // Object.clone, so no CloneNotSupportedException can arise. The strings and the State
        // constant are shared by reference, and both are immutable.
        NativeMMS newMMS = new NativeMMS();

        newMMS.setNativeId(mNativeId);
        newMMS.setState(mState);
        newMMS.setPeer(mPeer);
        newMMS.setFilePath(mFilePath);
        newMMS.setFileType(mFileType);
        newMMS.setNetworkId(mNetworkId);
        newMMS.setIncoming(mIncoming);
        newMMS.setDisplayed(mDisplayed);
        newMMS.setTimestamp(mTimestamp);

        return newMMS;
    }
}
