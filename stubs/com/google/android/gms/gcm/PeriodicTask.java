/*
 * Stand-in for the task scheduler of Google Play services GCM (com.google.android.gms.gcm), which
 * no registry here serves (play-services-gcm is refused). A small working replacement with the
 * members the usage reports call: a scheduled periodic task becomes a repeating AlarmManager alarm
 * that starts its GcmTaskService, which runs onRunTask on a worker thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;

public class PeriodicTask extends Task {

    private final long periodSeconds;

    private PeriodicTask(Builder builder) {
        super(builder.service, builder.tag, builder.persisted);
        this.periodSeconds = builder.periodSeconds;
    }

    public long getPeriod() {
        return periodSeconds;
    }

    public static class Builder {
        private Class<? extends Service> service;
        private String tag;
        private long periodSeconds;
        private boolean persisted;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Period in seconds. */
        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        public PeriodicTask build() {
            if (service == null || tag == null || periodSeconds <= 0) {
                throw new IllegalArgumentException("A periodic task needs a service, a tag and a positive period");
            }
            return new PeriodicTask(this);
        }
    }
}
