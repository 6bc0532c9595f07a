/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs a callback at a fixed interval on the main thread until cancelled.
 */
public class CallTimer extends Handler {

    private final Runnable mInternalCallback;
    private final Runnable mCallback;
    private long mInterval;
    private long mLastReportedTime;
    private boolean mRunning;

    public CallTimer(Runnable callback) {
        super(Looper.getMainLooper());
        mCallback = callback;
        mInternalCallback = new Runnable() {
            @Override
            public void run() {
                if (mRunning) {
                    mLastReportedTime += mInterval;
                    mCallback.run();
                    postAtTime(this, mLastReportedTime + mInterval);
                }
            }
        };
    }

    /** Starts the timer; false for an interval that is not positive. */
    public boolean start(long interval) {
        if (interval <= 0) {
            return false;
        }
        cancel();
        mInterval = interval;
        mLastReportedTime = SystemClock.uptimeMillis();
        mRunning = true;
        postAtTime(mInternalCallback, mLastReportedTime + mInterval);
        return true;
    }

    public void cancel() {
        removeCallbacks(mInternalCallback);
        mRunning = false;
    }
}
