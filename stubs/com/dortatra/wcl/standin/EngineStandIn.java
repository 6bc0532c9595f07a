/*
 * Stand-in (engine): the SDK's native engine (libcomlib), which can't be had. Together with the
 * Shadow* classes here, Robolectric shadows of the engine's native methods, it lets the project's
 * code run: the core is made, the account "default" is created and loaded with its APIs,
 * subscriptions are kept and called back, and calls answer with empty or stored values. It is not
 * a rebuild of the engine: nothing is sent or received over a network.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatbotMessage;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Peer handles and subscription handles of the stand-in engine. */
public final class EngineStandIn {
    private static final AtomicLong sNextPeer = new AtomicLong(1);
    private static final AtomicInteger sNextSubscription = new AtomicInteger(1);

    private static final List<String> sEvents = new ArrayList<>();

    /** The engine's history store: every entry it keeps, oldest first. */
    static final List<HistoryEntry> sHistory = new ArrayList<>();

    private EngineStandIn() {
    }

    /** Keeps an event the SDK hands to the engine (platform event, message), as "name:value". */
    public static void event(String name, Object value) {
        synchronized (sEvents) {
            sEvents.add(name + ":" + value);
        }
    }

    /** The events handed to the engine so far (a copy). */
    public static List<String> events() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    /** Forgets the events kept so far. */
    public static void clearEvents() {
        synchronized (sEvents) {
            sEvents.clear();
        }
    }

    /** A new non-zero handle of an engine object. */
    public static long newPeer() {
        return sNextPeer.getAndIncrement();
    }

    /** A new valid subscription handle for the given event kind. */
    public static EventSubscription newSubscription(int eventId) {
        return ReflectionHelpers.callConstructor(EventSubscription.class,
                ReflectionHelpers.ClassParameter.from(int.class, eventId),
                ReflectionHelpers.ClassParameter.from(int.class, sNextSubscription.getAndIncrement()));
    }

    /** Keeps an entry in the engine's history (sent and received messages), in time order. */
    public static void keepHistory(HistoryEntry entry) {
        synchronized (sHistory) {
            int at = sHistory.size();
            while (at > 0 && sHistory.get(at - 1).getHistoryTimestamp().after(entry.getHistoryTimestamp())) {
                at--;
            }
            sHistory.add(at, entry);
        }
    }

    /** The kept entries of one conversation, oldest first. */
    public static List<HistoryEntry> history(URI peer) {
        List<HistoryEntry> entries = new ArrayList<>();
        synchronized (sHistory) {
            for (HistoryEntry entry : sHistory) {
                if (entry.getURI().equals(peer)) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /** The last of the given entries of each conversation, newest first. */
    static List<HistoryEntry> lastEntries(List<HistoryEntry> entries) {
        List<HistoryEntry> last = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0; i--) {
            boolean known = false;
            for (HistoryEntry entry : last) {
                known |= entry.getURI().equals(entries.get(i).getURI());
            }
            if (!known) {
                last.add(entries.get(i));
            }
        }
        return last;
    }

    /** Forgets the kept history (the engine's store ends with its process). */
    static void clearHistory() {
        synchronized (sHistory) {
            sHistory.clear();
        }
    }

    /** A history entry of the given type for an engine object (its id), in a conversation. */
    static <T> HistoryEntryData<T> entry(int type, int id, URI peer, Date time, T data) {
        HistoryEntry header = new HistoryEntryData<T>(peer, new HistoryID(type, id), false,
                String.valueOf(time.getTime()), time);
        return new HistoryEntryData<T>(header, data);
    }

    /**
     * A chatbot message arriving from a bot, as the engine stores it: the chatbot entry with its
     * content (a chat message of the given type, e.g. a card's JSON) as enriched entry, and the
     * bot's suggestions. It is kept in the bot's history, goes to the history's subscribers (on the
     * engine's thread) and is returned.
     */
    public static HistoryEntryData<ChatbotMessage> receiveChatbotMessage(URI bot, String content,
            MediaType contentType, String suggestionsJson) {
        ChatMessage message = ShadowChatMessage.make(bot, content, contentType, ChatMessage.Tech.TECH_IM,
                "", true, ChatMessage.State.STATE_RECEIVED);
        HistoryEntryData<ChatMessage> contentEntry = entry(HistoryDefinitions.HISTORY_ENTRY_CHAT,
                message.getId(), bot, message.getTimestamp(), message);
        ChatbotMessage chatbotMessage = ShadowChatbotMessage.make(bot, bot, contentEntry.getHistoryId(),
                new HashMap<String, HistoryID>(), suggestionsJson);
        final HistoryEntryData<ChatbotMessage> entry = entry(HistoryDefinitions.HISTORY_ENTRY_CHAT_BOT,
                chatbotMessage.getId(), bot, chatbotMessage.getTimestamp(), chatbotMessage);
        ReflectionHelpers.setField(entry, "m_enrichedEntries",
                new ArrayList<HistoryEntry>(Collections.singletonList(contentEntry)));
        keepHistory(entry);
        ShadowGroupChatAPI.answer(new Runnable() {
            @Override
            public void run() {
                ShadowHistoryAPI.changed(Collections.<HistoryEntry>singletonList(entry), Collections.<HistoryEntry>emptyList());
            }
        });
        return entry;
    }
}
