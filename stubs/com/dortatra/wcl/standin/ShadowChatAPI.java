/*
 * Stand-in (engine): see EngineStandIn. A chat message to send is kept in EngineStandIn.events()
 * ("chat-send:<peer>:<content>") and in the peer's history, and handed back through the caller's
 * callback as queued (STATE_PENDING), as the engine does when it has taken the message; a message
 * to an SMS peer goes out through the SDK's SMS agent (ShadowJniXMSAgent). On the engine's thread,
 * the message goes to the subscribers of messages added and of history entries and, but for SMS,
 * moves on (sent, then delivered: there is no network to lose it) through the updated subscriptions.
 * The subscriptions of both chat APIs are kept here, each with its kind (added or updated: an event
 * goes to the subscriptions of its kind), a filtered one getting its peer's messages only.
 * receive() plays a peer whose message arrives; a message set displayed is no longer unread.
 * Undelivered messages are the peer's outgoing ones not yet delivered.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ChatAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(value = ChatAPI.class, isInAndroidSdk = false)
public class ShadowChatAPI {
    /** Subscribers of messages added and updated, of both chat APIs, by handle; their peers; the added ones. */
    private static final Map<Long, Object> sSubscribers = new LinkedHashMap<>();
    private static final Map<Long, URI> sFilters = new LinkedHashMap<>();
    private static final Set<Long> sAdded = new HashSet<>();

    @Implementation
    protected void sendMessage(ChatAPI.SendMessageCallback cb, URI destination, byte[] content,
                               MediaType contentType, ChatMessage.Tech htTypeOverride, String opaqueTag,
                               boolean defer) {
        ChatMessage message = keepSent(destination, content, contentType, htTypeOverride, opaqueTag);
        if (cb != null) {
            cb.onMessageSent(message);
        }
    }

    /** Keeps a message handed to the engine for sending (event and history), then moves it on; the message. */
    static ChatMessage keepSent(URI destination, byte[] content, MediaType contentType, ChatMessage.Tech tech,
                                String opaqueTag) {
        String text = content != null ? new String(content, StandardCharsets.UTF_8) : "";
        EngineStandIn.event("chat-send", destination + ":" + text);
        ChatMessage message = ShadowChatMessage.make(destination, text, contentType, tech,
                opaqueTag, false, ChatMessage.State.STATE_PENDING);
        final HistoryEntryData<ChatMessage> entry = EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_CHAT,
                message.getId(), destination, message.getTimestamp(), message);
        EngineStandIn.keepHistory(entry);
        added(entry);
        if (URI.Schema.fromString(destination.getScheme()) == URI.Schema.SCHEMA_SMS) {
            ShadowJniXMSAgent.send(message);
        } else {
            moveOn(message, ChatMessage.State.STATE_SENT);
            moveOn(message, ChatMessage.State.STATE_DELIVERED);
        }
        return message;
    }

    /**
     * Plays the peer: a text message from it arrives (kept in its history, unread) and goes to the
     * subscribers, as the engine hands on a received message. The message.
     */
    public static ChatMessage receive(URI peer, String text) {
        ChatMessage message = ShadowChatMessage.make(peer, text, new MediaType("text/plain"),
                ChatMessage.Tech.TECH_IM, "", true, ChatMessage.State.STATE_RECEIVED);
        HistoryEntryData<ChatMessage> entry = EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_CHAT,
                message.getId(), peer, message.getTimestamp(), message);
        EngineStandIn.keepHistory(entry);
        added(entry);
        return message;
    }

    /** Hands a new entry to the subscribers of messages added and of history entries, on the engine's thread. */
    static void added(final HistoryEntryData<ChatMessage> entry) {
        ShadowGroupChatAPI.answer(new Runnable() {
            @Override
            public void run() {
                deliver(entry.getData(), true);
                ShadowHistoryAPI.changed(Collections.<HistoryEntry>singletonList(entry), Collections.<HistoryEntry>emptyList());
            }
        });
    }

    /** The kept message with this id moves to a state: the history keeps it and the subscribers get it. */
    static void moveOn(final ChatMessage message, final ChatMessage.State state) {
        ShadowGroupChatAPI.answer(new Runnable() {
            @Override
            public void run() {
                HistoryEntry entry = update(message.getId(), state);
                if (entry != null) {
                    deliver((ChatMessage) ((HistoryEntryData<?>) entry).getData(), false);
                    ShadowHistoryAPI.changed(Collections.<HistoryEntry>emptyList(), Collections.singletonList(entry));
                }
            }
        });
    }

    /** Replaces the kept message of this id with itself in another state; its new entry, or null. */
    private static HistoryEntry update(int id, ChatMessage.State state) {
        List<HistoryEntry> store = EngineStandIn.sHistory;
        synchronized (store) {
            for (int i = 0; i < store.size(); i++) {
                HistoryEntry entry = store.get(i);
                Object data = ((HistoryEntryData<?>) entry).getData();
                if (data instanceof ChatMessage && ((ChatMessage) data).getId() == id) {
                    HistoryEntry moved = new HistoryEntryData<ChatMessage>(entry,
                            ShadowChatMessage.withState((ChatMessage) data, state));
                    store.set(i, moved);
                    return moved;
                }
            }
        }
        return null;
    }

    private static void deliver(ChatMessage message, boolean added) {
        List<Object> subscribers = new ArrayList<>();
        synchronized (sSubscribers) {
            for (Map.Entry<Long, Object> subscriber : sSubscribers.entrySet()) {
                URI filter = sFilters.get(subscriber.getKey());
                if (sAdded.contains(subscriber.getKey()) == added
                        && (filter == null || filter.getUsername().equals(message.getPeer().getUsername()))) {
                    subscribers.add(subscriber.getValue());
                }
            }
        }
        for (Object s : subscribers) {
            if (added && s instanceof ChatAPI.EventMessageAddedCallback) {
                ((ChatAPI.EventMessageAddedCallback) s).onEventMessageAdded(message);
            } else if (added && s instanceof com.dortatra.wcl.ChatAPI.EventMessageAddedCallback) {
                ((com.dortatra.wcl.ChatAPI.EventMessageAddedCallback) s).onEventMessageAdded(message);
            }
            if (!added && s instanceof ChatAPI.EventMessageUpdatedCallback) {
                ((ChatAPI.EventMessageUpdatedCallback) s).onEventMessageUpdated(message);
            } else if (!added && s instanceof com.dortatra.wcl.ChatAPI.EventMessageUpdatedCallback) {
                ((com.dortatra.wcl.ChatAPI.EventMessageUpdatedCallback) s).onEventMessageUpdated(message);
            }
        }
    }

    /** A received message is displayed: it is no longer unread. */
    static void displayed(int id) {
        List<HistoryEntry> store = EngineStandIn.sHistory;
        synchronized (store) {
            for (HistoryEntry entry : store) {
                Object data = ((HistoryEntryData<?>) entry).getData();
                if (data instanceof ChatMessage && ((ChatMessage) data).getId() == id
                        && ((ChatMessage) data).getIncoming() && !((ChatMessage) data).getDisplayed()) {
                    moveOn((ChatMessage) data, ChatMessage.State.STATE_DISPLAYED);
                }
            }
        }
    }

    /** The peer's outgoing messages that are not yet delivered, answered on the engine's thread. */
    static void undelivered(final URI peer, final Object callback) {
        ShadowGroupChatAPI.answer(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> messages = new ArrayList<>();
                for (HistoryEntry entry : EngineStandIn.history(peer)) {
                    Object data = ((HistoryEntryData<?>) entry).getData();
                    if (data instanceof ChatMessage && !((ChatMessage) data).getIncoming()
                            && ((ChatMessage) data).getState().ordinal() < ChatMessage.State.STATE_FAILED.ordinal()) {
                        messages.add((ChatMessage) data);
                    }
                }
                if (callback instanceof ChatAPI.UndeliveredMessagesLoadedCallback) {
                    ((ChatAPI.UndeliveredMessagesLoadedCallback) callback).onUndeliveredMessagesLoaded(messages);
                } else {
                    ((com.dortatra.wcl.ChatAPI.UndeliveredMessagesLoadedCallback) callback).onUndeliveredMessagesLoaded(messages);
                }
            }
        });
    }

    static long subscribe(Object callback, URI peer, boolean added) {
        long handle = EngineStandIn.newPeer();
        synchronized (sSubscribers) {
            sSubscribers.put(handle, callback);
            if (added) {
                sAdded.add(handle);
            }
            if (peer != null) {
                sFilters.put(handle, peer);
            }
        }
        return handle;
    }

    static void unsubscribe(long handle) {
        synchronized (sSubscribers) {
            sSubscribers.remove(handle);
            sFilters.remove(handle);
            sAdded.remove(handle);
        }
    }

    @Implementation
    protected void setMessageDisplayed(int messageId) {
        displayed(messageId);
    }

    @Implementation
    protected void loadUndeliveredMessages(ChatAPI.UndeliveredMessagesLoadedCallback cb, URI destination) {
        undelivered(destination, cb);
    }

    @Implementation
    protected long jniSubscribeEventMessageAdded(ChatAPI.EventMessageAddedCallback callback) {
        return subscribe(callback, null, true);
    }

    @Implementation
    protected long jniSubscribeEventMessageUpdated(ChatAPI.EventMessageUpdatedCallback callback) {
        return subscribe(callback, null, false);
    }

    @Implementation
    protected long jniSubscribeFilteredEventMessageAdded(ChatAPI.EventMessageAddedCallback callback, URI uri) {
        return subscribe(callback, uri, true);
    }

    @Implementation
    protected long jniSubscribeFilteredEventMessageUpdated(ChatAPI.EventMessageUpdatedCallback callback, URI uri) {
        return subscribe(callback, uri, false);
    }

    @Implementation
    protected void jniUnsubscribeEventMessageAdded(long handle) {
        unsubscribe(handle);
    }

    @Implementation
    protected void jniUnsubscribeEventMessageUpdated(long handle) {
        unsubscribe(handle);
    }

    @Implementation
    protected void jniUnsubscribeFilteredEventMessageAdded(long handle) {
        unsubscribe(handle);
    }

    @Implementation
    protected void jniUnsubscribeFilteredEventMessageUpdated(long handle) {
        unsubscribe(handle);
    }
}
