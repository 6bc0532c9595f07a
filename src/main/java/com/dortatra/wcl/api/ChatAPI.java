package com.dortatra.wcl.api;

import com.dortatra.wcl.ChatDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/****************************************************************************
 * This class is part of the Chat API subset of API methods
 * from the Communications Library.
 *
 * Event subscriptions are tracked per callback so that the native handles
 * can be released when the callback is unsubscribed.
 ****************************************************************************/

public class ChatAPI {

    /**
     * Set once by the constructor and never reassigned in this class.
     */
    private COMLib m_comlib;

    /**
     * Package-private, so only code in com.dortatra.wcl.api creates instances, passing in the owning
     * library object.
     */
    ChatAPI(COMLib comlib) {

        m_comlib = comlib;
    }

    public interface ChatLeaveCallback {
        void onChatLeft(boolean isSuccessful);
    }

    /**
     * sendMessage reports through this when the message is added to the queue, so it does not by
     * itself mean the remote side received it.
     */
    public interface SendMessageCallback {
        void onMessageSent(ChatMessage message);
    }

    public interface UndeliveredMessagesLoadedCallback {
        void onUndeliveredMessagesLoaded(List<ChatMessage> messages);
    }

    public interface RevokeMessageCallback {
        void onMessageRevoked(boolean isSuccessful);
    }

    /**
     * This method is used to leave a chat with remote user  
     * @param cb A callback will be invoked if the operation is completed.
     * @param uri A unique resource identifier to identify a remote user.
     */
    public native void leaveChat(ChatLeaveCallback cb, URI uri);

    /**
     * This method is used to send a message to remote user  
     * @param cb A callback will be invoked when a message is added(queued)
     * @param destination The unique destination which the message will be sent to
     * @param content The content of the message
     * @param contentType The content type of the message
     * @param htTypeOverride Define the preferred high tech to be set on the message
     * @param opaqueTag  define the opaque tag of the message
     * @param defer  defer the message or not
      */
    public native void sendMessage(
            SendMessageCallback cb,
            URI destination,
            byte[] content,
            MediaType contentType,
            ChatMessage.Tech htTypeOverride,
            String opaqueTag,
            boolean defer);

    /**
     * Shortest form: it passes no tech preference (TECH_NONE) and an empty opaque tag, and through
     * the six-argument overload the message is sent with defer set to false.
     */
    public void sendMessage(
            SendMessageCallback cb,
            URI destination,
            byte[] content,
            MediaType contentType) {
        // Goes through the six-argument overload rather than straight to the native method, so the
        // defer default is set in only one place.
        sendMessage(cb,destination,content,
                contentType,
                ChatMessage.Tech.TECH_NONE,
                "");
    }

    /**
     * Same as the four-argument form but with a caller-chosen tech; the opaque tag is still empty.
     */
    public void sendMessage(
            SendMessageCallback cb,
            URI destination,
            byte[] content,
            MediaType contentType,
            ChatMessage.Tech htTypeOverride) {
        sendMessage(cb,
                destination,
                content,
                contentType,
                htTypeOverride,
                "");
    }

    /**
     * The only overload that fixes defer before reaching the native method.
     */
    public void sendMessage(
            SendMessageCallback cb,
            URI destination,
            byte[] content,
            MediaType contentType,
            ChatMessage.Tech htTypeOverride,
            String opaqueTag) {
        // defer is always false here. Callers that want deferral must call the seven-argument
        // native method or deferMessage.
        sendMessage(cb,
                destination,
                content,
                contentType,
                htTypeOverride,
                opaqueTag,
                false);
    }

    /**
     * This method is used to defer a message to be sent
     * @param cb A callback will be invoked if the deferred message is created (pending)
     * @param destination The unique destination which the message will be sent to
     * @param content The content of the message
     * @param deferedTimestamp The timestamp of the message to be sent
     * @param contentType The content type of the message
     * @param opaqueTag The opaque tag info of the message
     */
    public native void deferMessage(
            SendMessageCallback cb,
            URI destination, byte[] content,
            Date deferedTimestamp,
            MediaType contentType,
            String opaqueTag);

