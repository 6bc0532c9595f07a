/*
 * Bridges generic file-transfer operations and events to native code. Plain subscriptions keep one
 * native handle per callback in a HashMap. Filtered ones keep a handle per callback-and-filter
 * pair in a FilteredEventCallbackCollection, so one callback can be registered under several
 * feature tags or session ids, and unsubscribing it releases each handle returned for it. Each map
 * or collection serves as its own lock, held across the native call. Operations such as start,
 * accept and uploadFile are native methods called directly, and upload and download take a
 * callback that receives an int transfer id.
 */
package com.dortatra.wcl.api;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HTTPRCSFileInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.UASIPHeaderParam;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;

public class GenericFileTransferAPI {
	private COMLib m_comlib = null;
	/**
	 * Keys use the callback's equals and hashCode, so two distinct callback objects that compare
	 * equal share one native subscription.
	 */
	private final HashMap<IncomingCallback, Long> sIncomingCallbacks = new HashMap<IncomingCallback, Long>();
	private final HashMap<ProgressCallback, Long> sProgressCallbacks = new HashMap<ProgressCallback, Long>();
	private final HashMap<StateChangedCallback, Long> sStateChangedCallbacks = new HashMap<StateChangedCallback, Long>();
	/**
	 * Holds one native handle per callback and featureTag pair, since contains and put are always
	 * called with both.
	 */
	private final FilteredEventCallbackCollection<IncomingCallback, UASIPHeaderParam, Void> sIncomingFilteredCallbacks = new FilteredEventCallbackCollection<IncomingCallback, UASIPHeaderParam, Void>();
	private final FilteredEventCallbackCollection<ProgressCallback, Integer, Void> sProgressFilteredCallbacks = new FilteredEventCallbackCollection<ProgressCallback, Integer, Void>();
	/**
	 * State-changed filters live in two separate collections, by feature tag and by session id.
	 * Each has its own lock and its own unsubscribe, so removing a callback from one leaves its
	 * registrations in the other.
	 */
	private final FilteredEventCallbackCollection<StateChangedCallback, UASIPHeaderParam, Void> sStateChangedCallbacksByFeatureTag = new FilteredEventCallbackCollection<StateChangedCallback, UASIPHeaderParam, Void>();
	private final FilteredEventCallbackCollection<StateChangedCallback, Integer, Void> sStateChangedCallbacksById = new FilteredEventCallbackCollection<StateChangedCallback, Integer, Void>();

	GenericFileTransferAPI(COMLib comlib) {
		m_comlib = comlib;
	}

	public interface IncomingCallback {
		// callback
		public void onFileTransferIncoming(FileTransferInfo fileTranferInfo, int sessionId);
	}

	// event incoming file transfer
	public void subscribeIncomingEvent(IncomingCallback cb) {    	
		// The check and the native subscribe happen under one lock, so an equal callback is
		// registered natively at most once. A second call does nothing and makes no extra handle.
		synchronized(sIncomingCallbacks) {
		     if(!sIncomingCallbacks.containsKey(cb))
		    	 sIncomingCallbacks.put(cb, jniSubscribeIncomingEvent(cb));
		}
	}

	// event incoming file transfer
	public void subscribeIncomingFilteredEvent(IncomingCallback cb, UASIPHeaderParam featureTag) {
		
		synchronized(sIncomingFilteredCallbacks) {
	    	// Only the exact callback and featureTag pair is checked. The same callback with
	    	// another feature tag gets its own native subscription and handle.
	    	if(!sIncomingFilteredCallbacks.contains(cb, featureTag))
	    		sIncomingFilteredCallbacks.put(cb, featureTag, jniSubscribeIncomingFilteredEvent(cb, featureTag));
	    }
	}
	
	public interface ProgressCallback {
		// callback
		public void onFileTransferProgress(int sessionId, long dloadedBytes, long totalBytes);
	}

