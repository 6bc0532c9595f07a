package com.dortatra.wcl.api;

import android.util.Pair;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FTSMatch;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryCallGroup;
import com.dortatra.wcl.HistoryFTSFilter;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.HistoryMostUsedContactsFilter;
import com.dortatra.wcl.ISaveHistoryTemplate;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.List;

/**
 * History APIs
 */
public class HistoryAPI
{
    /**
     * Callback for loading call history anchors.
     * 
     * A call is composed of a group of entries in a conversation such as 
     * the caller, missed calls, connected call, etc. This callback is used 
     * to return the first message from the call group and last message from
     * the call group to the client.
     * 
     * @see loadCallAnchors
     */
    public interface CallHistoryCallback 
    {
        /**
         * Returns the call group anchor. Will be null on failure.
         * @param firstEntry First entry in the historical call group, in ascending time order.
         * @param lastEntry Last entry in the historical call group, in ascending time order.
         */
        public void onCallHistory(HistoryEntry firstEntry, HistoryEntry lastEntry);
    }

    /**
     * Callback for loading call group history.
     * 
     * A call is composed of a group of entries in a conversation such as
     * the caller, missed calls, connected call, etc. 
     * 
     * Client code can interpret whether calls are missed by the 
     * call group.
     *
     * This callback returns the set of entries.
     * 
     * @see loadCallGroups
     */
    public interface CallGroupCallback 
    {
        /**
         * Called with the filtered call group history.
         * @param callGroups - List of call groups matching the filter. Entries within callGroups are in ascending time order.
         */
        public void onCallGroupHistoryLoaded(List<HistoryEntryCallGroup> callGroups);
    }
    
    /**
     * Callback for loading history entries matching a FTS filter.
     * 
     * @see loadChatFTS
     */
    public interface FTSLoadedCallback 
    {
        /**
         * Called with the results matching the given filter.
         * @param results - List of HistoryEntries matching a condition of the filter.
         * @param ftsRelevance - List of FTSMatch with the relevance score for each of the above HistoryEntries.
         */
        public void onFTSHistoryLoaded(List<HistoryEntry> results, List<FTSMatch> ftsRelevance);
    }
    
    /**
     * Callback for offset measuring to a particular entry.
     * 
     * @see retrieveOffsetEntry
     * @see retrieveOffsetOldestUnreadEntry
     */
    public interface EntryOffsetCallback 
    {
        /**
         * Called with the offset of the requested entry.
         * @param offset - offset of the entry matching the filter.
         * Returns offset of the requested entry or -1 on failure
         */
        public void onEntryOffset(int offset);
    }
    
    /**
     * Callback for loading a draft message.
     * 
     * @see getDraftMessage
     */
    public interface DraftMessageLoadedCallback 
    {
        /**
         * Callback when draft message is loaded.
         * @param content - body of message.
         * @param contentType - type of message body (text/plain, text/html, img/jpeg, etc).
         */
        public void onDraftMessageLoaded(byte content[], MediaType contentType);
    }
    
    /**
     * Callback for loading all deferred entries.
     * 
     */
    public interface HistoryIDsCallback 
    {
        /**
         * Called with list of entry IDs.
         * @param historyIDs - List of all deferred entry IDs.
         */
        public void onHistoryIDs(List<HistoryID> historyIDs);
    }
    
    /**
     * Callback for counting deferred messages
     * 
     */
    public interface DeferredEntriesCountCallback 
    {
        /**
         * Called with count of deferred entries.
         * Returns count of all deferred history entries.
         */
        public void onCount(int count);
    }
    
    /**
     * Callback for counting entries per URI
     * 
     */
    public interface EntriesURICountCallback 
    {
        /**
         * Called with counts
         * @param totalCount - total count of the entries
         * @param urisCount - count of the entries per uri
         */
        public void onCount(int totalCount, List<Pair<URI,Integer>> urisCount);
    }
    
    /**
     * Callback for loading with labels
     * 
     */
    public interface HistoryLabelsLoadedCallback 
    {
        /**
         * Receives every label known to the history when loadLabels completes.
         */
        public void onHistoryLabelsLoaded(List<String> labels);
    }
    
