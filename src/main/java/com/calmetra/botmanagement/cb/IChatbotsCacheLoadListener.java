package com.calmetra.botmanagement.cb;

import android.support.annotation.WorkerThread;

/**
 * Callback to be notified that the cache has finished to preload
 * all the information.
 */

public interface IChatbotsCacheLoadListener {

    /**
     * Called when the cache has finished preloading, on a worker thread.
     */
    @WorkerThread
    void onChatbotsLoaded();
}