	// event progress
	public void subscribeProgressEvent(ProgressCallback cb) {    	
		// Same single-registration rule as subscribeIncomingEvent, using the progress map's own
		// lock.
		synchronized(sProgressCallbacks) {
		     if(!sProgressCallbacks.containsKey(cb))
		    	 sProgressCallbacks.put(cb, jniSubscribeProgressEvent(cb));
		}
	}

	// event progress
    public void subscribeProgressFilteredEvent(ProgressCallback cb, int sessionId) {
    	
    	synchronized(sProgressFilteredCallbacks) {
	    	// sessionId is boxed to Integer for the collection key, so a repeat with an equal
	    	// session id is matched by value.
	    	if(!sProgressFilteredCallbacks.contains(cb, sessionId))
	    		sProgressFilteredCallbacks.put(cb, sessionId, jniSubscribeProgressFilteredEvent(cb, sessionId));
	    }
    }

	public interface StateChangedCallback {
		// callback
		public void onFileTransferStateChanged(FileTransferInfo fileTranferInfo);
	}

	// event state changed
	public void subscribeStateChangedEvent(StateChangedCallback cb) {    	
		synchronized(sStateChangedCallbacks) {
		     if(!sStateChangedCallbacks.containsKey(cb))
		    	 sStateChangedCallbacks.put(cb, jniSubscribeStateChangedEvent(cb));
		}
	}

	// event state changed
    public void subscribeStateChangedEventByFeatureTag(StateChangedCallback cb, UASIPHeaderParam featureTag) {
    	
    	synchronized(sStateChangedCallbacksByFeatureTag) {	    	
	    	// Same pairwise rule, keyed by callback and featureTag.
	    	if(!sStateChangedCallbacksByFeatureTag.contains(cb, featureTag))
	    		sStateChangedCallbacksByFeatureTag.put(cb, featureTag, jniSubscribeStateChangedEventByFeatureTag(cb, featureTag));
	    }
    }

	// event state changed
    public void subscribeStateChangedEventById(StateChangedCallback cb, int sessionId) {
    	
    	synchronized(sStateChangedCallbacksById) {
	    	// Same pairwise rule, keyed by callback and session id. Registering one callback for
	    	// ids 1 and 2 yields two handles.
	    	if(!sStateChangedCallbacksById.contains(cb, sessionId))
	    		sStateChangedCallbacksById.put(cb, sessionId, jniSubscribeStateChangedEventById(cb, sessionId));
	    }
    }

	// unregister event incoming
	public void unsubscribeIncomingEvent(IncomingCallback cb) {
		synchronized (sIncomingCallbacks) {
			// HashMap.remove returns null when cb was never subscribed or was already removed, so
			// unsubscribing twice makes no second native call.
			Long ref = sIncomingCallbacks.remove(cb);

			if (ref != null)
				jniUnsubscribeIncomingEvent(ref);
		}
	}
	
	// unregister event incoming
	public void unsubscribeIncomingFilteredEvent(IncomingCallback cb) {
		synchronized (sIncomingFilteredCallbacks) {
			// Releases each handle that remove returns for cb, whatever featureTag it was
			// registered with. There is no call here that drops a single featureTag for a
			// callback.
			List<Long> refs = sIncomingFilteredCallbacks.remove(cb);

			for (Long ref : refs)
				jniUnsubscribeIncomingFilteredEvent(ref);
		}
	}

	// unregister event progress
	public void unsubscribeProgressEvent(ProgressCallback cb) {
		synchronized (sProgressCallbacks) {
			// Same null-tolerant removal as unsubscribeIncomingEvent.
			Long ref = sProgressCallbacks.remove(cb);

			if (ref != null)
				jniUnsubscribeProgressEvent(ref);
		}
	}
	
	// unregister event progress
	public void unsubscribeProgressFilteredEvent(ProgressCallback cb) {
		synchronized (sProgressFilteredCallbacks) {
			// Releases the handles for every session id this callback was registered under.
			List<Long> refs = sProgressFilteredCallbacks.remove(cb);

			for (Long ref : refs)
				jniUnsubscribeProgressFilteredEvent(ref);
		}
	}

