/*
 * Stand-in (push service, not served): Google Cloud Messaging, which this machine can't reach.
 * Called members only; no push service is there, so no token comes and no message arrives.
 */
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    private PeriodicTask(Builder builder) {
        super(builder.mService, builder.mTag, builder.mPersisted);
    }

    public static class Builder {
        private Class<? extends GcmTaskService> mService;
        private String mTag;
        private boolean mPersisted;

        public Builder setService(Class<? extends GcmTaskService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        /** The system here runs the task when a test says it is due, so the period is not kept. */
        public Builder setPeriod(long periodSeconds) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            mPersisted = persisted;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
