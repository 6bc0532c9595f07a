/*
 * Exposes group chat requests as static native methods and keeps the Java-side records of event
 * subscriptions. Requests such as starting, deleting or messaging a chat pass straight to native
 * code and report back through the callback interfaces declared here. Each subscribe method gets a
 * long handle from native code and stores it in a static table keyed by the callback, and for
 * filtered events also by chat URI and sometimes message id. Each table is guarded by its own
 * monitor. The matching unsubscribe removes the stored handles and passes each one to the native
 * unsubscribe of the same family.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Every member is static, so its subscription tables are shared by all callers of the class rather
 * than held per instance.
 */
public class GroupChatAPI
{
/** 
 * Callback used by GroupChatAPI.getGroupChatInfo()
 * onGroupChatInfo is called when the query is completed.
 */
public interface GroupChatInfoCallback
	{
	void onGroupChatInfo(GroupChatInfo info);
	};

/** 
 * Callback used by GroupChatAPI.startGroupChat()
 * onGroupChatUpdated is called when the group chat state is updated. 
 * So, a successful outcome of calling startGroupChat() is represented by receiving a callback here.
 */
public interface GroupChatUpdatedCallback 
	{
	/**
	 * createGroupChat also takes this callback, and its parameters are the same as
	 * startGroupChat's.
	 */
	void onGroupChatUpdated(GroupChatInfo info);
	};

/** 
 * Callback used by deleteGroupChat
 * onGroupChatDeleted is called when a query has been completed
 */
public interface GroupChatDeletedCallback
	{
	/**
	 * The flag carries the outcome of the deleteGroupChat request this callback was passed to.
	 */
	void onGroupChatDeleted(boolean successStatus);
	};

// callback used by various group chat functions
public interface GroupChatMessageCallback
	{
	/**
	 * getGroupChatMessage delivers through this callback the message it looked up by chat node URI
	 * and message id.
	 */
	void onGroupChatMessage(GroupChatMessage m);
	}

/**
 * inviteParticipants and removeParticipants both take this callback, which carries a single
 * boolean rather than one result per participant in the list.
 */
public interface GroupChatParticipantActionCallback
	{
	void onGroupChatParticipantAction(boolean done);
	}




//onMessageSent() - is called when sendMessage() outcome is finally determined to be successful
//====================================================================================================================
public interface SendMessageCallback
	{
	/**
	 * It receives a GroupChatMessage rather than a plain success flag. The three-argument
	 * sendMessage passes no callback, so it never reaches this.
	 */
	void onMessageSent(GroupChatMessage status); 
	};

//====================================================================================================================
/**
 * Callback used by GroupChatAPI.subscribeEventGroupChatUpdated()
 * onEventGroupChatUpdated is called to update the specified group chat's state.
 */
public interface EventGroupChatUpdatedCallback
	{
	/**
	 * It is registered either for all chats through subscribeEventGroupChatUpdated or for one chat
	 * through subscribeFilteredEventGroupChatUpdated.
	 */
	void onEventGroupChatUpdated(GroupChatInfo info);
	}

//====================================================================================================================
/**
 * Callback used by GroupChatAPI.subscribeEventGroupChatDeleted()
 * onEventGroupChatDeleted is called to update the specified group chat as a deleted state.
 */
public interface EventGroupChatDeletedCallback
	{
	/**
	 * Only the URI of the deleted chat is delivered, not its GroupChatInfo.
	 */
	void onEventGroupChatDeleted(URI gcUri);
	};

public interface EventGroupChatParticipantsUpdatedCallback
	{
	/**
	 * The participants arrive as one bundle, unlike EventGroupChatParticipantUpdatedCallback,
	 * which delivers a single GroupChatParticipant.
	 */
	void onEventGroupChatParticipantsUpdated(URI gcUri, GroupChatParticipantsBundle bundle);
	};

/**
 * It is registered per chat through subscribeFilteredEventGroupChatParticipantUpdated and released
 * through unsubscribeFilteredEventGroupChatParticipantUpdated.
 */
public interface EventGroupChatParticipantUpdatedCallback
	{
	void onEventGroupChatParticipantUpdated(URI gcUri, GroupChatParticipant participant);
	};

public interface EventGroupChatMessageAddedCallback
	{
	/**
	 * The chat URI comes with the message, so one callback subscribed for several chats can tell
	 * which chat the event belongs to.
	 */
	void onEventGroupChatMessageAdded(URI gcUri, GroupChatMessage m);
	};

public interface EventGroupChatMessageUpdatedCallback
	{
	void onEventGroupChatMessageUpdated(URI gcUri, GroupChatMessage m);
	};

public interface EventSelfIsTypingCallback
	{
	/**
	 * This reports the local user's own typing state for gcUri. The participant variant below adds
	 * participantUri to say whose state changed.
	 */
	void onEventSelfIsTyping(URI gcUri, boolean isTyping);
	};

public interface EventParticipantIsTypingCallback
	{
	/**
	 * participantUri identifies which member of gcUri changed typing state, and isTyping gives the
	 * new state.
	 */
	void onEventParticipantIsTyping(URI gcUri, URI participantUri, boolean isTyping);
	};

public interface EventGroupChatMessageParticipantStateUpdatedCallback
	{
	/**
	 * This is the only event whose filtered subscription is also keyed by a message id. state and
	 * timestamp describe one participant's state for message msgId.
	 */
	void onEventGroupChatMessageParticipantStateUpdated(URI gcUri, int msgId, URI participantUri, ChatMessage.State state, Date timestamp);
	};

//------------------------------------------------------------
public static native void getGroupChatInfo(GroupChatInfoCallback callback, URI groupChatNodeUri);

/**
 * acceptGroupChat, rejectGroupChat and leaveGroupChat take no callback, so the call itself returns
 * nothing about the outcome.
 */
public static native void acceptGroupChat(URI groupChatNodeUri);

public static native void rejectGroupChat(URI groupChatNodeUri);

public static native void leaveGroupChat(URI groupChatNodeUri);

// content parameter must be encoded as utf-8
public static native void startGroupChat(GroupChatUpdatedCallback callback, GroupChatInfo.GroupChatType type, Set<URI> participants, byte[] content);

// content parameter must be encoded as utf-8
public static native void createGroupChat(GroupChatUpdatedCallback callback, GroupChatInfo.GroupChatType type, Set<URI> participants, byte[] content);

/**
 * The boolean outcome is delivered through GroupChatDeletedCallback.onGroupChatDeleted.
 */
public static native void deleteGroupChat(GroupChatDeletedCallback callback, URI groupChatNodeUri);

/**
 * participants is a List here, while startGroupChat takes a Set, so duplicate URIs are not removed
 * on the Java side before the native call.
 */
public static native void inviteParticipants(GroupChatParticipantActionCallback groupChatParticipantActionCallback, URI groupChatNodeUri, List<URI> participants);
 
public static native void removeParticipants(GroupChatParticipantActionCallback groupChatParticipantActionCallback, URI groupChatNodeUri, List<URI> participants);

/**
 * messageId is an int, the same id type used by setMessageDisplayed, resendMessage and the
 * participant-state event.
 */
public static native void getGroupChatMessage(GroupChatMessageCallback groupChatMessageCallback, URI groupChatNodeUri, int messageId);

// marks a GroupChatMessage as displayed
public static native void setMessageDisplayed(int messageId);


/** 
 * Function that sends a group chat message 
 * @param content must be encoded as utf-8
 */
public static native void sendMessage(SendMessageCallback callback, URI groupChatNodeUri, byte[] content, MediaType cType, GroupChatMessage.Tech tech);
/**
 * Callers that don't pick a Tech value get TECH_NONE. Both Java overloads end in the native
 * five-argument sendMessage.
 */
public static void sendMessage(SendMessageCallback callback, URI groupChatNodeUri, byte[] content, MediaType cType)  { sendMessage(callback, groupChatNodeUri, content, cType,  GroupChatMessage.Tech.TECH_NONE);	}

/**
 * This passes null as the callback, so the caller supplies nothing to be notified. The null
 * reaches the native method through the four-argument overload.
 */
public static void sendMessage(URI groupChatNodeUri, byte[] content, MediaType cType)  { sendMessage(null, groupChatNodeUri, content, cType); }

/**
 * This resends by message id alone, without a chat URI or content.
 */
public static native void resendMessage(int messageId, GroupChatMessage.Tech tech); 
/**
 * The same default as sendMessage: TECH_NONE when no Tech is given.
 */
public static void resendMessage(int messageId) { resendMessage(messageId, GroupChatMessage.Tech.TECH_NONE);  }

// send typing indicator
public static native void sendIsTyping(URI groupChatNodeUri, boolean isTyping);

/**
 * This overload records the subscription in filteredEventGroupChatDeletedSubscriptions, so
 * unsubscribeFilteredEventGroupChatDeleted releases a subscription made through it.
 */
public static void subscribeEventGroupChatDeleted(EventGroupChatDeletedCallback eventGroupChatDeletedCallback, URI groupChatNodeUri) { subscribeFilteredEventGroupChatDeleted(eventGroupChatDeletedCallback, groupChatNodeUri); }

//=== private implementation ================================================

// subscription references by callback
private static HashMap<EventGroupChatUpdatedCallback, Long>  eventGroupChatUpdatedSubscriptions        = new HashMap<EventGroupChatUpdatedCallback, Long>();
/**
 * Each unfiltered map keeps at most one native handle per callback, because subscribe checks
 * containsKey before creating one. The map object itself serves as the lock for every access to
 * it.
 */
private static HashMap<EventGroupChatDeletedCallback, Long>  eventGroupChatDeletedSubscriptions        = new HashMap<EventGroupChatDeletedCallback, Long>();
private static HashMap<EventGroupChatParticipantsUpdatedCallback, Long>  eventGroupChatParticipantsUpdatedSubscriptions        = new HashMap<EventGroupChatParticipantsUpdatedCallback, Long>();
private static HashMap<EventGroupChatMessageAddedCallback, Long>  eventGroupChatMessageAddedSubscriptions        = new HashMap<EventGroupChatMessageAddedCallback, Long>();
private static HashMap<EventGroupChatMessageUpdatedCallback, Long>  eventGroupChatMessageUpdatedSubscriptions        = new HashMap<EventGroupChatMessageUpdatedCallback, Long>();
private static HashMap<EventSelfIsTypingCallback, Long> eventSelfIsTypingSubscriptions = new HashMap<EventSelfIsTypingCallback, Long>();
private static HashMap<EventParticipantIsTypingCallback, Long> eventParticipantIsTypingSubscriptions = new HashMap<EventParticipantIsTypingCallback, Long>();

/**
 * Filtered collections key a handle by callback and chat URI. The third type argument is the type
 * of an extra key that only the participant-state collection uses, with Integer message ids; the
 * others pass Void.
 */
private static FilteredEventCallbackCollection<EventGroupChatUpdatedCallback, URI, Void> filteredEventGroupChatUpdatedSubscriptions = new FilteredEventCallbackCollection<EventGroupChatUpdatedCallback, URI, Void>();

private static FilteredEventCallbackCollection<EventGroupChatDeletedCallback, URI, Void> filteredEventGroupChatDeletedSubscriptions = new FilteredEventCallbackCollection<EventGroupChatDeletedCallback, URI, Void>();

private static FilteredEventCallbackCollection<EventGroupChatParticipantsUpdatedCallback, URI, Void> filteredEventGroupChatParticipantsUpdatedSubscriptions = new FilteredEventCallbackCollection<EventGroupChatParticipantsUpdatedCallback, URI, Void>();

private static FilteredEventCallbackCollection<EventGroupChatParticipantUpdatedCallback, URI, Void> filteredEventGroupChatParticipantUpdatedSubscriptions = new FilteredEventCallbackCollection<EventGroupChatParticipantUpdatedCallback, URI, Void>();

private static FilteredEventCallbackCollection<EventGroupChatMessageAddedCallback, URI, Void> filteredEventGroupChatMessageAddedSubscriptions = new FilteredEventCallbackCollection<EventGroupChatMessageAddedCallback, URI, Void>();

private static FilteredEventCallbackCollection<EventGroupChatMessageUpdatedCallback, URI, Void> filteredEventGroupChatMessageUpdatedSubscriptions = new FilteredEventCallbackCollection<EventGroupChatMessageUpdatedCallback, URI, Void>();

/**
 * This is the only collection keyed by message id as well. msgId is boxed to Integer when passed
 * to contains and put.
 */
private static FilteredEventCallbackCollection<EventGroupChatMessageParticipantStateUpdatedCallback, URI, Integer> filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions = new FilteredEventCallbackCollection<EventGroupChatMessageParticipantStateUpdatedCallback, URI, Integer>();

private static FilteredEventCallbackCollection<EventSelfIsTypingCallback, URI, Void> filteredEventSelfIsTypingSubscriptions = new FilteredEventCallbackCollection<EventSelfIsTypingCallback, URI, Void>();

private static FilteredEventCallbackCollection<EventParticipantIsTypingCallback, URI, Void> filteredEventParticipantIsTypingSubscriptions = new FilteredEventCallbackCollection<EventParticipantIsTypingCallback, URI, Void>();

//------------

public static void subscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback eventGroupChatUpdatedCallback)
	{
	// Holding the map's lock makes the containsKey check, the native subscribe and the put one
	// step, so two threads passing the same callback cannot both create a native subscription.
	synchronized(eventGroupChatUpdatedSubscriptions)
		{
		// Java evaluates put's value argument only when this branch runs, so subscribing a
		// callback that is already present makes no native call and keeps the first handle. Keys
		// are matched with the callback's equals and hashCode.
		if(!eventGroupChatUpdatedSubscriptions.containsKey(eventGroupChatUpdatedCallback))
			eventGroupChatUpdatedSubscriptions.put(eventGroupChatUpdatedCallback, jniSubscribeEventGroupChatUpdated(eventGroupChatUpdatedCallback));
		}	

	}

