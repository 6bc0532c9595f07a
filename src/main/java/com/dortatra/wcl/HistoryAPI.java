/*
 * Binds a native history store to Java through static native methods that load, search, delete,
 * mark, save and count history entries and drafts. Most calls return void and hand their results
 * to a callback interface, while the unread counters come back directly as longs. Event listeners
 * use paired subscribe/unsubscribe methods, and each pair keeps a static registry from the
 * callback (plus its filter values, for filtered variants) to the long handle the native subscribe
 * returns. Unsubscribe removes that handle and passes it back to native code, so it must receive a
 * callback equal to the one that was subscribed.
 */
package com.dortatra.wcl;

import android.util.Pair;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;

/**
 * All members are static and the class holds no per-instance state, so every caller shares the
 * same subscription registries.
 */
public class HistoryAPI
{
    /**
     * Entries matching Filter reach Callback.onHistoryLoaded; with a void return, the list is only
     * available through the callback.
     */
    public static native void loadHistoryFiltered(HistoryLoadedCallback Callback, HistoryFilter Filter);

    /**
     * @param includeEnrichedData whether the entries come with their enriched (call) data
     */
    public static native void loadHistoryFiltered(HistoryLoadedCallback Callback, HistoryFilter Filter, boolean includeEnrichedData);

    /**
     * Full-text search results arrive as two lists, the entries and their FTSMatch records,
     * through FTSLoadedCallback rather than HistoryLoadedCallback.
     */
    public static native void loadHistoryFTS(FTSLoadedCallback Callback, HistoryFTSFilter Filter);

    /**
     * Synchronous readiness check; the EventHistoryReady subscription below reports changes to the
     * same flag through onEventHistoryReady.
     */
    public static native boolean getHistoryReady();

    /**
     * Lookups by network id or entry id: this one and loadHistoryEntries are scoped to ThreadId,
     * while loadHistoryEntriesIds takes entry ids with no thread.
     */
    public static native void loadHistoryEntriesNetworkIds(HistoryLoadedCallback Callback, long ThreadId, List<String> NetworkIds);

    public static native void loadHistoryEntries(HistoryLoadedCallback Callback, long ThreadId, List<Integer> EntryIds);

    public static native void loadHistoryEntriesIds(HistoryLoadedCallback Callback, List<Integer> EntryIds);

    public static native void loadLastHistoryFTS(HistoryLoadedCallback Callback, HistoryFTSFilter Filter);

    public static native void deleteHistoryByNetworkId(DeleteHistoryCallback Callback, String NetworkId);

    public static native void deleteHistoryByNetworkIds(DeleteHistoryCallback Callback, List<String> NetworkIds);

    /**
     * Each Pair couples a Long thread id with an Integer entry id, so one call can name entries
     * from several threads; the outcome is the single boolean passed to onDeleteHistory.
     */
    public static native void deleteHistoryEntriesIds(DeleteHistoryCallback Callback, List<Pair<Long, Integer>> ThreadsEntryIds);

    public static native void deleteHistoryEntryId(DeleteHistoryCallback Callback, long ThreadId, int EntryId);

    public static native void deleteHistoryEntryIds(DeleteHistoryCallback Callback, long ThreadId, List<Integer> EntryIds);

    public static native void loadHistoryTechFiltered(HistoryLoadedCallback Callback, HistoryDefinitions.TechFilter TechFilter, HistoryFilter Filter);

    public static native void deleteHistoryFiltered(DeleteHistoryCallback Callback, HistoryFilter Filter);

    /**
     * Every delete variant reports through DeleteHistoryCallback with one success flag, not a
     * per-entry result.
     */
    public static native void deleteHistoryEntry(DeleteHistoryCallback Callback, Entry Entry);

    public static native void deleteHistoryEntries(DeleteHistoryCallback Callback, List<Entry> Entries);

    public static native void loadHistoryCallsFiltered(HistoryLoadedCallback Callback, HistoryDefinitions.CallsFilter CallsFilter, HistoryFilter Filter);

