package com.ixvoza.callplus.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.ixvoza.callplus.CallPlusFileTransferInfo;
import com.ixvoza.callplus.utils.stack.User;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GenericFileTransferAPI;
import com.dortatra.wcl.sdk.filestore.FileStoreOutputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Static helpers that run uploads and follow incoming transfers through the generic file transfer
 * API, and URL downloads through DownloadManager. Each transfer event goes to every registered
 * listener, plus the per-call listener unless it is already registered.
 */
public class FileTransferUtils {

    public static final String LOGTAG = FileTransferUtils.class.getName();
    /**
     * Shared by all uploads; every access synchronizes on the set itself.
     */
    private static final HashSet<OnFileUploadListener> mFileUploadListeners = new HashSet<OnFileUploadListener>();
    /**
     * Shared by all incoming transfers; every access synchronizes on the set itself. downloadUrl
     * does not use it.
     */
    private static final HashSet<OnDownloadListener> mFileDownloadListeners = new HashSet<OnDownloadListener>();

    /**
     * Downloads url into the app's external files directory as destinationFileName, after
     * cancelling stopDownloadId unless it is -1. Returns the DownloadManager id, or -1 if the
     * request could not be made. Completion is handled through CallbackManager together with
     * onUIRunnable, and only onDownloadCompleteListener is told.
     */
    public static long downloadUrl(final Context context, String url, final String destinationFileName,
                                   final OnDownloadListener onDownloadCompleteListener,
                                   final Runnable onUIRunnable, long stopDownloadId) {
        // This stays -1 if building or enqueuing the request throws, so callers get -1 instead of
        // an exception.
        long id = -1;
        final DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // -1 means there is no earlier download to cancel; any other id is removed from
        // DownloadManager before the new request is made.
        if (stopDownloadId != -1) {
            downloadManager.remove(stopDownloadId);
        }
        final Uri imageUri = Uri.parse(url);
        // Id of the download enqueued by this call; the receiver ignores completions of others.
        final long[] enqueuedId = {-1};
        BroadcastReceiver registeredReceiver = null;
        try {
            final DownloadManager.Request request = new DownloadManager.Request(imageUri);
            // A null directory type places the file at the root of the app's external files
            // directory.
            request.setDestinationInExternalFilesDir(context, null, destinationFileName);

            final BroadcastReceiver completeReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, final Intent intent) {

                    // Kept because inside the Runnable below, this refers to the Runnable, not to
                    // the receiver that DownloadUrlCallback must unregister.
                    final BroadcastReceiver receiver = this;
                    CallbackManager.runCallback(new Runnable() {
                        @Override
                        public void run() {
                            // This is -1 when the broadcast carries no download id, and is
                            // then ignored like any id other than the one enqueued below.
                            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                            synchronized (enqueuedId) {
                                if (referenceId != enqueuedId[0])
                                    return;
                            }
                            (new DownloadUrlCallback(context, downloadManager, referenceId, receiver, onDownloadCompleteListener, destinationFileName)).run();
                        }
                    }, onUIRunnable);
                }
            };
            context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            registeredReceiver = completeReceiver;

