package com.dortatra.wcl.api.flashmessage;

import com.dortatra.wcl.ChatMessage;

import java.util.HashMap;

/**
 * FlashMessageAPI notifies subscribers of added event chat messages (see {@link ChatMessage}).
 */
public class FlashMessageAPI {
	/**
	 * Maps each callback to its native subscription handle. The map object also serves as the lock
	 * for subscribe and unsubscribe.
	 */
	private static HashMap<EventMessageAddedCallback, Long> eventMessageAddedSubscriptions = new HashMap<>();
	
	/**
	 * Subscribe for flash message events through <code>cb</code>.
	 *
	 * @param cb the function to be invoked when receiving flash message events
	 */
	public static void subscribeEventMessageAdded(EventMessageAddedCallback cb) {
		// The check and the native subscribe happen under one lock, so an equal callback is
		// registered natively at most once.
		synchronized (eventMessageAddedSubscriptions) {
			if (!eventMessageAddedSubscriptions.containsKey(cb)) {
				eventMessageAddedSubscriptions.put(cb, jniSubscribeEventMessageAdded(cb));
			}
		}
    }
    private static native long jniSubscribeEventMessageAdded(EventMessageAddedCallback cb);
    
    /**
     * Unsubscribe from flash message events.
     *
     * @param cb the function to be invoked when receiving flash message events
     */
	public static void unsubscribeEventMessageAdded(EventMessageAddedCallback cb) {
		synchronized (eventMessageAddedSubscriptions) {
			// An unknown or already removed callback gives a null handle, and no native call is
			// made.
			Long ref = eventMessageAddedSubscriptions.remove(cb);
			if (ref != null) {
				jniUnsubscribeEventMessageAdded(ref);
			}
		}
    }
    private static native void jniUnsubscribeEventMessageAdded(long ref);
    
    /**
     * The callback function to be invoked when receiving any flash message.
     */
    public interface EventMessageAddedCallback{
    	/**
		 * Invoked when a flash message has been added.
		 *
		 * @param message the chat message (flash message) received
		 */
		public void onEventMessageAdded(ChatMessage message);
    }
}
