/*
 * Stand-in for the task scheduler of Google Play services GCM (com.google.android.gms.gcm), which
 * no registry here serves (play-services-gcm is refused). A small working replacement with the
 * members the usage reports call: a scheduled periodic task becomes a repeating AlarmManager alarm
 * that starts its GcmTaskService, which runs onRunTask on a worker thread.
 */
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager instance;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    /** Schedules the task: its service is started with the task's tag once every period. */
    public void schedule(Task task) {
        long periodMs = task instanceof PeriodicTask ? ((PeriodicTask) task).getPeriod() * 1000L : 0L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = pendingIntent(task.service, task.tag);
        if (periodMs > 0) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + periodMs, periodMs, operation);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), operation);
        }
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(service, tag));
    }

    private PendingIntent pendingIntent(Class<?> service, String tag) {
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClass(context, service)
                .putExtra(GcmTaskService.EXTRA_TAG, tag);
        return PendingIntent.getService(context, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