public static void subscribeEventGroupChatDeleted(EventGroupChatDeletedCallback eventGroupChatDeletedCallback)
	{
	synchronized(eventGroupChatDeletedSubscriptions)
		{
		// This is separate from the two-argument overload above, which records into the filtered
		// collection. A callback registered through both gets two native subscriptions, each
		// released by its own unsubscribe.
		if(!eventGroupChatDeletedSubscriptions.containsKey(eventGroupChatDeletedCallback))
			eventGroupChatDeletedSubscriptions.put(eventGroupChatDeletedCallback, jniSubscribeEventGroupChatDeleted(eventGroupChatDeletedCallback));
		}	

	}

public static void subscribeEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback eventGroupChatParticipantsUpdatedCallback)
	{
	synchronized(eventGroupChatParticipantsUpdatedSubscriptions)
		{
		// The check-then-subscribe pattern is the same as for group chat updates, under this map's
		// own lock, so it never blocks subscribers of other event kinds.
		if(!eventGroupChatParticipantsUpdatedSubscriptions.containsKey(eventGroupChatParticipantsUpdatedCallback))
			eventGroupChatParticipantsUpdatedSubscriptions.put(eventGroupChatParticipantsUpdatedCallback, jniSubscribeEventGroupChatParticipantsUpdated(eventGroupChatParticipantsUpdatedCallback));
		}	

	}

