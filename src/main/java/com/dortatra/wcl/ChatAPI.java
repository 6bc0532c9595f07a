/*
 * Exposes chat operations implemented in native code: sending, resending and marking messages
 * displayed, typing notices, leaving a chat and loading undelivered messages. It also manages
 * event subscriptions for chat state, self typing, user typing, message added and message updated.
 * Each public subscribe method hands the callback to a private native method and stores the long
 * handle it returns in a static collection keyed by that callback. The matching unsubscribe takes
 * the handle out and passes it back to native code, so a handle is released only through the same
 * callback object used to subscribe. Every collection is also the lock for its own subscribe and
 * unsubscribe pair.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;

/**
 * All members are static and no instance state exists, so callers use the class directly.
 */
@SuppressWarnings("unused")
public class ChatAPI {

    /**
     * The three-argument sendMessage overload passes null for this callback, so callers of that
     * overload get no per-send notification.
     */
    public interface SendMessageCallback {
        void onMessageSent(ChatMessage msg);
    }

    public interface EventChatStateChangedCallback {
        void onEventChatStateChanged(URI chat, ChatDefinitions.ChatState state);
    }

    /**
     * The flag tells whether the local user's typing is visible to others;
     * EventUserIsTypingCallback carries the mirror flag for other users' typing as seen locally.
     */
    public interface EventSelfIsTypingCallback {
        void onEventSelfIsTyping(URI chat, boolean isVisibleToOthers);
    }

    public interface EventUserIsTypingCallback {
        void onEventUserIsTyping(URI chat, boolean isVisibleToSelf);
    }

    public interface EventMessageAddedCallback {
        void onEventMessageAdded(ChatMessage msg);
    }

    public interface EventMessageUpdatedCallback {
        void onEventMessageUpdated(ChatMessage msg);
    }

    /**
     * Passed to the native loader together with the chat URI; it receives the results as a List of
     * ChatMessage.
     */
    public interface UndeliveredMessagesLoadedCallback {
        void onUndeliveredMessagesLoaded(List<ChatMessage> undeliveredMessages);
    }

    /* Load Undelivered Messages */
    public static native void loadUndeliveredMessages(UndeliveredMessagesLoadedCallback callback, URI chat);

    /* Chat Destination */
    public static native void leaveChat(URI chat);
    /**
     * The boolean is forwarded unchanged, so the caller must send false explicitly to end a typing
     * notice.
     */
    public static native void sendIsTyping(URI chat, boolean isTyping);

    /* ChatMessage */
    public static native void resendMessage(int id, ChatMessage.Tech tech);
    /**
     * Defaults the tech to TECH_NONE, so resendMessage(7) calls the native overload as
     * resendMessage(7, TECH_NONE).
     */
    public static void resendMessage(int id) {
        resendMessage(id, ChatMessage.Tech.TECH_NONE);
    }
    public static native void sendMessage(SendMessageCallback callback, URI to, byte[] payload, MediaType mediaType, ChatMessage.Tech tech);
    /**
     * Defaults the tech to TECH_NONE; with the overload below, sendMessage(to, p, m) becomes the
     * native sendMessage(null, to, p, m, TECH_NONE).
     */
    public static void sendMessage(SendMessageCallback callback, URI to, byte[] payload, MediaType mediaType) {
        sendMessage(callback, to, payload, mediaType, ChatMessage.Tech.TECH_NONE);
    }
    /**
     * Same as the four-argument overload without a callback.
     */
    public static void sendMessage(URI to, byte[] payload, MediaType mediaType) {
        sendMessage(null, to, payload, mediaType);
    }
    /**
     * Takes the same int message id that resendMessage uses.
     */
    public static native void setMessageDisplayed(int id);

    /* Chat Events */

