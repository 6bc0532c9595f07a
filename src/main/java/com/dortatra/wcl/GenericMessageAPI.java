package com.dortatra.wcl;

import android.util.Pair;

import java.util.HashMap;
import java.util.List;

/**
 * Static entry point to native messaging calls. Registrations are keyed by the pair of callback
 * and content type. One callback can therefore be registered once per content type, each time with
 * its own native reference.
 */
public class GenericMessageAPI
{
	public interface GroupMessageCallback
	{
		boolean onGroupMessageCallback(final URI from, final GroupChatMessage message, final GenericMessageDefinitions.EventType event);
	}

	public interface MessageCallback 
	{
		boolean onMessageCallback(final ChatMessage message, final GenericMessageDefinitions.EventType event);
	};

	/**
	 * Native references of the registered message callbacks, keyed by callback and content type.
	 */
	private static HashMap<Pair<MessageCallback, MediaType>, Long> messageCallbacks = new HashMap<Pair<MessageCallback, MediaType>, Long>();

	/**
	 * @param cb the callback
	 * @param contentType content type
	 */
	private static native long jniRegisterMessageCallback(MessageCallback cb, MediaType contentType);

	/**
	 * @param ref the callback reference
	 * @param contentType content type
	 */
	private static native void jniUnregisterMessageCallback(long ref, MediaType contentType);

	/**
	 * Native references of the registered group message callbacks, keyed by callback and content type.
	 */
	private static HashMap<Pair<GroupMessageCallback, MediaType>, Long> groupMessageCallbacks = new HashMap<Pair<GroupMessageCallback, MediaType>, Long>();

	/**
	 * @param cb the callback
	 * @param contentType content type
	 */
	private static native long jniRegisterGroupMessageCallback(GroupMessageCallback cb, MediaType contentType);

	/**
	 * @param ref the callback reference
	 * @param contentType content type
	 */
	private static native void jniUnregisterGroupMessageCallback(long ref, MediaType contentType);

	/**
	 * This function is used to send instant message to a peer.
	 *
	 * @param dest the target URI
	 * @param payload message payload
	 * @param contentType content type of payload
	 */
	public native static void sendMessage(URI dest, byte[] payload, MediaType contentType);

	/**
	 * This function is used to register  callback for handling incoming chat messages from peers.
	 *
	 * @param cb MessageCallback callback
	 * @param contentType content type
	 */
	public static void registerMessageCallback(MessageCallback cb, MediaType contentType) 
	{
		// The lock covers both the lookup and the native call, so concurrent registrations of the
		// same pair cannot reach native code twice.
		synchronized (messageCallbacks) 
		{
			// android.util.Pair compares both members with equals and accepts nulls. A new Pair
			// built in unregister therefore finds this entry.
			Pair<MessageCallback, MediaType> key = new Pair<MessageCallback, MediaType>(cb, contentType);
			if (!messageCallbacks.containsKey(key))
			{
				messageCallbacks.put(key, jniRegisterMessageCallback(cb, contentType));
			}
		}
	}

	/**
	 * This function is used to unregister a callback for handling incoming chat messages from peers.
	 *
	 * @param cb MessageCallback callback
	 * @param contentType content type
	 */
	public static void unregisterMessageCallback(MessageCallback cb, MediaType contentType) 
	{
		synchronized (messageCallbacks) 
		{
			// A missing pair returns null and skips the native call, so unregistering twice has no
			// effect.
			Long ref = messageCallbacks.remove(new Pair<MessageCallback, MediaType>(cb, contentType));
			if (ref != null)
			{
				// contentType is passed again because the native unregister takes it together with
				// the reference.
				jniUnregisterMessageCallback(ref, contentType);
			}
		}
	}