    /**
     * Callback when setLabel completes
     * 
     */
    public interface SetHistoryLabelRelationCallback 
    {
        /**
         * The outcome of either setLabelRelation overload.
         */
        public void onRelationUpdate(boolean succesfully); 
    }
    
    /**
     * Callback when remove label completed
     * 
     */
    public interface RemoveHistoryLabelCallback 
    {
        public void onLabelRemoved(boolean succesfully);
    }
    
    /**
     * Callback when adding a label completed
     * 
     */
    public interface AddHistoryLabelCallback 
    {
        public void onLabelAdded(boolean successfully);
    }
    
    /**
     * Callback when history deleted.
     *
     */
    public interface DeleteHistoryCallback 
    {
        public void onDeleteHistory(boolean successfully);
    }
    
    /**
     * Callback when getting count per recent entries label 
     */
    public interface EntriesLabelCountCallback 
    {
        /**
         * total counts all entries matching the label and history type, and unreadCount counts the
         * unread ones among them.
         */
        public void onEventEntriesLabelCount(int total, int unreadCount);
    }
    
    /**
     * Callback from history save.
     */
    public interface HistorySavedCallback 
    {
    	/**
    	 * Whether history was saved successfully to the specified file.
    	 * @param success - saved successfully.
    	 */
        public void onHistorySaved(boolean success);
    }
    
    /**
     * Callback from UndeliveredMessages loaded
     */
    public interface UndeliveredEntriesLoadedCallback 
    {
        /**
         * Called with list of undelivered entries
         * @param undeliveredEntries - List of undelivered entries.
         */
        public void onUndeliveredMessagesLoaded(List<HistoryEntry> undeliveredEntries);
    }
    
    /**
     * Callback from marking entries as displayed in the history
     */
    public interface MarkAllDisplayedCallback 
    {
        /**
         * Reports whether markAllAsDisplayed or markAllAsDisplayedForUri changed anything.
         */
        public void onFinished(boolean updated);
    }
    
    /**
     * Callback when the history loads chat list alone message
     *
     */
    public interface ChatListEntryLoadedCallback 
    {
        /**
         * Returns the chat list entry indicated by the filter (with patches).
         * @param chatListEntry HistoryChatListEntry instance, or null on fail.
         */
        public void onChatListEntryLoaded(HistoryChatListEntry chatListEntry);
    }
    
    /**
     * Callback for loading chatListViews
     * 
     * @see loadChatList
     */
    public interface ChatListLoadedCallback 
    {
        /**
         * Returns the chat list (with patches related to the conversations).
         @param chatListViews - List of chatListViews
         */
        public void onChatListLoaded(List<HistoryChatListEntry> chatListViews);
    }
    
    /**
     * Callback for loading History Entries
     * 
     * @see loadChat
     */
    public interface ChatLoadedCallback 
    {
        /**
         * Returns the chat entries.
         * @param entries - History entries in ascending time order in case of success with single URI.
         * Otherwise entries are returned in descending time order.
         */
        public void onChatLoaded(List<HistoryEntry> entries);
    }
    
    /**
     * Callback for loading file transfer enriched entry
     *
     */
    public interface FileTransferEnrichedEntryCallback 
    {
        /**
         * Returns the Enriched HistoryEntry.
         * @param entry - History entry including patches for FileTransferInfo and UTRs
         */
        public void onEnrichedEntryLoaded(HistoryEntry entry);
    }
    
    /**
     * Callback for load the most used contact by the user limited by Category
     * 
     *@see searchMostUsedContacts
     */
    public interface MostUsedContactsCallback 
    {
        /**
         * Returns the list of most used contacts by the user limited by category to take into account.
         */
        public void onContactsLoaded(List<URI> contacts);
    }

    /**
     * Callback for calculating entries length in History.
     * 
     *@see getOutgoingCount
     */
    public interface OutgoingCountCallback
    {
        /**
         * Called after processing entries.
         * @param totalCount The total number of entries processed.
         */
        public void onFinished(int totalCount);
    }
    