    /**
     * Convenience form that sends as plain text with an empty opaque tag.
     */
    public void deferMessage(
            SendMessageCallback cb,
            URI destination, byte[] content,
            Date deferredTimestamp) {
        // A new MediaType is built on every call.
        deferMessage(cb, destination,content,deferredTimestamp,new MediaType("text/plain"),"");
    }


    /**
     *  This is methos is used to update a message as displayed
     * @param messageId The messageID is different from the MessageID of the ChatMessage. It's Id received from event onMessageAdded.
    */

    public native void setMessageDisplayed(int messageId) ;

    /**
     * This method is used to resend a message to remote user
     * @param messageId   the messageID of the message
     * @param htTypeOverride  define the preferred high tech to be set on the message
      */
    public native void resendMessage(int messageId, ChatMessage.Tech htTypeOverride);

    /**
     * Uses TECH_NONE, the same default the shorter sendMessage overloads pass.
     */
    public void resendMessage(int messageId) {
        resendMessage(messageId,ChatMessage.Tech.TECH_NONE);
    }

    /**
     * This method is used to revoke a message
     * @param messageId the messageID of the message
     */
    public native void revokeMessage(RevokeMessageCallback cb, int messageId);



    /**
     * This method is used to load undelivered messages from ChatDB
     * @param cb A callback will be invoked if loaded messages are retrieved
     * @param destination the unique resource identifier to identify a remote user
     */
    public native void loadUndeliveredMessages(UndeliveredMessagesLoadedCallback cb, URI destination);

    /**
     * This method is used to send iSTyping command to remote user  
     * @param destination A URI of the remote user
     * @param isTyping  to indicate the operation of current user (typing or not)
     */
    public native void sendIsTyping(URI destination, boolean isTyping);

    /**
     * This method is used to ignore a warning event
     * @param uri A unique resource identifier to identify a remote user
     */
    public native void ignoreWarning(URI uri);

    /**
     * This method is used to get last information about a remote user is typing or not
     * @param uri A unique resource identifier to identify a remote user
     */
    public native boolean getRemoteUserIsTyping(URI uri);

