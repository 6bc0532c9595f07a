/*
 * Stand-in (engine): see EngineStandIn. The engine's generic file transfers: a file to upload is
 * kept as "file-upload:<peer>:<file name>:<transfer id>" in EngineStandIn.events() and as a transfer
 * of the stand-in; its id goes to the callback, then, on the engine's thread, it moves on to
 * transferred, its progress and states going to the subscribers kept here (those filtered by an id
 * hear of that transfer only).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GenericFileTransferAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(value = GenericFileTransferAPI.class, isInAndroidSdk = false)
public class ShadowGenericFileTransferAPI {
    /** Subscribers by handle, with the transfer id they hear of (null: every transfer). */
    private static final Map<Long, Object> sSubscribers = new LinkedHashMap<>();
    private static final Map<Long, Integer> sIds = new LinkedHashMap<>();

    @Resetter
    public static synchronized void reset() {
        sSubscribers.clear();
        sIds.clear();
    }

    @Implementation
    protected void uploadFile(GenericFileTransferAPI.UploadFileCallback cb, URI fileStoreProviderUri,
                              FileStorePath userDataPath, FileStorePath userThumbnailPath, MediaType featureTag) {
        FileTransferInfo info = ShadowFileTransferInfo.make(fileStoreProviderUri, userDataPath, featureTag,
                userThumbnailPath, null, false, FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE);
        EngineStandIn.event("file-upload", fileStoreProviderUri + ":" + info.getFileName() + ":" + info.getId());
        ShadowFileTransferInfo.engine().post(() -> {
            cb.onUploadFileCreated(info.getId());
            moveOn(info, FileTransferInfo.State.FT_STATE_TRANSFERRING);
            for (Object s : subscribers(info.getId())) {
                if (s instanceof GenericFileTransferAPI.ProgressCallback) {
                    ((GenericFileTransferAPI.ProgressCallback) s).onFileTransferProgress(info.getId(),
                            info.getFileSize(), info.getFileSize());
                }
            }
            moveOn(info, FileTransferInfo.State.FT_STATE_TRANSFERRED);
        });
    }

    private static void moveOn(FileTransferInfo info, FileTransferInfo.State state) {
        ((ShadowFileTransferInfo) Shadow.extract(info)).mState = state;
        for (Object s : subscribers(info.getId())) {
            if (s instanceof GenericFileTransferAPI.StateChangedCallback) {
                ((GenericFileTransferAPI.StateChangedCallback) s).onFileTransferStateChanged(
                        ShadowFileTransferInfo.snapshot(info));
            }
        }
    }

    private static synchronized List<Object> subscribers(int id) {
        List<Object> found = new ArrayList<>();
        for (Map.Entry<Long, Object> s : sSubscribers.entrySet()) {
            Integer filter = sIds.get(s.getKey());
            if (filter == null || filter == id) {
                found.add(s.getValue());
            }
        }
        return found;
    }

    private static synchronized long subscribe(Object cb, Integer id) {
        long handle = EngineStandIn.newPeer();
        sSubscribers.put(handle, cb);
        if (id != null) {
            sIds.put(handle, id);
        }
        return handle;
    }

    private static synchronized void unsubscribe(long ref) {
        sSubscribers.remove(ref);
        sIds.remove(ref);
    }

    @Implementation
    protected long jniSubscribeProgressFilteredEvent(GenericFileTransferAPI.ProgressCallback cb, int sessionId) {
        return subscribe(cb, sessionId);
    }

    @Implementation
    protected long jniSubscribeStateChangedEvent(GenericFileTransferAPI.StateChangedCallback cb) {
        return subscribe(cb, null);
    }

    @Implementation
    protected long jniSubscribeStateChangedEventById(GenericFileTransferAPI.StateChangedCallback cb, int sessionId) {
        return subscribe(cb, sessionId);
    }

    @Implementation
    protected void jniUnsubscribeProgressFilteredEvent(long ref) {
        unsubscribe(ref);
    }

    @Implementation
    protected void jniUnsubscribeStateChangedEvent(long ref) {
        unsubscribe(ref);
    }

    @Implementation
    protected void jniUnsubscribeStateChangedEventById(long ref) {
        unsubscribe(ref);
    }
}