    /**
     * Subscribe UnreadCount event.
     */
    public interface EventUnreadCountCallback 
    {
        /**
         * Provides the current history unread messages counter.
         */
        public void onEventUnreadCount(int unreadCount);
    }

    /**
     * Subscribe URIUnreadCount event.
     */
    public interface EventURIUnreadCountCallback 
    {
        /**
         * Provides the current history unread messages counter per uri.
         */
        public void onEventURIUnreadCount(URI uri, int unreadCount);
    }

    /**
     * Subscribe UnreadEntriesCount event.
     */
    public interface EventUnreadEntriesCountCallback 
    {
        /**
         * Provides the current history unread entries counting depends on the entry parameter and Delegated capabilities
         */
        public void onEventUnreadEntriesCount(int unreadEntriesCount);
    }

    /**
     * Subscribe Entries Changed.
     */
    public interface EventEntriesChangedCallback 
    {
        /**
         * Provides the Entries that have changed, this happens on incoming messages, 
         * add of entries, updated patches, removed patches, and removal of entries.
         * @param added The added HistoryEntries.
         * @param updated The updated HistoryEntries.
         * @param removed The removed HistoryEntries.
         */
        public void onEventEntriesChanged(List<HistoryEntry> added, List<HistoryEntry> updated, List<HistoryID> removed);
    }

    /**
     * Subscribe Draft Changed.
     */
    public interface EventDraftChangedCallback 
    {
        /**
         * Provides the draft message body changes.
         */
        public void onEventDraftChanged(URI uri, byte body[], MediaType contentType);
    }

    /**
     * Subscribe Reload request.
     */
    public interface EventReloadCallback 
    {
        /**
         * Notification requesting a entire reload of the history chatlist/entries for the given filters
         */
        public void onReload();
    }

    /**
     * Subscribes to UnreadCount event.
     * @param unreadCountCB - notification of new unread count.
     * @return Event Subscription.
     */
    public native EventSubscription subscribeEventUnreadCount(EventUnreadCountCallback unreadCountCB);

    /**
     * Subscribes to URIUnreadCount event.
     * @param uriUnreadCountCB - notification of new uri unread count.
     * @return Event Subscription.
     */
    public native EventSubscription subscribeEventURIUnreadCount(EventURIUnreadCountCallback uriUnreadCountCB);

    /**
     * Subscribes to UnreadEntriesCount event.
     * @param unreadEntriesCountCB - notification of new unread entries count.
     * @return Event Subscription.
     */
    public native EventSubscription subscribeEventUnreadEntriesCount(EventUnreadEntriesCountCallback unreadEntriesCountCB);
    
    /**
     * Subscribes to URIUnreadCount event with a filter per URI.
     * @param uriUnreadCountCB - notification of new uri unread count.
     * @param uri - The conversation identifier to filter.
     * @return Event Subscription.
     */
    public native EventSubscription subscribeFilteredURIEventURIUnreadCount(EventURIUnreadCountCallback uriUnreadCountCB, URI uri);

    /**
     * Subscribes to History Entries changed.
     * @param cb history entries changed callback.
     * @return Event Subscription.
     */
    public native EventSubscription subscribeEventEntriesChanged(EventEntriesChangedCallback cb);
    
    /**
     * Subscribes to draft changed events
     * @param cb history draft changed callback.
     * @return Event Subscription.
     */
    public native EventSubscription subscribeEventDraftChanged(EventDraftChangedCallback cb);
    
    /**
     * Subscribes to history reload events
     * @param cb history reload callback.
     * @return Event Subscription.
     */
    public native EventSubscription subscribeEventReload(EventReloadCallback cb);

    /**
     * Unsubscribe from the given subscription.
     * @param subscription - the subscription to unsubscribe
     */
    public native void unsubscribe(EventSubscription subscription);



    /**
     * Load list of fine grain call entries for a given conversation.
     * Call entries are loaded into callback.
     *
     * @param callback
     * @param uri URI of the conversation to load call entries for.
     * @param callsFilter Controls filtering criteria.
     * @param filter HistoryFilter to apply.
     */
    public native void loadCalls(ChatLoadedCallback callback,
                                 URI uri,
                                 HistoryDefinitions.CallsFilter callsFilter,
                                 HistoryFilter filter);

