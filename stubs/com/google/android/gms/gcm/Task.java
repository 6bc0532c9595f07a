/*
 * Stand-in (push service, not served): Google Cloud Messaging, which this machine can't reach.
 * Called members only; no push service is there, so no token comes and no message arrives.
 */
package com.google.android.gms.gcm;

public abstract class Task {
    final Class<? extends GcmTaskService> mService;
    final String mTag;
    final boolean mPersisted;

    Task(Class<? extends GcmTaskService> service, String tag, boolean persisted) {
        mService = service;
        mTag = tag;
        mPersisted = persisted;
    }

    public String getTag() {
        return mTag;
    }

    public String getServiceName() {
        return mService.getName();
    }
}
