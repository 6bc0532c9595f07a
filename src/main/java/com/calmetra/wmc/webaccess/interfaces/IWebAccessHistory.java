package com.calmetra.wmc.webaccess.interfaces;

import android.util.Pair;

import com.calmetra.wmc.webaccess.listeners.WebAccessHistoryEventsListener;
import com.calmetra.wmc.webaccess.objects.WebConversation;
import com.calmetra.wmc.webaccess.objects.WebEntry;
import com.calmetra.wmc.webaccess.objects.WebState;
import com.calmetra.wmc.webaccess.objects.WebUri;

import java.util.List;
import java.util.Map;

/**
 * Interface that handles the History handler.
 */
public interface IWebAccessHistory
{
    /**
     * Subscribe to the web access history component for event notification.
     *
     * @param listener see {@link WebAccessHistoryEventsListener}.
     */
    void subscribe(WebAccessHistoryEventsListener listener);

    /**
     * Unsubscribe to the web access history component for event notification.
     */
    void unsubscribe();

    /**
     * Get the list of current calls.
     *
     * @return list of web entries.
     */
    List<WebEntry> getCurrentCalls();

    /**
     * Get the conversation history of history.
     *
     * @param conversationUri destination number.
     * @param offset          start index.
     * @param limit           requested size.
     * @param filters         in-memory top applied filters.
     * @param callback        result callback, see {@link EntriesLoadedCallback}.
     */
    void getHistory(String conversationUri, int offset, int limit, Map<String, List<String>> filters, EntriesLoadedCallback callback);

    /**
     * Update a conversation history, starting from the tail.
     *
     * @param conversationUri destination number.
     * @param timestamp       timestamp to stop at.
     * @param callback        result callback, see {@link EntriesLoadedCallback}.
     */
    void updateHistory(String conversationUri, long timestamp, EntriesLoadedCallback callback);

    /**
     * Get the conversations from history.
     *
     * @param offset   start index.
     * @param limit    requested size.
     * @param callback result callback, see {@link ConversationsLoadedCallback}.
     */
    void getConversations(int offset, int limit, ConversationsLoadedCallback callback);

    /**
     * Update the conversations from history, starting with the last known.
     *
     * @param timestamp timestamp to stop at.
     * @param callback  result callback, see {@link ConversationsLoadedCallback}.
     */
    void updateConversations(long timestamp, ConversationsLoadedCallback callback);

    /**
     * Get a conversation of history.
     *
     * @param destination destination of the conversation.
     * @param callback   result callback, see {@link ConversationsLoadedCallback}.
     */
    void getConversation(String destination, ConversationsLoadedCallback callback);

    /**
     * Search for conversations in history.
     *
     * @param query    query to search.
     * @param callback result callback, see {@link ConversationsLoadedCallback}.
     */
    void searchConversations(String query, ConversationsLoadedCallback callback);

    /**
     * Get the delivery status of one or all messages of a conversation.
     *
     * @param destination destination of the conversation.
     * @param messageId   message id.
     * @param callback    result callback, see {@link DeliveryStatesCallback}.
     */
    void getDeliveryStatus(String destination, int messageId, String messageType, DeliveryStatesCallback callback);

    /**
     * Delete messages from a destination.
     *
     * @param destination         destination.
     * @param entries             entries to remove.
     * @param deleteFromRemoteMsg true to delete remotely as well.
     * @param callback            result callback, see {@link SimpleHistoryCallback}.
     */
    void deleteMessages(String destination, Boolean deleteFromRemoteMsg, List<WebEntry> entries, SimpleHistoryCallback callback);

    /**
     * Set a conversation as read.
     *
     * @param conversationUri destination.
     */
    void allMessagesDisplayed(String conversationUri);

    /**
     * Mark a web entry as read.
     *
     * @param entry web entry.
     */
    void messageDisplayed(WebEntry entry);

    /*
     * History callbacks
     */

    /**
     * Callback used to get a list of web entries.
     */
    interface EntriesLoadedCallback
    {
        /**
         * Called after a request to get more entries from a conversation.
         *
         * @param entries list of entries.
         * @param hasMore true if there are more results.
         * @param total   total number of results.
         */
        void onEntriesLoaded(List<WebEntry> entries, boolean hasMore, int total);
    }

    /**
     * Callback used to get a list of web conversations.
     */
    interface ConversationsLoadedCallback
    {
        /**
         * Called after a new request of conversations.
         *
         * @param conversations list of conversations.
         * @param hasMore       true if there are more results.
         */
        void onConversationsLoaded(List<WebConversation> conversations, boolean hasMore);
    }

    /**
     * Callback used to get the delivery status of an entry state,
     */
    interface DeliveryStatesCallback
    {
        /**
         * Called after a request of a delivery state.
         *
         * @param states a list of pairs of URI's and the respective requested state.
         */
        void onDeliveryStates(List<Pair<WebUri, WebState>> states);

        /**
         * Called after failing to load the delivery states.
         *
         * @param errorCode    error code.
         * @param errorMessage error message.
         */
        void onFailed(int errorCode, String errorMessage);
    }

    /**
     * Callback used to get the result of any operation done in this interface.
     */
    interface SimpleHistoryCallback
    {
        /**
         * Called after the operation is done.
         *
         * @param success     true in case of successful operation.
         * @param errorCode   if not return 0.
         * @param errorResult filled in case errorCode is not 0.
         */
        void onResult(boolean success, int errorCode, String errorResult);
    }
}
