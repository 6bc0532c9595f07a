/*
 * Stand-in (engine): see EngineStandIn. The history answers from the entries the stand-in keeps
 * (EngineStandIn.keepHistory: messages sent and received), on the engine's thread as the engine
 * does: the chat list (the last entry of each conversation, newest first) and a conversation's
 * entries (oldest first, of the filter's entry types); empty lists when there are none. The chat
 * list keeps the filter's entry types and, with a spam filter, only the blocked peers (SPAM, each
 * blocked peer listed even without a conversation) or only the others (NON_SPAM), as
 * ShadowPeerAPI keeps them; each row carries its unread count: the incoming messages not yet
 * displayed. A search narrows the chat list; a deletion drops a conversation's entries, or the
 * entries with the given ids. Added and changed entries go to the entries-changed subscribers, and
 * the unread count to its subscribers.
 * The outgoing count is that of the outgoing entries of the filter's types.
 */
package com.dortatra.wcl.standin;

import android.os.Handler;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.HistoryChatListEntry;
import com.dortatra.wcl.HistoryChatListEntryData;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.HistoryAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

@Implements(value = HistoryAPI.class, isInAndroidSdk = false)
public class ShadowHistoryAPI {
    private static final int EVENT_HISTORY = 0x41;

    /** Subscribers of changed entries and of the unread count, by subscription: each hears its own kind. */
    private static final Map<EventSubscription, BiConsumer<List<HistoryEntry>, List<HistoryEntry>>> sSubscribers =
            new LinkedHashMap<>();

    /** Entries were added or changed: the subscribers get them, and the unread count, on the calling (engine's) thread. */
    static void changed(List<HistoryEntry> added, List<HistoryEntry> updated) {
        List<BiConsumer<List<HistoryEntry>, List<HistoryEntry>>> subscribers;
        synchronized (sSubscribers) {
            subscribers = new ArrayList<>(sSubscribers.values());
        }
        for (BiConsumer<List<HistoryEntry>, List<HistoryEntry>> s : subscribers) {
            s.accept(added, updated);
        }
    }

    /** Whether an entry's data is incoming (a message, file or location from the peer). */
    private static boolean incoming(HistoryEntry entry) {
        Object data = ((HistoryEntryData<?>) entry).getData();
        for (String getter : new String[] {"getIncoming", "isIncoming"}) {
            try {
                return (Boolean) data.getClass().getMethod(getter).invoke(data);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // not this getter
            }
        }
        return false;
    }

