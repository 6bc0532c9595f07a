package com.calmetra.botmanagement.cb;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.calmetra.botmanagement.entities.Chatbot;

/**
 * This callback is used to be notified when a new chatbot is found.
 *
 * The result will be delivered inside the worker thread.
 */

public interface INewChatbotFoundCallback {

    /**
     * Notifies that a new chatbot was found.
     *
     * @param chatbot Found chatbot entity.
     */
    @WorkerThread
    void onNewChatbotFound(@NonNull Chatbot chatbot);
}
