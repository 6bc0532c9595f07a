/*
 * Stand-in (engine): see EngineStandIn. The static form of the engine's file transfers accepts and
 * resumes a file a peer sent, answers a transfer by its id, and keeps its event subscriptions
 * (those with a peer hear of that peer's transfers only), as ShadowFileTransferInfo says.
 */
package com.dortatra.wcl.standin;

import android.util.Pair;

import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FileTransferAPI.class, isInAndroidSdk = false)
public class ShadowStaticFileTransferAPI {
    @Implementation
    protected static void acceptFileTransfer(int fileTransferBundleId, FileStorePath base_dir) {
        ShadowFileTransferInfo.transfer(fileTransferBundleId, base_dir, false);
    }

    @Implementation
    protected static void resumeFileTransfer(int fileTransferBundleId) {
        ShadowFileTransferInfo.transfer(fileTransferBundleId, null, true);
    }

    @Implementation
    protected static void getFileTransferInfo(final FileTransferAPI.FileTransferInfoCallback cb, final int transferId) {
        ShadowFileTransferInfo.engine().post(new Runnable() {
            @Override
            public void run() {
                cb.onFileTransferInfo(ShadowFileTransferInfo.find(transferId));
            }
        });
    }

    @Implementation
    protected static long jniSubscribeIncomingFileTransferEvent(FileTransferAPI.EventFileTransferIncomingCallback cb) {
        return ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sIncoming,
                info -> cb.onEventIncomingFileTransfer(info, 0));
    }

    @Implementation
    protected static long jniSubscribeFilteredIncomingFileTransferEvent(
            FileTransferAPI.EventFileTransferIncomingCallback cb, URI filter) {
        return ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sIncoming, info -> {
            if (info.getPeer().equals(filter)) {
                cb.onEventIncomingFileTransfer(info, 0);
            }
        });
    }

    @Implementation
    protected static long jniSubscribeFileTransferStateChangedEvent(FileTransferAPI.EventFileTransferStateChangedCallback cb) {
        return ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sStates, cb::onEventFileTransferStateChanged);
    }

    @Implementation
    protected static long jniSubscribeFilteredFileTransferStateChangedEvent(
            FileTransferAPI.EventFileTransferStateChangedCallback cb, URI filter) {
        return ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sStates, info -> {
            if (info.getPeer().equals(filter)) {
                cb.onEventFileTransferStateChanged(info);
            }
        });
    }

    @Implementation
    protected static long jniSubscribeFileTransferProgressEvent(FileTransferAPI.EventFileTransferProgressCallback cb) {
        return ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sProgress, (id, transferred, total) ->
                cb.onEventFileTransferProgress(id, transferred, total,
                        FileTransferDefinitions.FileTransferProgressStep.FT_PROGRESS_STEP_TRANSFER,
                        new Pair<Long, Long>(transferred < total ? 0L : 1L, 1L)));
    }

    @Implementation
    protected static void jniUnsubscribeIncomingFileTransferEvent(long ref) {
        ShadowFileTransferInfo.unsubscribe(ref);
    }

    @Implementation
    protected static void jniUnsubscribeFilteredIncomingFileTransferEvent(long ref) {
        ShadowFileTransferInfo.unsubscribe(ref);
    }

    @Implementation
    protected static void jniUnsubscribeFileTransferStateChangedEvent(long ref) {
        ShadowFileTransferInfo.unsubscribe(ref);
    }

    @Implementation
    protected static void jniUnsubscribeFilteredFileTransferStateChangedEvent(long ref) {
        ShadowFileTransferInfo.unsubscribe(ref);
    }

    @Implementation
    protected static void jniUnsubscribeFileTransferProgressEvent(long ref) {
        ShadowFileTransferInfo.unsubscribe(ref);
    }
}