public static void subscribeEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback eventGroupChatMessageAddedCallback)
	{
	synchronized(eventGroupChatMessageAddedSubscriptions)
		{
		// A repeat call with the same callback instance returns without calling
		// jniSubscribeEventGroupChatMessageAdded again.
		if(!eventGroupChatMessageAddedSubscriptions.containsKey(eventGroupChatMessageAddedCallback))
			eventGroupChatMessageAddedSubscriptions.put(eventGroupChatMessageAddedCallback, jniSubscribeEventGroupChatMessageAdded(eventGroupChatMessageAddedCallback));
		}	

	}

public static void subscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback eventGroupChatMessageUpdatedCallback)
	{
	synchronized(eventGroupChatMessageUpdatedSubscriptions)
		{
		// The lock is this map's monitor, which is separate from the message-added map's.
		if(!eventGroupChatMessageUpdatedSubscriptions.containsKey(eventGroupChatMessageUpdatedCallback))
			eventGroupChatMessageUpdatedSubscriptions.put(eventGroupChatMessageUpdatedCallback, jniSubscribeEventGroupChatMessageUpdated(eventGroupChatMessageUpdatedCallback));
		}	

	}

public static void subscribeEventSelfIsTyping(EventSelfIsTypingCallback selfIsTypingCallback)
	{
	synchronized(eventSelfIsTypingSubscriptions)
		{
		// Self-typing and participant-typing subscriptions live in different maps, so one callback
		// object could be registered in both without conflict.
		if(!eventSelfIsTypingSubscriptions.containsKey(selfIsTypingCallback))
			eventSelfIsTypingSubscriptions.put(selfIsTypingCallback, jniSubscribeEventSelfIsTyping(selfIsTypingCallback));
		}	
	}