    /**
     * Load list of grouped call history entries. See CallHistoryCallback for 
     * description of the definition of a grouped call.
     * 
     * @param callback Callback where grouped call entries are sent.
     * @param callsFilter Controls filtering criteria.
     * @param filter HistoryFilter to apply.
     */
    public native void loadCallGroups(
        CallGroupCallback callback,
        HistoryDefinitions.CallsFilter callsFilter,
        HistoryFilter filter
    );
    
    /**
     * Load list of grouped call history entries with sequential control for considering as a group 
     * See CallHistoryCallback for description of the definition of a grouped call.
     * 
     * @param callback Callback where grouped call entries are sent.
     * @param callsFilter Controls filtering criteria.
     * @param filter HistoryFilter to apply.
     */
    public native void loadCallGroupsSequential(
        CallGroupCallback callback,
        HistoryDefinitions.CallsFilter callsFilter,
        HistoryFilter filter
    );

    /**
     * Given a call ID, the conversation anchor is fetched.
     *
     * @param callback
     * @param callId ID of call used to lookup conversation anchor.
     */
    public native void loadCallAnchors(CallHistoryCallback callback, int callId);

    /**
     * Provides a complete update of all entries related to a given conversation (URI),
     * including deferred entries.
     * 
     * @param callback - Callback to be executed once history is loaded
     * @param uri - URI of the conversation
     * @param filter  - HistoryFilter to apply.
     */
    public void loadChat(ChatLoadedCallback callback, URI uri, HistoryFilter filter) {
        // Same as the four-argument form with includeDeferred set to true, so deferred entries are
        // always included.
        loadChat(callback, uri, filter, true);
    }

    /**
     * Provides a complete update of all entries related to a given conversation (URI)
     * 
     * @param callback - Callback to be executed once history is loaded
     * @param uri - URI of the conversation
     * @param filter  - HistoryFilter to apply.
     */
    public native void loadChat(ChatLoadedCallback callback, URI uri, HistoryFilter filter, boolean includeDeferred);
    
    /**
     * Provides a complete update of all entries related to a given conversation id,
     * including deferred entries.
     * 
     * @param callback - Callback to be executed once history is loaded
     * @param conversationId - Canonical representation of the URI of the conversation
     * @param filter  - HistoryFilter to apply.
     */
    public void loadConversation(ChatLoadedCallback callback, String conversationId, HistoryFilter filter) {
        // Same as the four-argument form with includeDeferred set to true.
        loadConversation(callback, conversationId, filter, true);
    }

    /**
     * Provides a complete update of all entries related to a given conversation id
     * 
     * @param callback - Callback to be executed once history is loaded
     * @param conversationId - Canonical representation of the URI of the conversation
     * @param filter  - HistoryFilter to apply.
     */
    public native void loadConversation(ChatLoadedCallback callback, String conversationId, HistoryFilter filter, boolean includeDeferred);
    /**
     * history_type selects which kinds of entries are marked. The result comes through the
     * callback, not a return value.
     */
    public native void markAllAsDisplayed(MarkAllDisplayedCallback callback, int history_type);
    public native void markAllAsDisplayedForUri(MarkAllDisplayedCallback callback, int history_type, URI uri);
    public native void addLabel(AddHistoryLabelCallback callback, String label);
    public native void removeLabel(RemoveHistoryLabelCallback callback, String label);
    public native void loadLabels(HistoryLabelsLoadedCallback callback);
    /**
     * This overload applies the label to a whole conversation (uri). The next one applies it to
     * explicit entry ids.
     */
    public native void setLabelRelation(SetHistoryLabelRelationCallback callback, int entryType, URI uri, String label);
    public native void setLabelRelation(SetHistoryLabelRelationCallback callback, int entryType, List<HistoryID> entryIds, String label);
    public native void countDeferredEntries(DeferredEntriesCountCallback callback);
    public native void countEntriesURI(EntriesURICountCallback callback, URI uri, int history_type);
    public native void countEntriesLabel(EntriesLabelCountCallback callback, String label, int history_type);

