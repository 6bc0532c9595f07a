package com.calmetra.botmanagement.cb;

import android.support.annotation.WorkerThread;

import com.calmetra.botmanagement.entities.Chatbot;

import java.util.List;

/**
 * This callback is used to get the result for the
 * request of the chatbots details from a category.
 */

public interface IChatbotsFromCategoryCallback {

    /**
     * Provides a callback for the success.
     *
     * @param chatbots List with all chatbot entities from the category.
     * @param offset   Offset number of the request.
     * @param limit    Limit number to the request.
     */
    @WorkerThread
    void onChatbotsFromCategoryRequestSuccess(List<Chatbot> chatbots, int offset, int limit);

    /**
     * Provides a callback for the error.
     */
    @WorkerThread
    void onChatbotsFromCategoryRequestFailed(int offset, int limit);
}