public static void subscribeEventParticipantIsTyping(EventParticipantIsTypingCallback participantIsTypingCallback)
	{
	synchronized(eventParticipantIsTypingSubscriptions)
		{
		// The native handle is stored only after jniSubscribeEventParticipantIsTyping returns. If
		// that call throws, put never runs and nothing is recorded.
		if(!eventParticipantIsTypingSubscriptions.containsKey(participantIsTypingCallback))
			eventParticipantIsTypingSubscriptions.put(participantIsTypingCallback, jniSubscribeEventParticipantIsTyping(participantIsTypingCallback));
		}	
	}

//-------------------------

public static void subscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback eventGroupChatUpdatedCallback, URI groupChatNodeUri)
	{
	synchronized(filteredEventGroupChatUpdatedSubscriptions)
		{
		// Duplicates are detected per callback and URI pair. One callback subscribed for chat A
		// and then chat B holds two handles, and repeating chat A makes no native call.
		if(!filteredEventGroupChatUpdatedSubscriptions.contains(eventGroupChatUpdatedCallback, groupChatNodeUri))
			filteredEventGroupChatUpdatedSubscriptions.put(eventGroupChatUpdatedCallback, groupChatNodeUri, jniSubscribeFilteredEventGroupChatUpdated(eventGroupChatUpdatedCallback, groupChatNodeUri));
		}	
	}

public static void subscribeFilteredEventGroupChatDeleted(EventGroupChatDeletedCallback eventGroupChatDeletedCallback, URI groupChatNodeUri)
	{
	synchronized(filteredEventGroupChatDeletedSubscriptions)
		{
		// subscribeEventGroupChatDeleted(callback, uri) also lands here, so both entry points
		// share this duplicate check.
		if(!filteredEventGroupChatDeletedSubscriptions.contains(eventGroupChatDeletedCallback, groupChatNodeUri))
			filteredEventGroupChatDeletedSubscriptions.put(eventGroupChatDeletedCallback, groupChatNodeUri, jniSubscribeFilteredEventGroupChatDeleted(eventGroupChatDeletedCallback, groupChatNodeUri));
		}	

	}

