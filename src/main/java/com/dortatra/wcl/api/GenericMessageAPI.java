package com.dortatra.wcl.api;

import android.util.Pair;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GenericMessageDefinitions;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import java.util.HashMap;
import java.util.List;

/**
 * Generic Message API <br>
 * Provides feature subset for generic message manipulation and retrieval.
 */
public class GenericMessageAPI {
    /**
     * Callback from generic message functions.
     */
    public interface MessageCallback {
        /**
         * Callback from generic message functions.
         * @param genericMessage - the message passed to the callback.
         * @param eventType - the type of event the message represents.
         * @return true if the message is intended to be consumed and not propagated further.
         */
        public boolean onMessageCallback( ChatMessage genericMessage, GenericMessageDefinitions.EventType eventType );
    }

    /**
     * Callback from generic group message functions.
     */
    public interface GroupMessageCallback {
        /**
         * Callback from generic group message functions.
         * @param uri - an URI that uniquely identifies the group chat the message came from.
         * @param genericMessage - the message passed to the callback.
         * @param eventType - the type of event the message represents.
         * @return true if the message is intended to be consumed and not propagated further.
         */
        public boolean onGroupMessageCallback( URI uri, GroupChatMessage genericMessage, GenericMessageDefinitions.EventType eventType );
    }

    /**
     * Callback from loading generic messages.
     */
    public interface LoadMessagesCallback {
        /**
         * Callback from loading generic messages.
         * @param messages - returns list of @link ChatMessage objects.
         */
        public void onMessagesLoaded( List<ChatMessage> messages );
    }

    /**
     * Callback from generic message loading functions.
     */
    public interface LoadGroupMessagesCallback {
        /**
         * Callback from loading generic messages.
         * @param messages - returns list of @link GroupChatMessage objects.
         */
        public void onGroupMessagesLoaded( List<GroupChatMessage> messages );
    }

    /**
     * Load messages based on options.
     * @param loadCB - callback for loading.
     * @param contentType - content type filter.
     * @param uri - the sender URI, or empty URI is no filter required.
     */
    public native void loadMessages( LoadMessagesCallback loadCB, MediaType contentType, URI uri );

    /**
     * Load messages that have 'displayed' property set to false, based on options.
     * @param loadCB - callback for loading.
     * @param contentType - content type filter.
     * @param uri - the sender URI, or empty URI is no filter required.
     */
    public native void loadMessagesNotDisplayed( LoadMessagesCallback loadCB, MediaType contentType, URI uri );

    /**
     * Register client interest in receiving messages of particular type.
     * @param messageCB - the callback to receive messages.
     * @param contentType - content type filter for messages.
     */
    public void registerMessageCallback( MessageCallback messageCB, MediaType contentType ) {
        // The key is the (callback, content type) pair, so one callback can be registered
        // separately for several content types. A repeated registration of the same pair is a
        // no-op and does not reach native code. Matching relies on the equals and hashCode of both
        // the callback and the MediaType.
        synchronized( messageCallbacks ) {
            Pair<MessageCallback, MediaType> messageCallbackPair = new Pair<MessageCallback, MediaType>(messageCB, contentType);

            if( !messageCallbacks.containsKey(messageCallbackPair) ) {
                // The native registration runs inside the lock, and its handle is stored in the
                // same step. A concurrent unregister of the same pair therefore never finds the
                // pair without its handle.
                messageCallbacks.put(messageCallbackPair, jniRegisterMessageCallback(messageCB, contentType));
            }
        }
    }

    /**
     * Remove client interest in receiving messages of particular type.
     * @param messageCB - the callback to receive messages.
     * @param contentType - content type filter for messages.
     */
    public void unregisterMessageCallback( MessageCallback messageCB, MediaType contentType ) {
        synchronized( messageCallbacks ) {
            Pair<MessageCallback, MediaType> messageCallbackPair = new Pair<MessageCallback, MediaType>(messageCB, contentType);

            // If the pair was never registered, or was already removed, remove returns null.
            // Unregistering twice, or without registering, therefore does nothing.
            Long ref = messageCallbacks.remove(messageCallbackPair);

            if( ref != null ) {
                // The handle from jniRegisterMessageCallback is the only thing identifying the
                // native registration. It is passed back here along with the content type.
                jniUnregisterMessageCallback(ref, contentType);
            }
        }
    }

    /**
     * Load group messages based on options.
     * @param loadCB - callback for loading.
     * @param contentType - content type filter.
     * @param uri - the sender URI, or empty URI is no filter required.
     */
    public native void loadGroupMessages( LoadGroupMessagesCallback loadCB, MediaType contentType, URI uri );

    /**
     * Load group messages that have 'displayed' property set to false, based on options.
     * @param loadCB - callback for loading.
     * @param contentType - content type filter.
     * @param uri - the sender URI, or empty URI is no filter required.
     */
    public native void loadGroupMessagesNotDisplayed( LoadGroupMessagesCallback loadCB, MediaType contentType, URI uri );