	// unregister event state changed
	public void unsubscribeStateChangedEvent(StateChangedCallback cb) {
		synchronized (sStateChangedCallbacks) {
			Long ref = sStateChangedCallbacks.remove(cb);

			if (ref != null)
				jniUnsubscribeStateChangedEvent(ref);
		}
	}
	
	// unregister event state changed
	public void unsubscribeStateChangedEventByFeatureTag(StateChangedCallback cb) {
		synchronized (sStateChangedCallbacksByFeatureTag) {
			// Affects only feature-tag registrations; those made by session id stay active.
			List<Long> refs = sStateChangedCallbacksByFeatureTag.remove(cb);

			for (Long ref : refs)
				jniUnsubscribeStateChangedEventByFeatureTag(ref);
		}
	}
	
	// unregister event state changed
	public void unsubscribeStateChangedEventById(StateChangedCallback cb) {
		synchronized (sStateChangedCallbacksById) {
			// Affects only session-id registrations; those made by feature tag stay active.
			List<Long> refs = sStateChangedCallbacksById.remove(cb);

			for (Long ref : refs)
				jniUnsubscribeStateChangedEventById(ref);
		}
	}
	
    // subscribe
    private native long jniSubscribeIncomingEvent(IncomingCallback cb);
    /**
     * Each native subscribe returns a long handle that is stored above and later passed to the
     * unsubscribe method of the same kind.
     */
    private native long jniSubscribeIncomingFilteredEvent(IncomingCallback cb, UASIPHeaderParam featureTag);
    private native long jniSubscribeProgressEvent(ProgressCallback cb);
    private native long jniSubscribeProgressFilteredEvent(ProgressCallback cb, int sessionId);
    private native long jniSubscribeStateChangedEvent(StateChangedCallback cb);
    private native long jniSubscribeStateChangedEventByFeatureTag(StateChangedCallback cb, UASIPHeaderParam featureTag);
    private native long jniSubscribeStateChangedEventById(StateChangedCallback cb, int sessionId);
    
    // unsubscribe
    private native void jniUnsubscribeIncomingEvent(long ref);
    /**
     * Each of these takes a handle previously returned by the matching jniSubscribe method.
     */
    private native void jniUnsubscribeIncomingFilteredEvent(long ref);
    private native void jniUnsubscribeProgressEvent(long ref);
    private native void jniUnsubscribeProgressFilteredEvent(long ref);
    private native void jniUnsubscribeStateChangedEvent(long ref);
    private native void jniUnsubscribeStateChangedEventByFeatureTag(long ref);
    private native void jniUnsubscribeStateChangedEventById(long ref);
    
    // upload file callback
    public interface UploadFileCallback {
    	/**
    	 * Delivers the new transfer's id as an int; uploadFile itself returns nothing.
    	 */
    	public void onUploadFileCreated(int fileTranferId);
    }
    
    // upload file
    public native void uploadFile(final UploadFileCallback cb, URI fileStoreProviderUri, FileStorePath userDataPath, FileStorePath userThumbnailPath, MediaType featureTag);

    // download file callback
    public interface DownloadFileCallback {
    	/**
    	 * As with upload, the id comes through this callback and downloadFile returns nothing.
    	 */
    	public void onDownloadFileCreated(int fileTransferId);
    }

    // download file
    public native void downloadFile(final DownloadFileCallback cb, URI fileStoreProviderUri, HTTPRCSFileInfo httpFileInfo, HTTPRCSFileInfo httpThumbnailInfo);

    // register feature tag
    public native void registerFeatureTag(UASIPHeaderParam featureTag);
    
    // unregister feature tag
    public native void unregisterFeatureTag(UASIPHeaderParam featureTag);
    
    // start
    public native void start(URI destination, FileStorePath userDataPath, FileStorePath userThumbnailPath, UASIPHeaderParam customFeatureTag);
    
    // stop
    public native void terminate(int fileTransferId);
    
    // accept
    public native void accept(int fileTransferId);
    
    // reject
    public native void reject(int fileTransferId);
    
    // resume
    public native void resume(int fileTransferId);
    
    // set displayed
    public native void setDisplayed(int fileTransferId);
}