    public static native void loadFileTransferHistory(HistoryLoadedCallback Callback, HistoryFilter Filter, String Type);

    /**
     * Unlike the other loaders, results are grouped into EntryCallGroup objects delivered to
     * CallGroupCallback.
     */
    public static native void loadLastHistoryCallsFiltered(CallGroupCallback Callback, HistoryFilter Filter);

    public static native void markAllAsDisplayed(MarkAllDisplayedCallback Callback, long ThreadId);

    /**
     * Same as markAllAsDisplayed for ThreadId, but also takes an encoded URI; completion is
     * reported through MarkAllDisplayedCallback.onFinished.
     */
    public static native void markAllAsDisplayedForUri(MarkAllDisplayedCallback Callback, long ThreadId, URI EncodedURI);

    public static native void loadLastHistoryFiltered(HistoryLoadedCallback Callback, HistoryDefinitions.LastHistoryType LastHistoryType, HistoryFilter Filter);

    public static native void loadLastHistoryTechFiltered(HistoryLoadedCallback Callback, HistoryDefinitions.LastHistoryType LastHistoryType, HistoryDefinitions.TechFilter TechFilter, HistoryFilter Filter);

    public static native void loadFileTransferEnrichedEntry(FileTransferEnrichedEntryCallback Callback, int EntryId);

    /**
     * CallHistoryCallback receives two separate Entry values (last call and last missed call), not
     * a list sized by NbCallEntries.
     */
    public static native void loadCallHistory(CallHistoryCallback Callback, int NbCallEntries);

    public static native void searchLastHistoryByURIs(HistoryLoadedCallback Callback, HistoryDefinitions.LastHistoryType LastHistoryType, HistoryFilter Filter, List<URI> EncodedURIs, String SearchValue);

    public static native void loadUnreadEntries(HistoryLoadedCallback Callback, int NbMaxEntries);

    /**
     * The save outcome is a boolean delivered to HistorySavedCallback.onHistorySaved, with
     * DestinationPath and Template passed through to native code.
     */
    public static native void saveHistoryFiltered(HistorySavedCallback Callback, HistoryFilter Filter, String DestinationPath, SaveHistoryTemplate Template);

    /**
     * The draft is stored with no callback or return value; getDraftMessage reads it back as the
     * same byte array and MediaType pair.
     */
    public static native void setDraftMessage(URI EncodedUri, byte[] Draft, MediaType MediaType);

    public static native void getDraftMessage(DraftMessageLoadedCallback Callback, URI EncodedURI);

    public static native void searchMostUsedContacts(MostUsedContactsCallback Callback, HistoryMostUsedContactsFilter Filter);

    public static native void getOutgoingCount(OutgoingCountCallback Callback, HistoryFilter Filter);

    /**
     * The unread counters below are synchronous and return a long at once; the variants narrow by
     * URI, by entry type, or both, and EntryType is a long here while
     * EventEntryTypeUnreadCountCallback reports an int.
     */
    public static native long getUnreadCount(HistoryDefinitions.UnreadCountType UnreadCountType);

    public static native long getUnreadEntriesCount(HistoryDefinitions.UnreadCountType UnreadCountType);

    public static native long getURIUnreadCount(HistoryDefinitions.UnreadCountType UnreadCountType, URI EncodedURI);

    public static native long getThreadEntryTypeUnreadCount(HistoryDefinitions.UnreadCountType UnreadCountType, long EntryType);

    public static native long getEntryTypeUnreadCounter(HistoryDefinitions.UnreadCountType UnreadCountType, long EntryType);

    public static native long getURIEntryTypeUnreadCount(HistoryDefinitions.UnreadCountType UnreadCountType, URI EncodedURI, long EntryType);