    private static HashMap<EventChatStateChangedCallback, Long> eventChatStateChangedSubscriptions = new HashMap<>();
    /**
     * Maps each subscribed callback to the native handle from its jniSubscribe call; that handle
     * is the only way to unsubscribe natively, so losing the entry leaves the native registration
     * in place.
     */
    private static HashMap<EventSelfIsTypingCallback, Long> eventSelfIsTypingSubscriptions = new HashMap<>();
    private static HashMap<EventUserIsTypingCallback, Long> eventUserIsTypingSubscriptions = new HashMap<>();
    private static HashMap<EventMessageAddedCallback, Long> eventMessageAddedSubscriptions = new HashMap<>();
    private static HashMap<EventMessageUpdatedCallback, Long> eventMessageUpdatedSubscriptions = new HashMap<>();
    /**
     * Holds handles keyed by callback and URI together, so one callback can own several handles,
     * one for each URI it was subscribed with; remove by callback returns all of them as a list.
     */
    private static FilteredEventCallbackCollection<EventChatStateChangedCallback, URI, Void> filteredEventChatStateChangedSubscriptions = new FilteredEventCallbackCollection<>();
    private static FilteredEventCallbackCollection<EventSelfIsTypingCallback, URI, Void> filteredEventSelfIsTypingSubscriptions = new FilteredEventCallbackCollection<>();
    private static FilteredEventCallbackCollection<EventUserIsTypingCallback, URI, Void> filteredEventUserIsTypingSubscriptions = new FilteredEventCallbackCollection<>();
    private static FilteredEventCallbackCollection<EventMessageAddedCallback, URI, Void> filteredEventMessageAddedSubscriptions = new FilteredEventCallbackCollection<>();
    private static FilteredEventCallbackCollection<EventMessageUpdatedCallback, URI, Void> filteredEventMessageUpdatedSubscriptions = new FilteredEventCallbackCollection<>();

    /*  Chat State Changed */
    public static void subscribeEventChatStateChanged(EventChatStateChangedCallback callback) {
        // The lock makes the check and the put one step; without it two threads could both miss
        // the key and register natively twice, keeping only one handle. The native subscribe runs
        // while the lock is held.
        synchronized (eventChatStateChangedSubscriptions) {
            // Subscribing an already registered callback does nothing, so a callback is registered
            // natively at most once here. Matching uses the callback's equals and hashCode.
            if (!eventChatStateChangedSubscriptions.containsKey(callback)) {
                eventChatStateChangedSubscriptions.put(callback, jniSubscribeEventChatStateChanged(callback));
            }
        }
    }
    public static void unsubscribeEventChatStateChanged(EventChatStateChangedCallback callback) {
        synchronized(eventChatStateChangedSubscriptions) {
            // remove yields null for a callback that was never subscribed or was already removed;
            // the null check then skips the native call, so repeated unsubscribes do nothing.
            Long ref = eventChatStateChangedSubscriptions.remove(callback);
            if (ref != null) {
                jniUnsubscribeEventChatStateChanged(ref);
            }
        }
    }
    /**
     * Returns the handle stored in the map; the unsubscribe method below accepts only that value.
     */
    private static native long jniSubscribeEventChatStateChanged(EventChatStateChangedCallback callback);
    private static native void jniUnsubscribeEventChatStateChanged(long eventChatStateChangedCallback);

    /* Self Is Typing */
    public static void subscribeEventSelfIsTyping(EventSelfIsTypingCallback callback) {
        // Same lock, duplicate check and handle storage as the chat-state subscription above.
        synchronized (eventSelfIsTypingSubscriptions) {
            if (!eventSelfIsTypingSubscriptions.containsKey(callback)) {
                eventSelfIsTypingSubscriptions.put(callback, jniSubscribeEventSelfIsTyping(callback));
            }
        }
    }
    /**
     * Removes the entry before calling native code, so a second call finds nothing and makes no
     * native call.
     */
    public static void unsubscribeEventSelfIsTyping(EventSelfIsTypingCallback callback) {
        synchronized (eventSelfIsTypingSubscriptions) {
            Long ref = eventSelfIsTypingSubscriptions.remove(callback);
            if (ref != null) {
                jniUnsubscribeEventSelfIsTyping(ref);
            }
        }
    }
    private static native long jniSubscribeEventSelfIsTyping(EventSelfIsTypingCallback callback);
    private static native void jniUnsubscribeEventSelfIsTyping(long eventSelfIsTypingCallback);

    /* User Is Typing */
    public static void subscribeEventUserIsTyping(EventUserIsTypingCallback callback) {
        // Same pattern as the other unfiltered subscriptions, with its own map and lock.
        synchronized (eventUserIsTypingSubscriptions) {
            if (!eventUserIsTypingSubscriptions.containsKey(callback)) {
                eventUserIsTypingSubscriptions.put(callback, jniSubscribeEventUserIsTyping(callback));
            }
        }
    }
    public static void unsubscribeEventUserIsTyping(EventUserIsTypingCallback callback) {
        synchronized (eventUserIsTypingSubscriptions) {
            Long ref = eventUserIsTypingSubscriptions.remove(callback);
            if (ref != null) {
                jniUnsubscribeEventUserIsTyping(ref);
            }
        }
    }
    private static native long jniSubscribeEventUserIsTyping(EventUserIsTypingCallback callback);
    private static native void jniUnsubscribeEventUserIsTyping(long eventUserIsTypingCallback);

