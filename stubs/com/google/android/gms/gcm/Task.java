/*
 * Stand-in for the task scheduler of Google Play services GCM (com.google.android.gms.gcm), which
 * no registry here serves (play-services-gcm is refused). A small working replacement with the
 * members the usage reports call: a scheduled periodic task becomes a repeating AlarmManager alarm
 * that starts its GcmTaskService, which runs onRunTask on a worker thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;

public abstract class Task {

    final Class<? extends Service> service;
    final String tag;
    final boolean persisted;

    Task(Class<? extends Service> service, String tag, boolean persisted) {
        this.service = service;
        this.tag = tag;
        this.persisted = persisted;
    }

    public String getServiceName() {
        return service.getName();
    }

    public String getTag() {
        return tag;
    }

    public boolean isPersisted() {
        return persisted;
    }
}