    /**
     * The containsKey check and the native subscribe run inside one lock on the registry, so two
     * threads racing with the same callback create only one native subscription.
     */
    public static void subscribeEventListDeleted(EventListDeletedCallback Callback)
    {
        synchronized (m_SubscriptionsEventListDeleted)
        {
            // A second subscribe with an equal callback is ignored; equality follows the
            // callback's equals/hashCode, so distinct lambda instances count as different
            // subscribers.
            if (!m_SubscriptionsEventListDeleted.containsKey(Callback))
            {
                // The long returned by native code is the only way to release this subscription
                // later, so it must be stored before the lock is released.
                m_SubscriptionsEventListDeleted.put(Callback, jniSubscribeEventListDeleted(Callback));
            }
        }
    }

    private native static long jniSubscribeEventListDeleted(EventListDeletedCallback Callback);

    private native static void jniUnsubscribeEventListDeleted(long SubscriptionRef);

    /**
     * This map is both the registry and the lock for subscribe and unsubscribe of list-deleted
     * events; reassigning it would split the locking.
     */
    private static HashMap<EventListDeletedCallback, Long> m_SubscriptionsEventListDeleted = new HashMap<>();

    public interface EventListDeletedCallback
    {
        void onEventListDeleted(List<String> NetworkIds);
    }

    /**
     * Draft-change listeners follow the same register-once, store-handle pattern as
     * subscribeEventListDeleted, under their own registry.
     */
    public static void subscribeEventDraftChanged(EventDraftChangedCallback Callback)
    {
        synchronized (m_SubscriptionsEventDraftChanged)
        {
            if (!m_SubscriptionsEventDraftChanged.containsKey(Callback))
            {
                m_SubscriptionsEventDraftChanged.put(Callback, jniSubscribeEventDraftChanged(Callback));
            }
        }
    }

    private native static long jniSubscribeEventDraftChanged(EventDraftChangedCallback Callback);

    private native static void jniUnsubscribeEventDraftChanged(long SubscriptionRef);

    private static HashMap<EventDraftChangedCallback, Long> m_SubscriptionsEventDraftChanged = new HashMap<>();

    public interface EventDraftChangedCallback
    {
        void onEventDraftChanged(URI EncodedUri, byte[] Draft, MediaType MediaType);
    }

    /**
     * Unfiltered entries-changed listeners live in their own map, separate from the filtered
     * registry, so one callback can hold a subscription in each.
     */
    public static void subscribeEventEntriesChanged(EventEntriesChangedCallback Callback)
    {
        synchronized (m_SubscriptionsEventEntriesChanged)
        {
            if (!m_SubscriptionsEventEntriesChanged.containsKey(Callback))
            {
                m_SubscriptionsEventEntriesChanged.put(Callback, jniSubscribeEventEntriesChanged(Callback));
            }
        }
    }

    private native static long jniSubscribeEventEntriesChanged(EventEntriesChangedCallback Callback);

    private native static void jniUnsubscribeEventEntriesChanged(long SubscriptionRef);

    private static HashMap<EventEntriesChangedCallback, Long> m_SubscriptionsEventEntriesChanged = new HashMap<>();

    public interface EventEntriesChangedCallback
    {
        /**
         * Added and deleted entries come as Entry lists, while moves are reported as pairs of
         * Integer values.
         */
        void onEventEntriesChanged(List<Entry> AddedEntries, List<Entry> DeletedEntries, List<Pair<Integer, Integer>> MovedEntries);
    }

    /**
     * History-ready listeners use the same single-handle registry pattern; their callback receives
     * the readiness boolean.
     */
    public static void subscribeEventHistoryReady(EventHistoryReadyCallback callback)
    {
        synchronized (m_SubscriptionsEventHistoryReady)
        {
            if (!m_SubscriptionsEventHistoryReady.containsKey(callback))
            {
                m_SubscriptionsEventHistoryReady.put(callback, jniSubscribeEventHistoryReady(callback));
            }
        }
    }

    private native static long jniSubscribeEventHistoryReady(EventHistoryReadyCallback callback);

    private native static void jniUnsubscribeEventHistoryReady(long subscriptionRef);

