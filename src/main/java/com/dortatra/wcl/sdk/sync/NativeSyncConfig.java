/*
 * Carries the sync settings handed to the native sync manager as plain mutable flags and a batch
 * limit. A new instance has the single-user database, SMS sync and call sync all switched off, and
 * a bulk maximum of 500.
 */
package com.dortatra.wcl.sdk.sync;

/**
 * PRIVATE class used to communicate between the SDK and the Java Native Sync Manager
 */
public class NativeSyncConfig {
    private boolean mSingleUserDB = false;
    private boolean mSMSSyncEnabled = false;
    private boolean mCallSyncEnabled = false;
    private int mBulkMaxSize = 500;

    public boolean isSingleUserDB() {
        return mSingleUserDB;
    }

    public void setSingleUserDB(boolean isSingleUserDB) {
        mSingleUserDB = isSingleUserDB;
    }

    public boolean isSMSSyncEnabled() {
        return mSMSSyncEnabled;
    }

    public void setSMSSyncEnabled(boolean isSMSSyncEnabled) {
        mSMSSyncEnabled = isSMSSyncEnabled;
    }

    public boolean isCallSyncEnabled() {
        return mCallSyncEnabled;
    }

    public void setCallSyncEnabled(boolean isCallSyncEnabled) {
        mCallSyncEnabled = isCallSyncEnabled;
    }

    public int getBulkMaxSize() {
        return mBulkMaxSize;
    }

    /**
     * Stores the value as given with no range check, so zero or negative values pass through
     * unchanged.
     */
    public void setBulkMaxSize(int bulkMaxSize) {
        this.mBulkMaxSize = bulkMaxSize;
    }
}