public static void subscribeFilteredEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback eventGroupChatParticipantsUpdatedCallback, URI groupChatNodeUri)
	{
	synchronized(filteredEventGroupChatParticipantsUpdatedSubscriptions)
		{
		// The same callback and URI check as the other filtered subscribes, locked on this
		// collection alone.
		if(!filteredEventGroupChatParticipantsUpdatedSubscriptions.contains(eventGroupChatParticipantsUpdatedCallback, groupChatNodeUri))
			filteredEventGroupChatParticipantsUpdatedSubscriptions.put(eventGroupChatParticipantsUpdatedCallback, groupChatNodeUri, jniSubscribeFilteredEventGroupChatParticipantsUpdated(eventGroupChatParticipantsUpdatedCallback, groupChatNodeUri));
		}	

	}

public static void subscribeFilteredEventGroupChatParticipantUpdated(EventGroupChatParticipantUpdatedCallback eventGroupChatParticipantUpdatedCallback, URI groupChatNodeUri)
	{
	synchronized(filteredEventGroupChatParticipantUpdatedSubscriptions)
		{
		// This collection has no unfiltered counterpart map, so this is the only place its handles
		// are recorded.
		if(!filteredEventGroupChatParticipantUpdatedSubscriptions.contains(eventGroupChatParticipantUpdatedCallback, groupChatNodeUri))
			filteredEventGroupChatParticipantUpdatedSubscriptions.put(eventGroupChatParticipantUpdatedCallback, groupChatNodeUri, jniSubscribeFilteredEventGroupChatParticipantUpdated(eventGroupChatParticipantUpdatedCallback, groupChatNodeUri));
		}
	}

public static void subscribeFilteredEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback eventGroupChatMessageAddedCallback, URI groupChatNodeUri)
	{
	synchronized(filteredEventGroupChatMessageAddedSubscriptions)
		{
		// Two different callbacks on the same chat are distinct keys, and each gets its own native
		// subscription.
		if(!filteredEventGroupChatMessageAddedSubscriptions.contains(eventGroupChatMessageAddedCallback, groupChatNodeUri))
			filteredEventGroupChatMessageAddedSubscriptions.put(eventGroupChatMessageAddedCallback, groupChatNodeUri, jniSubscribeFilteredEventGroupChatMessageAdded(eventGroupChatMessageAddedCallback, groupChatNodeUri));
		}	

	}

public static void subscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback eventGroupChatMessageUpdatedCallback, URI groupChatNodeUri)
	{
	synchronized(filteredEventGroupChatMessageUpdatedSubscriptions)
		{
		// The native subscribe runs inside the lock, so an unsubscribe for this collection waits
		// until the handle is stored.
		if(!filteredEventGroupChatMessageUpdatedSubscriptions.contains(eventGroupChatMessageUpdatedCallback, groupChatNodeUri))
			filteredEventGroupChatMessageUpdatedSubscriptions.put(eventGroupChatMessageUpdatedCallback, groupChatNodeUri, jniSubscribeFilteredEventGroupChatMessageUpdated(eventGroupChatMessageUpdatedCallback, groupChatNodeUri));
		}	

	}

public static void subscribeFilteredEventGroupChatMessageParticipantStateUpdated(EventGroupChatMessageParticipantStateUpdatedCallback eventGroupChatMessageParticipantStateUpdatedCallback, URI groupChatNodeUri, int msgId)
    {
    synchronized(filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions)
        {
        // The key is callback, URI and msgId. Watching messages 5 and 6 of one chat with one
        // callback stores two handles, each from its own native call.
        if(!filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions.contains(eventGroupChatMessageParticipantStateUpdatedCallback, groupChatNodeUri, msgId))
            filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions.put(eventGroupChatMessageParticipantStateUpdatedCallback, groupChatNodeUri, msgId, jniSubscribeFilteredEventGroupChatMessageParticipantStateUpdated(eventGroupChatMessageParticipantStateUpdatedCallback, groupChatNodeUri, msgId));
        }	
    }

public static void subscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback selfIsTypingCallback, URI groupChatNodeUri) 
	{ 
	synchronized(filteredEventSelfIsTypingSubscriptions)
		{
		// Duplicate detection is per callback and URI, as with the other filtered typing
		// subscription.
		if(!filteredEventSelfIsTypingSubscriptions.contains(selfIsTypingCallback, groupChatNodeUri))
			filteredEventSelfIsTypingSubscriptions.put(selfIsTypingCallback, groupChatNodeUri, jniSubscribeFilteredEventSelfIsTyping(selfIsTypingCallback, groupChatNodeUri));
		}	
    }

