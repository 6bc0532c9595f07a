package com.calmetra.botmanagement.cb;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.calmetra.botmanagement.entities.Chatbot;

/**
 * This callback is used to be notified when a chatbot changes.
 *
 * The result will be delivered inside the worker thread.
 */

public interface IChatbotChangedCallback {

    /**
     * Notifies that a chatbot has changed.
     *
     * @param chatbot chatbot entity with it's full information.
     */
    @WorkerThread
    void onChatbotChanged(@NonNull Chatbot chatbot);
}
