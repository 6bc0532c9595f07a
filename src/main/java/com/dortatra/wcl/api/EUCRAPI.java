package com.dortatra.wcl.api;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.List;

public class EUCRAPI {

	private COMLib m_comlib;
	private FilteredEventCallbackCollection<SystemRequestCallback,String,Void> eventSystemRequestCallback = new FilteredEventCallbackCollection<SystemRequestCallback, String, Void>();

	EUCRAPI(COMLib comlib) {
		m_comlib = comlib;
	}

	/**
	 * Callback for provided systems requests
	 */
	public interface SystemRequestCallback {
		public void onSystemRequest(String rootElement, String requestNode);
	};

	/**
	 * Subscribe to a system request for the specified system name.
     *
	 * @param cb callback when a SystemRequest arrives
     * @param systemName name of the target system
	 */
    public void subscribeSystemRequest(SystemRequestCallback cb, String systemName) {
        // The lock makes the contains check and the put one step. Without it, two threads could
        // both pass the check and subscribe the same pair twice natively.
        synchronized(eventSystemRequestCallback) {
            // A repeated (callback, systemName) pair is a no-op, so each pair has at most one
            // native subscription.
            if (!eventSystemRequestCallback.contains(cb, systemName)) {
                // The long returned by the native subscribe is stored with the pair. Unsubscribing
                // later needs it.
                eventSystemRequestCallback.put(cb, systemName, jniSubscribeSystemRequest(cb, systemName));
            }
        }
    }

	/** Unsubscribe from system requests.
     *
     * @param  cb the SystemRequestCallback to unsubscribe.
	 */
    public void unsubscribeSystemRequest(SystemRequestCallback cb) {
        synchronized(eventSystemRequestCallback) {
            // Removes every reference held for this callback, across all system names, and
            // releases each one natively.
            List<Long> references = eventSystemRequestCallback.remove(cb);
            for (long reference : references) {
                jniUnsubscribeSystemRequest(reference);
            }
        }
    }

    native private void jniUnsubscribeSystemRequest(long subscriptionID);

	native private long jniSubscribeSystemRequest(SystemRequestCallback cb, String systemName);
}