    /* Filtered Chat State Changed */
    public static void subscribeFilteredEventChatStateChanged(EventChatStateChangedCallback callback, URI chat) {
        // The duplicate check covers the callback and URI pair, so the same callback with chat A
        // and then chat B gets two native registrations, while repeating chat A adds none.
        synchronized (filteredEventChatStateChangedSubscriptions) {
            if (!filteredEventChatStateChangedSubscriptions.contains(callback, chat)) {
                filteredEventChatStateChangedSubscriptions.put(callback, chat, jniSubscribeFilteredEventChatStateChanged(callback, chat));
            }
        }
    }
    /**
     * Removal is by callback only, so every URI filter for it is dropped at once: after
     * subscribing with chats A and B, this makes two native unsubscribe calls. There is no way
     * here to drop a single URI.
     */
    public static void unsubscribeFilteredEventChatStateChanged(EventChatStateChangedCallback callback) {
        synchronized (filteredEventChatStateChangedSubscriptions) {
            List<Long> refs = filteredEventChatStateChangedSubscriptions.remove(callback);
            for (Long ref : refs) {
                jniUnsubscribeFilteredEventChatStateChanged(ref);
            }
        }
    }
    private static native long jniSubscribeFilteredEventChatStateChanged(EventChatStateChangedCallback callback, URI chat);
    private static native void jniUnsubscribeFilteredEventChatStateChanged(long filteredEventChatStateChangedCallback);