    private static HashMap<EventHistoryReadyCallback, Long> m_SubscriptionsEventHistoryReady = new HashMap<>();

    public interface EventHistoryReadyCallback
    {
        void onEventHistoryReady(boolean isReady);
    }

    /**
     * The filtered registry keys on the callback together with entryTypes, which is autoboxed to
     * Long; subscribing one callback with two different entryTypes values creates two native
     * subscriptions.
     */
    public static void subscribeFilteredEventEntriesChanged(EventEntriesChangedCallback Callback, long entryTypes)
    {
        synchronized (m_SubscriptionsFilteredEventEntriesChanged)
        {
            // Only an exact callback-and-filter combination counts as a duplicate, so repeating
            // the same entryTypes for the same callback is ignored.
            if (!m_SubscriptionsFilteredEventEntriesChanged.contains(Callback, entryTypes))
            {
                m_SubscriptionsFilteredEventEntriesChanged.put(Callback, entryTypes, jniSubscribeFilteredEventEntriesChanged(Callback, entryTypes));
            }
        }
    }

    private native static long jniSubscribeFilteredEventEntriesChanged(EventEntriesChangedCallback Callback, long entryTypes);

    private native static void jniUnsubscribeFilteredEventEntriesChanged(long SubscriptionRef);

    /**
     * The third type parameter is Void because this event has a single filter value.
     */
    private static FilteredEventCallbackCollection<EventEntriesChangedCallback, Long, Void> m_SubscriptionsFilteredEventEntriesChanged = new FilteredEventCallbackCollection<>();

    /**
     * One native handle is created per distinct UnreadCountType for this callback; the
     * unread-entries, URI and entry-type variants below repeat the pattern with separate
     * registries.
     */
    public static void subscribeFilteredEventUnreadCount(EventUnreadCountCallback Callback, HistoryDefinitions.UnreadCountType UnreadCountFilter)
    {
        synchronized (m_SubscriptionsFilteredEventUnreadCount)
        {
            if (!m_SubscriptionsFilteredEventUnreadCount.contains(Callback, UnreadCountFilter))
            {
                m_SubscriptionsFilteredEventUnreadCount.put(Callback, UnreadCountFilter, jniSubscribeFilteredEventUnreadCount(Callback, UnreadCountFilter));
            }
        }
    }

    private native static long jniSubscribeFilteredEventUnreadCount(EventUnreadCountCallback Callback, HistoryDefinitions.UnreadCountType UnreadCountFilter);

    private native static void jniUnsubscribeFilteredEventUnreadCount(long SubscriptionRef);

    private static FilteredEventCallbackCollection<EventUnreadCountCallback, HistoryDefinitions.UnreadCountType, Void> m_SubscriptionsFilteredEventUnreadCount = new FilteredEventCallbackCollection<>();

    public static void subscribeFilteredEventUnreadEntriesCount(EventUnreadEntriesCountCallback Callback, HistoryDefinitions.UnreadCountType UnreadCountFilter)
    {
        synchronized (m_SubscriptionsFilteredEventUnreadEntriesCount)
        {
            if (!m_SubscriptionsFilteredEventUnreadEntriesCount.contains(Callback, UnreadCountFilter))
            {
                m_SubscriptionsFilteredEventUnreadEntriesCount.put(Callback, UnreadCountFilter, jniSubscribeFilteredEventUnreadEntriesCount(Callback, UnreadCountFilter));
            }
        }
    }

    private native static long jniSubscribeFilteredEventUnreadEntriesCount(EventUnreadEntriesCountCallback Callback, HistoryDefinitions.UnreadCountType UnreadCountFilter);

    private native static void jniUnsubscribeFilteredEventUnreadEntriesCount(long SubscriptionRef);

    private static FilteredEventCallbackCollection<EventUnreadEntriesCountCallback, HistoryDefinitions.UnreadCountType, Void> m_SubscriptionsFilteredEventUnreadEntriesCount = new FilteredEventCallbackCollection<>();

