/*
 * Builds thread pools whose threads are named through NamedThreadFactory, and runs a single task
 * on a pool with a bounded wait. Any timeout, interruption or task failure becomes a logged
 * warning and the caller's fallback value.
 */
package com.dortatra.wcl.util;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ExecutorUtils {

    private static final String TAG = "COMLib.ExecutorUtils";

    private ExecutorUtils() {}

    public static ExecutorService newThreadPoolExecutor(int coreSize, int maxSize, String name) {
        // The queue has no capacity limit, so once coreSize threads are busy new tasks wait in the
        // queue. The pool therefore does not start threads above coreSize, and the 0 ms keep-alive
        // only matters for threads beyond coreSize.
        return new ThreadPoolExecutor(coreSize, maxSize, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name));
    }

    public static <T> T call(ExecutorService executor, Callable<T> callable, T defaultValue, long timeoutMs) {
        Future<T> future = executor.submit(callable);
        try {
            // On timeout the future is not cancelled, so the task can keep running on the pool
            // after defaultValue has been returned.
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            ReportManagerAPI.warn(TAG, "Failed to invoke task: timeout ( " + e.getMessage() + " )");
        } catch (InterruptedException e) {
            ReportManagerAPI.warn(TAG, "Failed to invoke task: interrupted ( " + e.getMessage() + " )");
        } catch (ExecutionException e) {
            ReportManagerAPI.warn(TAG, "Failed to invoke task: execution error ( " + e.getMessage() + " )");
        }
        return defaultValue;
    }

}
