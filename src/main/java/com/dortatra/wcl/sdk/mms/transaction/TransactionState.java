package com.dortatra.wcl.sdk.mms.transaction;

import android.net.Uri;

/**
 * The outcome of a transaction: its state, the message it produced or concerned, and what the
 * server said.
 */
public class TransactionState {
    public static final int INITIALIZED = 0;
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;
    /** A downloaded message that was already there. */
    public static final int TX_DUPLICATE = 3;

    private int mState = INITIALIZED;
    private Uri mContentUri;
    private boolean mManualDownload;
    private long mHistoryTimestamp;
    private int mXMmsStatus;

    public synchronized int getState() {
        return mState;
    }

    synchronized void setState(int state) {
        mState = state;
    }

    public synchronized Uri getContentUri() {
        return mContentUri;
    }

    synchronized void setContentUri(Uri uri) {
        mContentUri = uri;
    }

    public synchronized boolean isManualDownload() {
        return mManualDownload;
    }

    synchronized void setManualDownload(boolean manualDownload) {
        mManualDownload = manualDownload;
    }

    public synchronized long getHistoryTimestamp() {
        return mHistoryTimestamp;
    }

    synchronized void setHistoryTimestamp(long historyTimestamp) {
        mHistoryTimestamp = historyTimestamp;
    }

    public synchronized int getXMmsStatus() {
        return mXMmsStatus;
    }

    synchronized void setXMmsStatus(int xMmsStatus) {
        mXMmsStatus = xMmsStatus;
    }
}
