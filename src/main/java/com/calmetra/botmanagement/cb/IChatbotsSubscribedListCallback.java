package com.calmetra.botmanagement.cb;

import com.calmetra.botmanagement.entities.Chatbot;

import java.util.List;

/**
 * This callback is used to get the search result for the
 * subscribed chatbots.
 */

public interface IChatbotsSubscribedListCallback {

    /**
     * Provides a callback for the success.
     *
     * @param subscribed All subscribed chatbot entities.
     */
    void onSubscribedListRequestSuccess(List<Chatbot> subscribed, int etag);

    /**
     * Provides a callback for the error.
     */
    void onSubscribedListRequestFailed(int statusCode);
}
