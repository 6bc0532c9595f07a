/*
 * Detects a stalled main thread. Every 20 s a background thread posts a Ping to the main looper,
 * which records when it ran. If the last recorded ping is more than 23 s old, the background
 * thread logs an error and calls Debug.coredump().
 */
package com.dortatra.wcl.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortatra.wcl.Debug;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WatchDog {

    private static final String TAG = "COMLib.WatchDog";

    private static final int DELAY_MS = 20000;
    private static final int EXECUTION_MS = 3000;
    private static final ScheduledExecutorService sExecutor = Executors.newScheduledThreadPool(1, new NamedThreadFactory("watchdog"));
    private static Handler sHandler;
    /**
     * Zero means no ping has run yet, so the check waits for the first answer. The field is
     * volatile because the main thread writes it and the watchdog thread reads it.
     */
    private static volatile long sLastAlive;

    public static void start() {
        // Assigned before scheduling, so the first tick at delay 0 already has a handler to post
        // to.
        sHandler = new Handler(Looper.getMainLooper());
        sExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The allowance is 20000 + 3000 = 23000 ms. A tick that reports a stall posts no
                // new ping, so later ticks keep reporting until a queued ping runs.
                if (sLastAlive != 0L && (System.currentTimeMillis() - sLastAlive) > (DELAY_MS + EXECUTION_MS)) {
                    Log.e(TAG, "UI not responding. Coredump!");
                    Debug.coredump();
                } else {
                    sHandler.post(new Ping());
                }
            }
        }, 0, DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private static class Ping implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "ping...");
            sLastAlive = System.currentTimeMillis();
        }
    }

}
