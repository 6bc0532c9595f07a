package com.dortatra.wcl;

import android.util.Pair;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;

/**
 * Provides an API to manipulate file transfers.
 * This API also provides events to receive updates on file transfer status changes.
 */
public class FileTransferAPI
{
	/**
	 * Each map pairs a subscribed callback with the native handle its jniSubscribe call returned,
	 * and the matching jniUnsubscribe needs that handle back. Keys follow the callback's equals
	 * and hashCode, so two equal callback objects count as one subscription.
	 */
	private static HashMap<EventFileTransferProgressCallback, Long> fileTransferProgressEventSubscriptions = new HashMap<EventFileTransferProgressCallback, Long>();
	/**
	 * Kept apart from the bundle incoming map: the deprecated per-file event and the bundle event
	 * are separate native subscriptions with separate handles.
	 */
	private static HashMap<EventFileTransferIncomingCallback, Long> incomingFileTransferEventSubscriptions = new HashMap<EventFileTransferIncomingCallback, Long>();
	private static HashMap<EventFileTransferAddedCallback, Long> fileTransferAddedEventSubscriptions = new HashMap<EventFileTransferAddedCallback, Long>();
	private static HashMap<EventFileTransferStateChangedCallback, Long> fileTransferStateChangedEventSubscriptions = new HashMap<EventFileTransferStateChangedCallback, Long>();
	private static HashMap<EventFileTransferBundleIncomingCallback, Long> incomingFileTransferBundleEventSubscriptions = new HashMap<EventFileTransferBundleIncomingCallback, Long>();
	private static HashMap<EventFileTransferBundleProgressCallback, Long> fileTransferBundleProgressEventSubscriptions = new HashMap<EventFileTransferBundleProgressCallback, Long>();
	/**
	 * Each map is also the monitor for its own subscribe and unsubscribe methods, so different
	 * event types never block one another.
	 */
	private static HashMap<EventFileTransferBundleStateChangedCallback, Long> fileTransferBundleStateChangedEventSubscriptions = new HashMap<EventFileTransferBundleStateChangedCallback, Long>();

	/**
	 * Callback to get results of a {@link #startFileTransfer} operation.
	 */
	public interface SendFileTransferCallback
	{
		/**
		 * Called when the operation completes.
		 *
		 * @param info The info about the file transfer.
		 */
		void onFileTransferSent(final FileTransferInfo info);
	}

	/**
	 * Callback to get results of a {@link #startFileTransfer} operation for a bundle of files.
	 */
	public interface SendFileTransferBundleCallback
	{
		/**
		 * Called when the operation completes.
		 *
		 * @param bundle The file transfer bundle.
		 */
		void onFileTransferBundleSent(final FileTransferBundle bundle);
	}

	/**
	 * Callback to get the results of an asynchronous {@link #getFileTransferInfo} operation.
	 */
	public interface FileTransferInfoCallback
	{
		/**
		 * Called when the operation completes.
		 *
		 * @param info The info about the file transfer.
		 */
		void onFileTransferInfo(final FileTransferInfo info);
	}


	/**
	 * @deprecated use {@link EventFileTransferBundleIncomingCallback} instead.
	 * Callback to get info about incoming file transfers.
	 */
	@Deprecated
	public interface EventFileTransferIncomingCallback
	{
		void onEventIncomingFileTransfer(final FileTransferInfo info, final int bundleId);
	}

	/**
	 * Callback to get info about incoming file transfer bundles.
	 */
	public interface EventFileTransferBundleIncomingCallback
	{
		void onEventIncomingFileTransferBundle(final FileTransferBundle bundle, final int bundleId);
	}

	/**
	 * Callback to get updates about file transfer bundle progress.
	 */
	public interface EventFileTransferBundleProgressCallback
	{
		/**
		 * Called on a file transfer bundle progress change.
		 *
		 * @param bundleId               Identifier of the file transfer bundle.
		 * @param bundleBytesTransferred Size for files transfered so far.
		 * @param totalBundleBytes       Total size of the files to transfer.
		 */
		void onEventFileTransferBundleProgress(final int bundleId, final long bundleBytesTransferred, final long totalBundleBytes);
	}

