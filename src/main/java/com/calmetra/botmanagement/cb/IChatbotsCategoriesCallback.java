package com.calmetra.botmanagement.cb;

import android.support.annotation.WorkerThread;

import com.calmetra.botmanagement.entities.ChatbotCategory;

import java.util.List;

/**
 * This callback is used to get the result for the
 * request of all categories.
 */

public interface IChatbotsCategoriesCallback {

    /**
     * Provides a callback for the success.
     *
     * @param categoryList List of retrieved categories.
     * @param offset       Offset number of the request.
     * @param limit        Limit number to the request.
     * @param totalItems   Total categories in the server.
     */
    @WorkerThread
    void onCategoriesRequestSuccess(List<ChatbotCategory> categoryList, int offset, int limit, int totalItems);

    /**
     * Provides a callback for the error.
     */
    @WorkerThread
    void onCategoriesRequestFailed();
}