    /** The incoming messages not yet displayed, of a conversation (null: all) and of the given types (0: all). */
    static int unread(String uri, int types) {
        int count = 0;
        synchronized (EngineStandIn.sHistory) {
            for (HistoryEntry entry : EngineStandIn.sHistory) {
                Object data = ((HistoryEntryData<?>) entry).getData();
                if (data instanceof ChatMessage && ((ChatMessage) data).getIncoming() && !((ChatMessage) data).getDisplayed()
                        && (types == 0 || (entry.getHistoryId().getEntryType() & types) != 0)
                        && (uri == null || uri.equals(entry.getURI().toString(1)))) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A chat list row for a peer without a conversation: an empty text message, read. */
    private static HistoryChatListEntry emptyRow(URI peer) {
        ChatMessage empty = ShadowChatMessage.make(peer, "", new MediaType("text/plain"), ChatMessage.Tech.TECH_NONE,
                "", false, ChatMessage.State.STATE_NONE);
        HistoryChatListEntryData<Object> row = new HistoryChatListEntryData<Object>(peer,
                new HistoryID(HistoryDefinitions.HISTORY_ENTRY_CHAT, empty.getId()), false, "0", new Date(0), 0, 0, null, null);
        ReflectionHelpers.setField(row, "m_data", empty);
        return row;
    }

    private static EventSubscription subscribe(BiConsumer<List<HistoryEntry>, List<HistoryEntry>> callback) {
        EventSubscription subscription = EngineStandIn.newSubscription(EVENT_HISTORY);
        synchronized (sSubscribers) {
            sSubscribers.put(subscription, callback);
        }
        return subscription;
    }

    @Implementation
    protected EventSubscription subscribeEventEntriesChanged(HistoryAPI.EventEntriesChangedCallback cb) {
        return subscribe((added, updated) -> cb.onEventEntriesChanged(new ArrayList<>(added),
                new ArrayList<>(updated), new ArrayList<HistoryID>()));
    }

    @Implementation
    protected EventSubscription subscribeEventUnreadEntriesCount(HistoryAPI.EventUnreadEntriesCountCallback cb) {
        return subscribe((added, updated) -> cb.onEventUnreadEntriesCount(unread(null, 0)));
    }

    @Implementation
    protected void unsubscribe(EventSubscription subscription) {
        synchronized (sSubscribers) {
            sSubscribers.remove(subscription);
        }
    }

    @Implementation
    protected int getURIEntryTypeUnreadCount(String chatURI, int entryType) {
        return unread(chatURI, entryType);
    }

    @Implementation
    protected int getEntryTypeUnreadCounter(int entryType) {
        return unread(null, entryType);
    }

    @Implementation
    protected void getOutgoingCount(final HistoryAPI.OutgoingCountCallback callback, HistoryFilter filter) {
        final int types = filter != null ? filter.getTypes() : 0;
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                synchronized (EngineStandIn.sHistory) {
                    for (HistoryEntry entry : EngineStandIn.sHistory) {
                        if ((types == 0 || (entry.getHistoryId().getEntryType() & types) != 0) && !incoming(entry)) {
                            count++;
                        }
                    }
                }
                callback.onFinished(count);
            }
        });
    }

    @Implementation
    protected void loadChatList(final HistoryAPI.ChatListLoadedCallback callback, final HistoryFilter historyFilter) {
        final int types = historyFilter != null ? historyFilter.getTypes() : 0;
        final HistoryFilter.SpamFilterType spam = historyFilter != null ? historyFilter.getSpamFilter() : null;
        final List<URI> blocked = COMLibApp.comLibCoreInstance().apis().peer().getBlockedPeers();
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<HistoryChatListEntry> list = new ArrayList<HistoryChatListEntry>();
                List<URI> listed = new ArrayList<URI>();
                List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
                synchronized (EngineStandIn.sHistory) {
                    for (HistoryEntry entry : EngineStandIn.sHistory) {
                        if (types == 0 || (entry.getHistoryId().getEntryType() & types) != 0) {
                            entries.add(entry);
                        }
                    }
                }
                for (HistoryEntry entry : EngineStandIn.lastEntries(entries)) {
                    if (spam == HistoryFilter.SpamFilterType.SPAM && !blocked.contains(entry.getURI())
                            || spam == HistoryFilter.SpamFilterType.NON_SPAM && blocked.contains(entry.getURI())) {
                        continue;
                    }
                    listed.add(entry.getURI());
                    HistoryChatListEntryData<Object> item = new HistoryChatListEntryData<Object>(entry.getURI(),
                            entry.getHistoryId(), entry.isGC(), entry.getHistoryPosition(),
                            entry.getHistoryTimestamp(), unread(entry.getURI().toString(1), types), 0, null, null);
                    ReflectionHelpers.setField(item, "m_data", ((HistoryEntryData<?>) entry).getData());
                    ReflectionHelpers.setField(item, "m_enrichedEntries", entry.getEnrichedEntries());
                    list.add(item);
                }
                for (URI peer : spam == HistoryFilter.SpamFilterType.SPAM ? blocked : new ArrayList<URI>()) {
                    if (!listed.contains(peer)) {
                        // A blocked peer with no conversation: its row holds an empty message.
                        list.add(emptyRow(peer));
                    }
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
    protected void deleteEntriesIds(final HistoryAPI.DeleteHistoryCallback callback, final List<HistoryID> ids) {
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The entries with the given ids (type and id) leave the kept history.
                synchronized (EngineStandIn.sHistory) {
                    EngineStandIn.sHistory.removeIf(entry -> ids.contains(entry.getHistoryId()));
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