public static void subscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback particpantIsTypingCallback, URI groupChatNodeUri) 
	{ 
	synchronized(filteredEventParticipantIsTypingSubscriptions)
		{
		// particpantIsTypingCallback is used both as the lookup key and as the argument given to
		// native code.
		if(!filteredEventParticipantIsTypingSubscriptions.contains(particpantIsTypingCallback, groupChatNodeUri))
			filteredEventParticipantIsTypingSubscriptions.put(particpantIsTypingCallback, groupChatNodeUri, jniSubscribeFilteredEventParticipantIsTyping(particpantIsTypingCallback, groupChatNodeUri));
		}	
    }

//-------------------------

public static void unsubscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback eventGroupChatUpdatedCallback)
	{
	synchronized(eventGroupChatUpdatedSubscriptions)
		{
		// HashMap.remove returns null when the callback was never subscribed or was already
		// removed. The null check then skips the native call, so a second unsubscribe does
		// nothing.
		Long ref = eventGroupChatUpdatedSubscriptions.remove(eventGroupChatUpdatedCallback);
		// The entry is removed before the native release, and both happen under the lock, so no
		// other thread sees a handle that is being released.
		if(ref != null)
			jniUnsubscribeEventGroupChatUpdated(ref);
		}	

	}

/**
 * This releases only what the one-argument subscribeEventGroupChatDeleted stored. The two-argument
 * overload's subscription is released by unsubscribeFilteredEventGroupChatDeleted.
 */
public static void unsubscribeEventGroupChatDeleted(EventGroupChatDeletedCallback eventGroupChatDeletedCallback)
	{
	synchronized(eventGroupChatDeletedSubscriptions)
		{
		Long ref = eventGroupChatDeletedSubscriptions.remove(eventGroupChatDeletedCallback);
		if(ref != null)
			jniUnsubscribeEventGroupChatDeleted(ref);
		}	

	}

public static void unsubscribeEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback eventGroupChatParticipantsUpdatedCallback)
	{
	synchronized(eventGroupChatParticipantsUpdatedSubscriptions)
		{
		// Only this map is touched, so a filtered subscription of the same callback stays active.
		Long ref = eventGroupChatParticipantsUpdatedSubscriptions.remove(eventGroupChatParticipantsUpdatedCallback);
		if(ref != null)
			jniUnsubscribeEventGroupChatParticipantsUpdated(ref);
		}	

	}

public static void unsubscribeEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback eventGroupChatMessageAddedCallback)
	{
	synchronized(eventGroupChatMessageAddedSubscriptions)
		{
		// The stored Long is unboxed to long for the native call.
		Long ref = eventGroupChatMessageAddedSubscriptions.remove(eventGroupChatMessageAddedCallback);
		if(ref != null)
			jniUnsubscribeEventGroupChatMessageAdded(ref);
		}	

	}

public static void unsubscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback eventGroupChatMessageUpdatedCallback)
	{
	synchronized(eventGroupChatMessageUpdatedSubscriptions)
		{
		// The same remove-then-release order as the other unfiltered unsubscribes.
		Long ref = eventGroupChatMessageUpdatedSubscriptions.remove(eventGroupChatMessageUpdatedCallback);
		if(ref != null)
			jniUnsubscribeEventGroupChatMessageUpdated(ref);
		}	

	}

public static void unsubscribeEventSelfIsTyping(EventSelfIsTypingCallback selfIsTypingCallback)
	{
	synchronized(eventSelfIsTypingSubscriptions)
		{
		// A filtered self-typing subscription of the same callback is not affected.
		Long ref = eventSelfIsTypingSubscriptions.remove(selfIsTypingCallback);
		if(ref != null)
			jniUnsubscribeEventSelfIsTyping(ref);
		}	
	}

public static void unsubscribeEventParticipantIsTyping(EventParticipantIsTypingCallback participantIsTypingCallback)
	{
	synchronized(eventParticipantIsTypingSubscriptions)
		{
		// Releases only the all-chats subscription of this callback.
		Long ref = eventParticipantIsTypingSubscriptions.remove(participantIsTypingCallback);
		if(ref != null)
			jniUnsubscribeEventParticipantIsTyping(ref);
		}	
	}


/**
 * Only the callback is taken, so it drops that callback's handles for every chat URI it was
 * subscribed with. For example, a callback on chats A and B yields two refs.
 */
public static void unsubscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback eventGroupChatUpdatedCallback)
	{
	synchronized(filteredEventGroupChatUpdatedSubscriptions)
		{
		// may have more than one of callback
		List<Long> refs = filteredEventGroupChatUpdatedSubscriptions.remove(eventGroupChatUpdatedCallback);

		// Each handle is released through the filtered native method that matches the one that
		// created it.
		for(Long ref: refs)
			jniUnsubscribeFilteredEventGroupChatUpdated(ref);
		}	
	}

/**
 * This also releases subscriptions made through subscribeEventGroupChatDeleted(callback, uri).
 */
