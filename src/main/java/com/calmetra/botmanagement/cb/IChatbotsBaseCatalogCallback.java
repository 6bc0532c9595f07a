package com.calmetra.botmanagement.cb;

import android.support.annotation.WorkerThread;

import com.calmetra.botmanagement.entities.ChatbotBaseCatalog;

/**
 * This callback is used to get the result for the
 * request of all the chatbots base catalog.
 */

public interface IChatbotsBaseCatalogCallback {

    /**
     * Provides a callback for the success.
     *
     * @param catalog catalog of chatbots retrieved from the server.
     */
    @WorkerThread
    void onBaseCatalogRequestSuccess(ChatbotBaseCatalog catalog, byte[] payload, String etag);

    /**
     * Provides a callback for the error.
     */
    @WorkerThread
    void onBaseCatalogRequestFailed();
}
