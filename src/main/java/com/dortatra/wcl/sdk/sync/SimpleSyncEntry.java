/*
 * Minimal SyncEntry holding only the fields the interface exposes: a type fixed at construction, a
 * native id, a network id, a sync timestamp and a displayed flag. The native id, network id and
 * displayed flag can be changed afterwards; the type and timestamp have no setters and keep their
 * constructor values.
 */
package com.dortatra.wcl.sdk.sync;

/**
 * PRIVATE class used to communicate between the SDK and the Java Native Sync Manager
 */
public class SimpleSyncEntry implements SyncEntry {

    private long mNativeId;
    private String mNetworkId;
    private Type mType;
    private long mSyncTimestamp;
    private boolean mDisplayed;

    /**
     * Takes every field at once, so callers must already know the entry's type and sync timestamp.
     */
    public SimpleSyncEntry(final Type type, final long id, final String networkId, final long timestamp, final boolean isDisplayed) {
        mType = type;
        mNativeId = id;
        mNetworkId = networkId;
        mSyncTimestamp = timestamp;
        mDisplayed = isDisplayed;
    }

    @Override
    public Type getType() {
        return mType;
    }

    @Override
    public long getNativeId() {
        return mNativeId;
    }

    @Override
    public void setNativeId(long id) {
        mNativeId = id;
    }

    @Override
    public long getSyncTimestamp() {
        return mSyncTimestamp;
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

    @Override
    public String toString() {
        // Builds a single line for logging, for example type=CALL, nativeId=42, networkId=null,
        // syncTimestamp=1000, displayed=false. A null network id or type prints as the text null.
        StringBuilder sb = new StringBuilder();

        sb.append("type=");
        sb.append(mType);
        sb.append(", nativeId=");
        sb.append(mNativeId);
        sb.append(", networkId=");
        sb.append(mNetworkId);
        sb.append(", syncTimestamp=");
        sb.append(mSyncTimestamp);
        sb.append(", displayed=");
        sb.append(mDisplayed);

        return sb.toString();
    }
}
