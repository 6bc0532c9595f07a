/*
 * Stand-in (push service, not served): Google Cloud Messaging, which this machine can't reach.
 * Called members only; no push service is there, so no token comes and no message arrives.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

    /** Keeps the task, one per tag, for the system to run when due. */
    public synchronized void schedule(Task task) {
        mScheduled.put(task.getTag(), task);
    }

    /** The tasks kept so far. */
    public synchronized List<Task> scheduled() {
        return new ArrayList<Task>(mScheduled.values());
    }
}