    public static void subscribeFilteredEventURIUnreadCount(EventURIUnreadCountCallback Callback, HistoryDefinitions.UnreadCountType UnreadCountFilter)
    {
        synchronized (m_SubscriptionsFilteredEventURIUnreadCount)
        {
            if (!m_SubscriptionsFilteredEventURIUnreadCount.contains(Callback, UnreadCountFilter))
            {
                m_SubscriptionsFilteredEventURIUnreadCount.put(Callback, UnreadCountFilter, jniSubscribeFilteredEventURIUnreadCount(Callback, UnreadCountFilter));
            }
        }
    }

    private native static long jniSubscribeFilteredEventURIUnreadCount(EventURIUnreadCountCallback Callback, HistoryDefinitions.UnreadCountType UnreadCountFilter);

    private native static void jniUnsubscribeFilteredEventURIUnreadCount(long SubscriptionRef);

    private static FilteredEventCallbackCollection<EventURIUnreadCountCallback, HistoryDefinitions.UnreadCountType, Void> m_SubscriptionsFilteredEventURIUnreadCount = new FilteredEventCallbackCollection<>();

    public static void subscribeFilteredEventEntryTypeUnreadCount(EventEntryTypeUnreadCountCallback Callback, HistoryDefinitions.UnreadCountType UnreadCountFilter)
    {
        synchronized (m_SubscriptionsFilteredEventEntryTypeUnreadCountCallback)
        {
            if (!m_SubscriptionsFilteredEventEntryTypeUnreadCountCallback.contains(Callback, UnreadCountFilter))
            {
                m_SubscriptionsFilteredEventEntryTypeUnreadCountCallback.put(Callback, UnreadCountFilter, jniSubscribeFilteredEventEntryTypeUnreadCount(Callback, UnreadCountFilter));
            }
        }
    }

    private native static long jniSubscribeFilteredEventEntryTypeUnreadCount(EventEntryTypeUnreadCountCallback Callback, HistoryDefinitions.UnreadCountType UnreadCountFilter);

    private native static void jniUnsubscribeFilteredEventEntryTypeUnreadCount(long SubscriptionRef);

    private static FilteredEventCallbackCollection<EventEntryTypeUnreadCountCallback, HistoryDefinitions.UnreadCountType, Void> m_SubscriptionsFilteredEventEntryTypeUnreadCountCallback = new FilteredEventCallbackCollection<>();

    /**
     * The only three-key registry: callback, UnreadCountType and encoded URI must all match for a
     * subscribe to be skipped, so the same callback and type with two URIs yields two handles.
     */
    public static void subscribeFilteredURIEventURIUnreadCount(EventURIUnreadCountCallback Callback, HistoryDefinitions.UnreadCountType UnreadCountFilter, URI EncodedURIFilter)
    {
        synchronized (m_SubscriptionsFilteredURIEventURIUnreadCount)
        {
            if (!m_SubscriptionsFilteredURIEventURIUnreadCount.contains(Callback, UnreadCountFilter, EncodedURIFilter))
            {
                m_SubscriptionsFilteredURIEventURIUnreadCount.put(Callback, UnreadCountFilter, EncodedURIFilter, jniSubscribeFilteredURIEventURIUnreadCount(Callback, UnreadCountFilter, EncodedURIFilter));
            }
        }
    }

    private native static long jniSubscribeFilteredURIEventURIUnreadCount(EventURIUnreadCountCallback Callback, HistoryDefinitions.UnreadCountType UnreadCountFilter, URI EncodedURIFilter);

    private native static void jniUnsubscribeFilteredURIEventURIUnreadCount(long SubscriptionRef);

    /**
     * Kept separate from m_SubscriptionsFilteredEventURIUnreadCount although both hold
     * EventURIUnreadCountCallback, so each unsubscribe method releases only handles from its own
     * registry.
     */
    private static FilteredEventCallbackCollection<EventURIUnreadCountCallback, HistoryDefinitions.UnreadCountType, URI> m_SubscriptionsFilteredURIEventURIUnreadCount = new FilteredEventCallbackCollection<>();

