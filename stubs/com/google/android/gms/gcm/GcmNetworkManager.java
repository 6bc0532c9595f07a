/*
 * Stand-in (push service, not served): Google Cloud Messaging, which this machine can't reach.
 * Called members only; no push service is there, so no token comes and no message arrives.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static GcmNetworkManager sInstance;
    private final Map<String, Task> mScheduled = new LinkedHashMap<String, Task>();

    private GcmNetworkManager() {
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmNetworkManager();
        }
        return sInstance;
    }

    /** Keeps the task; with no scheduling service here it is never run. */
    public synchronized void schedule(Task task) {
        mScheduled.put(task.getTag(), task);
    }
}
