/*
 * A static Java front end to native generic file transfer. It uploads and downloads files, starts
 * a transfer with a feature tag, accepts, rejects or terminates a transfer by id, marks a transfer
 * displayed, and registers feature tags. Listeners for incoming transfers, progress and state
 * changes can be registered globally, or filtered by feature tag or transfer id. Global
 * subscriptions keep one native handle per callback in a HashMap. Filtered ones keep handles in a
 * FilteredEventCallbackCollection keyed by callback and filter, so one callback may hold several
 * filtered registrations.
 */
package com.dortatra.wcl.api.genericfiletransfer;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HTTPFileInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.UASIPHeaderParam;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;

public class GenericFileTransferAPI
{
    public static interface IncomingCallback
    {
        public void onFileTransferIncoming(
                final FileTransferInfo info,
                final int id);
    }

    /**
     * Sizes arrive as raw longs, so any ratio is the receiver's job; for example, 512 of 2048 is
     * 25%.
     */
    public static interface ProgressCallback
    {
        public void onFileTransferProgress(
                final int id,
                final long transmittedSize,
                final long totalSize);
    }

    public static interface StateChangedCallback
    {
        public void onFileTransferStateChanged(
                final FileTransferInfo info);
    }

    public static interface UploadFileCallback
    {
        public void onUploadFileCreated(
                final int transferId);
    }

    public static interface DownloadFileCallback
    {
        public void onDownloadFileCreated(
                final int id);
    }

    /**
     * Each private jniUnsubscribe variant releases handles from its own jniSubscribe counterpart.
     * Each public unsubscribe reads only its own collection, so handles never cross between
     * variants.
     */
    private native static void jniUnsubscribeIncomingEvent(
            final long __ref);

    private native static void jniUnsubscribeIncomingFilteredEvent(
            final long __ref);

    private native static void jniUnsubscribeProgressEvent(
            final long __ref);

    private native static void jniUnsubscribeProgressFilteredEvent(
            final long __ref);

    private native static void jniUnsubscribeStateChangedEvent(
            final long __ref);

    private native static void jniUnsubscribeStateChangedEventByFeatureTag(
            final long __ref);

    private native static void jniUnsubscribeStateChangedEventById(
            final long __ref);

    private native static long jniSubscribeIncomingEvent(
            final IncomingCallback __callback);

    /**
     * Filtered subscriptions pass the filter value along with the callback. On the Java side, one
     * handle is stored for each pair of callback and filter.
     */
    private native static long jniSubscribeIncomingFilteredEvent(
            final IncomingCallback __callback,
            final UASIPHeaderParam __featureTag);

    private native static long jniSubscribeProgressEvent(
            final ProgressCallback __callback);

    private native static long jniSubscribeProgressFilteredEvent(
            final ProgressCallback __callback,
            final int __id);

    private native static long jniSubscribeStateChangedEvent(
            final StateChangedCallback __callback);

    private native static long jniSubscribeStateChangedEventByFeatureTag(
            final StateChangedCallback __callback,
            final UASIPHeaderParam __featureTag);

    private native static long jniSubscribeStateChangedEventById(
            final StateChangedCallback __callback,
            final int __id);

    /**
     * These public operations call native code directly; nothing here checks arguments or records
     * transfer ids.
     */
    public native static void setDisplayed(
            final int __id);

    /**
     * The callbacks given to downloadFile and uploadFile go only to the native call. They are not
     * stored in any collection here, so there is nothing to unsubscribe for them.
     */
    public native static void downloadFile(
            final DownloadFileCallback __callback,
            final URI __peer,
            final HTTPFileInfo __fileInfo,
            final HTTPFileInfo __thumbnailInfo);

    public native static void uploadFile(
            final UploadFileCallback __callback,
            final URI __peer,
            final FileStorePath __filePath,
            final FileStorePath __thumbnailPath,
            final MediaType __mediaType);

    public native static void start(
            final URI __peer,
            final FileStorePath __filePath,
            final FileStorePath __thumbnailPath,
            final UASIPHeaderParam __featureTag);

    public native static void accept(
            final int __id);

    public native static void reject(
            final int __id);