            // The receiver is registered before enqueue, so the completion broadcast of a download
            // that finishes at once is not missed.
            synchronized (enqueuedId) {
                id = downloadManager.enqueue(request);
                enqueuedId[0] = id;
            }
        } catch (Throwable t){
            Logger.e(LOGTAG, "Unable to download content " + url, t);
            if (registeredReceiver != null)
                context.unregisterReceiver(registeredReceiver);
        }

        return id;
    }


    /**
     * Copies the optional thumbnail into the file store, reports the start with id -1, then starts
     * the upload. Progress and state are subscribed only once onUploadFileCreated supplies the
     * transfer id.
     */
    public static void uploadFile(final User<?> user, final boolean smsModeUser,
                                  final String path, final String mimetype,
                                  final String thumbnailPath, final String thumbnailType,
                                  final OnFileUploadListener onFileUploadListener) {

        final GenericFileTransferAPI.UploadFileCallback uploadFileCallback = new GenericFileTransferAPI.UploadFileCallback() {
            @Override
            public void onUploadFileCreated(final int ftId) {
                Logger.d(LOGTAG, "onUploadFileCreated ftId[" + ftId + "]");

                // Progress callback
                final GenericFileTransferAPI.ProgressCallback progressCallback = new GenericFileTransferAPI.ProgressCallback() {
                    @Override
                    public void onFileTransferProgress(final int ftId, final long transferred,
                                                       final long total) {
                        Logger.d(LOGTAG, "onFileTransferProgress");
                        CallbackManager.runCallback(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mFileUploadListeners) {
                                    for (OnFileUploadListener l : mFileUploadListeners)
                                        l.onUploadProgress(ftId, user.getUsername(), path,
                                                transferred, total);
                                    if (!mFileUploadListeners.contains(onFileUploadListener))
                                        onFileUploadListener.onUploadProgress(ftId, user.getUsername(), path, transferred, total);
                                }
                            }
                        });
                    }
                };

                // Transfer state changed callback
                final GenericFileTransferAPI.StateChangedCallback stateChangedCallback = new GenericFileTransferAPI.StateChangedCallback() {
                    @Override
                    public void onFileTransferStateChanged(FileTransferInfo ftInfo) {

                        // This shadows the ftId from onUploadFileCreated; the id is taken from the
                        // event itself.
                        final int ftId = ftInfo.getId();
                        Logger.d(LOGTAG, "File upload, changed state to " + ftInfo.getState().name()
                                + ", id = " + ftId);

                        // Only FAILED and TRANSFERRED end the upload here; every other state is
                        // only logged and both subscriptions stay active.
                        switch (ftInfo.getState()) {
                            case FT_STATE_FAILED: {
                                Logger.w(LOGTAG, "File upload Failed!!!!!!");
                                // Captured for the same reason: inside the Runnable, this is no
                                // longer the state callback that has to be unsubscribed.
                                final GenericFileTransferAPI.StateChangedCallback stateCallback = this;
                                CallbackManager.runCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        COMLibApp.comLibInstance().apis().genericFileTransfer()
                                                .unsubscribeProgressFilteredEvent(progressCallback);
                                        COMLibApp.comLibInstance().apis().genericFileTransfer()
                                                .unsubscribeStateChangedEventById(stateCallback);

                                        synchronized (mFileUploadListeners) {
                                            for (OnFileUploadListener l : mFileUploadListeners)
                                                l.onUploadError(ftId, user.getUsername(), path);
                                            if (!mFileUploadListeners.contains(onFileUploadListener))
                                                onFileUploadListener.onUploadError(ftId, user.getUsername(), path);
                                        }
                                    }
                                });
                                break;
                            }
                            case FT_STATE_TRANSFERRED:
                                Logger.d(LOGTAG, "Metadata: " + ftInfo.getMetaData());
                                try {
                                    HashMap<FileTransferInfo.MetaDataType, String> metadata = ftInfo.getMetaData();
                                    final String fileUrl = metadata.get(FileTransferInfo.MetaDataType.FILE_URL);
                                    final String fileValidity = metadata.get(3);
                                    final GenericFileTransferAPI.StateChangedCallback stateCallback = this;
                                    CallbackManager.runCallback(new Runnable() {
                                        @Override
                                        public void run() {
                                            COMLibApp.comLibInstance().apis().genericFileTransfer()
                                                    .unsubscribeProgressFilteredEvent(progressCallback);
                                            COMLibApp.comLibInstance().apis().genericFileTransfer()
                                                    .unsubscribeStateChangedEventById(stateCallback);

                                            synchronized (mFileUploadListeners) {
                                                for (OnFileUploadListener l : mFileUploadListeners)
                                                    l.onUploadSuccess(ftId, user.getUsername(), path, fileUrl, fileValidity);
                                                if (!mFileUploadListeners.contains(onFileUploadListener))
                                                    onFileUploadListener.onUploadSuccess(ftId, user.getUsername(), path, fileUrl, fileValidity);
                                            }
                                        }
                                    });
                                } catch (Throwable t) {
                                    Logger.w(LOGTAG, "Error reading file upload information or sending", t);
                                }
                                break;
                        }
                    }
                };

                // Both subscriptions are filtered by the id just created, so each upload has its
                // own pair of callbacks, which are removed again on failure or success.
                COMLibApp.comLibInstance().apis().genericFileTransfer()
                        .subscribeProgressFilteredEvent(progressCallback, ftId);
                COMLibApp.comLibInstance().apis().genericFileTransfer()
                        .subscribeStateChangedEventById(stateChangedCallback, ftId);
            }

        };

        // The recipient is the SMS-mode user when smsModeUser is set, otherwise the regular user;
        // listeners always receive getUsername() instead.
        Logger.d(LOGTAG, "Starting the file upload. user[" + (smsModeUser ? user.getSmsModeUser() : user.getUser()) + "] path[" + path + "] mimetype[" + mimetype + "] thumb [" + thumbnailPath + "] thumbType [" + thumbnailType + "]");

        // Listener callbacks run while this lock is held. A listener must not register or
        // unregister from inside a callback: another thread would block here, and the same thread
        // would change the set while it is being iterated.
        synchronized (mFileUploadListeners) {
            for (OnFileUploadListener l : mFileUploadListeners)
                l.onUploadStart(-1, user.getUsername(), path);
            // The per-call listener is told only if it is not also registered, so a listener that
            // is both passed in and registered gets each event exactly once.
            if (!mFileUploadListeners.contains(onFileUploadListener))
                onFileUploadListener.onUploadStart(-1, user.getUsername(), path);
        }

        FileStorePath mainPath = new FileStorePath(path,
                FileStorePath.View.ORIGINAL);
        FileStorePath thumbPath = null;

        // A null thumbnailPath uploads without a thumbnail, and thumbPath stays null.
        if (thumbnailPath != null) {
            InputStream in = null;
            OutputStream out = null;
            try {
                File thumb = new File(thumbnailPath);
                if (thumb != null && thumb.exists() && thumb.isFile()) {
                    try {
                        // The thumbnail is stored under the main file's path with the THUMBNAIL
                        // view, not under thumbnailPath, so the store pairs it with mainPath;
                        // thumbnailPath is only the source that is read below.
                        thumbPath = new FileStorePath(path,
                                FileStorePath.View.THUMBNAIL);
                        out = new FileStoreOutputStream(thumbPath);

                        in = new FileInputStream(thumb);

                        int read = 0;
                        // 32 * 1024 = 32768 bytes per read. The loop ends when read returns -1 at
                        // end of stream; 0 cannot occur with a non-empty buffer.
                        final int sz = 32 * 1024;
                        byte[] buffer = new byte[sz];
                        while ((read = in.read(buffer)) > 0)
                            out.write(buffer, 0, read);
                        out.flush();
                    } catch (Throwable t) {
                        Logger.w(LOGTAG, "Cannot generate a preview: " + t);
                        // Any copy failure drops the thumbnail, so the upload still goes ahead
                        // with the main file alone.
                        thumbPath = null;
                    } finally {
                        // These closes run even when a stream was never opened; the empty catches
                        // absorb the resulting exception as well as any close failure.
                        try {
                            in.close();
                        } catch (Throwable t) {
                        }
                        try {
                            out.close();
                        } catch (Throwable t) {
                        }
                    }
                } else
                    Logger.w(LOGTAG, "Thumbnail " + thumbnailPath + " does not exists or it's not a file");
            } catch (Throwable t) {
                Logger.w(LOGTAG, "Cannot open thumbnail", t);
            }
        }

        // Same choice of recipient as in the log above. thumbPath is null when no thumbnail was
        // given or copying it failed.
        COMLibApp.comLibInstance().apis().genericFileTransfer().uploadFile(uploadFileCallback, (URI) (smsModeUser ? user.getSmsModeUser() : user.getUser()),
                mainPath, thumbPath, new MediaType(mimetype));
    }

    /**
     * Adds the file upload listener used to notify registered listeners upon upload progress, success and errors.
     *
     * @param listener the listener to be added
     * @return true if the listener was added, false if it was already registered
     */
    public static boolean registerFileUploadListener(OnFileUploadListener listener) {
        // add returns false for an equal listener that is already present, so no listener is held
        // twice.
        synchronized (mFileUploadListeners) {
            return mFileUploadListeners.add(listener);
        }
    }

    /**
     * Adds the file download listener used to notify registered listeners upon download progress, success and errors.
     *
     * @param listener the listener to be added
     * @return true if the listener was added, false if it was already registered
     */
    public static boolean registerFileDownloadListener(OnDownloadListener listener) {
        synchronized (mFileDownloadListeners) {
            return mFileDownloadListeners.add(listener);
        }
    }

    /**
     * Removes the given file upload listener.
     *
     * @param listener the listener to be removed
     * @return true if the listener was removed, false if it was never registered
     */
    public static boolean unregisterFileUploadListener(OnFileUploadListener listener) {
        synchronized (mFileUploadListeners) {
            // remove returns false when no equal listener is held.
            return mFileUploadListeners.remove(listener);
        }
    }

    /**
     * Removes the given download listener
     *
     * @param listener the listener to be removed
     * @return true if the listener was removed, false if it was never registered
     */
    public static boolean unregisterFileDownloadListener(OnDownloadListener listener) {
        synchronized (mFileDownloadListeners) {
            return mFileDownloadListeners.remove(listener);
        }
    }

    /**
     * Reports the start of an incoming transfer, then follows its state and progress by id. Every
     * event goes to the registered download listeners and to listener; success and all failure
     * states unsubscribe the state and progress callbacks.
     */
    public static void handleIncomingDownload(final FileTransferInfo ftInfo, final String user, final OnDownloadListener listener) {

        // Inform listener about start of download
        synchronized (mFileDownloadListeners) {
            CallPlusFileTransferInfo cpfti = new CallPlusFileTransferInfo(ftInfo);
            String filePath = cpfti.getFilePath();
            String fileMimetype = cpfti.getFileType();
            String thumbnailPath = cpfti.getThumbnailPath();
            String thumbnailType = cpfti.getThumbnailType();
            for (OnDownloadListener l : mFileDownloadListeners)
                l.onDownloadStart(ftInfo.getId(), user, filePath, fileMimetype,
                        thumbnailPath, thumbnailType, ftInfo.getFileSize(), ftInfo.getTimestamp().getTime());
            if (!mFileDownloadListeners.contains(listener))
                listener.onDownloadStart(ftInfo.getId(), user, filePath, fileMimetype,
                        thumbnailPath, thumbnailType, ftInfo.getFileSize(), ftInfo.getTimestamp().getTime());
        }

        // Subscribe to download state change and progress events
        final GenericFileTransferAPI.ProgressCallback progressCallback = new GenericFileTransferAPI.ProgressCallback() {
                    @Override
                    public void onFileTransferProgress(final int ftId, final long transferred, final long total) {
                        Logger.d(LOGTAG, "Incoming file transfer progress for " + ftId + ": " + transferred + "/" + total);
                        CallbackManager.runCallback(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mFileDownloadListeners) {
                                    // Paths and types here come from the ftInfo passed to
                                    // handleIncomingDownload, while the id is the one carried by
                                    // the progress event.
                                    CallPlusFileTransferInfo cpfti = new CallPlusFileTransferInfo(ftInfo);
                                    String filePath = cpfti.getFilePath();
                                    String fileMimetype = cpfti.getFileType();
                                    String thumbnailPath = cpfti.getThumbnailPath();
                                    String thumbnailType = cpfti.getThumbnailType();
                                    for (OnDownloadListener l : mFileDownloadListeners)
                                        l.onDownloadProgress(ftId, filePath, fileMimetype, thumbnailPath, thumbnailType, transferred, total);
                                    if (!mFileDownloadListeners.contains(listener))
                                        listener.onDownloadProgress(ftId, filePath, fileMimetype, thumbnailPath,
                                                thumbnailType, transferred, total);
                                }
                            }
                        });
                    }

                };
        final GenericFileTransferAPI.StateChangedCallback stateChangedCallback = new GenericFileTransferAPI.StateChangedCallback() {
                    @Override
                    public void onFileTransferStateChanged(final FileTransferInfo ftInfo) {
                        Logger.d(LOGTAG, "Incoming file transfer " + ftInfo.getId() + " state changed to "
                                + ftInfo.getState());
                        switch (ftInfo.getState()) {
                            // Pending accept keeps the subscription, because a later state is
                            // still expected for this transfer.
                            case FT_STATE_PENDING_ACCEPT:
                                // inform listeners about download pending accept
                                CallbackManager.runCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (mFileDownloadListeners) {
                                            CallPlusFileTransferInfo cpfti = new CallPlusFileTransferInfo(ftInfo);
                                            String filePath = cpfti.getFilePath();
                                            String fileMimetype = cpfti.getFileType();
                                            String thumbnailPath = cpfti.getThumbnailPath();
                                            String thumbnailType = cpfti.getThumbnailType();

                                            for (OnDownloadListener l : mFileDownloadListeners)
                                                l.onDownloadPendingAccept(ftInfo.getId(), user, filePath, fileMimetype, thumbnailPath, thumbnailType, ftInfo.getFileSize(), ftInfo.getTimestamp().getTime());
                                            if (!mFileDownloadListeners.contains(listener))
                                                listener.onDownloadPendingAccept(ftInfo.getId(), user, filePath, fileMimetype, thumbnailPath, thumbnailType, ftInfo.getFileSize(), ftInfo.getTimestamp().getTime());
                                        }
                                    }
                                });
                                break;
                            case FT_STATE_TRANSFERRED: {
                                // unregister from state change events
                                // and call the success on the listeners
                                final GenericFileTransferAPI.StateChangedCallback stateCallback = this;
                                CallbackManager.runCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        // unregister from state change events
                                        COMLibApp.comLibInstance().apis()
                                                .genericFileTransfer()
                                                .unsubscribeStateChangedEventById(stateCallback);
                                        COMLibApp.comLibInstance().apis().genericFileTransfer()
                                                .unsubscribeProgressFilteredEvent(progressCallback);

                                        CallPlusFileTransferInfo cpfti = new CallPlusFileTransferInfo(ftInfo);
                                        String filePath = cpfti.getFilePath();
                                        String fileMimetype = cpfti.getFileType();
                                        String thumbnailPath = cpfti.getThumbnailPath();
                                        String thumbnailType = cpfti.getThumbnailType();
                                        // do the callback to inform listeners
                                        // that the download succeeded
                                        synchronized (mFileDownloadListeners) {
                                            for (OnDownloadListener l : mFileDownloadListeners)
                                                l.onDownloadSuccess(ftInfo.getId(),
                                                        filePath,
                                                        fileMimetype,
                                                        thumbnailPath,
                                                        thumbnailType);
                                            if (!mFileDownloadListeners.contains(listener))
                                                listener.onDownloadSuccess(ftInfo.getId(), filePath,
                                                        fileMimetype,
                                                        thumbnailPath,
                                                        thumbnailType);
                                        }
                                    }
                                });
                                break;
                            }
                            // Local or remote cancellation, expiry and failure are all reported to
                            // listeners as the same error.
                            case FT_STATE_CANCELLED_LOCALLY:
                            case FT_STATE_CANCELLED_REMOTELY:
                            case FT_STATE_EXPIRED:
                            case FT_STATE_FAILED: {
                                // unregister from state change events
                                // and call the error on the listeners
                                final GenericFileTransferAPI.StateChangedCallback stateCallback = this;
                                CallbackManager.runCallback(new Runnable() {
                                    @Override
                                    public void run() {
                                        // unregister from state change events
                                        COMLibApp.comLibInstance().apis().genericFileTransfer()
                                                .unsubscribeStateChangedEventById(stateCallback);
                                        COMLibApp.comLibInstance().apis().genericFileTransfer()
                                                .unsubscribeProgressFilteredEvent(progressCallback);
                                        // do the callback to inform listeners
                                        // that the download failed
                                        synchronized (mFileDownloadListeners) {
                                            CallPlusFileTransferInfo cpfti = new CallPlusFileTransferInfo(ftInfo);
                                            String filePath = cpfti.getFilePath();
                                            String fileMimetype = cpfti.getFileType();
                                            String thumbnailPath = cpfti.getThumbnailPath();
                                            String thumbnailType = cpfti.getThumbnailType();

                                            for (OnDownloadListener l : mFileDownloadListeners) {
                                                l.onDownloadError(ftInfo.getId(), filePath,
                                                        fileMimetype,
                                                        thumbnailPath,
                                                        thumbnailType);
                                            }
                                            if (!mFileDownloadListeners.contains(listener))
                                                listener.onDownloadError(ftInfo.getId(), filePath,
                                                        fileMimetype,
                                                        thumbnailPath,
                                                        thumbnailType);
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    }

                };
        COMLibApp.comLibInstance().apis().genericFileTransfer()
                .subscribeProgressFilteredEvent(progressCallback, ftInfo.getId());
        COMLibApp.comLibInstance().apis().genericFileTransfer()
                .subscribeStateChangedEventById(stateChangedCallback, ftInfo.getId());
    }

    /**
     * Follows the state of transfer fileId and reports its end only to onFileTransferInfoListener,
     * which may be null; registered listeners are not told. The state callback unsubscribes itself
     * on any terminal state.
     */
    public static void registerFileTransferInfo(final User user, final long fileId, final String originalPath,
                                                final OnFileTransferInfoListener onFileTransferInfoListener) {
        final GenericFileTransferAPI.StateChangedCallback callback = new GenericFileTransferAPI.StateChangedCallback() {
            @Override
            public void onFileTransferStateChanged(final FileTransferInfo ftInfo) {
                FileTransferInfo.State state = ftInfo.getState();
                Logger.d(LOGTAG, "Composer picture filetransfer for picture " + originalPath + "(" + fileId + ") state changed to " + state);
                switch (state) {
                    case FT_STATE_TRANSFERRED: {

                        // A null listener is allowed; the subscription is still removed below.
                        if (onFileTransferInfoListener != null) {
                            CallPlusFileTransferInfo cpfti = new CallPlusFileTransferInfo(ftInfo);
                            String filePath = cpfti.getFilePath();
                            String fileMimetype = cpfti.getFileType();
                            String thumbnailPath = cpfti.getThumbnailPath();
                            String thumbnailType = cpfti.getThumbnailType();

                            // Called on the thread that delivers the state event, while the
                            // unsubscribe below is deferred through CallbackManager.
                            onFileTransferInfoListener.onTransferred(user, fileId, originalPath,
                                    filePath, fileMimetype, thumbnailPath, thumbnailType);
                        }

                        // Captured because inside the Runnable, this refers to the Runnable, not
                        // to the state callback.
                        final GenericFileTransferAPI.StateChangedCallback stateCallback = this;
                        CallbackManager.runCallback(new Runnable() {
                            @Override
                            public void run() {
                                COMLibApp.comLibInstance().apis().genericFileTransfer()
                                        .unsubscribeStateChangedEventById(stateCallback);
                            }
                        });
                        break;
                    }
                    case FT_STATE_FAILED:
                    case FT_STATE_CANCELLED_LOCALLY:
                    case FT_STATE_CANCELLED_REMOTELY:
                    // Every terminal state other than success is reported through onFailed and
                    // ends the subscription.
                    case FT_STATE_EXPIRED: {
                        Logger.d(LOGTAG, "Aborting call composer picture downloading");
                        if (onFileTransferInfoListener != null)
                            onFileTransferInfoListener.onFailed(user, fileId, originalPath);
                        final GenericFileTransferAPI.StateChangedCallback stateCallback = this;
                        CallbackManager.runCallback(new Runnable() {
                            @Override
                            public void run() {
                                COMLibApp.comLibInstance().apis()
                                        .genericFileTransfer()
                                        .unsubscribeStateChangedEventById(stateCallback);
                            }
                        });
                        break;
                    }

                }

            }
        };
        COMLibApp.comLibInstance().apis().genericFileTransfer()
                .subscribeStateChangedEventById(callback, (int) fileId);
    }

    /**
     * Handles one DOWNLOAD_COMPLETE broadcast for downloadUrl. It looks up the download by the
     * broadcast's id and reports success or failure to the single listener given to downloadUrl.
     */
    private static class DownloadUrlCallback implements Runnable {

        @Override
        public void run() {
            // -1 means the broadcast had no download id, so there is nothing to look up.
            if (mReferenceId != -1) {
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(mReferenceId);
                Cursor c = mDownloadManager.query(query);
                // An empty cursor, for a download DownloadManager no longer knows, notifies nobody
                // and leaves the receiver registered.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Statuses other than SUCCESSFUL and FAILED are ignored, and the receiver
                    // stays registered.
                    switch (c.getInt(columnIndex)) {
                        case DownloadManager.STATUS_SUCCESSFUL:

                            // The receiver is unregistered before the listener is told, so it
                            // handles no further completion broadcasts.
                            mContext.unregisterReceiver(mBroadcastReceiver);
                            mOnDownloadListener.onDownloadSuccess(mReferenceId,
                                    mDownloadedFilePath,
                                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)), null, null);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            Logger.w(LOGTAG, "Error downloading "
                                    + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                            mContext.unregisterReceiver(mBroadcastReceiver);
                            CallbackManager.runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    mOnDownloadListener.onDownloadError(mReferenceId,
                                            mDownloadedFilePath, null, null, null);
                                }
                            });
                            break;
                    }
                }
                // The cursor is closed whether or not a row was found.
                DBUtils.closeCursor(c);
            }


        }

        private final DownloadManager mDownloadManager;
        private final long mReferenceId;
        private final BroadcastReceiver mBroadcastReceiver;
        private final OnDownloadListener mOnDownloadListener;
        private final String mDownloadedFilePath;
        private final Context mContext;

        public DownloadUrlCallback(Context context, DownloadManager downloadManager, long referenceId,
                                   BroadcastReceiver receiver, OnDownloadListener onDownloadListener, String downloadedFilePath) {
            mContext = context;
            mDownloadManager = downloadManager;
            mReferenceId = referenceId;
            mBroadcastReceiver = receiver;
            mOnDownloadListener = onDownloadListener;
            mDownloadedFilePath = downloadedFilePath;
        }
    }

    /**
     * Callbacks triggered when uploading a file
     */
    public static interface OnFileUploadListener {

        /**
         * Notified when the upload of a file has started
         *
         * @param ftId     the id of the file transfer
         * @param filepath the path of the uploaded file
         */
        public void onUploadStart(int ftId, String smsModeUser, String filepath);

        /**
         * Notified when an upload operation ends with success.
         *
         * @param ftId          the id of the file transfer
         * @param smsModeUser   the user containing the file
         * @param filepath      the uploaded file path
         * @param uploadedUrl   the uploaded file url
         * @param fileExpiry    the uploaded file expiration date
         */
        public void onUploadSuccess(int ftId, String smsModeUser, String filepath, String uploadedUrl, String fileExpiry);

        /**
         * Notifies when an upload error occurs
         *
         * @param ftId       the id of the file transfer
         * @param smsModeUser the user containing the file
         * @param filepath   the uploaded file path
         */
        public void onUploadError(int ftId, String smsModeUser, String filepath);

        /**
         * Notified of upload progress whenever such information is available
         *
         * @param ftId        the id of the file transfer
         * @param smsModeUser the user uploading the file
         * @param filepath    the uploaded file path
         * @param uploaded    the amount of data already uploaded
         * @param total       the total amount of data
         */
        public void onUploadProgress(int ftId, String smsModeUser, String filepath, long uploaded, long total);
    }

    /**
     * Callbacks triggered when downloading a file
     */
    public static interface OnDownloadListener {

        /**
         * Notified when download has started for the incoming file
         *
         * @param downloadId    the id of the download
         * @param storeUsername the user used to receive the download
         * @param filePath      the downloaded file path
         * @param fileMimetype  the downloaded file mime-type
         * @param thumbnailPath the downloaded file thumbnail path (may be null if no
         *                      thumbnail was downloaded)
         * @param thumbnailType the downloaded thumbnail mime-type (may be null if no
         *                      thumbnail was downloaded)
         * @param fileSize      the size of the downloaded file
         * @param timeReceived  the time when the file download came in
         */
        public void onDownloadStart(long downloadId, String storeUsername, String filePath,
                                    String fileMimetype, String thumbnailPath, String thumbnailType,
                                    long fileSize, long timeReceived);

        /**
         * Notified when download progress callbacks occur
         *
         * @param downloadId    the id of the download
         * @param filePath      the downloaded file path
         * @param fileMimetype  the downloaded file mime-type
         * @param totalTransfer total amount of data received
         * @param totalSize     total amount of data to be transferred
         */
        public void onDownloadProgress(long downloadId, String filePath, String fileMimetype,
                                       String thumbnailPath, String thumbnailType,
                                       long totalTransfer, long totalSize);

        /**
         * Notified when download status callback is received and the download is pending
         * acceptance.
         *
         * @param downloadId    the id of the download
         * @param storeUsername the user used to receive the download
         * @param filePath      the downloaded file path
         * @param fileMimetype  the downloaded file mime-type
         * @param thumbnailPath the downloaded file thumbnail path (may be null if no
         *                      thumbnail was downloaded)
         * @param thumbnailType the downloaded thumbnail mime-type (may be null if no
         *                      thumbnail was downloaded)
         * @param fileSize      the size of the downloaded file
         * @param timeReceived  the time when the file download came in
         */
        public void onDownloadPendingAccept(long downloadId, String storeUsername,
                                            String filePath, String fileMimetype,
                                            String thumbnailPath, String thumbnailType,
                                            long fileSize, long timeReceived);

        /**
         * Notified when incoming download downloaded successfully
         *
         * @param downloadId    the id of the download
         * @param filePath      the downloaded file path
         * @param fileMimetype  the downloaded file mime-type
         * @param thumbnailPath the downloaded file thumbnail path (may be null if no
         *                      thumbnail was downloaded)
         * @param thumbnailType the downloaded thumbnail mime-type (may be null if no
         *                      thumbnail was downloaded)
         */
        public void onDownloadSuccess(long downloadId, String filePath, String fileMimetype,
                                      String thumbnailPath, String thumbnailType);

        /**
         * Notified whenever a download operation encounters an error
         *
         * @param downloadId    the id of the download
         * @param filePath      the downloaded file path
         * @param fileMimetype  the downloaded file mime-type
         * @param thumbnailPath the downloaded file thumbnail path (may be null if no
         *                      thumbnail was downloaded)
         * @param thumbnailType the downloaded thumbnail mime-type (may be null if no
         *                      thumbnail was downloaded)
         */
        public void onDownloadError(long downloadId, String filePath, String fileMimetype,
                                    String thumbnailPath, String thumbnailType);

    }

    /**
     * Callbacks triggered when a file transfer registered through
     * registerFileTransferInfo finishes or fails
     */
    public interface OnFileTransferInfoListener {

        /**
         * Called when the transfer failed, was cancelled on either side, or expired.
         */
        void onFailed(User user, long fileId, String originalPath);

        /**
         * Called when the transfer completed; paths and types come from CallPlusFileTransferInfo
         * for that transfer.
         */
        void onTransferred(User user, long fileId, String originalPath,
                           String filePath, String fileMimetype, String thumbnailPath,
                           String thumbnailType);
    }

}