	/**
	 * This function is used to register a callback for messages from group conversations.
	 *
	 * @param cb GroupMessageCallback callback
	 * @param contentType content type
	 */
	public static void registerGroupMessageCallback(GroupMessageCallback cb, MediaType contentType)
	{
		// Same scheme as the message callbacks, but kept in a separate map. Registering a callback
		// here does not affect messageCallbacks.
		synchronized (groupMessageCallbacks)
		{
			Pair<GroupMessageCallback, MediaType> key = new Pair<GroupMessageCallback, MediaType>(cb, contentType);
			if (!groupMessageCallbacks.containsKey(key))
			{
				groupMessageCallbacks.put(key, jniRegisterGroupMessageCallback(cb, contentType));
			}
		}
	}

	/**
	 * This function is used to unregister a callback for messages from group conversations.
	 *
	 * @param cb GroupMessageCallback callback
	 * @param contentType content type
	 */
	public static void unregisterGroupMessageCallback(GroupMessageCallback cb, MediaType contentType)
	{
		synchronized (groupMessageCallbacks)
		{
			// A missing pair returns null and skips the native call.
			Long ref = groupMessageCallbacks.remove(new Pair<GroupMessageCallback, MediaType>(cb, contentType));
			if (ref != null)
			{
				jniUnregisterGroupMessageCallback(ref, contentType);
			}
		}
	}

	/**
	 * This function is used to send a message to a group conversation.
	 *
	 * @param dest the target URI
	 * @param payload message payload
	 * @param contentType content type of payload
	 */
	public native static void sendGroupMessage(URI dest, byte[] payload, MediaType contentType);

	/**
	 * This function is used to mark the specified message as displayed.
	 *
	 * @param id db id of the message
	 */
	public native static void setMessageDisplayed(int id);

	/**
	 * This function is used to mark the specified group message as displayed.
	 *
	 * @param id db id of the message
	 */
	public native static void setGroupMessageDisplayed(int id);

	/**
	 * Loaded messages arrive through this callback, not as a return value of loadMessages.
	 */
	public interface LoadMessagesCallback
	{
		void onMessagesLoaded(final List<ChatMessage> messages);
	};

	/**
	 * This function is used to load chat messages with a peer.
	 *
	 * @param cb LoadMessagesCallback callback
	 * @param contentType content type
	 * @param peer the peer to load the messages for
	 */
	public native static void loadMessages(LoadMessagesCallback cb, MediaType contentType, URI peer);

	/**
	 * This function is used to load not displayed chat messages with a peer.
	 *
	 * @param cb LoadMessagesCallback callback
	 * @param contentType content type
	 * @param peer the peer to load the messages for
	 */
	public native static void loadMessagesNotDisplayed(LoadMessagesCallback cb, MediaType contentType, URI peer);

	public interface LoadGroupMessagesCallback
	{
		void onGroupMessagesLoaded(final List<GroupChatMessage> messages);
	};

	/**
	 * This function is used to load chat messages of a group.
	 *
	 * @param cb LoadGroupMessagesCallback callback
	 * @param contentType content type
	 * @param group the group to load the messages for
	 */
	public native static void loadGroupMessages(LoadGroupMessagesCallback cb, MediaType contentType, URI group);

	/**
	 * This function is used to load not displayed chat messages of a group.
	 *
	 * @param cb LoadGroupMessagesCallback callback
	 * @param contentType content type
	 * @param group the group to load the messages for
	 */
	public native static void loadGroupMessagesNotDisplayed(LoadGroupMessagesCallback cb, MediaType contentType, URI group);

	/**
	 * This function is used to delete the chat messages with a peer.
	 *
	 * @param contentType content type
	 * @param peer the peer to delete the messages for
	 */
	public native static void deleteMessages(MediaType contentType, URI peer);

	/**
	 * This function is used to delete a message.
	 *
	 * @param id the db id of the message to delete
	 */
	public native static void deleteMessage(int id);

	/**
	 * This function is used to delete the chat messages of a group.
	 *
	 * @param contentType content type
	 * @param group the group to delete the messages for
	 */
	public native static void deleteGroupMessages(MediaType contentType, URI group);

	/**
	 * This function is used to delete a group message.
	 *
	 * @param id the db id of the message to delete
	 */
	public native static void deleteGroupMessage(int id);
};
