/*
 * Stand-in for the task scheduler of Google Play services GCM (com.google.android.gms.gcm), which
 * no registry here serves (play-services-gcm is refused). A small working replacement with the
 * members the usage reports call: a scheduled periodic task becomes a repeating AlarmManager alarm
 * that starts its GcmTaskService, which runs onRunTask on a worker thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";
    static final String EXTRA_TAG = "tag";

    public abstract int onRunTask(TaskParams params);

    /** Called when the scheduled tasks were dropped (after an update or a restart): schedule them again. */
    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && SERVICE_ACTION_INITIALIZE.equals(intent.getAction())) {
            onInitializeTasks();
            stopSelf(startId);
        } else if (intent != null && SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            final TaskParams params = new TaskParams(intent.getStringExtra(EXTRA_TAG),
                    intent.getExtras());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onRunTask(params);
                    stopSelf(startId);
                }
            }, "GcmTaskService").start();
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
