/*
 * Stand-in (engine): see EngineStandIn. A file transfer made by the stand-in (sent through
 * ConversationAPI.sendFile, or received and kept in a peer's history by a test) keeps the values it
 * was made with and its getters answer them (the engine keeps them in its own store).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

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
        return mState == FileTransferInfo.State.FT_STATE_TRANSFERRED ? mFileSize : 0;
    }

    @Implementation
    protected long getProgressFinishedSteps() {
        return getTransferredSize();
    }

    @Implementation
    protected long getProgressTotalSteps() {
        return mFileSize;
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
        return FileTransferInfo.Tech.FT_TECH_HTTP;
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