public static void unsubscribeFilteredEventGroupChatDeleted(EventGroupChatDeletedCallback eventGroupChatDeletedCallback)
	{
	synchronized(filteredEventGroupChatDeletedSubscriptions)
		{
		// may have more than one of callback
		List<Long> refs = filteredEventGroupChatDeletedSubscriptions.remove(eventGroupChatDeletedCallback);

		for(Long ref: refs)
			jniUnsubscribeFilteredEventGroupChatDeleted(ref);
		}	

	}

public static void unsubscribeFilteredEventGroupChatParticipantUpdated(EventGroupChatParticipantUpdatedCallback eventGroupChatParticipantUpdatedCallback)
	{
	synchronized(filteredEventGroupChatParticipantUpdatedSubscriptions)
		{
		// Removal is by callback, so every chat URI this callback was registered for is released
		// in one call.
		List<Long> refs = filteredEventGroupChatParticipantUpdatedSubscriptions.remove(eventGroupChatParticipantUpdatedCallback);

		for(Long ref: refs)
			jniUnsubscribeFilteredEventGroupChatParticipantUpdated(ref);
		}
	}

public static void unsubscribeFilteredEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback eventGroupChatParticipantsUpdatedCallback)
	{
	synchronized(filteredEventGroupChatParticipantsUpdatedSubscriptions)
		{
		// may have more than one of callback
		List<Long> refs = filteredEventGroupChatParticipantsUpdatedSubscriptions.remove(eventGroupChatParticipantsUpdatedCallback);

		// The loop runs once per stored handle, so a callback subscribed for three chats causes
		// three native calls.
		for(Long ref: refs)
			jniUnsubscribeFilteredEventGroupChatParticipantsUpdated(ref);
		}	

	}

public static void unsubscribeFilteredEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback eventGroupChatMessageAddedCallback)
	{
	synchronized(filteredEventGroupChatMessageAddedSubscriptions)
		{
		// may have more than one of callback
		List<Long> refs = filteredEventGroupChatMessageAddedSubscriptions.remove(eventGroupChatMessageAddedCallback);

		// An unfiltered subscription of the same callback, kept in
		// eventGroupChatMessageAddedSubscriptions, is left in place.
		for(Long ref: refs)
			jniUnsubscribeFilteredEventGroupChatMessageAdded(ref);
		}	

	}

public static void unsubscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback eventGroupChatMessageUpdatedCallback)
	{
	synchronized(filteredEventGroupChatMessageUpdatedSubscriptions)
		{
		// may have more than one of callback
		List<Long> refs = filteredEventGroupChatMessageUpdatedSubscriptions.remove(eventGroupChatMessageUpdatedCallback);

		// Each ref is unboxed to long when passed to the native unsubscribe.
		for(Long ref: refs)
			jniUnsubscribeFilteredEventGroupChatMessageUpdated(ref);
		}	

	}

/**
 * This drops every URI and msgId pair registered for the callback, for example both message 5 and
 * message 6 from the subscribe example.
 */
public static void unsubscribeFilteredEventGroupChatMessageParticipantStateUpdated(EventGroupChatMessageParticipantStateUpdatedCallback eventGroupChatMessageParticipantStateUpdatedCallback)
	{
	synchronized(filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions)
		{
		List<Long> refs = filteredEventGroupChatMessageParticipantStateUpdatedSubscriptions.remove(eventGroupChatMessageParticipantStateUpdatedCallback);

		for(Long ref: refs)
		jniUnsubscribeFilteredEventGroupChatMessageParticipantStateUpdated(ref);
		}	

	}

public static void unsubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback selfIsTypingCallback)
	{
	synchronized(filteredEventSelfIsTypingSubscriptions)
		{
		// may have more than one of callback
		List<Long> refs = filteredEventSelfIsTypingSubscriptions.remove(selfIsTypingCallback);

		// Releases every per-chat self-typing handle held by this callback.
		for(Long ref: refs)
			jniUnsubscribeFilteredEventSelfIsTyping(ref);
		}	
	}

public static void unsubscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback participantIsTypingCallback)
	{
	synchronized(filteredEventParticipantIsTypingSubscriptions)
		{
		// may have more than one of callback
		List<Long> refs = filteredEventParticipantIsTypingSubscriptions.remove(participantIsTypingCallback);

		// Releases every per-chat participant-typing handle held by this callback.
		for(Long ref: refs)
			jniUnsubscribeFilteredEventParticipantIsTyping(ref);
		}	
	}


// native implementation
private static native void jniUnsubscribeEventGroupChatUpdated(long subscriptionRef);

/**
 * Takes a handle returned by jniSubscribeEventGroupChatDeleted, which the Java side has already
 * removed from its map.
 */
private static native void jniUnsubscribeEventGroupChatDeleted(long subscriptionRef);