    /* Filtered Self Is Typing */
    public static void subscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback callback, URI chat) {
        // Same pair-based duplicate check as the filtered chat-state subscription.
        synchronized (filteredEventSelfIsTypingSubscriptions) {
            if (!filteredEventSelfIsTypingSubscriptions.contains(callback, chat)) {
                filteredEventSelfIsTypingSubscriptions.put(callback, chat, jniSubscribeFilteredEventSelfIsTyping(callback, chat));
            }
        }
    }
    /**
     * Releases every handle the callback holds, whatever chats they were subscribed with.
     */
    public static void unsubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback callback) {
        synchronized (filteredEventSelfIsTypingSubscriptions) {
            List<Long> refs = filteredEventSelfIsTypingSubscriptions.remove(callback);
            for (Long ref : refs) {
                jniUnsubscribeFilteredEventSelfIsTyping(ref);
            }
        }
    }
    private static native long jniSubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback callback, URI chat);
    private static native void jniUnsubscribeFilteredEventSelfIsTyping(long filteredEventSelfIsTypingCallback);

    /* Filtered User Is Typing */
    public static void subscribeFilteredEventUserIsTyping(EventUserIsTypingCallback callback, URI user) {
        // The URI is used as the filter key and passed to native code exactly as given.
        synchronized (filteredEventUserIsTypingSubscriptions) {
            if (!filteredEventUserIsTypingSubscriptions.contains(callback, user)) {
                filteredEventUserIsTypingSubscriptions.put(callback, user, jniSubscribeFilteredEventUserIsTyping(callback, user));
            }
        }
    }
    /**
     * Drops all URI filters for the callback, one native unsubscribe call per stored handle.
     */
    public static void unsubscribeFilteredEventUserIsTyping(EventUserIsTypingCallback callback) {
        synchronized (filteredEventUserIsTypingSubscriptions) {
            List<Long> refs = filteredEventUserIsTypingSubscriptions.remove(callback);
            for (Long ref : refs) {
                jniUnsubscribeFilteredEventUserIsTyping(ref);
            }
        }
    }
    private static native long jniSubscribeFilteredEventUserIsTyping(EventUserIsTypingCallback callback, URI user);
    private static native void jniUnsubscribeFilteredEventUserIsTyping(long filteredEventUserIsTypingCallback);

    /* Message Added */
    public static void subscribeEventMessageAdded(EventMessageAddedCallback callback) {
        // The lock also covers the native subscribe, so concurrent subscribes for message-added
        // events run one after another.
        synchronized (eventMessageAddedSubscriptions) {
            if (!eventMessageAddedSubscriptions.containsKey(callback)) {
                eventMessageAddedSubscriptions.put(callback, jniSubscribeEventMessageAdded(callback));
            }
        }
    }
    /**
     * A callback registered only through the filtered variant is not in this map, so this call
     * does not touch its filtered handles.
     */
    public static void unsubscribeEventMessageAdded(EventMessageAddedCallback callback) {
        synchronized (eventMessageAddedSubscriptions) {
            Long ref = eventMessageAddedSubscriptions.remove(callback);
            if (ref != null) {
                jniUnsubscribeEventMessageAdded(ref);
            }
        }
    }
    private static native long jniSubscribeEventMessageAdded(EventMessageAddedCallback callback);
    private static native void jniUnsubscribeEventMessageAdded(long eventMessageAddedCallback);

    /* Message Updated */
    public static void subscribeEventMessageUpdated(EventMessageUpdatedCallback callback) {
        // Same pattern as message-added, with separate storage; one object implementing both
        // interfaces must be subscribed and unsubscribed for each event separately.
        synchronized (eventMessageUpdatedSubscriptions) {
            if (!eventMessageUpdatedSubscriptions.containsKey(callback)) {
                eventMessageUpdatedSubscriptions.put(callback, jniSubscribeEventMessageUpdated(callback));
            }
        }
    }
    /**
     * Missing callbacks give null from remove and cause no native call.
     */
    public static void unsubscribeEventMessageUpdated(EventMessageUpdatedCallback callback) {
        synchronized (eventMessageUpdatedSubscriptions) {
            Long ref = eventMessageUpdatedSubscriptions.remove(callback);
            if (ref != null) {
                jniUnsubscribeEventMessageUpdated(ref);
            }
        }
    }
    private static native long jniSubscribeEventMessageUpdated(EventMessageUpdatedCallback callback);
    private static native void jniUnsubscribeEventMessageUpdated(long eventMessageUpdatedCallback);

    /* Filtered Message Added */
    public static void subscribeFilteredEventMessageAdded(EventMessageAddedCallback callback, URI chat) {
        // Filtered and unfiltered message-added subscriptions are stored apart, so one callback
        // can hold both kinds at once.
        synchronized (filteredEventMessageAddedSubscriptions) {
            if (!filteredEventMessageAddedSubscriptions.contains(callback, chat)) {
                filteredEventMessageAddedSubscriptions.put(callback, chat, jniSubscribeFilteredEventMessageAdded(callback, chat));
            }
        }
    }
    /**
     * Only filtered handles are released; an unfiltered registration of the same callback stays
     * active.
     */
    public static void unsubscribeFilteredEventMessageAdded(EventMessageAddedCallback callback) {
        synchronized (filteredEventMessageAddedSubscriptions) {
            List<Long> refs = filteredEventMessageAddedSubscriptions.remove(callback);
            for (Long ref : refs) {
                jniUnsubscribeFilteredEventMessageAdded(ref);
            }
        }
    }
    private static native long jniSubscribeFilteredEventMessageAdded(EventMessageAddedCallback callback, URI chat);
    private static native void jniUnsubscribeFilteredEventMessageAdded(long filteredEventMessageAddedCallback);

    /* Filtered Message Updated */
    public static void subscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback callback, URI chat) {
        // Registers at most once for each callback and chat pair.
        synchronized (filteredEventMessageUpdatedSubscriptions) {
            if (!filteredEventMessageUpdatedSubscriptions.contains(callback, chat)) {
                filteredEventMessageUpdatedSubscriptions.put(callback, chat, jniSubscribeFilteredEventMessageUpdated(callback, chat));
            }
        }
    }
    /**
     * Each handle returned for the callback goes back to native code, one call per chat it was
     * subscribed with.
     */
    public static void unsubscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback callback) {
        synchronized (filteredEventMessageUpdatedSubscriptions) {
            List<Long> refs = filteredEventMessageUpdatedSubscriptions.remove(callback);
            for (Long ref : refs) {
                jniUnsubscribeFilteredEventMessageUpdated(ref);
            }
        }
    }
    /**
     * The returned handle is stored with both the callback and the chat, which lets the contains
     * check above find it.
     */
    private static native long jniSubscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback callback, URI chat);
    private static native void jniUnsubscribeFilteredEventMessageUpdated(long filteredEventMessageUpdated);

    public static native void ignoreWarning(URI chat);
}
