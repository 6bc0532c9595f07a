package com.calmetra.wmc.webaccess.listeners;

import com.calmetra.wmc.webaccess.objects.WebEntry;

import java.util.List;

/**
 * Events from the history component. Messages arrive through onEntryAdded and onEntryUpdated,
 * while calls arrive through onCall for both new and updated entries. onMessagesDeleted passes
 * lastMessage so the conversations list can show the entry that is now last.
 */
public interface WebAccessHistoryEventsListener
{
    /**
     * Called after a new entry is added to history.
     *
     * @param entry entry that was added.
     */
    void onEntryAdded(WebEntry entry);

    /**
     * Called after a new entry is updated.
     *
     * @param entry entry that was updated.
     */
    void onEntryUpdated(WebEntry entry);

    /**
     * Called after new call is added or updated to history.
     *
     * @param entry entry.
     */
    void onCall(WebEntry entry);

    /**
     * Called after unread count is updated.
     *
     * @param userId     user identifier
     * @param unreadCount new unread count.
     */
    void onUnreadCountUpdated(String userId, int unreadCount);

    /**
     * Called after a delete on the remote end of a list of conversations.
     *
     * @param userUri      user Uri
     */
    void onConversationsDeleted(List<String> userUri);

    /**
     * Called after a delete on the remote end of a list of messages.
     *
     * @param entries list of deleted web entries.
     * @param destination destination of messages
     * @param lastMessage lastMessage displayed in the conversations list
     */
    void onMessagesDeleted(List<WebEntry> entries,String destination, WebEntry lastMessage);

}
