/*
 * Connects Java listeners for identity registration events to native code. Subscribing registers a
 * callback natively and keeps the returned native handle in a static map keyed by the callback.
 * Unsubscribing removes that entry and passes its handle back so native code can release it.
 * Current identity states can also be read directly.
 */
package com.dortatra.wcl.plugins;

import java.util.HashMap;

public class RegCheckPluginAPI {
	
	public interface IdentitiesRegistrationEventCallback {
		void onIdentitiesRegistrationEvent(HashMap<String, Boolean> identities);
	}
	
	/**
	 * Holds callback-to-native-handle pairs. Both public methods lock on this map, so subscribe
	 * and unsubscribe calls from different threads cannot interleave.
	 */
	private static HashMap<IdentitiesRegistrationEventCallback, Long> identitiesRegistrationEventSubscriptions = new HashMap<>();
	public static void subscribeIdentitiesRegistrationEvent(IdentitiesRegistrationEventCallback callback) {
		
		synchronized (identitiesRegistrationEventSubscriptions) {
			// A callback that is already subscribed is ignored, so it never gets a second native
			// registration or a leaked handle.
			if (!identitiesRegistrationEventSubscriptions.containsKey(callback)) {
				identitiesRegistrationEventSubscriptions.put(callback, jniSubscribeIdentitiesRegistrationEvent(callback));
			}
		}
	}
	
	public static void unsubscribeIdentitiesRegistrationEvent(IdentitiesRegistrationEventCallback callback) {
		
		synchronized (identitiesRegistrationEventSubscriptions) {
			
			// The removal returns null for a callback that was never subscribed or was already
			// removed. In that case native code is not called.
			Long jniRef = identitiesRegistrationEventSubscriptions.remove(callback);
			if (jniRef != null) {
				jniUnsubscribeIdentitiesRegistrationEvent(jniRef);
			}
		}
	}
	
	private static native long jniSubscribeIdentitiesRegistrationEvent(IdentitiesRegistrationEventCallback callback);
	private static native void jniUnsubscribeIdentitiesRegistrationEvent(long jniRef);
	
	public static native HashMap<String, Boolean> getIdentitiesState();
}