	/**
	 * Callback to get updates about file transfer bundle state changes.
	 */
	public interface EventFileTransferBundleStateChangedCallback
	{
		/**
		 * Called on a file transfer bundle state change.
		 *
		 * @param fileTransferBundle New state info for a file transfer bundle.
		 */
		void onEventFileTransferBundleStateChanged(final FileTransferBundle fileTransferBundle);
	}

	/**
	 * Callback to get updates about the progress of file transfers.
	 */
	public interface EventFileTransferProgressCallback
	{
		/**
		 * Called on a file transfer progress change.
		 *
		 * @param transferId           The file transfer identifier.
		 * @param progressTransferred  Size transfered so far.
		 * @param progressSize         Total size to transfer or preprocess.
		 * @param progressType         The step the progress refers to.
		 * @param processedSizeRatio   Resizing information for the file. The first field is the original file size, the second one is the generated file size.
		 */
		void onEventFileTransferProgress(final int transferId, final long progressTransferred, final long progressSize, FileTransferDefinitions.FileTransferProgressStep progressType, Pair<Long, Long> processedSizeRatio);
	}

	/**
	 * Callback to get updates about the state of a file transfer.
	 */
	public interface EventFileTransferStateChangedCallback
	{
		/**
		 * Called on a file transfer state change.
		 *
		 * @param fileTransferInfo The info object containing updated info about the file transfer.
		 */
		void onEventFileTransferStateChanged(final FileTransferInfo fileTransferInfo);
	}

	/**
	 * Callback to get updates when information about a file transfer is available.
	 */
	public interface EventFileTransferAddedCallback
	{
		/**
		 * Called when a file transfer is added.
		 *
		 * @param fileTransferInfo The info object containing the file transfer information.
		 */
		void onEventFileTransferAdded(final FileTransferInfo fileTransferInfo);
	}

	/**
	 * Starts the file transfer sequence (cf. {@link SendFileTransferBundleCallback}).
	 *
	 * @param destination The destination peer.
	 * @param files       The list of pairs of files to send. The first path in a pair indicates the file to send, the second one represents the associated thumbnail.
	 */
	public static native void startFileTransfer(SendFileTransferBundleCallback cb, URI destination, List<Pair<FileStorePath, FileStorePath>> files);


	/**
	 * Starts the file transfer sequence (cf. {@link SendFileTransferCallback}).
	 *
	 * @param destination   The destination peer.
	 * @param file          The file to send.
	 * @param thumbnailFile The file to act as the thumbnail.
	 * @param fileType      The media type of the file to send. If null, a default media type is used.
	 */
	public static void startFileTransfer(SendFileTransferCallback cb, URI destination, FileStorePath file, FileStorePath thumbnailFile, MediaType fileType)
	{
		// Builds both pairs here for the native two-pair overload. The thumbnail always gets a
		// default media type, and a null fileType becomes one too, so this path never passes a
		// null media type.
		startFileTransfer(cb, destination, new Pair<FileStorePath, MediaType>(file, fileType == null 
																						? new MediaType()
																						: fileType), 
										   new Pair<FileStorePath, MediaType>(thumbnailFile, new MediaType()));
	}

	/**
	 * Starts the file transfer sequence (cf. {@link SendFileTransferCallback}).
	 *
	 * @param destination   The destination peer.
	 * @param file          The file to send with its media type.
	 * @param thumbnailFile The file to act as the thumbnail with its media type.
	 */
	public static native void startFileTransfer(SendFileTransferCallback cb, URI destination, Pair<FileStorePath, MediaType> file, Pair<FileStorePath, MediaType> thumbnailFile);

	/**
	 * Marks the file transfer as displayed.
	 *
	 * @param userId The identifier passed to the stack.
	 */
	public static native void setFileTransferDisplayed(int userId);

	/**
	 * Marks the file transfer bundle as displayed.
	 *
	 * @param userId The identifier passed to the stack.
	 */
	public static native void setFileTransferBundleDisplayed(int userId);