    public native static void terminate(
            final int __id);

    public native static void registerFeatureTag(
            final UASIPHeaderParam __contactHeaderParam);

    public native static void unregisterFeatureTag(
            final UASIPHeaderParam __contactHeaderParam);

    /**
     * Global subscriptions: one handle per callback, and each map doubles as its lock.
     */
    private final static HashMap<IncomingCallback, Long>
    sIncomingCallbacks = new HashMap<IncomingCallback, Long>();

    private final static HashMap<ProgressCallback, Long>
    sProgressCallbacks = new HashMap<ProgressCallback, Long>();

    private final static HashMap<StateChangedCallback, Long>
    sStateChangedCallbacks = new HashMap<StateChangedCallback, Long>();

    /**
     * Filtered subscriptions, each collection also used as its own lock. A callback subscribed
     * globally, by tag and by id for state changes is tracked separately in each collection and
     * must be unsubscribed from each one.
     */
    private final static FilteredEventCallbackCollection<IncomingCallback, UASIPHeaderParam, Void>
    sIncomingFilteredCallbacks = new FilteredEventCallbackCollection<IncomingCallback, UASIPHeaderParam, Void>();

    /**
     * The int ids given to the by-id methods are autoboxed to Integer when stored.
     */
    private final static FilteredEventCallbackCollection<ProgressCallback, Integer, Void>
    sProgressFilteredCallbacks = new FilteredEventCallbackCollection<ProgressCallback, Integer, Void>();

    private final static FilteredEventCallbackCollection<StateChangedCallback, UASIPHeaderParam, Void>
    sStateChangedCallbacksByFeatureTag = new FilteredEventCallbackCollection<StateChangedCallback, UASIPHeaderParam, Void>();

    private final static FilteredEventCallbackCollection<StateChangedCallback, Integer, Void>
    sStateChangedCallbacksById = new FilteredEventCallbackCollection<StateChangedCallback, Integer, Void>();

    public static void subscribeIncomingEvent(
            final IncomingCallback __callback)
    {
        // The check and the put happen under the map's lock, so this method registers a callback
        // natively only once, however many threads or calls subscribe it.
        synchronized (sIncomingCallbacks)
        {
            if (!sIncomingCallbacks.containsKey(__callback))
            {
                sIncomingCallbacks.put(__callback,
                        jniSubscribeIncomingEvent(__callback));
            }
        }
    }

    public static void subscribeIncomingFilteredEvent(
            final IncomingCallback __callback,
            final UASIPHeaderParam __featureTag)
    {
        synchronized (sIncomingFilteredCallbacks)
        {
            // The duplicate check covers the callback and feature tag together. The same callback
            // with two different tags gets two native registrations, while repeating the same pair
            // does nothing.
            if (!sIncomingFilteredCallbacks.contains(__callback, __featureTag))
            {
                sIncomingFilteredCallbacks.put(__callback, __featureTag,
                        jniSubscribeIncomingFilteredEvent(__callback,
                                __featureTag));
            }
        }
    }

    public static void subscribeProgressEvent(
            final ProgressCallback __callback)
    {
        synchronized (sProgressCallbacks)
        {
            if (!sProgressCallbacks.containsKey(__callback))
            {
                sProgressCallbacks.put(__callback,
                        jniSubscribeProgressEvent(__callback));
            }
        }
    }

    public static void subscribeProgressFilteredEvent(
            final ProgressCallback __callback,
            final int __id)
    {
        synchronized (sProgressFilteredCallbacks)
        {
            // For example, subscribing callback C for ids 4 and 9 stores two handles for C, and a
            // second call for id 4 does nothing.
            if (!sProgressFilteredCallbacks.contains(__callback, __id))
            {
                sProgressFilteredCallbacks.put(__callback, __id,
                        jniSubscribeProgressFilteredEvent(__callback, __id));
            }
        }
    }

    public static void subscribeStateChangedEvent(
            final StateChangedCallback __callback)
    {
        synchronized (sStateChangedCallbacks)
        {
            if (!sStateChangedCallbacks.containsKey(__callback))
            {
                sStateChangedCallbacks.put(__callback,
                        jniSubscribeStateChangedEvent(__callback));
            }
        }
    }