    // **** EventListeners
    /**
     * Interface for chat state changed listeners.
     */
    public interface EventChatStateChangedCallback {
        void onEventChatStateChanged(URI uri, ChatDefinitions.ChatState chatState);
    }
    /**
     * Interface for self is typing listeners.
     */
    public interface EventSelfIsTypingCallback {
        void onEventSelfIsTyping(URI uri, boolean isTyping);
    }
    /**
     * Interface for user is typing listeners.
     */
    public interface EventUserIsTypingCallback {
        void onEventUserIsTyping(URI uri, boolean isTyping);
    }
    /**
     * Interface for message added listeners.
     */
    public interface EventMessageAddedCallback {
        void onEventMessageAdded(ChatMessage msg);
    }
    /**
     * Interface for message updated listeners.
     */
    public interface EventMessageUpdatedCallback {
        void onEventMessageUpdated(ChatMessage msg);
    }
    // Chat state changed
    public void subscribeEventChatStateChanged(EventChatStateChangedCallback cb){
        // The lock covers both the lookup and the native subscribe. Two threads passing the same
        // callback therefore cannot both create a native subscription.
        synchronized (eventChatStateChangedSubscriptions)
        {
            // Subscribing a callback that is already registered does nothing. No second native
            // handle is created, and a single unsubscribe then removes it.
            if (eventChatStateChangedSubscriptions.containsKey(cb) == false)
            {
                // The handle is stored only after the native call returns. If that call throws,
                // nothing is recorded and a later subscribe will try again.
                eventChatStateChangedSubscriptions.put(cb,jniSubscribeEventChatStateChanged(cb));
            }
        }
    };
    // Self is typing
    public void subscribeEventSelfIsTyping(EventSelfIsTypingCallback cb){
        // Same per-callback rule as the chat state subscription. Each event type has its own map
        // and lock, so one callback object can be registered for several event types
        // independently.
        synchronized (eventSelfIsTypingSubscriptions)
        {
            if (eventSelfIsTypingSubscriptions.containsKey(cb) == false)
            {
                eventSelfIsTypingSubscriptions.put(cb,jniSubscribeEventSelfIsTyping(cb));
            }
        }
    };
    // User is typing
    public void subscribeEventUserIsTyping(EventUserIsTypingCallback cb){
        synchronized (eventUserIsTypingSubscriptions)
        {
            if (eventUserIsTypingSubscriptions.containsKey(cb) == false)
            {
                eventUserIsTypingSubscriptions.put(cb,jniSubscribeEventUserIsTyping(cb));
            }
        }
    };
    // Message is added
    public void subscribeEventMessageAdded(EventMessageAddedCallback cb){
        synchronized (eventMessageAddedSubscriptions)
        {
            if (eventMessageAddedSubscriptions.containsKey(cb) == false)
            {
                eventMessageAddedSubscriptions.put(cb,jniSubscribeEventMessageAdded(cb));
            }
        }
    }
    // Message is updated
    public void subscribeEventMessageUpdated(EventMessageUpdatedCallback cb){
        synchronized (eventMessageUpdatedSubscriptions)
        {
            if (eventMessageUpdatedSubscriptions.containsKey(cb) == false)
            {
                eventMessageUpdatedSubscriptions.put(cb,jniSubscribeEventMessageUpdated(cb));
            }
        }
    }
    // Chat state changed with URI filter
    public void subscribeFilteredEventChatStateChanged(EventChatStateChangedCallback cb,
                                                       URI filter){
        // Same locking as the unfiltered form, held on this event type's filtered collection.
        synchronized (filteredEventChatStateChangedSubscriptions)
        {
            // The duplicate check is on the callback and filter together. The same callback with a
            // different URI gets its own native subscription.
            if (filteredEventChatStateChangedSubscriptions.contains(cb,filter) == false)
            {
                // Each callback and filter pair keeps its own handle, so unsubscribe can release
                // every filter the callback registered.
                filteredEventChatStateChangedSubscriptions.put(cb,filter,
                        jniSubscribeFilteredEventChatStateChanged(cb,filter));
            }
        }
    }
    // Self is typing with URI filter
    public void subscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback cb,
                                                   URI filter){
        synchronized (filteredEventSelfIsTypingSubscriptions)
        {
            if (filteredEventSelfIsTypingSubscriptions.contains(cb,filter) == false)
            {
                filteredEventSelfIsTypingSubscriptions.put(cb,filter,
                        jniSubscribeFilteredEventSelfIsTyping(cb,filter));
            }
        }
    }
    // User is typing with URI filter
    public void subscribeFilteredEventUserIsTyping(EventUserIsTypingCallback cb,
                                                   URI filter){
        synchronized (filteredEventUserIsTypingSubscriptions)
        {
            if (filteredEventUserIsTypingSubscriptions.contains(cb,filter) == false)
            {
                filteredEventUserIsTypingSubscriptions.put(cb,filter,
                        jniSubscribeFilteredEventUserIsTyping(cb,filter));
            }
        }
    }
    // Message is added with URI filter
    public void subscribeFilteredEventMessageAdded(EventMessageAddedCallback cb,
                                                   URI filter){
        synchronized (filteredEventMessageAddedSubscriptions)
        {
            if (filteredEventMessageAddedSubscriptions.contains(cb,filter) == false)
            {
                filteredEventMessageAddedSubscriptions.put(cb,filter,
                        jniSubscribeFilteredEventMessageAdded(cb,filter));
            }
        }
    }
    // Message is updated with URI filter
    public void subscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback cb,
                                                     URI filter){
        synchronized (filteredEventMessageUpdatedSubscriptions)
        {
            if (filteredEventMessageUpdatedSubscriptions.contains(cb,filter) == false)
            {
                filteredEventMessageUpdatedSubscriptions.put(cb,filter,
                        jniSubscribeFilteredEventMessageUpdated(cb,filter));
            }
        }
    }


    // Chat state changed
    public void unsubscribeEventChatStateChanged(EventChatStateChangedCallback cb) {
        synchronized (eventChatStateChangedSubscriptions)
        {
            // remove both takes the handle out and shows whether the callback was subscribed. Null
            // means it was never subscribed or was already removed.
            Long handle = eventChatStateChangedSubscriptions.remove(cb);
            // Unsubscribing an unknown or already removed callback makes no native call, so a
            // handle is never released twice.
            if (handle != null)
            {
                jniUnsubscribeEventChatStateChanged(handle);
            }
        }
    };
    // Self is typing
    public void unsubscribeEventSelfIsTyping(EventSelfIsTypingCallback cb) {
        synchronized (eventSelfIsTypingSubscriptions)
        {
            Long handle = eventSelfIsTypingSubscriptions.remove(cb);
            if (handle != null)
            {
                jniUnsubscribeEventSelfIsTyping(handle);
            }
        }
    };
    // User is typing
    public void unsubscribeEventUserIsTyping(EventUserIsTypingCallback cb) {
        synchronized (eventUserIsTypingSubscriptions)
        {
            Long handle = eventUserIsTypingSubscriptions.remove(cb);
            if (handle != null)
            {
                jniUnsubscribeEventUserIsTyping(handle);
            }
        }
    };
    // Message is added
    public void unsubscribeEventMessageAdded(EventMessageAddedCallback cb) {
        synchronized (eventMessageAddedSubscriptions)
        {
            Long handle = eventMessageAddedSubscriptions.remove(cb);
            if (handle != null)
            {
                jniUnsubscribeEventMessageAdded(handle);
            }
        }
    }
    // Message is updated
    public void unsubscribeEventMessageUpdated(EventMessageUpdatedCallback cb) {
        synchronized (eventMessageUpdatedSubscriptions)
        {
            Long handle = eventMessageUpdatedSubscriptions.remove(cb);
            if (handle != null)
            {
                jniUnsubscribeEventMessageUpdated(handle);
            }
        }
    }
    // Chat state changed
    public void unsubscribeFilteredEventChatStateChanged(EventChatStateChangedCallback cb) {
        synchronized (filteredEventChatStateChangedSubscriptions)
        {
            // Removes every filter this callback was registered with. There is no way here to drop
            // one filter while keeping the others.
            List<Long> handleList = filteredEventChatStateChangedSubscriptions.remove(cb);
            // One native release per stored handle, all made while the collection lock is held.
            for (Long handle : handleList) {
                jniUnsubscribeFilteredEventChatStateChanged(handle);
            }
        }
    };
    // Self is typing - unsubscribe using a callback
    public void unsubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback cb) {
        synchronized (filteredEventSelfIsTypingSubscriptions)
        {
            List<Long> handleList = filteredEventSelfIsTypingSubscriptions.remove(cb);
            for (Long handle : handleList) {
                jniUnsubscribeFilteredEventSelfIsTyping(handle);
            }
        }
    };
    // User is typing - unsubscribe using a callback
    public void unsubscribeFilteredEventUserIsTyping(EventUserIsTypingCallback cb) {
        synchronized (filteredEventUserIsTypingSubscriptions)
        {
            List<Long> handleList = filteredEventUserIsTypingSubscriptions.remove(cb);
            for (Long handle : handleList) {
                jniUnsubscribeFilteredEventUserIsTyping(handle);
            }
        }
    };
    // Message is added
    public void unsubscribeFilteredEventMessageAdded(EventMessageAddedCallback cb) {
        synchronized (filteredEventMessageAddedSubscriptions)
        {
            List<Long> handleList = filteredEventMessageAddedSubscriptions.remove(cb);
            for (Long handle : handleList) {
                jniUnsubscribeFilteredEventMessageAdded(handle);
            }
        }
    }
    // Message is updated
    public void unsubscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback cb) {
        synchronized (filteredEventMessageUpdatedSubscriptions)
        {
            List<Long> handleList = filteredEventMessageUpdatedSubscriptions.remove(cb);
            for (Long handle : handleList) {
                jniUnsubscribeFilteredEventMessageUpdated(handle);
            }
        }
    }





    /**
     * Each map links a callback to the native handle returned when it was subscribed. Lookup uses
     * the callback's equals and hashCode, so two callbacks that compare equal share one
     * subscription. Each map is also the lock for its own check-then-put and remove, so these
     * fields must not be replaced once the object is built.
     */
    private HashMap<EventChatStateChangedCallback,Long> eventChatStateChangedSubscriptions = new HashMap<>();
    private HashMap<EventSelfIsTypingCallback,Long> eventSelfIsTypingSubscriptions = new HashMap<>();
    private HashMap<EventUserIsTypingCallback,Long> eventUserIsTypingSubscriptions = new HashMap<>();
    private HashMap<EventMessageAddedCallback,Long> eventMessageAddedSubscriptions = new HashMap<>();
    private HashMap<EventMessageUpdatedCallback,Long> eventMessageUpdatedSubscriptions = new HashMap<>();

    /**
     * Filtered subscriptions keep one handle per callback and URI filter pair, so one callback can
     * hold several native subscriptions at once. Each collection also serves as the lock for its
     * own updates and must not be replaced.
     */
    private FilteredEventCallbackCollection<EventChatStateChangedCallback,
            URI,
            Void> filteredEventChatStateChangedSubscriptions =
            new FilteredEventCallbackCollection<>();
    private FilteredEventCallbackCollection<EventSelfIsTypingCallback,
            URI,
            Void> filteredEventSelfIsTypingSubscriptions =
            new FilteredEventCallbackCollection<>();
    private FilteredEventCallbackCollection<EventUserIsTypingCallback,
            URI,
            Void> filteredEventUserIsTypingSubscriptions =
            new FilteredEventCallbackCollection<>();
    private FilteredEventCallbackCollection<EventMessageAddedCallback,
            URI,
            Void> filteredEventMessageAddedSubscriptions =
            new FilteredEventCallbackCollection<>();
    private FilteredEventCallbackCollection<EventMessageUpdatedCallback,
            URI,
            Void> filteredEventMessageUpdatedSubscriptions =
            new FilteredEventCallbackCollection<>();
    
    
    // Normal unfiltered
    private native long jniSubscribeEventChatStateChanged(EventChatStateChangedCallback callback);
    /**
     * Each native subscribe returns a handle that is stored above and later passed only to the
     * unsubscribe method of the same event type and kind, filtered or unfiltered.
     */
    private native long jniSubscribeEventSelfIsTyping(EventSelfIsTypingCallback callback);
    private native long jniSubscribeEventUserIsTyping(EventUserIsTypingCallback callback);
    private native long jniSubscribeEventMessageAdded(EventMessageAddedCallback callback);
    private native long jniSubscribeEventMessageUpdated(EventMessageUpdatedCallback callback);
    // Filtered
    private native long jniSubscribeFilteredEventChatStateChanged(EventChatStateChangedCallback callback,
                                             URI uri);
    private native long jniSubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback callback,
                                                              URI uri);
    private native long jniSubscribeFilteredEventUserIsTyping(EventUserIsTypingCallback callback,
                                                              URI uri);
    private native long jniSubscribeFilteredEventMessageAdded(EventMessageAddedCallback callback,
                                                              URI uri);
    private native long jniSubscribeFilteredEventMessageUpdated(EventMessageUpdatedCallback callback,
                                                                URI uri);

    // **** UNSUBSCRIBE
    // Normal unfiltered
    private native void jniUnsubscribeEventChatStateChanged(long handle);
    /**
     * Called only after the handle's map entry has been removed, so each handle reaches here at
     * most once.
     */
    private native void jniUnsubscribeEventSelfIsTyping(long handle);
    private native void jniUnsubscribeEventUserIsTyping(long handle);
    private native void jniUnsubscribeEventMessageAdded(long handle);
    private native void jniUnsubscribeEventMessageUpdated(long handle);
    // Filtered
    private native void jniUnsubscribeFilteredEventChatStateChanged(long handle);
    /**
     * Called once for each handle the filtered collection returned for the callback being
     * unsubscribed.
     */
    private native void jniUnsubscribeFilteredEventSelfIsTyping(long handle);
    private native void jniUnsubscribeFilteredEventUserIsTyping(long handle);
    private native void jniUnsubscribeFilteredEventMessageAdded(long handle);
    private native void jniUnsubscribeFilteredEventMessageUpdated(long handle);
}
