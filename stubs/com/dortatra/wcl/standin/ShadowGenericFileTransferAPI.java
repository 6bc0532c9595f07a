/*
 * Stand-in (engine): see EngineStandIn. The engine's generic file transfers: a file to upload is
 * kept as "file-upload:<peer>:<file name>:<transfer id>" in EngineStandIn.events() and as a transfer
 * of the stand-in; its id goes to the callback, then, on the engine's thread, it moves on to
 * transferred, its progress and states going to the subscribers of transfers that
 * ShadowFileTransferInfo keeps (those filtered by an id hear of that transfer only).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GenericFileTransferAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GenericFileTransferAPI.class, isInAndroidSdk = false)
public class ShadowGenericFileTransferAPI {
    @Implementation
    protected void uploadFile(GenericFileTransferAPI.UploadFileCallback cb, URI fileStoreProviderUri,
                              FileStorePath userDataPath, FileStorePath userThumbnailPath, MediaType featureTag) {
        FileTransferInfo info = ShadowFileTransferInfo.make(fileStoreProviderUri, userDataPath, featureTag,
                userThumbnailPath, null, false, FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE);
        EngineStandIn.event("file-upload", fileStoreProviderUri + ":" + info.getFileName() + ":" + info.getId());
        ShadowFileTransferInfo.engine().post(() -> {
            cb.onUploadFileCreated(info.getId());
            ShadowFileTransferInfo.reportState(info, FileTransferInfo.State.FT_STATE_TRANSFERRING);
            for (ShadowFileTransferInfo.ProgressListener listener : ShadowFileTransferInfo.listeners(ShadowFileTransferInfo.sProgress)) {
                listener.onProgress(info.getId(), info.getFileSize(), info.getFileSize());
            }
            ShadowFileTransferInfo.reportState(info, FileTransferInfo.State.FT_STATE_TRANSFERRED);
        });
    }

    @Implementation
    protected long jniSubscribeProgressFilteredEvent(GenericFileTransferAPI.ProgressCallback cb, int sessionId) {
        return ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sProgress, (id, transferred, total) -> {
            if (id == sessionId) {
                cb.onFileTransferProgress(id, transferred, total);
            }
        });
    }

    @Implementation
    protected long jniSubscribeStateChangedEvent(GenericFileTransferAPI.StateChangedCallback cb) {
        return ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sStates, cb::onFileTransferStateChanged);
    }

    @Implementation
    protected long jniSubscribeStateChangedEventById(GenericFileTransferAPI.StateChangedCallback cb, int sessionId) {
        return ShadowFileTransferInfo.subscribe(ShadowFileTransferInfo.sStates, info -> {
            if (info.getId() == sessionId) {
                cb.onFileTransferStateChanged(info);
            }
        });
    }

    @Implementation
    protected void jniUnsubscribeProgressFilteredEvent(long ref) {
        ShadowFileTransferInfo.unsubscribe(ref);
    }

    @Implementation
    protected void jniUnsubscribeStateChangedEvent(long ref) {
        ShadowFileTransferInfo.unsubscribe(ref);
    }

    @Implementation
    protected void jniUnsubscribeStateChangedEventById(long ref) {
        ShadowFileTransferInfo.unsubscribe(ref);
    }
}
