/*
 * Stand-in (push service, not served): Google Cloud Messaging, which this machine can't reach.
 * Called members only; no push service is there, so no token comes and no message arrives.
 */
package com.google.android.gms.gcm;

public class TaskParams {
    private final String mTag;

    public TaskParams(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
