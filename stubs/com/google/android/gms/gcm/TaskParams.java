/*
 * Stand-in for the task scheduler of Google Play services GCM (com.google.android.gms.gcm), which
 * no registry here serves (play-services-gcm is refused). A small working replacement with the
 * members the usage reports call: a scheduled periodic task becomes a repeating AlarmManager alarm
 * that starts its GcmTaskService, which runs onRunTask on a worker thread.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams {

    private final String tag;
    private final Bundle extras;

    public TaskParams(String tag) {
        this(tag, new Bundle());
    }

    public TaskParams(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
