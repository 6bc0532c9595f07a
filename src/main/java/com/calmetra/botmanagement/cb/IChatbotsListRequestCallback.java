package com.calmetra.botmanagement.cb;

import android.support.annotation.WorkerThread;

import com.calmetra.botmanagement.entities.Chatbot;

import java.util.List;

/**
 * This callback is used to get the result for the request
 * to retrieve the full list of chatbots.
 *
 * The result will be delivered inside the worker thread.
 */

public interface IChatbotsListRequestCallback {

    /**
     * Provides a callback for the success.
     *
     * @param chatbots List with all chatbots entities.
     * @param etag     Current ETAG for this list.
     */
    @WorkerThread
    void onListRequestSuccess(List<Chatbot> chatbots, String etag, int height);

    /**
     * Provides a callback for the error.
     */
    @WorkerThread
    void onListRequestFailed(String id, int height);
}
