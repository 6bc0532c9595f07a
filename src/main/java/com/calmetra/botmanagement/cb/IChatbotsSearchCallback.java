package com.calmetra.botmanagement.cb;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.calmetra.botmanagement.entities.Chatbot;

import java.util.List;

/**
 * This callback is used to get the search result for
 * a specific chatbot search key.
 *
 * The result will be delivered inside the worker thread
 */

public interface IChatbotsSearchCallback {

    /**
     * Provides a callback for the success.
     *
     * @param nickname Nickname search key.
     * @param results  Chatbot entities gathered after the search
     *                 result for that specific nickname search key.
     */
    @WorkerThread
    void onSearchResultSuccess(String nickname, @NonNull List<Chatbot> results);

    /**
     * Provides a callback for the error.
     *
     * @param nickname Nickname search key.
     */
    @WorkerThread
    void onSearchResultFailed(String nickname);
}
