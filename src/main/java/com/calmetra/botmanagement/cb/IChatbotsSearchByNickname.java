package com.calmetra.botmanagement.cb;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.calmetra.botmanagement.entities.Chatbot;

/**
 * This callback is used to get the search result for
 * a specific chatbot nickname.
 *
 * The result will be delivered inside the worker thread
 */

public interface IChatbotsSearchByNickname {

    /**
     * Provides a callback for the success.
     *
     * @param nickname Nickname searched for.
     * @param chatbot  Chatbot entity gathered for that nickname.
     */
    @WorkerThread
    void onSearchResultSuccess(@NonNull String nickname, @NonNull Chatbot chatbot);

    /**
     * Provides a callback for the error.
     *
     * @param nickname Nickname searched for.
     */
    @WorkerThread
    void onSearchResultFailed(@NonNull String nickname);
}