	/**
	 * Accepts to receive the specified incoming file transfer bundle.
	 *
	 * @param fileTransferBundleId Identifier of the bundle of files to receive.
	 * @param base_dir             The directory to receive the files in.
	 */
	public static native void acceptFileTransfer(int fileTransferBundleId,FileStorePath base_dir);

	/**
	 * Rejects a file transfer bundle.
	 *
	 * @param fileTransferBundleId Identifier of the bundle of files to reject.
	 */
	public static native void rejectFileTransfer(int fileTransferBundleId);

	/**
	 * Terminates a file transfer bundle that was in progress.
	 *
	 * @param fileTransferBundleId Identifier of the bundle of files to terminate.
	 */
	public static native void terminateFileTransfer(int fileTransferBundleId);


	/**
	 * Resume a file transfer bundle that was terminated.
	 *
	 * @param fileTransferBundleId Identifier of the bundle of files to resume.
	 */
	public static native void resumeFileTransfer(int fileTransferBundleId);

	/**
	 * Gets info about a file transfer in its current state.
	 * Results are returned in a callback via a {@link FileTransferInfo} instance.
	 *
	 * @param transferId The file transfer ID.
	 */
	public static native void getFileTransferInfo(FileTransferInfoCallback cb, int transferId);

	/**
	 * Subscribes to the file transfer progress event.
	 *
	 * @param cb The callback receiving the events. See {@link EventFileTransferProgressCallback#onEventFileTransferProgress}.
	 */
	public static void subscribeFileTransferProgressEvent(EventFileTransferProgressCallback cb)
	{
		// Holding the map's lock makes the check and the native subscribe one step. Without it,
		// two threads could both subscribe the same callback natively, and one handle would be
		// overwritten and never released.
		synchronized (fileTransferProgressEventSubscriptions)
		{
			// A callback already present is ignored. The native side is not called again and the
			// first handle stays.
			if (!fileTransferProgressEventSubscriptions.containsKey(cb))
				fileTransferProgressEventSubscriptions.put(cb, jniSubscribeFileTransferProgressEvent(cb));
		}
	}