/**
 * It is called with the handle that jniSubscribeEventGroupChatParticipantsUpdated returned for the
 * same callback.
 */
private static native void jniUnsubscribeEventGroupChatParticipantsUpdated(long subscriptionRef);

private static native void jniUnsubscribeEventGroupChatMessageAdded(long subscriptionRef);

private static native void jniUnsubscribeEventGroupChatMessageUpdated(long subscriptionRef);

private static native void jniUnsubscribeEventSelfIsTyping(long subscriptionRef);

private static native void jniUnsubscribeEventParticipantIsTyping(long subscriptionRef);


/**
 * Returns the handle that the Java side stores under the callback and later passes back to
 * jniUnsubscribeEventGroupChatUpdated.
 */
private static native long jniSubscribeEventGroupChatUpdated(EventGroupChatUpdatedCallback groupChatUpdatedCallback);


/**
 * The returned handle becomes the value in eventGroupChatDeletedSubscriptions.
 */
private static native long jniSubscribeEventGroupChatDeleted(EventGroupChatDeletedCallback groupChatDeletedCallback);


/**
 * The returned handle is stored under the callback key in
 * eventGroupChatParticipantsUpdatedSubscriptions.
 */
private static native long jniSubscribeEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback groupChatParticipantsUpdatedCallback);

private static native long jniSubscribeEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback groupChatMessageAddedCallback);

private static native long jniSubscribeEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback groupChatMessageUpdatedCallback);

private static native long jniSubscribeEventSelfIsTyping(EventSelfIsTypingCallback userIsTypingCallback);

private static native long jniSubscribeEventParticipantIsTyping(EventParticipantIsTypingCallback participantIsTypingCallback);


// filtered events
private static native void jniUnsubscribeFilteredEventGroupChatUpdated(long subscriptionRef);

/**
 * This is reached from unsubscribeFilteredEventGroupChatDeleted, once for each handle removed from
 * the filtered collection.
 */
private static native void jniUnsubscribeFilteredEventGroupChatDeleted(long subscriptionRef);

private static native void jniUnsubscribeFilteredEventGroupChatParticipantsUpdated(long subscriptionRef);

private static native void jniUnsubscribeFilteredEventGroupChatParticipantUpdated(long subscriptionRef);

private static native void jniUnsubscribeFilteredEventGroupChatMessageAdded(long subscriptionRef);

private static native void jniUnsubscribeFilteredEventGroupChatMessageUpdated(long subscriptionRef);

/**
 * Each call releases one handle, which covers one URI and msgId pair.
 */
private static native void jniUnsubscribeFilteredEventGroupChatMessageParticipantStateUpdated(long subscriptionRef);

private static native void jniUnsubscribeFilteredEventSelfIsTyping(long subscriptionRef);

private static native void jniUnsubscribeFilteredEventParticipantIsTyping(long subscriptionRef);

// on the specific groupchat node
private static native long jniSubscribeFilteredEventGroupChatUpdated(EventGroupChatUpdatedCallback groupChatUpdatedCallback, URI groupChatNode);

/**
 * The handle it returns is stored under the callback and chat URI pair, and is released only
 * through jniUnsubscribeFilteredEventGroupChatDeleted.
 */
private static native long jniSubscribeFilteredEventGroupChatDeleted(EventGroupChatDeletedCallback groupChatDeletedCallback, URI groupChatNode);


private static native long jniSubscribeFilteredEventGroupChatParticipantsUpdated(EventGroupChatParticipantsUpdatedCallback groupChatParticipantsUpdatedCallback, URI groupChatNodeUri);

private static native long jniSubscribeFilteredEventGroupChatParticipantUpdated(EventGroupChatParticipantUpdatedCallback groupChatParticipantUpdatedCallback, URI groupChatNodeUri);

private static native long jniSubscribeFilteredEventGroupChatMessageAdded(EventGroupChatMessageAddedCallback groupChatMessageAddedCallback, URI groupChatNodeUri);

private static native long jniSubscribeFilteredEventGroupChatMessageUpdated(EventGroupChatMessageUpdatedCallback groupChatMessageUpdatedCallback, URI groupChatNodeUri);

/**
 * msgId narrows the subscription to one message of the chat. The result is stored with the
 * Integer-keyed collection's entry.
 */
private static native long jniSubscribeFilteredEventGroupChatMessageParticipantStateUpdated(EventGroupChatMessageParticipantStateUpdatedCallback callback, URI groupChatNodeUri, int msgId);

/**
 * Each call for a new chat URI yields a separate handle, even when the callback is the same.
 */
private static native long jniSubscribeFilteredEventSelfIsTyping(EventSelfIsTypingCallback userIsTypingCallback, URI groupChatNodeUri);

private static native long jniSubscribeFilteredEventParticipantIsTyping(EventParticipantIsTypingCallback participantIsTypingCallback, URI groupChatNodeUri);



}
