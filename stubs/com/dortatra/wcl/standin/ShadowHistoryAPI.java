/*
 * Stand-in (engine): see EngineStandIn. The history answers from the entries the stand-in keeps
 * (EngineStandIn.keepHistory: messages sent and received), on the engine's thread as the engine
 * does: the chat list (the last entry of each conversation, newest first) and a conversation's
 * entries (oldest first, of the filter's entry types); empty lists when there are none. A search
 * narrows the chat list; a deletion drops a conversation's entries.
 */
package com.dortatra.wcl.standin;

import android.os.Handler;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryChatListEntryData;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.HistoryAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(value = HistoryAPI.class, isInAndroidSdk = false)
public class ShadowHistoryAPI {
    @Implementation
    protected void loadChatList(final HistoryAPI.ChatListLoadedCallback callback, HistoryFilter historyFilter) {
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<HistoryChatListEntry> list = new ArrayList<HistoryChatListEntry>();
                for (HistoryEntry entry : EngineStandIn.lastEntries()) {
                    HistoryChatListEntryData<Object> item = new HistoryChatListEntryData<Object>(entry.getURI(),
                            entry.getHistoryId(), entry.isGC(), entry.getHistoryPosition(),
                            entry.getHistoryTimestamp(), 0, 0, null, null);
                    ReflectionHelpers.setField(item, "m_data", ((HistoryEntryData<?>) entry).getData());
                    ReflectionHelpers.setField(item, "m_enrichedEntries", entry.getEnrichedEntries());
                    list.add(item);
                }
                callback.onChatListLoaded(list);
            }
        });
    }

    @Implementation
    protected void searchChatListByURIs(final HistoryAPI.ChatListLoadedCallback callback, final HistoryFilter filter,
                                        final List<URI> inList, final String existingSearch) {
        // The chat list narrowed to the conversations with the given URIs (matched contacts,
        // aliases, bots) or whose number holds the searched text.
        loadChatList(new HistoryAPI.ChatListLoadedCallback() {
            @Override
            public void onChatListLoaded(List<HistoryChatListEntry> list) {
                list.removeIf(entry -> !inList.contains(entry.getURI())
                        && !entry.getURI().getUsername().contains(existingSearch));
                callback.onChatListLoaded(list);
            }
        }, filter);
    }

    @Implementation
    protected void deleteFiltered(final HistoryAPI.DeleteHistoryCallback callback, final URI uri, final HistoryFilter filter) {
        EngineStandIn.event("history-delete", uri);
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The conversation's entries of the filter's types leave the kept history.
                final int types = filter != null ? filter.getTypes() : 0;
                List<HistoryEntry> store = EngineStandIn.sHistory;
                synchronized (store) {
                    store.removeIf(entry -> entry.getURI().equals(uri)
                            && (types == 0 || (entry.getHistoryId().getEntryType() & types) != 0));
                }
                callback.onDeleteHistory(true);
            }
        });
    }

    @Implementation
    protected void loadChat(final HistoryAPI.ChatLoadedCallback callback, final URI uri, final HistoryFilter filter,
                            boolean includeDeferred) {
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<HistoryEntry> entries = EngineStandIn.history(uri);
                final int types = filter != null ? filter.getTypes() : 0;
                if (types != 0) {
                    // Only the entry types the filter asks for (see ShadowHistoryFilter).
                    entries.removeIf(entry -> (entry.getHistoryId().getEntryType() & types) == 0);
                }
                callback.onChatLoaded(entries);
            }
        });
    }
}