    /**
     * Removal and the native release happen under the same lock as subscribe, so a concurrent
     * subscribe cannot see a half-removed entry.
     */
    public static void unsubscribeEventListDeleted(EventListDeletedCallback Callback)
    {
        synchronized (m_SubscriptionsEventListDeleted)
        {
            Long SubscriptionRef = m_SubscriptionsEventListDeleted.remove(Callback);

            // remove returns null for a callback that was never subscribed or was already removed;
            // the check skips the native call and avoids unboxing null into the long parameter.
            if (SubscriptionRef != null)
            {
                jniUnsubscribeEventListDeleted(SubscriptionRef);
            }
        }
    }

    public static void unsubscribeEventDraftChanged(EventDraftChangedCallback Callback)
    {
        synchronized (m_SubscriptionsEventDraftChanged)
        {
            Long SubscriptionRef = m_SubscriptionsEventDraftChanged.remove(Callback);

            if (SubscriptionRef != null)
            {
                jniUnsubscribeEventDraftChanged(SubscriptionRef);
            }
        }
    }

    public static void unsubscribeEventEntriesChanged(EventEntriesChangedCallback Callback)
    {
        synchronized (m_SubscriptionsEventEntriesChanged)
        {
            Long SubscriptionRef = m_SubscriptionsEventEntriesChanged.remove(Callback);

            if (SubscriptionRef != null)
            {
                jniUnsubscribeEventEntriesChanged(SubscriptionRef);
            }
        }
    }

    public static void unsubscribeEventHistoryReady(EventHistoryReadyCallback callback)
    {
        synchronized (m_SubscriptionsEventHistoryReady)
        {
            Long subscriptionRef = m_SubscriptionsEventHistoryReady.remove(callback);

            if (subscriptionRef != null)
            {
                jniUnsubscribeEventHistoryReady(subscriptionRef);
            }
        }
    }

    /**
     * Removing by callback alone releases every handle stored for it, whatever entryTypes values
     * were used, because all of them are passed to the native unsubscribe.
     */
    public static void unsubscribeFilteredEventEntriesChanged(EventEntriesChangedCallback Callback)
    {
        synchronized (m_SubscriptionsFilteredEventEntriesChanged)
        {
            List<Long> SubscriptionRefs = m_SubscriptionsFilteredEventEntriesChanged.remove(Callback);

            // Each stored handle needs its own native release; stopping early would leave the
            // remaining native subscriptions active.
            for (Long SubscriptionRef : SubscriptionRefs)
            {
                jniUnsubscribeFilteredEventEntriesChanged(SubscriptionRef);
            }
        }
    }

    public static void unsubscribeFilteredEventUnreadCount(EventUnreadCountCallback Callback)
    {
        synchronized (m_SubscriptionsFilteredEventUnreadCount)
        {
            List<Long> SubscriptionRefs = m_SubscriptionsFilteredEventUnreadCount.remove(Callback);

            for (Long SubscriptionRef : SubscriptionRefs)
            {
                jniUnsubscribeFilteredEventUnreadCount(SubscriptionRef);
            }
        }
    }

    public static void unsubscribeFilteredEventUnreadEntriesCount(EventUnreadEntriesCountCallback Callback)
    {
        synchronized (m_SubscriptionsFilteredEventUnreadEntriesCount)
        {
            List<Long> SubscriptionRefs = m_SubscriptionsFilteredEventUnreadEntriesCount.remove(Callback);

            for (Long SubscriptionRef : SubscriptionRefs)
            {
                jniUnsubscribeFilteredEventUnreadEntriesCount(SubscriptionRef);
            }
        }
    }

