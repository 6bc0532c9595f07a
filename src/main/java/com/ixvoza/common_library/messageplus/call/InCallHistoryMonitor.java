package com.ixvoza.common_library.messageplus.call;

import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.ixvoza.common_library.messageplus.Logger;

import java.util.List;

/**
 * Watches the history for incoming chat messages, files and locations of one peer during a call
 * and hands each one to the subscribed callback.
 */
public class InCallHistoryMonitor implements HistoryAPI.EventEntriesChangedCallback {

    private static final String TAG = "InCallHistoryMonitor";

    private IInCallHistoryMonitorCallback mCallback;
    private URI mPeer;

    public synchronized void subscribe(IInCallHistoryMonitorCallback callback, URI peer) {
        if (mCallback != null) {
            unsubscribe();
        }
        mCallback = callback;
        mPeer = peer;
        HistoryAPI.subscribeFilteredEventEntriesChanged(this,
                Entry.ENTRY_CHAT | Entry.ENTRY_FILE_TRANSFER | Entry.ENTRY_LOCATION);
    }

    public synchronized void unsubscribe() {
        if (mCallback != null) {
            HistoryAPI.unsubscribeFilteredEventEntriesChanged(this);
            mCallback = null;
            mPeer = null;
        }
    }

    @Override
    public void onEventEntriesChanged(List<Entry> addedEntries, List<Entry> deletedEntries,
                                      List<android.util.Pair<Integer, Integer>> movedEntries) {
        IInCallHistoryMonitorCallback callback;
        URI peer;
        synchronized (this) {
            callback = mCallback;
            peer = mPeer;
        }
        if (callback == null || addedEntries == null) {
            return;
        }
        for (Entry entry : addedEntries) {
            if (entry == null || !entry.isIncoming() || (peer != null && !peer.equals(entry.getPeer()))) {
                continue;
            }
            if (entry instanceof ChatMessageEntry) {
                callback.onChatMessageEvent(entry.getTextPreview());
            } else if (entry instanceof FileTransferEntry) {
                FileTransferInfo info = ((FileTransferEntry) entry).getData();
                callback.onFileTransferEvent(info.getFileType(), FileStore.fullpath(info.getFilePath()));
            } else if (entry instanceof LocationEntry) {
                Location location = ((LocationEntry) entry).getData();
                callback.onGeolocationEvent(location.getLatitude(), location.getLongitude());
            } else {
                Logger.debug(TAG, "onEventEntriesChanged | entry type not monitored: " + entry.getType());
            }
        }
    }
}