    /**
     * Register client interest in receiving group messages of particular type.
     * @param messageCB - the callback to receive messages.
     * @param contentType - content type filter for messages.
     */
    public void registerGroupMessageCallback( GroupMessageCallback messageCB, MediaType contentType ) {
        // Same rules as registerMessageCallback, but kept in a separate map. Registering a group
        // callback never affects a one-to-one callback, and the reverse also holds.
        synchronized( groupMessageCallbacks ) {
            Pair<GroupMessageCallback, MediaType> groupMessageCallbackPair = new Pair<GroupMessageCallback, MediaType>(messageCB, contentType);

            if( !groupMessageCallbacks.containsKey(groupMessageCallbackPair) ) {
                // The native call and the map insert happen under one lock, so the stored handle
                // always belongs to this pair.
                groupMessageCallbacks.put(groupMessageCallbackPair, jniRegisterGroupMessageCallback(messageCB, contentType));
            }
        }
    }

    /**
     * Remove client interest in receiving group messages of particular type.
     * @param messageCB - the callback to receive group messages.
     * @param contentType - content type filter for messages.
     */
    public void unregisterGroupMessageCallback( GroupMessageCallback messageCB, MediaType contentType ) {
        synchronized( groupMessageCallbacks ) {
            Pair<GroupMessageCallback, MediaType> groupMessageCallbackPair = new Pair<GroupMessageCallback, MediaType>(messageCB, contentType);

            // A null result means the pair is not registered, and the native unregister is
            // skipped.
            Long ref = groupMessageCallbacks.remove(groupMessageCallbackPair);

            if( ref != null ) {
                jniUnregisterGroupMessageCallback(ref, contentType);
            }
        }
    }

    /**
     * Send a generic message.
     * @param uri - the URI to send the message to.
     * @param bytes - the message bytes to send.
     * @param contentType - the content type of the message.
     */
    public native void sendMessage( URI uri, byte[] bytes, MediaType contentType );

    /**
     * Send a generic message to a group chat.
     * @param uri - the URI to send the message to.
     * @param bytes - the message bytes to send.
     * @param contentType - the content type of the message.
     */
    public native void sendGroupMessage( URI uri, byte[] bytes, MediaType contentType );

    /**
     * Delete all messages that match the given filters.
     * @param contentType - the type of content to delete.
     * @param uri - the URI to delete.
     */
    public native void deleteMessages( MediaType contentType, URI uri );

    /**
     * Delete a message with a given id.
     * @param id - the id of the message to delete.
     */
    public native void deleteMessage( int id );

    /**
     * Delete all group messages that match the given filters.
     * @param contentType - the type of content to delete.
     * @param uri - the URI to delete.
     */
    public native void deleteGroupMessages( MediaType contentType, URI uri );

    /**
     * Delete a message with a given id from a group chat.
     * @param id - the id of the message to delete.
     */
    public native void deleteGroupMessage( int id );

    /**
     * Change the 'displayed' property of a message with a given id to true.
     * @param id - the id of the message.
     */
    public native void setMessageDisplayed( int id );

    /**
     * Change the 'displayed' property of a group message with a given id to true.
     * @param id - the id of the group message.
     */
    public native void setGroupMessageDisplayed( int id );

    /**
     * Returns the native handle for this registration. The Java side keeps it in messageCallbacks
     * until unregisterMessageCallback hands it back.
     */
    private native long jniRegisterMessageCallback( MessageCallback messageCB, MediaType contentType );
    private native void jniUnregisterMessageCallback( long ref, MediaType contentType );

    /**
     * Returns the native handle that jniUnregisterGroupMessageCallback expects. It is stored in
     * groupMessageCallbacks.
     */
    private native long jniRegisterGroupMessageCallback( GroupMessageCallback messageCB, MediaType contentType );
    private native void jniUnregisterGroupMessageCallback( long ref, MediaType contentType );


    /**
     * Package-private, so only code in com.dortatra.wcl.api can create this API object.
     */
    GenericMessageAPI( COMLib comlib ) {
        this.m_comlib = comlib;
    }

    private COMLib m_comlib;
    /**
     * Maps each registered (callback, content type) pair to its native handle. Every read and
     * write synchronizes on this map itself.
     */
    private HashMap<Pair<MessageCallback, MediaType>, Long> messageCallbacks = new HashMap<Pair<MessageCallback, MediaType>, Long>();
    /**
     * Group counterpart of messageCallbacks. It is guarded by synchronizing on itself,
     * independently of the other map.
     */
    private HashMap<Pair<GroupMessageCallback, MediaType>, Long> groupMessageCallbacks = new HashMap<Pair<GroupMessageCallback, MediaType>, Long>();
}