    public static void subscribeStateChangedEventByFeatureTag(
            final StateChangedCallback __callback,
            final UASIPHeaderParam __featureTag)
    {
        synchronized (sStateChangedCallbacksByFeatureTag)
        {
            // Same pairwise duplicate check as the incoming feature-tag filter, but held in a
            // separate collection with its own native calls.
            if (!sStateChangedCallbacksByFeatureTag.contains(__callback, __featureTag))
            {
                sStateChangedCallbacksByFeatureTag.put(__callback, __featureTag,
                        jniSubscribeStateChangedEventByFeatureTag(__callback, __featureTag));
            }
        }
    }

    public static void subscribeStateChangedEventById(
            final StateChangedCallback __callback,
            final int __id)
    {
        synchronized (sStateChangedCallbacksById)
        {
            if (!sStateChangedCallbacksById.contains(__callback, __id))
            {
                sStateChangedCallbacksById.put(__callback, __id,
                        jniSubscribeStateChangedEventById(__callback, __id));
            }
        }
    }

    public static void unsubscribeIncomingEvent(
            final IncomingCallback __callback)
    {
        synchronized (sIncomingCallbacks)
        {
            // A callback that is not subscribed yields null, and no native call is made.
            final Long ref = sIncomingCallbacks.remove(__callback);

            if (ref != null)
            {
                jniUnsubscribeIncomingEvent(ref);
            }
        }
    }

    public static void unsubscribeIncomingFilteredEvent(
            final IncomingCallback __callback)
    {
        synchronized (sIncomingFilteredCallbacks)
        {
            // Takes no filter argument: remove is given only the callback and returns a list of
            // handles, and each one is released in turn.
            final List<Long> refs = sIncomingFilteredCallbacks.remove(__callback);

            // The releases run inside the lock, so no subscribe or unsubscribe on this collection
            // can interleave with them.
            for (final Long ref : refs)
            {
                jniUnsubscribeIncomingFilteredEvent(ref);
            }
        }
    }

    public static void unsubscribeProgressEvent(
            final ProgressCallback __callback)
    {
        synchronized (sProgressCallbacks)
        {
            final Long ref = sProgressCallbacks.remove(__callback);

            if (ref != null)
            {
                jniUnsubscribeProgressEvent(ref);
            }
        }
    }

    public static void unsubscribeProgressFilteredEvent(
            final ProgressCallback __callback)
    {
        synchronized (sProgressFilteredCallbacks)
        {
            // After subscribing C for ids 4 and 9, this call releases both handles.
            final List<Long> refs = sProgressFilteredCallbacks.remove(__callback);

            for (final Long ref : refs)
            {
                jniUnsubscribeProgressFilteredEvent(ref);
            }
        }
    }

    public static void unsubscribeStateChangedEvent(
            final StateChangedCallback __callback)
    {
        synchronized (sStateChangedCallbacks)
        {
            final Long ref = sStateChangedCallbacks.remove(__callback);

            if (ref != null)
            {
                jniUnsubscribeStateChangedEvent(ref);
            }
        }
    }

    public static void unsubscribeStateChangedEventByFeatureTag(
            final StateChangedCallback __callback)
    {
        synchronized (sStateChangedCallbacksByFeatureTag)
        {
            // Releases through the feature-tag variant of the native unsubscribe, which matches
            // how these handles were created.
            final List<Long> refs = sStateChangedCallbacksByFeatureTag.remove(__callback);

            for (final Long ref : refs)
            {
                jniUnsubscribeStateChangedEventByFeatureTag(ref);
            }
        }
    }

    public static void unsubscribeStateChangedEventById(
            final StateChangedCallback __callback)
    {
        synchronized (sStateChangedCallbacksById)
        {
            // Handles here came from jniSubscribeStateChangedEventById, so they are released
            // through its counterpart and never through the feature-tag one.
            final List<Long> refs = sStateChangedCallbacksById.remove(__callback);

            for (final Long ref : refs)
            {
                jniUnsubscribeStateChangedEventById(ref);
            }
        }
    }
}
