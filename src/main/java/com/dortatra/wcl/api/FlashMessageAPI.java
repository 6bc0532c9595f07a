/*
 * Registers ChatMessage-added callbacks with native code. It keeps a map from each callback to the
 * long handle the native subscribe returns, so that unsubscribe can release that handle.
 * Subscribing an equal callback again does nothing.
 */
package com.dortatra.wcl.api;

import com.dortatra.wcl.ChatMessage;

import java.util.HashMap;

public class FlashMessageAPI {
	private COMLib m_comlib = null;
	private HashMap<EventMessageAddedCallback, Long> eventMessageAddedSubscriptions =
			new HashMap<EventMessageAddedCallback, Long>();
	
	FlashMessageAPI(COMLib comlib) {
		m_comlib = comlib;
	}

	public interface EventMessageAddedCallback {
		// callback
		public void onEventMessageAdded(ChatMessage message);
	}

	// event message added
	public void subscribeEventMessageAdded(EventMessageAddedCallback cb) {    	
		// The native call runs under the map's lock, so two threads subscribing one cb cannot
		// register it natively twice.
		synchronized(eventMessageAddedSubscriptions) {
		     if(!eventMessageAddedSubscriptions.containsKey(cb))
		    	 eventMessageAddedSubscriptions.put(cb, jniSubscribeEventMessageAdded(cb));
		}
	}

	public void unsubscribeEventMessageAdded(EventMessageAddedCallback cb){
		synchronized(eventMessageAddedSubscriptions){
			Long ref = eventMessageAddedSubscriptions.remove(cb);

			if(ref != null)
				jniUnsubscribeEventMessageAdded(ref);
		}
	}
    
    private native long jniSubscribeEventMessageAdded(EventMessageAddedCallback cb);
    private native void jniUnsubscribeEventMessageAdded(long ref);


}