    /**
     * Convenience overload. Callers that need a subset of history types pass their own
     * history_type to the three-argument form.
     */
    public void countEntriesLabel(EntriesLabelCountCallback callback, String label) {
        // 2097151 selects all history types
        countEntriesLabel(callback, label, 2097151);
    }

    public native void loadChatEntriesLabel(ChatLoadedCallback callback, String label, HistoryFilter filter);
    public native void loadChatEntriesLabelFTS(FTSLoadedCallback callback, String label, HistoryFTSFilter filter);
        
    public native void loadEntries(ChatLoadedCallback callback, int history_type, List<Integer> entryIds);
    /**
     * The argument order is entry ids, then history_type, which is the reverse of deleteEntryIds.
     * The parameter types differ, so the compiler rejects a swap.
     */
    public native void deleteCalls(DeleteHistoryCallback callback, List<Integer> entryIds, int history_type);
    public native void deleteAllCalls(DeleteHistoryCallback callback, boolean missed_calls_only, int history_type);
    
    public native void deleteFiltered(DeleteHistoryCallback  callback, URI uri, HistoryFilter filter);
    
    public native void deleteConversations(DeleteHistoryCallback callback, List<URI> uris);
    
    public native void getDraftMessage(DraftMessageLoadedCallback callback, URI uri);
    
    public native void setDraftMessage(URI uri, byte body[], MediaType contentType);
    
    /**
     * Loads a list of chat list entries
     * 
     * @param callback - callback to be used with the list of ChatListViews
     * @param historyFilter - Filter to be applied about chat list entries related to main conversation criteria
     */
    public native void loadChatList(ChatListLoadedCallback callback, HistoryFilter historyFilter);
    
    /**
     * Provides the lastmessage and unread messages of a chat list entry related to conversation of given URI
     * 
     * @param callback - callback to be used with the chat list entry
     * @param uri - URI of the conversation
     * @param historyFilter - Filter to be applied about chat list entries related to main conversation criteria
     */
    public native void loadChatListEntry(ChatListEntryLoadedCallback callback, URI uri, HistoryFilter historyFilter);
    
    public native void loadUndeliveredEntries(UndeliveredEntriesLoadedCallback callback, URI uri, HistoryFilter historyFilter);
    
    public native void loadChatTech(ChatLoadedCallback callback, URI uri, HistoryDefinitions.TechFilter techFilter, HistoryFilter filter);
    
    public native void searchChatListByURIs(ChatListLoadedCallback callback, HistoryFilter filter, List<URI> inList, String existingSearch);
    
    public native void loadChatFTS(FTSLoadedCallback callback, URI uri, HistoryFTSFilter filter);
    
    public native void loadUnreadEntries(ChatLoadedCallback callback, HistoryID historyId);
    
    public native void deleteEntriesIds(DeleteHistoryCallback callback, List<HistoryID> entryIds);
    public native void deleteEntriesNetworkIds(DeleteHistoryCallback callback, List<String> entryNetworkIds);
    public native void deleteEntryIds(DeleteHistoryCallback callback, int history_type, List<Integer> entryIds);
    public native void deleteEntryId(DeleteHistoryCallback callback, HistoryID entryId);
    
    public native void loadEntriesIds(ChatLoadedCallback callback, List<HistoryID> entryIds);
    public native void loadEntriesNetworkIds(ChatLoadedCallback callback, int history_type, List<String> entryIds);
    
    public native void loadDeferredEntries(ChatLoadedCallback callback, HistoryFilter filter);
    public native void loadDeferredEntriesForURI( HistoryIDsCallback callback, URI uri, HistoryFilter filter);
    
    public native void loadCallEntries(ChatLoadedCallback callback, List<Integer> callIds);
    
    public native void loadFileTransfer(ChatLoadedCallback callback, URI uri, HistoryFilter filter, String fileTransferId);
    public native void loadFileTransferEnrichedEntry(FileTransferEnrichedEntryCallback callback, int fileTransferId);
    
    public native void searchMostUsedContacts(MostUsedContactsCallback callback, HistoryMostUsedContactsFilter historyUsedFilter);
    
