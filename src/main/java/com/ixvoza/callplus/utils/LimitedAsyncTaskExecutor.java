/*
 * On the first call, lazily creates one shared pool of ten threads backed by an unbounded queue,
 * and returns that same pool on every later call.
 */
package com.ixvoza.callplus.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LimitedAsyncTaskExecutor {
    private static final int CORE_POOL_SIZE = 10;
    private static final int CORE_MAX_SIZE = 10;
    private static final long KEEP_ALIVE_SECONDS = 5L;

    private static LinkedBlockingQueue<Runnable> mRunnableQueue;
    private static ThreadPoolExecutor mExecutor;

    public static synchronized ThreadPoolExecutor getExecutor() {
        if(mExecutor == null) {
            mRunnableQueue = new LinkedBlockingQueue<>();
            // Because the queue is unbounded, the pool never grows past its core size, so at most
            // 10 tasks run at once and the others wait in mRunnableQueue.
            mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_MAX_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, mRunnableQueue);
        }
        return mExecutor;
    }
}