	/**
	 * Subscribes to the file transfer state change event.
	 *
	 * @param cb The callback receiving the events. See {@link EventFileTransferStateChangedCallback#onEventFileTransferStateChanged}.
	 */
	public static void subscribeFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb)
	{
		// Same check-then-subscribe as the progress event. The native call runs inside the lock,
		// so a slow subscribe holds back unsubscribe for this event type until it returns.
		synchronized (fileTransferStateChangedEventSubscriptions)
		{
			if (!fileTransferStateChangedEventSubscriptions.containsKey(cb))
				fileTransferStateChangedEventSubscriptions.put(cb, jniSubscribeFileTransferStateChangedEvent(cb));
		}
	}

	/**
	 * Subscribes to the incoming file transfer bundle event.
	 *
	 * @param cb The callback receiving the events. See {@link EventFileTransferBundleIncomingCallback#onEventIncomingFileTransferBundle}.
	 */
	public static void subscribeIncomingFileTransferBundleEvent(EventFileTransferBundleIncomingCallback cb)
	{
		// Independent of the deprecated per-file incoming subscription: one object implementing
		// both interfaces can hold both, each with its own handle.
		synchronized (incomingFileTransferBundleEventSubscriptions)
		{
			if (!incomingFileTransferBundleEventSubscriptions.containsKey(cb))
				incomingFileTransferBundleEventSubscriptions.put(cb, jniSubscribeIncomingFileTransferBundleEvent(cb));
		}
	}

	/**
	 * Subscribes to the file transfer added event.
	 *
	 * @param cb The callback receiving the events. See {@link EventFileTransferAddedCallback#onEventFileTransferAdded}.
	 */
	public static void subscribeFileTransferAddedEvent(EventFileTransferAddedCallback cb)
	{
		synchronized (fileTransferAddedEventSubscriptions)
		{
			if (!fileTransferAddedEventSubscriptions.containsKey(cb))
				fileTransferAddedEventSubscriptions.put(cb, jniSubscribeFileTransferAddedEvent(cb));
		}
	}

	/**
	 * Subscribes to the file transfer bundle progress event.
	 *
	 * @param cb The callback receiving the events. See {@link EventFileTransferBundleProgressCallback#onEventFileTransferBundleProgress}.
	 */
	public static void subscribeFileTransferBundleProgressEvent(EventFileTransferBundleProgressCallback cb)
	{
		synchronized (fileTransferBundleProgressEventSubscriptions)
		{
			if (!fileTransferBundleProgressEventSubscriptions.containsKey(cb))
				fileTransferBundleProgressEventSubscriptions.put(cb, jniSubscribeFileTransferBundleProgressEvent(cb));
		}
	}

	/**
	 * Subscribes to the file transfer bundle state change event.
	 *
	 * @param cb The callback receiving the events. See {@link EventFileTransferBundleStateChangedCallback#onEventFileTransferBundleStateChanged}.
	 */
	public static void subscribeFileTransferBundleStateChangedEvent(EventFileTransferBundleStateChangedCallback cb)
	{
		synchronized (fileTransferBundleStateChangedEventSubscriptions)
		{
			if (!fileTransferBundleStateChangedEventSubscriptions.containsKey(cb))
				fileTransferBundleStateChangedEventSubscriptions.put(cb, jniSubscribeFileTransferBundleStateChangedEvent(cb));
		}
	}

	/**
	 * @deprecated Use {@link #subscribeIncomingFileTransferBundleEvent} instead of this method.
	 * Subscribes to the incoming file transfer event.
	 *
	 * @param cb The callback receiving the events. See {@link EventFileTransferIncomingCallback#onEventIncomingFileTransfer}.
	 */
	@Deprecated
	public static void subscribeIncomingFileTransferEvent(EventFileTransferIncomingCallback cb)
	{
		// The deprecated path keeps its own map and handle, and unsubscribing the bundle variant
		// leaves this one active.
		synchronized (incomingFileTransferEventSubscriptions)
		{
			if (!incomingFileTransferEventSubscriptions.containsKey(cb))
				incomingFileTransferEventSubscriptions.put(cb, jniSubscribeIncomingFileTransferEvent(cb));
		}
	}

	private static native long jniSubscribeFileTransferBundleStateChangedEvent(EventFileTransferBundleStateChangedCallback cb);

	/**
	 * Subscribes to a filtered file transfer added event.
	 *
	 * @param cb     The callback receiving the events. See {@link EventFileTransferAddedCallback#onEventFileTransferAdded}.
	 * @param filter Target URI.
	 */
	public static void subscribeFilteredFileTransferAddedEvent(EventFileTransferAddedCallback cb, URI filter)
	{
		// Filtered subscriptions are keyed by callback and filter together, so one callback may
		// hold several native handles, one per distinct filter.
		synchronized (filteredFileTransferAddedEventSubscriptions)
		{
			// A repeated (cb, filter) pair is ignored. A new filter for the same cb adds another
			// handle, and unsubscribeFilteredFileTransferAddedEvent later releases all of them
			// together.
			if (!filteredFileTransferAddedEventSubscriptions.contains(cb, filter))
				filteredFileTransferAddedEventSubscriptions.put(cb, filter, jniSubscribeFilteredFileTransferAddedEvent(cb, filter));
		}
	}

	private static native long jniSubscribeFilteredFileTransferBundleStateChangedEvent(EventFileTransferBundleStateChangedCallback cb, URI filter);

	/**
	 * Subscribes to a filtered file transfer bundle state change event.
	 *
	 * @param cb     The callback receiving the events. See {@link EventFileTransferBundleStateChangedCallback#onEventFileTransferBundleStateChanged}.
	 * @param filter Target URI.
	 */
	public static void subscribeFilteredFileTransferBundleStateChangedEvent(EventFileTransferBundleStateChangedCallback cb, URI filter)
	{
		// Filtered and unfiltered subscriptions of the same callback live in different collections
		// under different locks, so removing one leaves the other active.
		synchronized (filteredFileTransferBundleStateChangedEventSubscriptions)
		{
			if (!filteredFileTransferBundleStateChangedEventSubscriptions.contains(cb, filter))
				filteredFileTransferBundleStateChangedEventSubscriptions.put(cb, filter, jniSubscribeFilteredFileTransferBundleStateChangedEvent(cb, filter));
		}
	}

	/**
	 * Subscribes to a filtered file transfer bundle progress event.
	 *
	 * @param cb             The callback receiving the events. See {@link EventFileTransferBundleProgressCallback#onEventFileTransferBundleProgress}.
	 * @param bundleIdFilter The id of the file bundle to track the progress for.
	 */
	public static void subscribeFilteredFileTransferBundleProgressEvent(EventFileTransferBundleProgressCallback cb, int bundleIdFilter)
	{
		// Here the filter is a bundle id, not a URI. A callback can track several bundles at once,
		// with one native handle per id.
		synchronized (filteredFileTransferBundleProgressEventSubscriptions)
		{
			if (!filteredFileTransferBundleProgressEventSubscriptions.contains(cb, bundleIdFilter))
				filteredFileTransferBundleProgressEventSubscriptions.put(cb, bundleIdFilter, jniSubscribeFilteredFileTransferBundleProgressEvent(cb, bundleIdFilter));
		}
	}

	private static native long jniSubscribeFilteredFileTransferBundleProgressEvent(EventFileTransferBundleProgressCallback cb, int bundleIdFilter);

	/**
	 * Subscribes to a filtered file transfer progress event.
	 *
	 * @param cb               The callback receiving the events. See {@link EventFileTransferProgressCallback#onEventFileTransferProgress}.
	 * @param fileTransferFilter The id of the file to track the progress for.
	 */
	public static void subscribeFilteredFileTransferProgressEvent(EventFileTransferProgressCallback cb, int fileTransferFilter)
	{
		// The filter is a single transfer id. Tracking another transfer with the same callback
		// needs another call and yields another handle.
		synchronized (filteredFileTransferProgressEventSubscriptions)
		{
			if (!filteredFileTransferProgressEventSubscriptions.contains(cb, fileTransferFilter))
				filteredFileTransferProgressEventSubscriptions.put(cb, fileTransferFilter, jniSubscribeFilteredFileTransferProgressEvent(cb, fileTransferFilter));
		}
	}

	private static native long jniSubscribeFilteredFileTransferProgressEvent(EventFileTransferProgressCallback cb, int fileTransferIdFilter);

	/**
	 * Subscribes to a filtered incoming file transfer bundle event.
	 *
	 * @param cb     The callback receiving the events. See {@link EventFileTransferBundleIncomingCallback#onEventIncomingFileTransferBundle}.
	 * @param filter Source URI.
	 */
	public static void subscribeFilteredIncomingFileTransferBundleEvent(EventFileTransferBundleIncomingCallback cb, URI filter)
	{
		synchronized (filteredIncomingFileTransferBundleEventSubscriptions)
		{
			if (!filteredIncomingFileTransferBundleEventSubscriptions.contains(cb, filter))
				filteredIncomingFileTransferBundleEventSubscriptions.put(cb, filter, jniSubscribeFilteredIncomingFileTransferBundleEvent(cb, filter));
		}
	}

	private static native long jniSubscribeFilteredIncomingFileTransferBundleEvent(EventFileTransferBundleIncomingCallback cb, URI filter);

    /**
     * @deprecated use {@link #subscribeFilteredIncomingFileTransferBundleEvent} instead of this method.
     * Subscribes to a filtered incoming file transfer event.
     *
     * @param cb     The callback receiving the events. See {@link EventFileTransferIncomingCallback#onEventIncomingFileTransfer}.
     * @param filter Source URI.
     */
    @Deprecated
    public static void subscribeFilteredIncomingFileTransferEvent(EventFileTransferIncomingCallback cb, URI filter)
    {
        synchronized (filteredIncomingFileTransferEventSubscriptions)
        {
            if (!filteredIncomingFileTransferEventSubscriptions.contains(cb, filter))
                filteredIncomingFileTransferEventSubscriptions.put(cb, filter, jniSubscribeFilteredIncomingFileTransferEvent(cb, filter));
        }
    }

	private static native long jniSubscribeFilteredIncomingFileTransferEvent(EventFileTransferIncomingCallback cb, URI filter);

    /**
	 * Removes a file transfer bundle state change event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFileTransferBundleStateChangedEvent(EventFileTransferBundleStateChangedCallback cb)
	{
		synchronized (fileTransferBundleStateChangedEventSubscriptions)
		{
			// remove returns null when cb was never subscribed or was already removed.
			// Unsubscribing twice is then a no-op and no stale handle reaches native code.
			Long ref = fileTransferBundleStateChangedEventSubscriptions.remove(cb);

			// The handle leaves the map before it is released, under the same lock, so it can be
			// released only once.
			if (ref != null)
				jniUnsubscribeFileTransferBundleStateChangedEvent(ref);
		}
	}

	private static native void jniUnsubscribeFileTransferBundleStateChangedEvent(long ref);

	/**
	 * Removes a file transfer added event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFileTransferAddedEvent(EventFileTransferAddedCallback cb)
	{
		synchronized (fileTransferAddedEventSubscriptions)
		{
			Long ref = fileTransferAddedEventSubscriptions.remove(cb);

			if (ref != null)
				jniUnsubscribeFileTransferAddedEvent(ref);
		}
	}

	private static native void jniUnsubscribeFileTransferAddedEvent(long ref);

	/**
	 * The returned long is an opaque native handle. It is stored only in the map and passed back
	 * unchanged to jniUnsubscribeFileTransferProgressEvent.
	 */
	private static native long jniSubscribeFileTransferProgressEvent(EventFileTransferProgressCallback cb);

	/**
	 * Removes a file transfer progress event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFileTransferProgressEvent(EventFileTransferProgressCallback cb)
	{
		synchronized (fileTransferProgressEventSubscriptions)
		{
			// Removal and native release happen under one lock. A subscribe of the same callback
			// that was waiting then finds no key and gets a fresh handle.
			Long ref = fileTransferProgressEventSubscriptions.remove(cb);

			if (ref != null)
				jniUnsubscribeFileTransferProgressEvent(ref);
		}
	}
	private static native void jniUnsubscribeFileTransferProgressEvent(long ref);


	private static native long jniSubscribeFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb);

	/**
	 * Removes a file transfer state change event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb)
	{
		synchronized (fileTransferStateChangedEventSubscriptions)
		{
			Long ref = fileTransferStateChangedEventSubscriptions.remove(cb);

			if (ref != null)
				jniUnsubscribeFileTransferStateChangedEvent(ref);
		}
	}

	private static native void jniUnsubscribeFileTransferStateChangedEvent(long ref);


	private static native long jniSubscribeIncomingFileTransferBundleEvent(EventFileTransferBundleIncomingCallback cb);

	/**
	 * Removes an incoming file transfer bundle event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeIncomingFileTransferBundleEvent(EventFileTransferBundleIncomingCallback cb)
	{
		synchronized (incomingFileTransferBundleEventSubscriptions)
		{
			Long ref = incomingFileTransferBundleEventSubscriptions.remove(cb);

			if (ref != null)
				jniUnsubscribeIncomingFileTransferBundleEvent(ref);
		}
	}

	private static native void jniUnsubscribeIncomingFileTransferBundleEvent(long ref);

	/**
	 * @deprecated Use {@link #unsubscribeIncomingFileTransferBundleEvent} instead of this method.
	 * Removes an incoming file transfer event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	@Deprecated
	public static void unsubscribeIncomingFileTransferEvent(EventFileTransferIncomingCallback cb)
	{
		synchronized (incomingFileTransferEventSubscriptions)
		{
			// Affects only the deprecated map. A bundle incoming subscription of the same object
			// stays in place.
			Long ref = incomingFileTransferEventSubscriptions.remove(cb);

			if (ref != null)
				jniUnsubscribeIncomingFileTransferEvent(ref);
		}
	}

	private static native void jniUnsubscribeIncomingFileTransferEvent(long ref);


	private static native long jniSubscribeFilteredFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb, URI filter);

	/**
	 * Subscribes to a filtered file transfer state change event.
	 *
	 * @param cb     The callback receiving the events. See {@link EventFileTransferStateChangedCallback#onEventFileTransferStateChanged}.
	 * @param filter Target URI.
	 */
	public static void subscribeFilteredFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb, URI filter)
	{
		synchronized (filteredFileTransferStateChangedEventSubscriptions)
		{
			if (!filteredFileTransferStateChangedEventSubscriptions.contains(cb, filter))
				filteredFileTransferStateChangedEventSubscriptions.put(cb, filter, jniSubscribeFilteredFileTransferStateChangedEvent(cb, filter));
		}
	}

	private static native void jniUnsubscribeFilteredFileTransferBundleStateChangedEvent(long ref);

	/**
	 * Removes a filtered file transfer bundle state change event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFilteredFileTransferBundleStateChangedEvent(EventFileTransferBundleStateChangedCallback cb)
	{
		synchronized (filteredFileTransferBundleStateChangedEventSubscriptions)
		{
			// The collection is removed by callback alone, returning every handle registered for
			// cb across all filters. No method here drops a single filter.
			List<Long> refs = filteredFileTransferBundleStateChangedEventSubscriptions.remove(cb);
			// Handles are released while the lock is held, so a concurrent filtered subscribe for
			// this event waits until every old handle is gone.
			for (Long ref : refs)
			{
				jniUnsubscribeFilteredFileTransferBundleStateChangedEvent(ref);
			}
		}
	}

	/**
	 * Filtered collections are declared among the methods. Static initialisers run in textual
	 * order at class load, before any outside call, so placement does not matter as long as none
	 * depends on another.
	 */
	private static FilteredEventCallbackCollection<EventFileTransferProgressCallback,                Integer,   Void> filteredFileTransferProgressEventSubscriptions = new FilteredEventCallbackCollection<EventFileTransferProgressCallback,                Integer,    Void>();
	private static native void jniUnsubscribeFilteredFileTransferProgressEvent(long ref);

	/**
	 * Removes a filtered file transfer progress event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFilteredFileTransferProgressEvent(EventFileTransferProgressCallback cb)
	{
		synchronized (filteredFileTransferProgressEventSubscriptions)
		{
			// Every transfer id registered for cb is released, and the callback gets no filtered
			// progress events afterwards. Its unfiltered subscription, if any, stays.
			List<Long> refs = filteredFileTransferProgressEventSubscriptions.remove(cb);
			for (Long ref : refs)
			{
				jniUnsubscribeFilteredFileTransferProgressEvent(ref);
			}
		}
	}

	private static native void jniUnsubscribeFilteredFileTransferAddedEvent(long ref);

	/**
	 * Removes a filtered file transfer added event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFilteredFileTransferAddedEvent(EventFileTransferAddedCallback cb)
	{
		synchronized (filteredFileTransferAddedEventSubscriptions)
		{
			List<Long> refs = filteredFileTransferAddedEventSubscriptions.remove(cb);
			for (Long ref : refs)
			{
				jniUnsubscribeFilteredFileTransferAddedEvent(ref);
			}
		}
	}

	private static native void jniUnsubscribeFilteredFileTransferBundleProgressEvent(long ref);

	/**
	 * Removes a filtered file transfer bundle progress event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFilteredFileTransferBundleProgressEvent(EventFileTransferBundleProgressCallback cb)
	{
		synchronized (filteredFileTransferBundleProgressEventSubscriptions)
		{
			List<Long> refs = filteredFileTransferBundleProgressEventSubscriptions.remove(cb);
			for (Long ref : refs)
			{
				jniUnsubscribeFilteredFileTransferBundleProgressEvent(ref);
			}
		}
	}
	private static native void jniUnsubscribeFilteredFileTransferStateChangedEvent(long ref);

	/**
	 * Removes a filtered file transfer state change event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFilteredFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb)
	{
		synchronized (filteredFileTransferStateChangedEventSubscriptions)
		{
			List<Long> refs = filteredFileTransferStateChangedEventSubscriptions.remove(cb);
			for (Long ref : refs)
			{
				jniUnsubscribeFilteredFileTransferStateChangedEvent(ref);
			}
		}
	}
	private static native long jniSubscribeFilteredFileTransferAddedEvent(EventFileTransferAddedCallback cb, URI filter);

	private static native void jniUnsubscribeFilteredIncomingFileTransferBundleEvent(long ref);

	/**
	 * Removes a filtered incoming file transfer bundle event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFilteredIncomingFileTransferBundleEvent(EventFileTransferBundleIncomingCallback cb)
	{
		synchronized (filteredIncomingFileTransferBundleEventSubscriptions)
		{
			List<Long> refs = filteredIncomingFileTransferBundleEventSubscriptions.remove(cb);
			for (Long ref : refs)
			{
				jniUnsubscribeFilteredIncomingFileTransferBundleEvent(ref);
			}
		}
	}

	private static native void jniUnsubscribeFilteredIncomingFileTransferEvent(long ref);

	/**
	 * @deprecated Use {@link #unsubscribeFilteredIncomingFileTransferBundleEvent} instead of this method.
	 * Removes a filtered incoming file transfer event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	@Deprecated
	public static void unsubscribeFilteredIncomingFileTransferEvent(EventFileTransferIncomingCallback cb)
	{
		synchronized (filteredIncomingFileTransferEventSubscriptions)
		{
			// Releases only the deprecated filtered handles. The filtered bundle incoming
			// subscriptions of the same object remain.
			List<Long> refs = filteredIncomingFileTransferEventSubscriptions.remove(cb);
			for (Long ref : refs)
			{
				jniUnsubscribeFilteredIncomingFileTransferEvent(ref);
			}
		}
	}

	private static native void jniUnsubscribeFileTransferBundleProgressEvent(long ref);

	/**
	 * Removes a file transfer bundle progress event subscription.
	 *
	 * @param cb The callback receiving the events
	 */
	public static void unsubscribeFileTransferBundleProgressEvent(EventFileTransferBundleProgressCallback cb)
	{
		synchronized (fileTransferBundleProgressEventSubscriptions)
		{
			Long ref = fileTransferBundleProgressEventSubscriptions.remove(cb);

			if (ref != null)
				jniUnsubscribeFileTransferBundleProgressEvent(ref);
		}
	}
	private static FilteredEventCallbackCollection<EventFileTransferBundleProgressCallback,          Integer,   Void> filteredFileTransferBundleProgressEventSubscriptions = new FilteredEventCallbackCollection<EventFileTransferBundleProgressCallback,          Integer,    Void>();

	private static FilteredEventCallbackCollection<EventFileTransferBundleStateChangedCallback,      URI,       Void> filteredFileTransferBundleStateChangedEventSubscriptions = new FilteredEventCallbackCollection<EventFileTransferBundleStateChangedCallback,      URI,        Void>();

	private static native long jniSubscribeFileTransferBundleProgressEvent(EventFileTransferBundleProgressCallback cb);

	private static native long jniSubscribeFileTransferAddedEvent(EventFileTransferAddedCallback cb);
	private static FilteredEventCallbackCollection<EventFileTransferIncomingCallback,              URI,       Void> filteredIncomingFileTransferEventSubscriptions   = new FilteredEventCallbackCollection<EventFileTransferIncomingCallback,              URI,       Void>();

	private static FilteredEventCallbackCollection<EventFileTransferAddedCallback,                   URI,       Void> filteredFileTransferAddedEventSubscriptions      = new FilteredEventCallbackCollection<EventFileTransferAddedCallback,                   URI,       Void>();

	private static FilteredEventCallbackCollection<EventFileTransferStateChangedCallback,            URI,       Void> filteredFileTransferStateChangedEventSubscriptions      = new FilteredEventCallbackCollection<EventFileTransferStateChangedCallback,            URI,       Void>();

	private static native long jniSubscribeIncomingFileTransferEvent(EventFileTransferIncomingCallback cb);
	private static FilteredEventCallbackCollection<EventFileTransferBundleIncomingCallback,          URI,       Void> filteredIncomingFileTransferBundleEventSubscriptions   = new FilteredEventCallbackCollection<EventFileTransferBundleIncomingCallback,          URI,       Void>();
}