    public native void loadChatbotMessage(ChatLoadedCallback callback, HistoryID unifiedid);
    
    public native void retrieveOffsetOldestUnreadEntry(EntryOffsetCallback callback, URI uri, HistoryFilter filter);
    public native void retrieveOffsetEntry(EntryOffsetCallback callback, HistoryID entryId, HistoryFilter filter);
    
    public native void saveChat(HistorySavedCallback callback, URI uri, HistoryFilter filter, FileStorePath path, FileStorePath ftpath, ISaveHistoryTemplate template);
    
    /**
     * Returns the count directly rather than through a callback, unlike the load and delete calls
     * above.
     */
    public native int getUnreadCount();
    public native int getThreadEntryTypeUnreadCount(int entry_type);
    
    /**
     * Unique Entries to the client regardless of the owner of the conversations
     * @return int The total unique entries pending to be read
     */
    public native int getUnreadEntriesCount();
    
    /**
     * Sums the unread entries of the given entry types over all listed conversation URIs.
     * @param uris All conversation URI
     * @param entry_type Entry Type
     * @return int The filtered entries count pending to be read
     */
    public int getURIsEntryTypeUnreadCount(List<URI> uris, int entry_type) {
        // An empty list gives 0, and a null list or a null element throws NullPointerException. A
        // URI listed twice is counted twice. For example, [a, a] with 3 unread each gives 6.
        int total=0;
        for(URI uri: uris){
            // Converts with toString(1), the same form the single-URI overload uses, so the sum
            // matches calling that overload once per URI.
            total += getURIEntryTypeUnreadCount(uri.toString(1), entry_type);
        }
        return total;
    }
    
    /**
     * Returns the standard unread messages for a given chat uri, depending on the entry type.
     * @param uri The URI related to given entry type
     * @param entry_type Entry Type
     * @return int The filtered entries count pending to be read
     */
    public int getURIEntryTypeUnreadCount(URI uri, int entry_type) {
        // The conversion to toString(1) here must match the one in the list overload, or the
        // counts would diverge.
        return getURIEntryTypeUnreadCount(uri.toString(1), entry_type);
    }
    
    public native int getURIEntryTypeUnreadCount(String chatURI, int entry_type);
    
    /**
     * Obtains the standad unread messages count for a given chat URI
     * 
     * @param uri The URI of the conversation
     * @return int The filtered entries count pending to be read
     */
    public int getURIUnreadCount(URI uri) {
        return getURIUnreadCount(uri.toString(1));
    }
    
    /**
     * Named differently from getURIUnreadCount(List<String>) because List<URI> and List<String>
     * erase to the same type. Two overloads with one name would not compile. An empty list gives
     * 0.
     */
    public int getURIsUnreadCount(List<URI> uris) {
        int total=0;
        for(URI uri: uris){
            total += getURIUnreadCount(uri.toString(1));
        }
        return total;
    }
    
    /**
     * Takes strings as given, with no toString(1) conversion, so callers must pass the same form
     * the URI overloads produce. An empty list gives 0.
     */
    public int getURIEntryTypeUnreadCount(List<String> uris, int entry_type) {
        int total=0;
        for(String uri: uris){
            total += getURIEntryTypeUnreadCount(uri, entry_type);
        }
        return total;
    }
    
    public native int getURIUnreadCount(String chatURI);
    
    /**
     * Strings are passed through as given. A duplicate string is counted once per occurrence.
     */
    public int getURIUnreadCount(List<String> uris) {
        int total=0;
        for(String uri: uris){
            total += getURIUnreadCount(uri);
        }
        return total;
    }
    
    /**
     * Obtains the entry type counter in the history
     * 
     * @param entry_type The Entry Type to count for.
     * @return int The entries of the given entry type.
     */
    public native int getEntryTypeUnreadCounter(int entry_type);
    
    public native void getOutgoingCount(OutgoingCountCallback callback, HistoryFilter filter);
    
    /**
     * Unlike the other APIs, this one is built from COMLibCore rather than COMLib. The constructor
     * is package-private.
     */
    HistoryAPI(COMLibCore core) {
        m_core = core;
    }
    private COMLibCore m_core;
}
