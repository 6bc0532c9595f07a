/*
 * Stand-in (engine): see EngineStandIn. A file transfer made by the stand-in (sent through
 * ConversationAPI.sendFile, or received and kept in a peer's history by a test) keeps the values it
 * was made with and its getters answer them (the engine keeps them in its own store). A file that a
 * peer sends (receive) waits to be accepted in the peer's history, under the app's received-files
 * folder, and its subscribers hear of it; accepted (or resumed after a failure), the engine writes
 * it there in a few parts, reporting each state and each part's progress to the subscribers, on
 * the engine's thread (ConversationAPI and the static FileTransferAPI subscribe here); a received MMS
 * (ShadowJniXMSAgent) is downloaded by the SDK's agent instead. A file or
 * location the app sends (send) goes to the history subscribers, then moves on to transferred
 * (to an MMS peer through the SDK's agent, failed when the agent refuses it), each state going to
 * the subscribers of transfers or of locations. An upload (GenericFileTransferAPI) moves on so too.
 */
package com.dortatra.wcl.standin;

import android.os.Handler;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

@Implements(value = FileTransferInfo.class, isInAndroidSdk = false)
public class ShadowFileTransferInfo {
    int mId;
    URI mPeer;
    boolean mIncoming;
    FileTransferInfo.State mState = FileTransferInfo.State.FT_STATE_IDLE;
    FileStorePath mFilePath;
    MediaType mFileType = new MediaType();
    FileStorePath mThumbnailPath;
    MediaType mThumbnailType = new MediaType();
    long mFileSize;
    Date mTimestamp = new Date();
    String mNetworkId;
    long mTransferred;
    FileTransferInfo.Tech mTech = FileTransferInfo.Tech.FT_TECH_HTTP;

    /** Hears of a transfer's progress. */
    interface ProgressListener {
        void onProgress(int id, long transferred, long total);
    }

    static final int EVENT_FILE_TRANSFER = 0x70;
    private static final int PARTS = 4;
    static final Map<Long, Consumer<FileTransferInfo>> sIncoming = new LinkedHashMap<>();
    static final Map<Long, Consumer<FileTransferInfo>> sStates = new LinkedHashMap<>();
    static final Map<Long, ProgressListener> sProgress = new LinkedHashMap<>();
    static final Map<Long, Consumer<Location>> sLocations = new LinkedHashMap<>();
    private static final Map<Integer, byte[]> sSentByPeers = new HashMap<>();
    private static long sNextRef = 1;

    /** After each test, as at the end of a process: no subscriber and no file waiting. */
    @Resetter
    public static synchronized void reset() {
        sIncoming.clear();
        sStates.clear();
        sProgress.clear();
        sLocations.clear();
        sSentByPeers.clear();
    }

    static synchronized <T> long subscribe(Map<Long, T> to, T listener) {
        to.put(sNextRef, listener);
        return sNextRef++;
    }

    static synchronized void unsubscribe(long ref) {
        sIncoming.remove(ref);
        sStates.remove(ref);
        sProgress.remove(ref);
        sLocations.remove(ref);
    }

