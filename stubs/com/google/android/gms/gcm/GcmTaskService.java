/*
 * Stand-in (push service, not served): Google Cloud Messaging, which this machine can't reach.
 * Called members only; no push service is there, so no token comes and no message arrives.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    /** Called when the scheduled tasks have to be scheduled again. */
    public void onInitializeTasks() {
    }

    /** Runs one task; returns one of the GcmNetworkManager results. */
    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
