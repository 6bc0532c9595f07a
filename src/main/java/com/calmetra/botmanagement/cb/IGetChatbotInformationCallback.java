package com.calmetra.botmanagement.cb;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.calmetra.botmanagement.entities.Chatbot;

/**
 * This callback is used to get the result for the
 * request of the chatbot full information.
 *
 * The result will be delivered inside the worker thread.
 */

public interface IGetChatbotInformationCallback {

    /**
     * Provides a callback for the success.
     *
     * @param chatbot Retrieved chatbot entity with all it's information.
     */
    @WorkerThread
    void onGetChatbotInformationSuccess(@NonNull Chatbot chatbot);

    /**
     * Provides a callback for the error.
     */
    @WorkerThread
    void onGetChatbotInformationFailed(@NonNull String serviceId);
}
