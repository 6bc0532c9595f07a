/*
 * Binds native image-share control to Java: static native methods start a share between two
 * FileStorePath values and accept, reject, mark displayed or terminate a share by its int id.
 * State and progress changes come back only through event subscriptions. Each subscription kind
 * keeps a static registry from the callback, or the callback plus a URI or share-id filter, to the
 * long handle native code returns, and unsubscribe hands those handles back.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;

public class ImageShareAPI
{
    /**
     * Neither a return value nor a callback is given, so the outcome of starting is observed
     * through the state-changed and progress events.
     */
    public static native void startImageShare(URI EncodedURI, FileStorePath SourcePath, FileStorePath DestinationPath);

    /**
     * These operations address a share by the same int ShareId that onEventImageShareProgress
     * reports.
     */
    public static native void setImageShareDisplayed(int ShareId);

    public static native void acceptImageShare(int ShareId);

    public static native void rejectImageShare(int ShareId);

    public static native void terminateImageShare(int ShareId);

    /**
     * The duplicate check and native subscribe run in one lock, so an equal callback is registered
     * natively at most once.
     */
    public static void subscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback Callback)
    {
        synchronized (m_SubscriptionsEventImageShareStateChanged)
        {
            if (!m_SubscriptionsEventImageShareStateChanged.containsKey(Callback))
            {
                m_SubscriptionsEventImageShareStateChanged.put(Callback, jniSubscribeImageShareStateChangedEvent(Callback));
            }
        }
    }

    private native static long jniSubscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback Callback);

    private native static void jniUnsubscribeImageShareStateChangedEvent(long SubscriptionRef);

    /**
     * Serves as the registry and the lock for unfiltered state-change listeners, separate from the
     * filtered registry.
     */
    private static HashMap<EventImageShareStateChangedCallback, Long> m_SubscriptionsEventImageShareStateChanged = new HashMap<>();

    public interface EventImageShareStateChangedCallback
    {
        void onEventImageShareStateChanged(FileTransferInfo TransferInfo);
    }

    public static void subscribeImageShareProgressEvent(EventImageShareProgressCallback Callback)
    {
        synchronized (m_SubscriptionsEventImageShareProgress)
        {
            if (!m_SubscriptionsEventImageShareProgress.containsKey(Callback))
            {
                m_SubscriptionsEventImageShareProgress.put(Callback, jniSubscribeImageShareProgressEvent(Callback));
            }
        }
    }

    private native static long jniSubscribeImageShareProgressEvent(EventImageShareProgressCallback Callback);

    private native static void jniUnsubscribeImageShareProgressEvent(long SubscriptionRef);

    private static HashMap<EventImageShareProgressCallback, Long> m_SubscriptionsEventImageShareProgress = new HashMap<>();

    public interface EventImageShareProgressCallback
    {
        void onEventImageShareProgress(int ShareId, long TransferredBytes, long TotalBytes);
    }

    /**
     * The key is the callback plus the encoded URI, so one callback watching two URIs holds two
     * native handles.
     */
    public static void subscribeFilteredImageShareStateChangedEvent(EventImageShareStateChangedCallback Callback, URI EncodedURIFilter)
    {
        synchronized (m_SubscriptionsFilteredEventImageShareStateChanged)
        {
            if (!m_SubscriptionsFilteredEventImageShareStateChanged.contains(Callback, EncodedURIFilter))
            {
                m_SubscriptionsFilteredEventImageShareStateChanged.put(Callback, EncodedURIFilter, jniSubscribeFilteredImageShareStateChangedEvent(Callback, EncodedURIFilter));
            }
        }
    }

    private native static long jniSubscribeFilteredImageShareStateChangedEvent(EventImageShareStateChangedCallback Callback, URI EncodedURIFilter);

    private native static void jniUnsubscribeFilteredImageShareStateChangedEvent(long SubscriptionRef);

    private static FilteredEventCallbackCollection<EventImageShareStateChangedCallback, URI, Void> m_SubscriptionsFilteredEventImageShareStateChanged = new FilteredEventCallbackCollection<>();

    /**
     * ShareIdFilter is autoboxed to Integer for the registry: subscribing one callback for shares
     * 3 and 5 stores two handles, while subscribing for 3 twice stores one.
     */
    public static void subscribeFilteredImageShareProgressEvent(EventImageShareProgressCallback Callback, int ShareIdFilter)
    {
        synchronized (m_SubscriptionsFilteredEventImageShareProgress)
        {
            if (!m_SubscriptionsFilteredEventImageShareProgress.contains(Callback, ShareIdFilter))
            {
                m_SubscriptionsFilteredEventImageShareProgress.put(Callback, ShareIdFilter, jniSubscribeFilteredImageShareProgressEvent(Callback, ShareIdFilter));
            }
        }
    }

    private native static long jniSubscribeFilteredImageShareProgressEvent(EventImageShareProgressCallback Callback, int ShareIdFilter);

    private native static void jniUnsubscribeFilteredImageShareProgressEvent(long SubscriptionRef);

    private static FilteredEventCallbackCollection<EventImageShareProgressCallback, Integer, Void> m_SubscriptionsFilteredEventImageShareProgress = new FilteredEventCallbackCollection<>();

    public static void unsubscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback Callback)
    {
        synchronized (m_SubscriptionsEventImageShareStateChanged)
        {
            Long SubscriptionRef = m_SubscriptionsEventImageShareStateChanged.remove(Callback);

            // A null result means nothing was registered; skipping the native call avoids unboxing
            // null into the long parameter.
            if (SubscriptionRef != null)
            {
                jniUnsubscribeImageShareStateChangedEvent(SubscriptionRef);
            }
        }
    }

    public static void unsubscribeImageShareProgressEvent(EventImageShareProgressCallback Callback)
    {
        synchronized (m_SubscriptionsEventImageShareProgress)
        {
            Long SubscriptionRef = m_SubscriptionsEventImageShareProgress.remove(Callback);

            if (SubscriptionRef != null)
            {
                jniUnsubscribeImageShareProgressEvent(SubscriptionRef);
            }
        }
    }

    /**
     * All handles stored for this callback are released, whatever URI filters they were created
     * with.
     */
    public static void unsubscribeFilteredImageShareStateChangedEvent(EventImageShareStateChangedCallback Callback)
    {
        synchronized (m_SubscriptionsFilteredEventImageShareStateChanged)
        {
            List<Long> SubscriptionRefs = m_SubscriptionsFilteredEventImageShareStateChanged.remove(Callback);

            for (Long SubscriptionRef : SubscriptionRefs)
            {
                jniUnsubscribeFilteredImageShareStateChangedEvent(SubscriptionRef);
            }
        }
    }

    public static void unsubscribeFilteredImageShareProgressEvent(EventImageShareProgressCallback Callback)
    {
        synchronized (m_SubscriptionsFilteredEventImageShareProgress)
        {
            // Every share-id filter registered for this callback is removed together, and each
            // handle is passed separately to the native unsubscribe.
            List<Long> SubscriptionRefs = m_SubscriptionsFilteredEventImageShareProgress.remove(Callback);

            for (Long SubscriptionRef : SubscriptionRefs)
            {
                jniUnsubscribeFilteredImageShareProgressEvent(SubscriptionRef);
            }
        }
    }
}