    /**
     * A peer sends a file (its name, type and content): it waits, in the peer's history, to be
     * accepted, and the incoming-file subscribers hear of it. Returns the transfer.
     */
    public static FileTransferInfo receive(URI peer, String name, MediaType type, byte[] data) {
        String folder = COMLibApp.getGlobalSettings().getReceivedFilesPath();
        if (TextUtils.isEmpty(folder)) {
            folder = COMLibApp.getContext().getFilesDir().getPath();
        }
        final FileTransferInfo info = make(peer, new FileStorePath(new File(folder, name).getPath(),
                FileStorePath.View.ORIGINAL), type, null, null, true, FileTransferInfo.State.FT_STATE_PENDING_ACCEPT);
        ShadowFileTransferInfo shadow = Shadow.extract(info);
        shadow.mFileSize = data.length;
        synchronized (ShadowFileTransferInfo.class) {
            sSentByPeers.put(info.getId(), data);
        }
        EngineStandIn.keepHistory(EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_FILE_TRANSFER, info.getId(),
                peer, info.getTimestamp(), info));
        engine().post(new Runnable() {
            @Override
            public void run() {
                for (Consumer<FileTransferInfo> listener : listeners(sIncoming)) {
                    listener.accept(snapshot(info));
                }
            }
        });
        return info;
    }

    /** The kept transfer with the given id, or null. */
    static FileTransferInfo find(int id) {
        synchronized (EngineStandIn.sHistory) {
            for (HistoryEntry entry : EngineStandIn.sHistory) {
                Object data = entry instanceof HistoryEntryData ? ((HistoryEntryData<?>) entry).getData() : null;
                if (data instanceof FileTransferInfo && ((FileTransferInfo) data).getId() == id) {
                    return (FileTransferInfo) data;
                }
            }
        }
        return null;
    }

    /**
     * Accepts (from the start) or resumes (from where it stopped) a file a peer sent, into the
     * given path or the one it waits under.
     */
    static void transfer(int id, FileStorePath path, final boolean resume) {
        final FileTransferInfo info = find(id);
        if (info != null && info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
            ShadowJniXMSAgent.retrieve(info);
            return;
        }
        final byte[] data;
        synchronized (ShadowFileTransferInfo.class) {
            data = sSentByPeers.get(id);
        }
        if (info == null || data == null) {
            return;
        }
        final ShadowFileTransferInfo shadow = Shadow.extract(info);
        boolean failed = shadow.mState == FileTransferInfo.State.FT_STATE_FAILED;
        if (resume ? !failed : !failed && shadow.mState != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
            return;
        }
        if (path != null) {
            shadow.mFilePath = path;
        }
        engine().post(new Runnable() {
            @Override
            public void run() {
                File file = new File(shadow.mFilePath.getPath());
                file.getParentFile().mkdirs();
                shadow.mTransferred = resume ? shadow.mTransferred : 0;
                reportState(info, FileTransferInfo.State.FT_STATE_TRANSFERRING);
                int part = (data.length + PARTS - 1) / PARTS;
                try (FileOutputStream out = new FileOutputStream(file, shadow.mTransferred > 0)) {
                    while (shadow.mTransferred < data.length) {
                        int length = (int) Math.min(part, data.length - shadow.mTransferred);
                        out.write(data, (int) shadow.mTransferred, length);
                        shadow.mTransferred += length;
                        for (ProgressListener listener : listeners(sProgress)) {
                            listener.onProgress(shadow.mId, shadow.mTransferred, data.length);
                        }
                    }
                } catch (IOException e) {
                    reportState(info, FileTransferInfo.State.FT_STATE_FAILED);
                    return;
                }
                reportState(info, FileTransferInfo.State.FT_STATE_TRANSFERRED);
            }
        });
    }

    /** Sends a file or location kept in the history (see above), on the engine's thread. */
    static void send(final HistoryEntry entry) {
        final FileTransferInfo info = (FileTransferInfo) ((HistoryEntryData<?>) entry).getData();
        engine().post(new Runnable() {
            @Override
            public void run() {
                ShadowHistoryAPI.changed(Collections.singletonList(entry), Collections.<HistoryEntry>emptyList());
                reportState(info, FileTransferInfo.State.FT_STATE_TRANSFERRING);
                if (!(info instanceof Location) && URI.Schema.fromString(info.getPeer().getScheme()) == URI.Schema.SCHEMA_MMS) {
                    ShadowJniXMSAgent.sendMms(info, sent -> transferred(entry, sent));
                } else {
                    transferred(entry, true);
                }
            }
        });
    }

    /** A file the app sent has gone out whole (or failed): its subscribers and the history's hear of it. */
    private static void transferred(HistoryEntry entry, boolean sent) {
        FileTransferInfo info = (FileTransferInfo) ((HistoryEntryData<?>) entry).getData();
        if (sent) {
            for (ProgressListener listener : listeners(sProgress)) {
                listener.onProgress(info.getId(), info.getFileSize(), info.getFileSize());
            }
        }
        reportState(info, sent ? FileTransferInfo.State.FT_STATE_TRANSFERRED : FileTransferInfo.State.FT_STATE_FAILED);
        ShadowHistoryAPI.changed(Collections.<HistoryEntry>emptyList(), Collections.singletonList(entry));
    }

    static void reportState(FileTransferInfo info, FileTransferInfo.State state) {
        ((ShadowFileTransferInfo) Shadow.extract(info)).mState = state;
        if (info instanceof Location) {
            for (Consumer<Location> listener : listeners(sLocations)) {
                listener.accept((Location) info);
            }
            return;
        }
        for (Consumer<FileTransferInfo> listener : listeners(sStates)) {
            listener.accept(snapshot(info));
        }
    }

    /** A copy of the transfer as it is now: each event hands on its own object, as the engine does. */
    static FileTransferInfo snapshot(FileTransferInfo info) {
        ShadowFileTransferInfo from = Shadow.extract(info);
        FileTransferInfo copy = ReflectionHelpers.callConstructor(FileTransferInfo.class,
                ReflectionHelpers.ClassParameter.from(long.class, (long) from.mId));
        ShadowFileTransferInfo to = Shadow.extract(copy);
        for (Field field : ShadowFileTransferInfo.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                ReflectionHelpers.setField(to, field.getName(), ReflectionHelpers.getField(from, field.getName()));
            }
        }
        return copy;
    }

    static synchronized <T> List<T> listeners(Map<Long, T> of) {
        return new ArrayList<T>(of.values());
    }

    static Handler engine() {
        return new Handler(COMLibApp.getLooper());
    }

    /** A new file transfer of the stand-in engine with the given values (sizes from the files). */
    public static FileTransferInfo make(URI peer, FileStorePath file, MediaType fileType, FileStorePath thumbnail,
                                        MediaType thumbnailType, boolean incoming, FileTransferInfo.State state) {
        long handle = EngineStandIn.newPeer();
        FileTransferInfo info = ReflectionHelpers.callConstructor(FileTransferInfo.class,
                ReflectionHelpers.ClassParameter.from(long.class, handle));
        ShadowFileTransferInfo shadow = Shadow.extract(info);
        shadow.mId = (int) handle;
        shadow.mPeer = peer;
        shadow.mFilePath = file;
        shadow.mFileType = fileType != null ? fileType : new MediaType();
        shadow.mThumbnailPath = thumbnail;
        shadow.mThumbnailType = thumbnailType != null ? thumbnailType : new MediaType();
        shadow.mIncoming = incoming;
        shadow.mState = state;
        shadow.mFileSize = file != null ? new File(file.getPath()).length() : 0;
        shadow.mNetworkId = UUID.randomUUID().toString();
        return info;
    }

    @Implementation
    protected int getId() {
        return mId;
    }

    @Implementation
    protected int getAccId() {
        return 1;
    }

    @Implementation
    protected int getBundleId() {
        return FileTransferInfo.INVALID_ID;
    }

    @Implementation
    protected int getBundlePosition() {
        return FileTransferInfo.INVALID_ID;
    }

    @Implementation
    protected boolean isDisplayed() {
        return false;
    }

    @Implementation
    protected String getHandlerData() {
        return "";
    }

    @Implementation
    protected boolean isIncoming() {
        return mIncoming;
    }

    @Implementation
    protected FileTransferInfo.State getState() {
        return mState;
    }

    @Implementation
    protected int getStateReason() {
        return FileTransferInfo.STATE_REASON_NONE;
    }

    @Implementation
    protected MediaType getFileType() {
        return mFileType;
    }

    @Implementation
    protected HashMap<FileTransferInfo.MetaDataType, String> getMetaData() {
        return new HashMap<FileTransferInfo.MetaDataType, String>();
    }

    @Implementation
    protected URI getFrom() {
        return mPeer;
    }

    @Implementation
    protected URI getPeer() {
        return mPeer;
    }

    @Implementation
    protected FileTransferInfo.ServiceType getServiceType() {
        return FileTransferInfo.ServiceType.FT_SERVICETYPE_FILE_TRANSFER;
    }

    @Implementation
    protected long getFileSize() {
        return mFileSize;
    }

    @Implementation
    protected String getFileName() {
        return mFilePath != null ? new File(mFilePath.getPath()).getName() : "";
    }

    @Implementation
    protected MediaType getThumbnailType() {
        return mThumbnailType;
    }

    @Implementation
    protected FileStorePath getFilePath() {
        return mFilePath;
    }

    @Implementation
    protected long getThumbnailSize() {
        return mThumbnailPath != null ? new File(mThumbnailPath.getPath()).length() : 0;
    }

    @Implementation
    protected long getTransferredSize() {
        return mState == FileTransferInfo.State.FT_STATE_TRANSFERRED ? mFileSize : mTransferred;
    }

    @Implementation
    protected void setTransferredSize(long transferredSize) {
        mTransferred = transferredSize;
    }

    @Implementation
    protected long getProgressFinishedSteps() {
        return mState == FileTransferInfo.State.FT_STATE_TRANSFERRED ? 1 : 0;
    }

    @Implementation
    protected long getProgressTotalSteps() {
        return 1;
    }

    @Implementation
    protected String getNetworkId() {
        return mNetworkId;
    }

    @Implementation
    protected String getOpaqueTag() {
        return "";
    }

    @Implementation
    protected FileStorePath getThumbnailPath() {
        return mThumbnailPath;
    }

    @Implementation
    protected FileTransferInfo.TimeoutState getTimeoutState() {
        return FileTransferInfo.TimeoutState.FT_TIMEOUT_STATE_NONE;
    }

    @Implementation
    protected FileTransferInfo.Tech getTech() {
        return mTech;
    }

    @Implementation
    protected FileTransferInfo.DispositionState getDispositionState() {
        return FileTransferInfo.DispositionState.DISPOSITION_STATE_NONE;
    }

    @Implementation
    protected Date getDispositionStateTimestamp() {
        return mTimestamp;
    }

    @Implementation
    protected Date getTimestamp() {
        return mTimestamp;
    }

    @Implementation
    protected Date getHistoryTimestamp() {
        return mTimestamp;
    }

    @Implementation
    protected long getHistoryOrder() {
        return mTimestamp.getTime();
    }

    @Implementation
    protected Date getStateTimestamp() {
        return mTimestamp;
    }

    @Implementation
    protected boolean isSpam() {
        return false;
    }

    @Implementation
    protected int getSpecialFlags() {
        return 0;
    }

    @Implementation
    protected int getFilters() {
        return 0;
    }
}