    public static void unsubscribeFilteredEventURIUnreadCount(EventURIUnreadCountCallback Callback)
    {
        synchronized (m_SubscriptionsFilteredEventURIUnreadCount)
        {
            List<Long> SubscriptionRefs = m_SubscriptionsFilteredEventURIUnreadCount.remove(Callback);

            for (Long SubscriptionRef : SubscriptionRefs)
            {
                jniUnsubscribeFilteredEventURIUnreadCount(SubscriptionRef);
            }
        }
    }

    public static void unsubscribeFilteredEventEntryTypeUnreadCount(EventEntryTypeUnreadCountCallback Callback)
    {
        synchronized (m_SubscriptionsFilteredEventEntryTypeUnreadCountCallback)
        {
            List<Long> SubscriptionRefs = m_SubscriptionsFilteredEventEntryTypeUnreadCountCallback.remove(Callback);

            for (Long SubscriptionRef : SubscriptionRefs)
            {
                jniUnsubscribeFilteredEventEntryTypeUnreadCount(SubscriptionRef);
            }
        }
    }

    /**
     * Clears only the three-key URI registry; a callback also registered through
     * subscribeFilteredEventURIUnreadCount needs that method's unsubscribe as well.
     */
    public static void unsubscribeFilteredURIEventURIUnreadCount(EventURIUnreadCountCallback Callback)
    {
        synchronized (m_SubscriptionsFilteredURIEventURIUnreadCount)
        {
            List<Long> SubscriptionRefs = m_SubscriptionsFilteredURIEventURIUnreadCount.remove(Callback);

            for (Long SubscriptionRef : SubscriptionRefs)
            {
                jniUnsubscribeFilteredURIEventURIUnreadCount(SubscriptionRef);
            }
        }
    }

    /**
     * Result interfaces for the asynchronous-style loaders above; each receives what the matching
     * native call produces.
     */
    public interface HistoryLoadedCallback
    {
        void onHistoryLoaded(List<Entry> entries);
    }

    public interface FTSLoadedCallback
    {
        void onFTSHistoryLoaded(List<Entry> entries, List<FTSMatch> matches);
    }

    public interface DeleteHistoryCallback
    {
        void onDeleteHistory(boolean success);
    }

    public interface CallGroupCallback
    {
        void onCallGroupHistoryLoaded(List<EntryCallGroup> callgroups);
    }

    /**
     * Two Entry parameters, one for the last call and one for the last missed call.
     */
    public interface CallHistoryCallback
    {
        void onCallHistory(Entry last_call, Entry last_missedCall);
    }

    public interface MarkAllDisplayedCallback
    {
        void onFinished(boolean success);
    }

    public interface EventUnreadCountCallback
    {
        void onEventUnreadCount(HistoryDefinitions.UnreadCountType UnreadCountType, long Counter);
    }

    public interface EventUnreadEntriesCountCallback
    {
        void onEventUnreadEntriesCount(HistoryDefinitions.UnreadCountType UnreadCountType, long Counter);
    }

    public interface EventURIUnreadCountCallback
    {
        void onEventURIUnreadCount(HistoryDefinitions.UnreadCountType UnreadCountType, URI EncodedURI, long Counter);
    }

    public interface EventEntryTypeUnreadCountCallback
    {
        /**
         * EntryType is reported as an int here, though the synchronous entry-type counters take it
         * as a long.
         */
        void onEventEntryTypeUnreadCount(HistoryDefinitions.UnreadCountType UnreadCountType, int EntryType, long Counter);
    }

    public interface FileTransferEnrichedEntryCallback
    {
        void onEnrichedEntryLoaded(Entry entry);
    }

    public interface DraftMessageLoadedCallback
    {
        void onDraftMessageLoaded(byte[] Draft, MediaType MediaType);
    }

    public interface HistorySavedCallback
    {
        void onHistorySaved(boolean success);
    }

    public interface MostUsedContactsCallback
    {
        void onContactsLoaded(List<String> ContactsNetworkIds);
    }

    public interface OutgoingCountCallback
    {
        void onFinished(long counter);
    }
}
