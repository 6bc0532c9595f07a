/*
 * Declares native sync calls that translate between native and network entry ids, archive entries
 * and report sync progress, each delivering results through a callback interface.
 */
package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.SyncDefinitions;

import java.util.List;
import java.util.Map;

public class SyncAPI
{
    private COMLib m_comlib;

    SyncAPI(COMLib comlib)
    {
        m_comlib = comlib;
    }

    /**
     * The two lookups run in opposite directions, and each result map is keyed by the id type the
     * caller supplied.
     */
    public native void getNetworkIdsFromNativeIds(GetNetworkIdsCallback callback, int entryType, List<Long> nativeIds);

    public native void getNativeIdsFromNetworkIds(GetNativeIdsCallback callback, int entryType, List<String> networkIds);

    public native void archive(ArchiveCallback callback, SyncDefinitions.ArchiveEntryType entryType, List<Integer> nativeIds);

    /**
     * The returned EventSubscription is the handle to pass to unsubscribe to stop progress
     * callbacks.
     */
    public native EventSubscription subscribeEventSyncProgress(EventProgressCallback callback);

    public interface GetNetworkIdsCallback
    {
        void onFinished(Map<Long, String> nativeIdToNetworkIdMap);
    }

    public interface GetNativeIdsCallback
    {
        void onFinished(Map<String, Long> networkIdToNativeIdMap);
    }

    public interface ArchiveCallback
    {
        void onArchive(boolean partialFailure, List<String> deletedNetworkIds);
    }

    /**
     * Interface for Event Progress callbacks.
     */
    public interface EventProgressCallback
    {
        void onProgress(int progress);
    }

    /**
     * Unsubscribes events with referenced subscription.
     * 
     * @param subscription
     */
    public native void unsubscribe(EventSubscription subscription);
}
