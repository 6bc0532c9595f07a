/*
 * Connects a chat screen, reached through the callback in mView, to the file transfer layer. It
 * subscribes to transfer state, progress and incoming events and passes them on to the view. It
 * also turns files that arrive from intents, the camera, recorders, the gallery and the share
 * dialog into outgoing transfers. Picked files go through handleFileTransfer, which checks the
 * type, rebuilds .mms files, resizes images on a worker thread or handles stickers, and then adds
 * a preview or sends at once. A later sendFileTransfer(Set) branches on mShareAction and the
 * view's tech type, and builds MMS files when the view is in MMS mode. Share action, file path,
 * image sizes and the pending URI queue are shared state, so they must be set before a send reads
 * them.
 */
package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.ixvoza.videorecorder.recording.RecordingActivity;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileManagerAPI;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.TemplatedEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardGlobals;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.mms.MmsMessage;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.mms.SlideSeparatorPart;
import com.calmetra.wmc.chats.mms.TextPart;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.chats.ui.ChatOptionChooserAdapter;
import com.calmetra.wmc.chats.ui.MessageComposerActivity;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.dialogs.ICustomDialogRecentlySharedAction;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.VideoLoadingListener;
import com.calmetra.wmc.storage.VideoLoadingResult;
import com.calmetra.wmc.utils.FileStoreKey;
import com.calmetra.wmc.utils.ImageResize;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;
import com.calmetra.wmc.utils.Values;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import wit.com.google.android.mms.pdu.EncodedStringValue;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Controls all the FileTransfer related operations.
 *
 */
public class FileTransferController implements FileTransferAPI.EventFileTransferStateChangedCallback,
                                               FileTransferAPI.EventFileTransferProgressCallback,
                                               FileTransferAPI.EventFileTransferIncomingCallback {

    private static final String TAG = "FileTransferController";

    /**
     * Fallback used by buildMmsFile when the extension maps to no known MIME type; it contains a
     * slash, so the major/minor split there still succeeds.
     */
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * View callback that supplies the activity, fragment, tech type and composer UI. destroy sets
     * it to null, and many methods dereference it without a check, so they must only run while it
     * is set.
     */
    private FileTransferControllerCallback mView;
    /**
     * Current peer or group chat URI. It is the default recipient when sendFileTransfer(Set) gets
     * no numbers, and it is the address a rebuilt .mms is sent to. setContactUri replaces it, and
     * so does startGroupChat once the group exists.
     */
    private URI mContactUri;
    /**
     * Recipients read from the start intent's PHONE_NUMBERS extra. While it is non-null,
     * handleFileTransfer does not rebuild .mms files for mContactUri, and only then does a
     * missing-storage warning appear in handleExternalActions.
     */
    private Set<URI> mContactNumbers = null;
    /**
     * Queue of picked URIs that startNextFileTransfer consumes from the front.
     * handleDeviceFile(List) enqueues only the first non-null URI of each pick.
     */
    private List<Uri> mPendingFileTransfers = new ArrayList<>();
    /**
     * Incoming transfer waiting on the low-space dialog; the dialog's dismiss action rejects it by
     * id and clears it.
     */
    private FileTransferInfo mPendingFileTransfer = null;
    /**
     * Becomes true once a send targets more than one recipient, and nothing here sets it back.
     * While it is true, the composer activity finishes without opening a chat.
     */
    private boolean mMultipleContacts = false;
    /**
     * Chooses the branch taken by sendFileTransfer(Set) and fileSizeIsAllowed(); it goes back to
     * NONE after a send that hides the input composer.
     */
    private BaseChatFragment.ShareAction mShareAction = BaseChatFragment.ShareAction.NONE;
    /**
     * Payloads for the CURRENT_LOCATION, LOCATION and VCARD share actions, set by the view before
     * sending. Location and place are cleared once they have been shared to every recipient.
     */
    private Location mLocation;
    private Place mPlace;
    private VCard mVCard;
    /**
     * Path of the file prepared in the composer. The IMAGE_FILE, VIDEO_FILE, AUDIO_FILE and
     * STICKER branches read it, and the VCARD branch overwrites it with the saved .vcf path.
     */
    private String mFilePath;
    /**
     * Sticker preview path. When it is not empty, it is sent as the thumbnail for chat and SMS
     * sticker sends.
     */
    private String mFilePathPreview;
    /**
     * Resized variants of the last processed image, filled by ProcessingImageThread. It stays null
     * until the first image has been processed.
     */
    private List<ImageResize> mImageSizes;
    /**
     * Index into mImageSizes of the size sent for IMAGE_FILE shares; resetImageSizePosition sets
     * it and increaseImageSizePosition cycles it.
     */
    private int mImageSizePosition;
    /**
     * Current image processing thread, whose cancel flag the progress dialog's cancel button sets;
     * each image gets a new thread.
     */
    private ProcessingImageThread mResizeThread;
    /**
     * Set when the user cancels the gallery download progress dialog. The worker thread then
     * neither handles the file nor hides the dialog, and showDownloadImageDialog callers reset it
     * before each new prompt.
     */
    private boolean mCancelDownload;

    public FileTransferController(FileTransferControllerCallback view, URI contactUri) {
        mView = view;
        mContactUri = contactUri;
    }

    /**
     * Edge limit for the thumbnails made by Utils.createThumbnail, read from the transfer manager
     * with the application context, so the view and its activity must be set.
     */
    private int getMaxPreviewSize() {
        return FileTransferManager.getInstance().getFileTransferThumbnailSize(mView.getActivity().getApplicationContext());
    }

    /**
     * Subscribes to state and incoming events for every peer; progress is not subscribed here.
     * Pair it with pause(), because pause(URI) removes the filtered subscriptions and the progress
     * one instead.
     */
    public void resume() {
        FileTransferAPI.subscribeFileTransferStateChangedEvent(this);
        FileTransferAPI.subscribeIncomingFileTransferEvent(this);
    }

    /**
     * Undoes only what resume() added; a progress subscription made by resume(URI) stays in place.
     */
    public void pause() {
        FileTransferAPI.unsubscribeFileTransferStateChangedEvent(this);
        FileTransferAPI.unsubscribeIncomingFileTransferEvent(this);
    }

    /**
     * Subscribes the file transfer events filtered by the given contact.
     *
     * @param contact The contact to filter the events
     */
    public void resume(URI contact) {
        // Progress is subscribed without a filter while state and incoming events are filtered by
        // contact, so progress for every transfer reaches the view, keyed by id.
        FileTransferAPI.subscribeFileTransferProgressEvent(this);
        FileTransferAPI.subscribeFilteredFileTransferStateChangedEvent(this, contact);
        FileTransferAPI.subscribeFilteredIncomingFileTransferEvent(this, contact);
    }

    /**
     * Unsubscribes the filtered file transfer events.
     *
     * @param contact The contact used to filter the events
     */
    public void pause(URI contact) {
        // The unsubscribe calls take no contact, so each one removes this controller's filtered
        // subscription whichever contact it was made with.
        FileTransferAPI.unsubscribeFileTransferProgressEvent(this);
        FileTransferAPI.unsubscribeFilteredFileTransferStateChangedEvent(this);
        FileTransferAPI.unsubscribeFilteredIncomingFileTransferEvent(this);
    }

    /**
     * Only the event callbacks, the sticker download failure path and a few UI steps check mView
     * for null, so call this after pause, once no more work is pending.
     */
    public void destroy() {
        mView = null;
    }

    /**
     * File transfer callback method for state changes.
     *
     * @param ftMessage The file transfer information
     */
    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo ftMessage) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "File transfer received from " + ftMessage.getPeer());
        // The view may already be destroyed when the event arrives; the cancellation check below
        // runs either way.
        if (mView != null) {
            mView.onEventFileTransferStateChanged(ftMessage);
        }
        if (FileTransferUtils.isCancelled(ftMessage)) {
            //if the file transfer was cancelled and the no space available dialog is visible, then remove it
            DialogManager.dismissDialog("No space available");
        }
    }

    /**
     * File transfer callback method for incoming file transfers.
     *
     * @param fileTransferInfo The file transfer information
     * @param additionalStatusCode Error code associated with this file transfer event
     */
    @Override
    public void onEventIncomingFileTransfer(final FileTransferInfo fileTransferInfo, int additionalStatusCode) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventIncomingFileTransfer | File transfer received from " + fileTransferInfo.getPeer());

        // The low-space prompt appears only when this status arrives and auto-accept is off. For
        // example, FT_NOT_ENOUGH_SPACE_AVAILABLE with auto-accept off shows the dialog and the
        // view is not told, while the same status with auto-accept on, or any other status, is
        // forwarded like a state change.
        if (additionalStatusCode == FileTransferDefinitions.FileTransferAdditionalStatusCode.FT_NOT_ENOUGH_SPACE_AVAILABLE.value() && !FileTransferUtils.isAutoAcceptEnabled()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventIncomingFileTransfer | Free space is not enough");
            showNoSpaceAvailableDialog(fileTransferInfo);
        } else if (mView != null) {
            mView.onEventFileTransferStateChanged(fileTransferInfo);
        }
    }

    /**
     * Displays the dialog to the user when no space is available
     */
    private void showNoSpaceAvailableDialog(final FileTransferInfo fileTransferInfo) {

        // Without an activity no dialog can be shown, so the transfer is neither accepted nor
        // rejected here.
        if (mView == null || mView.getActivity() == null) {
            return;
        }

        // Stored so that the dismiss action can reject it later; the button actions use the
        // captured fileTransferInfo instead.
        mPendingFileTransfer = fileTransferInfo;
        // onEventFileTransferStateChanged dismisses by this same id when the transfer is
        // cancelled, so the two strings must stay equal.
        final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                             DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("No space available")
                .title(mView.getActivity().getString(R.string.dialog_filetransfer_low_storage_space_title))
                .message(mView.getActivity().getString(R.string.dialog_filetransfer_low_storage_space_msg))
                .addButton(mView.getActivity().getString(R.string.dialog_continue),
                           CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   DialogManager.dismissDialog(dialog);
                                   // Space is checked again on Continue because storage may have
                                   // changed since the event. The transfer is then accepted into
                                   // its own file path or rejected.
                                   if (FileTransferUtils.hasEnoughSpace(fileTransferInfo)) {
                                       // Accept file transfer since it passed minimum storage requirements
                                       FileTransferAPI.acceptFileTransfer(fileTransferInfo.getId(), fileTransferInfo.getFilePath());
                                   } else {
                                       // Reject file transfer
                                       FileTransferAPI.rejectFileTransfer(fileTransferInfo.getId());
                                   }
                               }
                           })
                .addButton(mView.getActivity().getString(R.string.dialog_cancel),
                           CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   DialogManager.dismissDialog(dialog);
                                   FileTransferAPI.rejectFileTransfer(fileTransferInfo.getId());
                               }
                           })
                .setDismissAction(new ICustomDialogAction() {
                                      @Override
                                      public void onSelection(DialogFragment dialog) {
                                          DialogManager.dismissDialog(dialog);
                                          // Dismissing without a button rejects the remembered
                                          // transfer and clears the field, so a second dismiss
                                          // rejects nothing.
                                          if (mPendingFileTransfer != null) {
                                              FileTransferAPI.rejectFileTransfer(mPendingFileTransfer.getId());
                                              mPendingFileTransfer = null;
                                          }
                                      }
                                  }
                ).build();
        DialogManager.createDialog(params);
    }


    /**
     * File transfer callback method for progress updates.
     *
     * @param ftId Id for the file transfer
     * @param progress Transferred amount
     * @param size Total size
     */
    @Override
    public void onEventFileTransferProgress(int ftId, long progress, long size,
            FileTransferDefinitions.FileTransferProgressStep step, Pair<Long, Long> stepsCompleted) {
        // Only the id, the transferred amount and the total size reach the view; the step and the
        // completed-steps pair are not passed on.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventFileTransferProgress | id=" + ftId);
        if (mView != null) {
            mView.onEventFileTransferProgress(ftId, progress, size);
        }
    }

    /**
     * Method for handling the external actions that may come from different entry points.
     *
     * @param intent The received intent
     * @param action The intent action
     * @param techIsXms Flag that indicates if file transfer is SMS/MMS or Chat
     */
    public void handleExternalActions(Intent intent, String action, boolean techIsXms) {

        // Extra action
        if ("com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI".equals(action) ||
            TextUtils.equals(intent.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE"), "com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI")) {

            // The action matches either as the intent action or as the CHAT_MESSAGE_TYPE extra,
            // and nothing happens unless the FILE_URI extra is present.
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.FILE_URI")) {

                // The recipient set is stored before the storage check, so it also decides whether
                // the storage warning below is shown.
                if (intent.getExtras() != null && intent.getExtras().containsKey("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS")) {
                    //possible multiple destinations
                    mContactNumbers = (Set<URI>) intent.getExtras().get("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS");
                }

                // With storage available the URIs are handled. Without it, a warning appears only
                // when recipients came with the intent; otherwise the call does nothing.
                if (StorageManager.getInstance().isAvailable()) {
                    final List<Uri> data = intent.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI");
                    // SEND_MESSAGE asks for an immediate send. That needs a known contact and
                    // exactly one URI; any other combination goes through the preview path below.
                    boolean sendFt = intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.SEND_MESSAGE", false);

                    if (sendFt && mContactUri != null && data != null && data.size() == 1) {

                        File file = new File(data.get(0).getPath());
                        // Sends only a file that exists and whose canonical path lies outside the
                        // app's own data directory; anything else is skipped and nothing is sent
                        // or previewed.
                        if (file.exists() && !isApplicationDataFile(file)) {

                            // The MMS confirmation is checked only when SMS-with-download-link is
                            // off. The tech is XMS or IM according to techIsXms.
                            boolean showMmsDialog = Preferences.getSmsWithDownloadLink(WmcApplication.getContext()) == false;
                            sendFileTransfer(
                                    mContactUri,
                                    new FileStorePath(file.getAbsolutePath(), FileStorePath.View.ORIGINAL),
                                    MimeTypeUtils.getMediaType(file.getAbsolutePath()),
                                    null,
                                    (techIsXms) ? ChatMessage.Tech.TECH_XMS : ChatMessage.Tech.TECH_IM,
                                    showMmsDialog);
                        }
                    } else {
                        // A single URI with a known contact records the composer as the media
                        // source before the preview flow starts.
                        if (mContactUri != null && data != null && data.size() == 1) {
                            FileTransferManager.getInstance().addComposerFileTransferMediaSource(mContactUri.getUsername());
                        }
                        if (data != null) {
                            handleDeviceFile(data, techIsXms);
                        }
                    }
                    // Removing the type extra stops a later call with the same intent from
                    // matching through the extra; an intent whose action matches still would.
                    intent.removeExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE");
                } else if (mContactNumbers != null) {
                    DialogManager.createDialog(ChatUtils.getStorageWarningDialog(mView.getActivity()));
                }
            }
        }
    }

    /**
     * Checks whether the given file resolves to a location inside the application's own data directory.
     *
     * @param file The file to check
     * @return True if the file lies inside the application's data directory or cannot be resolved
     */
    private boolean isApplicationDataFile(File file) {
        // Both paths are made canonical so that ".." segments and links resolve before the
        // compare. The separator suffix stops a sibling directory from matching as a prefix: with
        // data dir /d/app, /d/app/files/x matches but /d/app2/x does not.
        try {
            String dataDir = new File(WmcApplication.getContext().getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside, so the caller skips the file.
            return true;
        }
    }

    /**
     * Activity callback method for request results.
     *
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Data from the intent
     * @param techIsXms Flag that indicates if file transfer is SMS/MMS or Chat
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, boolean techIsXms) {
        // Request codes match the launchers in this class: REQUEST_CODE_CAMERA_PICTURE and
        // REQUEST_CODE_CAMERA_QUICK_SHARE_PICTURE come from startCameraPhoto (the latter for quick
        // share), REQUEST_CODE_CAMERA_VIDEO and REQUEST_CODE_CAMERA_QUICK_SHARE_VIDEO from the
        // system video capture in startCameraVideo, REQUEST_CODE_CAMERA_VIDEO_CUSTOM from the
        // custom video recorder and REQUEST_CODE_AUDIO_RECORDER from startAudioRecorder.
        // REQUEST_CODE_CAMERA_PICTURE_CUSTOM, REQUEST_CODE_SELECT_FILE and
        // REQUEST_CODE_PICK_STICKER are not started by this class.
        switch (requestCode) {
            case Values.REQUEST_CODE_CAMERA_PICTURE:
            case Values.REQUEST_CODE_CAMERA_QUICK_SHARE_PICTURE: {

                // The capture is written to the output path stored in preferences; a non-OK result
                // or an empty stored path ends the case without sending.
                final String outputFilePath = Preferences.getOutputFilePath(mView.getActivity());
                if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(outputFilePath)) {
                    //Register last media source used
                    if (requestCode == Values.REQUEST_CODE_CAMERA_PICTURE) {
                        // The media source is keyed by the contact's username, or null when no
                        // contact is set; normal and quick-share pictures record different source
                        // names.
                        FileTransferManager.getInstance().addFileTransferMediaSource(
                                mContactUri == null ? null : mContactUri.getUsername(),
                                "client-camera");
                    } else {
                        FileTransferManager.getInstance().addFileTransferMediaSource(
                                mContactUri == null ? null : mContactUri.getUsername(),
                                "client-quickshare-image");
                    }
                    // Scan file to remove the newly added content from MediaStore
                    StorageManager.getInstance().removeCameraPhotoIfNeeded(mView.getActivity());
                    StorageManager.getInstance().scanFile(outputFilePath);

                    // Storage is checked after the scan, and only an existing regular file is
                    // passed on, so a capture that left no file sends nothing.
                    if (StorageManager.getInstance().isAvailable()) {
                        File file = new File(outputFilePath);
                        if (file.exists() && file.isFile()) {
                            handleFileTransfer(outputFilePath, techIsXms);
                        }
                    }
                }
                break;
            }

            case Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM: {
                if (resultCode == Activity.RESULT_OK) {
                    // The custom camera returns the picture URI in an extra, so data must not be
                    // null on RESULT_OK.
                    final Uri pictureUri = data.getParcelableExtra("com.ixvoza.messaging.intent.extra.CAMERA_PICTURE");
                    handleDeviceFile(pictureUri, techIsXms);
                }
                break;
            }
            case Values.REQUEST_CODE_CAMERA_VIDEO:
            case Values.REQUEST_CODE_CAMERA_QUICK_SHARE_VIDEO: {
                if (resultCode == Activity.RESULT_OK) {
                    // The video is copied to the sent folder in the background.
                    StorageManager.getInstance().getVideoPath(new VideoLoadingListener() {
                        @Override
                        public void onVideoLoadingStarted() {
                        }

                        @Override
                        public void onVideoLoadingFinished(VideoLoadingResult tempResult) {
                            // Statuses other than the three below are ignored (0 ok, 1 missing
                            // storage, 2 error).
                            switch (tempResult.getReturnStatus()) {
                                case 2: {
                                    // The activity may be gone by the time the background copy
                                    // finishes, so the toasts are skipped then.
                                    if(mView.getActivity() != null){
                                        Toast.makeText(mView.getActivity(), mView.getActivity().getString(R.string.storage_manager_video_error), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }
                                case 1: {
                                    if(mView.getActivity() != null){
                                        Toast.makeText(mView.getActivity(), mView.getActivity().getString(R.string.storage_manager_video_error_storage), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }
                                case 0: {
                                    //Register last media source used
                                    if (requestCode == Values.REQUEST_CODE_CAMERA_VIDEO) {
                                        // requestCode is captured from handleActivityResult, so
                                        // normal and quick-share captures still record different
                                        // source names after the asynchronous copy.
                                        FileTransferManager.getInstance().addFileTransferMediaSource(
                                                mContactUri == null ? null : mContactUri.getUsername(),
                                                "client-video-recorder");
                                    } else {
                                        FileTransferManager.getInstance().addFileTransferMediaSource(
                                                mContactUri == null ? null : mContactUri.getUsername(),
                                                "client-quickshare-video");
                                    }

                                    // The copied video's path replaces the stored output path
                                    // before it is handed to handleFileTransfer.
                                    final String videoPath = tempResult.getVideoPath().getPath();
                                    Preferences.setOutputFilePath(mView.getActivity(), videoPath);
                                    handleFileTransfer(videoPath, techIsXms);
                                    break;
                                }
                            }
                        }
                    }, mView.getActivity(), data);
                }
                break;
            }
            case Values.REQUEST_CODE_CAMERA_VIDEO_CUSTOM: {

                // An error occurred in the video recorder
                if (data != null && data.hasExtra(RecordingActivity.EXTRA_ERROR)) {
                    // An error extra takes precedence over the result code, and an empty error
                    // string shows no dialog.
                    final String error = data.getStringExtra(RecordingActivity.EXTRA_ERROR);
                    if (!TextUtils.isEmpty(error)) {
                        showVideoRecorderErrorDialog();
                    }

                    // Video recorded successfully
                } else if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK without data, only a log line is written and the method returns
                    // at once.
                    if (data == null) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "No Uri returned");
                        return;
                    }

                    final Uri videoUri = data.getData();
                    // The recorder returns the quick-share flag it was started with. The flag
                    // picks the media source name and lets handleFileTransfer send a chat file
                    // directly.
                    final boolean isQuickShare = data.getBooleanExtra("quickshare", false);
                    //Register last media source used
                    if (isQuickShare) {
                        FileTransferManager.getInstance().addFileTransferMediaSource(
                                mContactUri == null ? null : mContactUri.getUsername(),
                                "client-quickshare-custom-video");
                    } else {
                        FileTransferManager.getInstance().addFileTransferMediaSource(
                                mContactUri == null ? null : mContactUri.getUsername(),
                                "client-custom-video-recorder");
                    }

                    if (videoUri != null) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Result: "
                                                                                      + videoUri.toString());
                    }

                    // Called even when videoUri is null; handleDeviceFile goes on only if a file
                    // path can be resolved.
                    handleDeviceFile(videoUri, techIsXms, isQuickShare);

                    // Video acquisition was canceled
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Video acquisition canceled");

                    // Something strange returned as result code
                } else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Strange result code returned: "
                                                                                  + resultCode);
                }

                break;
            }
            //Handles Picture From Gallery
            case Values.REQUEST_CODE_SELECT_FILE: {
                if (resultCode == Activity.RESULT_OK && data != null) {

                    //Register last media source used
                    FileTransferManager.getInstance().addFileTransferMediaSource(
                            mContactUri == null ? null : mContactUri.getUsername(),
                            "client-gallery");
                    Uri fileUri = data.getData();
                    // A gallery URI with no plain path goes through the content resolver with
                    // REQUEST_CODE_SELECT_FILE, which may ask to download the image first.
                    String filePath = Utils.getFilePathFromGalleryUri(fileUri);
                    if (filePath == null) {
                        this.handleGalleryFile(fileUri, techIsXms, Values.REQUEST_CODE_SELECT_FILE);
                    } else {
                        handleFileTransfer(filePath, techIsXms);
                    }
                }
                break;
            }
            case Values.REQUEST_CODE_AUDIO_RECORDER: {
                if (resultCode == Activity.RESULT_OK) {
                    //Register last media source used
                    FileTransferManager.getInstance().addFileTransferMediaSource(
                            mContactUri == null ? null : mContactUri.getUsername(),
                            "client-audio-recorder");

                    // The recorder returns its file as a URI string in FILE_URI; on RESULT_OK,
                    // data is read without a null check.
                    String fileUriString = data.getStringExtra("com.ixvoza.messaging.intent.extra.FILE_URI");
                    handleDeviceFile(Uri.parse(fileUriString), techIsXms);
                }
                break;
            }
            //Handles Stickers List Result
            case Values.REQUEST_CODE_PICK_STICKER: {

                if (resultCode == Activity.RESULT_OK) {
                    // Sticker and preview paths come as strings, and the preview may be absent.
                    String stickerPath = data.getStringExtra("com.ixvoza.messaging.intent.extra.STICKER");
                    String stickerPreviewPath = data.getStringExtra("com.ixvoza.messaging.intent.extra.STICKER_PREVIEW");
                    if (!TextUtils.isEmpty(stickerPath)) {
                        // The tech flag comes from the view rather than from this method's
                        // techIsXms, with SMS or MMS counting as XMS. Stickers never take the
                        // quick-share path.
                        handleFileTransfer(stickerPath, stickerPreviewPath, mView.getTechType() == ChatUtils.TECH_TYPE.TECH_SMS || mView.getTechType() == ChatUtils.TECH_TYPE.TECH_MMS, true, false);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Method for handling the forwarding of a file to a number.
     *
     * @param uri
     * @param path
     */
    public void handleForwardFileNumber(URI uri, String path) {
        // Wraps the single path as a one-item URI list. vCard paths open the vCard share screen
        // and other paths the file transfer screen, both started without a request code.
        ArrayList<Uri> files = new ArrayList<>();
        files.add(Uri.parse(path));
        if (MimeTypeUtils.isVCardType(path)) {
            startActivity(IntentCreator.startVCardShare(mView.getActivity(), uri, files));
        } else {
            startActivity(IntentCreator.startFileTransfer(mView.getActivity(), uri, files));
        }
    }

    /**
     * Method that handles the sending of a file transfer.
     *
     * @param filePath Path to the file
     * @param techIsXms Flag that indicates if file transfer is SMS/MMS or Chat
     */
    public void handleFileTransfer(final String filePath, final boolean techIsXms) {
        // Public entry point for a plain file: neither sticker nor quick share.
        handleFileTransfer(filePath, techIsXms, false, false);
    }

    /**
     * Method that handles the sending of a file transfer.
     *
     * @param filePath  Path to the file
     * @param techIsXms Flag that indicates if file transfer is SMS/MMS or Chat
     * @param isQuickShare Flag that indicates if the file comes from a quick share
     */
    private void handleFileTransfer(final String filePath, final boolean techIsXms, boolean isQuickShare) {
        // Lets handleDeviceFile carry the custom recorder's quick-share flag.
        handleFileTransfer(filePath, techIsXms, false, isQuickShare);
    }

    private void handleFileTransfer(final String filePath, final boolean techIsXms, boolean isSticker, boolean isQuickShare) {
        // No preview path; only stickers coming from the sticker picker have one.
        handleFileTransfer(filePath, null, techIsXms, isSticker, isQuickShare);
    }

    private void handleFileTransfer(final String filePath, final String filePathPreview, final boolean techIsXms, boolean isSticker, boolean isQuickShare) {

        final File file = new File(filePath);

        // An unsupported type shows its dialog and stops here. Otherwise the first matching case
        // wins: a .mms rebuild when no explicit recipients are set, then image resizing unless the
        // file is a sticker, then sticker handling, then a quick-share send or a preview.
        if (!showFileNotSupportedDialogIfNeeded(filePath, techIsXms)) {

            // An existing MMS is re-addressed to mContactUri under a new file name and sent as XMS
            // at once. With explicit recipients set, it falls through to the later branches
            // instead.
            if (file.getName().endsWith(".mms") && mContactNumbers == null) {

                String newFilePath = createMmsFileFromOtherMms(filePath);
                // A null path means the PDU could not be read or written, and nothing is sent.
                if (newFilePath != null) {

                    FileStorePath mmsPath = new FileStorePath(newFilePath, FileStorePath.View.ORIGINAL);
                    sendFileTransfer(mContactUri, mmsPath, MimeTypeUtils.getMediaType(filePath), null, ChatMessage.Tech.TECH_XMS);
                }

            } else if (MimeTypeUtils.isImageMediaType(filePath) && !isSticker) {

                // A persistent progress dialog covers the resize; its id is given to the thread so
                // that the thread can dismiss it when done.
                final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                                     DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("File transfer in progress")
                        .title(mView.getActivity().getString(R.string.chat_file_transfer_processing_image))
                        .viewType(DialogParams.ViewType.PROGRESS)
                        .persistent(true)
                        .addButton(mView.getActivity().getString(R.string.dialog_cancel),
                                   CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                   new ICustomDialogAction() {
                                       @Override
                                       public void onSelection(DialogFragment dialog) {
                                           DialogManager.dismissDialog(dialog);
                                           // Cancel only sets the thread's flag. The resize still
                                           // finishes and fills mImageSizes, but no preview is
                                           // added.
                                           mResizeThread.cancel();
                                       }
                                   })
                        .build();
                DialogManager.createDialog(params);

                // Each image gets a new thread, and isSticker is false because stickers never
                // reach this branch.
                mResizeThread = new ProcessingImageThread(params.getDialogId(), file, filePath, false);
                mResizeThread.start();

            } else if (isSticker) {

                // For XMS the sticker must be present in the file store before it can be
                // previewed, so a missing one is downloaded first.
                if (techIsXms) {

                    FileStorePath path = new FileStorePath(filePath, FileStorePath.View.ORIGINAL);
                    if (!FileStore.exists(path)) {

                        // Not persistent, and its cancel button only dismisses it. The download
                        // keeps running, and the thread uses this dialog's visibility to decide
                        // whether to preview.
                        final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                                             DialogParams.PriorityLevel.PRIORITY_LOW)
                                .dialogId("Download sticker")
                                .title(mView.getActivity().getString(R.string.downloading_sticker))
                                .viewType(DialogParams.ViewType.PROGRESS)
                                .persistent(false)
                                .addButton(mView.getActivity().getString(R.string.dialog_cancel),
                                           CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                           new ICustomDialogAction() {
                                               @Override
                                               public void onSelection(DialogFragment dialog) {
                                                   DialogManager.dismissDialog(dialog);
                                               }
                                           })
                                .build();
                        DialogManager.createDialog(params);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                boolean error = false;
                                try {
                                    // The download runs on a new thread, and any DownloadException
                                    // marks a failure.
                                    Utils.storeFileFromURL(filePath);
                                } catch (DownloadException e) {
                                    error = true;
                                }


                                // A successful download counts only while the dialog is still
                                // shown, so after a user cancel the sticker is stored but not
                                // previewed. A failure is reported in either case.
                                if (error || DialogManager.isDialogVisible("Download sticker")) {

                                    DialogManager.dismissDialog("Download sticker");
                                    if (error) {

                                        // The view may have been destroyed during the download, so
                                        // the toast is skipped then.
                                        if (mView != null && mView.getActivity() != null) {

                                            mView.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    Toast.makeText(WmcApplication.getContext(), mView.getActivity().getString(R.string.unable_to_download_sticker), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }

                                    } else {

                                        // The fields are written on the download thread; only the
                                        // preview call is posted to the UI thread.
                                        setFilePath(filePath);
                                        setFilePathPreview(filePathPreview);
                                        mView.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                mView.addFilePreview(filePath, true);
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();

                    } else {

                        // The sticker is already stored, so there is no download and the preview
                        // is posted at once.
                        setFilePath(filePath);
                        setFilePathPreview(filePathPreview);
                        mView.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mView.addFilePreview(filePath, true);
                            }
                        });
                    }

                } else {

                    // Chat and other non-XMS stickers skip the preview: the STICKER action is set,
                    // so a following sendFileTransfer(Set) takes its STICKER branch, and the
                    // composer send is triggered on the UI thread.
                    setFilePath(filePath);
                    setFilePathPreview(filePathPreview);
                    setShareAction(BaseChatFragment.ShareAction.STICKER);
                    mView.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mView.sendComposerFileTransfer();
                        }
                    });
                }

            } else {
                // A quick-share file from the custom recorder in chat mode is sent at once as
                // VIDEO_FILE; the empty set makes sendFileTransfer(Set) fall back to mContactUri.
                if (isQuickShare && !techIsXms) {
                    setFilePath(filePath);
                    setShareAction(BaseChatFragment.ShareAction.VIDEO_FILE);
                    sendFileTransfer(new HashSet<URI>());
                } else {
                    // Every other file becomes a composer preview, including a .mms when explicit
                    // recipients are set.
                    mView.addFilePreview(filePath, false);
                }
            }
        }
    }

    /**
     * Sends the specified file transfer to the specified URI.
     *
     * @param contactUri    The destination URI
     * @param filePath      File path to send
     * @param mediaType     Media type of the file
     * @param thumbnailPath Thumbnail of the file
     * @param tech          Technology to be used for sending the file. If this value is "TECH_XMS",
     *                      the preference "Always ask before sending an MMS" will be considered
     *                      and a confirmation dialog may be shown before sending.
     */
    public void sendFileTransfer(URI contactUri,
                                 FileStorePath filePath,
                                 MediaType mediaType,
                                 FileStorePath thumbnailPath,
                                 ChatMessage.Tech tech) {

        // Overload that honours the MMS confirmation preference.
        sendFileTransfer(contactUri, filePath, mediaType, thumbnailPath, tech, true);
    }

    /**
     * Sends the specified file transfer to the specified URI.
     *
     * @param contactUri                 The destination URI
     * @param filePath                   File path to send
     * @param mediaType                  Media type of the file
     * @param thumbnailPath              Thumbnail of the file
     * @param tech                       Technology to be used for sending the file. If this value is "TECH_XMS",
     *                                   the preference "Always ask before sending an MMS" will be considered
     *                                   and a confirmation dialog may be shown before sending.
     * @param checkMmsConfirmationDialog Whether the MMS confirmation preference is considered
     */
    public void sendFileTransfer(final URI contactUri,
                                 final FileStorePath filePath,
                                 final MediaType mediaType,
                                 final FileStorePath thumbnailPath,
                                 final ChatMessage.Tech tech,
                                 boolean checkMmsConfirmationDialog) {

        // Only XMS sends can prompt; IM sends go straight to the transfer manager.
        if (tech == ChatMessage.Tech.TECH_XMS) {

            // With checking on and the preference set, the send waits for the dialog's Send
            // button, and Cancel drops it entirely.
            if (checkMmsConfirmationDialog && Preferences.getShowDialogMmsConfirmation(mView.getActivity())) {

                showMmsConfirmationDialog(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        FileTransferManager.getInstance().sendFileTransfer(contactUri, filePath, mediaType, thumbnailPath, tech);
                    }
                });

            } else {

                FileTransferManager.getInstance().sendFileTransfer(contactUri, filePath, mediaType, thumbnailPath, tech);
            }

        } else {

            FileTransferManager.getInstance().sendFileTransfer(contactUri, filePath, mediaType, thumbnailPath, tech);
        }
    }

    public void showMmsConfirmationDialog(final ICustomDialogAction acceptAction) {

        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Send MMS")
                .viewType(DialogParams.ViewType.CUSTOM)
                .title(mView.getActivity().getString(R.string.chat_dialog_send_mms))
                .message(mView.getActivity().getString(R.string.chat_dialog_send_mms_message_confirmation));

        // The "do not ask again" checkbox lives in a separately inflated footer passed as
        // externalView, and its state is read only when Send is pressed.
        View footerView = mView.getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_submenu_checkbox, null);
        final CheckBox footer = (CheckBox) footerView.findViewById(R.id.cb_selection);
        footer.setText(mView.getActivity().getString(R.string.chat_dialog_not_ask_me_again));

        builder.addButton(mView.getActivity().getString(R.string.dialog_cancel),
                          CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                          new ICustomDialogAction() {
                              @Override
                              public void onSelection(DialogFragment dialog) {
                                  DialogManager.dismissDialog(dialog);
                              }
                          });
        builder.addButton(mView.getActivity().getString(R.string.chat_send_message_button),
                          CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                          new ICustomDialogAction() {
                              @Override
                              public void onSelection(DialogFragment dialog) {
                                  // The accept action runs before the dialog is dismissed and the
                                  // preference is written. A ticked box stores false, so later XMS
                                  // sends skip the prompt.
                                  acceptAction.onSelection(dialog);
                                  DialogManager.dismissDialog(dialog);

                                  if (mView.getActivity() != null) {
                                      Preferences.setShowDialogMmsConfirmation(mView.getActivity(), !footer.isChecked());
                                  }
                              }
                          });
        builder.externalView(footerView);

        DialogManager.createDialog(builder.build());
    }

    /**
     * Checks if the file is supported and if not (based on the sending channel), shows a dialog.
     *
     * @param filePath filePath to send
     * @param smsMode  Flag that indicates if file transfer is SMS/MMS or Chat
     * @return True if an alert was displayed and false otherwise
     */
    public boolean showFileNotSupportedDialogIfNeeded(final String filePath, final boolean smsMode) {
        // Starts as shown and becomes false for a null path or any image, video, audio or MMS
        // type. Every other type shows the dialog and returns true.
        boolean result = true;
        if (filePath == null ||
                MimeTypeUtils.isImageMediaType(filePath) ||
                MimeTypeUtils.isVideoMediaType(filePath) ||
                MimeTypeUtils.isAudioMediaType(filePath) ||
                MimeTypeUtils.isMmsType(filePath)) {
            result = false;
        } else {
            String message;

            // Check if a file was shared from a different application and if the contact was not found
            if (mView.getActivity() instanceof MessageComposerActivity && !mView.isContactAvailable()) {
                message = WmcApplication.getContext().getString(R.string.chat_file_not_supported_generic_message);

            } else {
                // Get the channel message
                String channelMessage = (smsMode) ? "MMS" : "Chat";
                message = WmcApplication.getContext().getString(R.string.chat_file_not_supported_message,
                        channelMessage);
            }

            // Persistent, with one OK button that only dismisses.
            final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                                 DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Technology changed")
                    .title(WmcApplication.getContext().getString(R.string.chat_file_not_supported_title))
                    .message(message)
                    .persistent(true)
                    .addButton(WmcApplication.getContext().getString(R.string.dialog_ok),
                               CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                               new ICustomDialogAction() {
                                   @Override
                                   public void onSelection(DialogFragment dialog) {
                                       DialogManager.dismissDialog(dialog);
                                   }
                               })
                    .build();
            DialogManager.createDialog(params);
        }
        return result;
    }

    /**
     * Handles the resend of a file from the options menu
     *
     * @param ft
     */
    private void handleResendFile(FileTransferInfo ft) {
        // The stored path is expanded to a full path for the type checks. The sends reuse
        // ft.getFilePath(), except in the MMS branch, which sends a newly built file.
        String filePath = FileStore.fullpath(ft.getFilePath());

        // An existing .mms is resent as XMS with no thumbnail, whatever the view's tech.
        if (filePath.endsWith(".mms")) {
            sendFileTransfer(
                    mContactUri,
                    ft.getFilePath(),
                    MimeTypeUtils.getMediaType(filePath),
                    null,
                    ChatMessage.Tech.TECH_XMS);

        } else if(mView.getTechType() == ChatUtils.TECH_TYPE.TECH_SMS){
            // In an SMS view the original file is resent as XMS with a thumbnail; no MMS file is
            // built, unlike in the MMS view.
            FileStorePath thumbnailPath = Utils.createThumbnail(filePath, getMaxPreviewSize());
            sendFileTransfer(
                    mContactUri,
                    ft.getFilePath(),
                    MimeTypeUtils.getMediaType(filePath),
                    thumbnailPath,
                    ChatMessage.Tech.TECH_XMS);

        } else if (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_MMS) {

            String mmsFilePath = null;
            // In the MMS view, images are first shrunk to the MMS size limit. The resized
            // temporary copy is deleted once the MMS file holds it, unless resizing returned the
            // original file.
            if (MimeTypeUtils.isImageMediaType(filePath)) {

                File file = new File(filePath);
                File resizedFile = new File(StorageManager.getInstance().resizeImageMMS(file, Preferences.getMaxMmsSize()));
                mmsFilePath = buildMmsFile(resizedFile);
                if (!resizedFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                    resizedFile.delete();
                }

            } else {

                FileStorePath path = new FileStorePath(filePath, FileStorePath.View.ORIGINAL);
                // Non-images are size-checked with MMS rules; a refused file shows its dialog and
                // the resend stops.
                if (fileSizeIsAllowed(path, true)) {
                    File file = new File(filePath);
                    mmsFilePath = buildMmsFile(file);
                } else {
                    return;
                }
            }

            // The built MMS is registered with the file manager before sending, and a failed build
            // sends nothing.
            if (mmsFilePath != null) {
                FileStorePath thumbnailPath = Utils.createThumbnail(filePath, getMaxPreviewSize());
                final FileStorePath mmsPath = new FileStorePath(mmsFilePath, FileStorePath.View.ORIGINAL);
                FileManagerAPI.registerFile(mmsPath);
                sendFileTransfer(mContactUri, mmsPath, MimeTypeUtils.getMediaType(filePath), thumbnailPath, ChatMessage.Tech.TECH_XMS);
            }
        }else {
            // A chat resend sends the original file with a thumbnail over IM.
            FileStorePath thumbnailPath = Utils.createThumbnail(filePath, getMaxPreviewSize());
            sendFileTransfer(
                    mContactUri,
                    ft.getFilePath(),
                    MimeTypeUtils.getMediaType(filePath),
                    thumbnailPath,
                    ChatMessage.Tech.TECH_IM);
        }
    }

    /**
     * Shows a dialog with information related to the file that is being shared
     *
     * @param entry
     */
    private void showDetailsDialog(Entry entry) {

        // The Close button and an outside cancel both only dismiss the dialog.
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer details")
                .title(mView.getActivity().getString(R.string.chat_dialog_details))
                .addButton(mView.getActivity().getString(R.string.dialog_close),
                           CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   DialogManager.dismissDialog(dialog);
                               }
                           })
                .setCancelAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                });

        DialogParams params = addInformationToDialog(builder, entry);
        DialogManager.createDialog(params);
    }

    /**
     * Sets the information related to the file transfer
     *
     * @param builder
     * @param entry
     * @return
     */
    private DialogParams addInformationToDialog(DialogParams.Builder builder, Entry entry) {
        DialogParams params;

        if (entry == null) {
            return null;
        }

        // Only the file transfer entry type adds rows; any other type builds a dialog with just
        // the title and button.
        switch (entry.getType()) {
            // File transfer entry
            case 2:
                // Adds a name row and a size label row taken from the transfer data.
                FileTransferInfo ft = ((FileTransferEntry) entry).getData();
                builder.addInfoRow(mView.getActivity().getString(R.string.dialog_info_file_name),
                                   ft.getFileName());
                builder.addInfoRow(mView.getActivity().getString(R.string.dialog_info_file_size),
                                   Utils.getFileSizeLabel(ft.getFileSize()));
                break;
            default:
                break;
        }
        params = builder.build();
        return params;
    }

    /**
     * Checks if the file size is allowed
     *
     * @param selectedFilePath
     * @param techIsXms
     * @return
     */
    private boolean fileSizeIsAllowed(FileStorePath selectedFilePath, final boolean techIsXms) {

        // Returns true only when the size check yields none of empty, too big or big; each of
        // those shows a dialog and returns false. MMS limits apply only to XMS when
        // SMS-with-download-link is off.
        final long fileSize = FileStore.size(selectedFilePath);
        boolean mmsMode = (techIsXms && !Preferences.getSmsWithDownloadLink(mView.getActivity().getApplicationContext()));
        // Final copy so the anonymous button actions can read the mode.
        final boolean mmsModeCaptured = mmsMode;
        Values.FileSize fs;

        if (mmsMode) {
            fs = Utils.checkMmsFileSize(fileSize);
        } else {
            fs = Utils.checkFileSize(fileSize, false);
        }

        switch (fs) {

            case FILE_IS_EMPTY:
                DialogManager.createDialog(new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                                    DialogParams.PriorityLevel.PRIORITY_LOW)
                                                   .dialogId("File size allowed")
                                                   .title(mView.getActivity().getString(R.string.chat_file_size).replaceFirst("\\[\\]", Matcher.quoteReplacement(FileStore.filename(selectedFilePath))))
                                                   .message(mView.getActivity().getString(R.string.chat_file_transfer_empty_file))
                                                   .persistent(true)
                                                   .addButton(mView.getActivity().getString(R.string.dialog_cancel),
                                                              CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                                              new ICustomDialogAction() {
                                                                  @Override
                                                                  public void onSelection(DialogFragment dialog) {
                                                                      DialogManager.dismissDialog(dialog);
                                                                      // Cancelling an empty file moves on to the next
                                                                      // queued URI, or closes the composer when none is
                                                                      // left.
                                                                      startNextFileTransfer(mmsModeCaptured, -1);
                                                                  }
                                                              })
                                                   .build());
                break;

            case FILE_IS_TOO_BIG: {
                String fileSizeLabel = Utils.getFileSizeLabel(fileSize);
                String toBigMessage;
                String maxFileSize;

                if (mmsMode) {
                    toBigMessage = mView.getActivity().getString(R.string.chat_mms_max_size_alert);
                    maxFileSize = Utils.getFileSizeLabel(Preferences.getMaxMmsSize());
                } else {
                    toBigMessage = mView.getActivity().getString(R.string.chat_file_transfer_send_max_size_alert);
                    maxFileSize = Utils.getFileSizeLabel(FileTransferManager.getInstance().getFileTransferMaxSize());
                }

                // Templates use either two "[]" placeholders filled in order (file size, then
                // limit) or the named {fileSize} and {maxFileSize} tokens. For example, "[] over
                // []" with labels "12 MB" and "10 MB" becomes "12 MB over 10 MB".
                if (toBigMessage.contains("[]")) {
                    toBigMessage = toBigMessage.replaceFirst("\\[\\]", fileSizeLabel).replaceFirst("\\[\\]", maxFileSize);
                } else {
                    toBigMessage = toBigMessage.replaceAll("\\{fileSize\\}", fileSizeLabel).replaceAll("\\{maxFileSize\\}", maxFileSize);
                }

                final DialogParams.Builder paramsTooBig = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                                                   DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("File size allowed")
                        .title(mView.getActivity().getString(R.string.chat_file_size_too_large).replaceFirst("\\[\\]", Matcher.quoteReplacement(FileStore.filename(selectedFilePath))))
                        .message(toBigMessage)
                        .persistent(true)
                        .addButton(mView.getActivity().getString(R.string.dialog_ok),
                                   CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL,
                                   new ICustomDialogAction() {
                                       @Override
                                       public void onSelection(DialogFragment dialog) {
                                           DialogManager.dismissDialog(dialog);
                                       }
                                   });
                // A file that is too big gets only OK: nothing is sent and the pending queue does
                // not advance.
                DialogManager.createDialog(paramsTooBig.build());
                break;
            }

            case FILE_IS_BIG: {
                String bigMessage = mView.getActivity().getString(R.string.chat_file_transfer_send_size_alert);
                String bigFileSizeLabel = Utils.getFileSizeLabel(fileSize);
                String warningFileSize = Utils.getFileSizeLabel(FileTransferManager.getInstance().getFileTransferWarningSize());

                if (bigMessage.contains("[]")) {
                    // The order differs from the too-big case: the positional form puts the
                    // warning size first and the file size second.
                    bigMessage = bigMessage.replaceFirst("\\[\\]", warningFileSize).replaceFirst("\\[\\]", bigFileSizeLabel);
                } else {
                    bigMessage = bigMessage.replaceAll("\\{fileSize\\}", bigFileSizeLabel).replaceAll("\\{maxFileSize\\}", warningFileSize);
                }

                final DialogParams.Builder paramsBig = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                                                DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("File size allowed")
                        .title(mView.getActivity().getString(R.string.chat_file_size_with_name).replaceFirst("\\[\\]", Matcher.quoteReplacement(FileStore.filename(selectedFilePath))))
                        .message(bigMessage)
                        .persistent(true)
                        .addButton(mView.getActivity().getString(R.string.dialog_send_anyway),
                                   CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                   new ICustomDialogAction() {
                                       @Override
                                       public void onSelection(DialogFragment dialog) {
                                           DialogManager.dismissDialog(dialog);
                                           // Send anyway asks the view to send the composer's file
                                           // despite the warning.
                                           mView.sendComposerFileTransfer();
                                       }
                                   });

                paramsBig.addButton(mView.getActivity().getString(R.string.dialog_cancel),
                                    CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                    new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment dialog) {
                                            DialogManager.dismissDialog(dialog);
                                            startNextFileTransfer(mmsModeCaptured, -1);
                                        }
                                    });
                DialogManager.createDialog(paramsBig.build());
                break;
            }

            default:
                // A size within the limits shows nothing and allows the send.
                return true;
        }
        return false;
    }

    /**
     * Displays the options for multiple file transfers
     *
     * @param shareFilter the filter to apply to the custom dialog
     * @param dismissAction an optional parameter to specify an action on dismiss
     */
    private void showShareDialog(final String shareFilter, final SelectionListener dismissAction) {
        // A group chat needs a registered session, or no dialog is shown.
        if (GroupChatUtils.isGroupChatURI(mContactUri) &&
            SessionAPI.getSessionState() != Session.SessionState.REG_STATE_REGISTERED) {
            // Cannot send file transfers to Group Chat when not registered
            return;
        }

        // A new share needs no pending file and an empty text input; otherwise a toast explains
        // why and nothing opens.
        if (mView.getCurrentInputComposerType() == BaseChatFragment.InputComposer.FILE_TRANSFER) {
            Toast.makeText(mView.getActivity(),
                           mView.getActivity().getString(R.string.chat_multiple_files_warning),
                           Toast.LENGTH_SHORT).show();
            return;
        } else if (!mView.isInputTextCleared()) {
            Toast.makeText(mView.getActivity(),
                           mView.getActivity().getString(R.string.chat_message_not_cleared_warning),
                           Toast.LENGTH_SHORT).show();
            return;
        }

        TypedValue share = new TypedValue();
        if (mView.getActivity().getTheme() != null) {
            mView.getActivity().getTheme().resolveAttribute(R.attr.customDialogShareIcon, share, true);
        }
        String shareTitle = mView.getActivity().getString(R.string.tab_share);

        final ChatUtils.TECH_TYPE techType = mView.getTechType();
        // SMS and MMS views add to the title whether the share goes out as an SMS link or as an
        // MMS.
        if (techType == ChatUtils.TECH_TYPE.TECH_SMS || techType == ChatUtils.TECH_TYPE.TECH_MMS) {
            if (Preferences.getSmsWithDownloadLink(mView.getActivity())) {
                shareTitle += (" " + mView.getActivity().getString(R.string.chat_share_by_sms));
            } else {
                shareTitle += (" " + mView.getActivity().getString(R.string.chat_share_by_mms));
            }
        }

        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_PAGER,
                                                                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer dialog")
                .title(shareTitle);

        // Each option's icon is resolved from the current theme, and the resourceId fields feed
        // the items below.
        TypedValue picture = new TypedValue();
        mView.getActivity().getTheme().resolveAttribute(R.attr.customDialogSharePhoto, picture, true);
        TypedValue video = new TypedValue();
        mView.getActivity().getTheme().resolveAttribute(R.attr.customDialogShareVideo, video, true);
        TypedValue videoRec = new TypedValue();
        mView.getActivity().getTheme().resolveAttribute(R.attr.customDialogShareVideoRec, videoRec, true);
        TypedValue gallery = new TypedValue();
        mView.getActivity().getTheme().resolveAttribute(R.attr.customDialogShareGallery, gallery, true);
        TypedValue audio = new TypedValue();
        mView.getActivity().getTheme().resolveAttribute(R.attr.customDialogShareAudio, audio, true);
        TypedValue vcard = new TypedValue();
        mView.getActivity().getTheme().resolveAttribute(R.attr.customDialogShareVCard, vcard, true);
        TypedValue location = new TypedValue();
        mView.getActivity().getTheme().resolveAttribute(R.attr.customDialogShareLocation, location, true);
        TypedValue file = new TypedValue();
        mView.getActivity().getTheme().resolveAttribute(R.attr.customDialogShareFile, file, true);

        // Each option is added only when the module configuration enables it for shareFilter.
        // hasOptions accumulates with |= so every option is still checked.
        boolean hasOptions = addCustomDialogOption("share_image_file", builder, mView.getActivity().getString(R.string.chat_share_image_file), null, gallery.resourceId, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mView.startShare(BaseChatFragment.ShareAction.IMAGE_FILE);
            }
        }, shareFilter);

        hasOptions |= addCustomDialogOption("share_location", builder, mView.getActivity().getString(R.string.chat_share_location), null, location.resourceId, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mView.startShare(BaseChatFragment.ShareAction.LOCATION);
            }
        }, shareFilter);

        // Current location is not offered in the MMS view.
        if (mView.getTechType() != ChatUtils.TECH_TYPE.TECH_MMS) {
            hasOptions |= addCustomDialogOption("share_current_location", builder, mView.getActivity().getString(R.string.chat_share_current_location), null, location.resourceId, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    mView.startShare(BaseChatFragment.ShareAction.CURRENT_LOCATION);
                }
            }, shareFilter);
        }

        hasOptions |= addCustomDialogOption("share_vcard", builder, mView.getActivity().getString(R.string.chat_share_vcard), null, vcard.resourceId, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mView.startShare(BaseChatFragment.ShareAction.VCARD);
            }
        }, shareFilter);

        hasOptions |= addCustomDialogOption("share_video", builder, mView.getActivity().getString(R.string.chat_share_video), null, videoRec.resourceId, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mView.startShare(BaseChatFragment.ShareAction.VIDEO);
            }
        }, shareFilter);

        hasOptions |= addCustomDialogOption("share_photo", builder, mView.getActivity().getString(R.string.chat_share_photo), null, picture.resourceId, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mView.startShare(BaseChatFragment.ShareAction.PHOTO);
            }
        }, shareFilter);

        hasOptions |= addCustomDialogOption("share_audio_file", builder, mView.getActivity().getString(R.string.chat_share_audio_file), null, audio.resourceId, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mView.startShare(BaseChatFragment.ShareAction.AUDIO_FILE);
            }
        }, shareFilter);

        hasOptions |= addCustomDialogOption("share_audio", builder, mView.getActivity().getString(R.string.chat_share_audio), null, audio.resourceId, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mView.startShare(BaseChatFragment.ShareAction.AUDIO);
            }
        }, shareFilter);

        hasOptions |= addCustomDialogOption("share_video_file", builder, mView.getActivity().getString(R.string.chat_share_video_file), null, video.resourceId, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mView.startShare(BaseChatFragment.ShareAction.VIDEO_FILE);
            }
        }, shareFilter);

        hasOptions |= addCustomDialogOption("share_from_gallery", builder, mView.getActivity().getString(R.string.chat_share_gallery), null, gallery.resourceId, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mView.startShare(BaseChatFragment.ShareAction.GALLERY);
            }
        }, shareFilter);

        hasOptions |= addCustomDialogOption("share_file", builder, mView.getActivity().getString(R.string.chat_share_file), null, file.resourceId, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mView.startShare(BaseChatFragment.ShareAction.FILE);
            }
        }, shareFilter);

        // Plugin options are added for a single non-group contact when plugins are enabled; they
        // do not count toward hasOptions.
        if (mView.getActivity().getResources().getBoolean(R.bool.plugins_active) && mContactUri != null &&
            !GroupChatUtils.isGroupChatURI(mContactUri)) {
            PluginController.loadCreateObjectListOptions(builder, mView.getActivity(), mContactUri);
        }

        // When no option is enabled, a single item that only dismisses says so.
        if (!hasOptions) {
            builder.addItem(mView.getActivity().getString(R.string.chat_dialog_no_options), new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                }
            });
        }

        // Dismissing restores sensor orientation, undoing the portrait lock set after the dialog
        // is created, and then runs the caller's dismiss action.
        builder.setDismissAction(new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                dialog.dismiss();
                if (mView != null && mView.getActivity() != null) {
                    mView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                if (dismissAction != null) {
                    dismissAction.onSelection(dialog);
                }
            }
        });
        // Recently shared files skip the option screens and go to handleFileTransfer. The tech is
        // derived from the view type captured when the dialog opened.
        builder.addRecentlySharedAction(new ICustomDialogRecentlySharedAction() {
            @Override
            public void onSelection(DialogFragment dialog, String selectedFilePath) {
                DialogManager.dismissDialog(dialog);
                handleFileTransfer(selectedFilePath,
                                   techType == ChatUtils.TECH_TYPE.TECH_SMS ||
                                   techType == ChatUtils.TECH_TYPE.TECH_MMS);
            }
        });
        DialogManager.createDialog(builder.build());
        // Portrait stays locked while the dialog is shown; the dismiss action releases the lock.
        mView.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private boolean addCustomDialogOption(String option, DialogParams.Builder builder, String mainText, String secondaryText, int resId, ICustomDialogAction action, String subPkg) {
        // The switch is looked up under the chat list fragment's class name, with the option key
        // and filter; the method returns whether an item was added.
        boolean b = ModuleManager.isStringArgumentEnabled(ChatListFragment.class.getName(), option, subPkg);
        if (b) {
            builder.addItem(mainText, secondaryText, resId, action);
        }
        return b;
    }

    private void startNextFileTransfer(boolean techIsXms, int requestCode) {

        // Takes the oldest queued URI: a plain file path goes to handleFileTransfer, a content URI
        // to handleGalleryFile. With the queue empty, a composer activity opens the resulting chat
        // and finishes; other hosts do nothing.
        if (mPendingFileTransfers.size() > 0) {

            Uri fileUri = mPendingFileTransfers.remove(0);
            String filePath = Utils.getFilePathFromGalleryUri(fileUri);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "startNextFileTransfer file=" + fileUri + ";path=" + filePath);
            // A URI with no plain path goes through the content resolver, carrying requestCode so
            // a chat background pick (REQUEST_CODE_BACKGROUND_IMAGE_PICK) is not sent.
            if (filePath == null) {
                this.handleGalleryFile(fileUri, techIsXms, requestCode);
            } else {
                handleFileTransfer(filePath, techIsXms);
            }

        } else if (mView.getActivity() instanceof MessageComposerActivity) {

            // Several recipients have no single chat to open, so the composer only closes.
            if (!mMultipleContacts) {
                if (GroupChatUtils.isGroupChatURI(mContactUri)) {
                    startActivity(IntentCreator.openGroupChat(mView.getActivity(), mContactUri));
                } else {
                    startActivity(IntentCreator.openChat(mView.getActivity(), mContactUri));
                }
            }
            mView.getActivity().finish();
        }
    }

    /**
     * Method that creates a new file transfer from a gallery selected file.
     *
     * @param uri Gallery uri
     * @param techIsXms Flag that indicates if file transfer is SMS/MMS or Chat
     * @param requestCode
     */
    public void handleGalleryFile(Uri uri, final boolean techIsXms, int requestCode) {
        // Queries the data path and display name columns. A failed query leaves the cursor null,
        // and the method then falls through to the download prompt at the end.
        Uri selectedImage = uri;
        String[] filePathColumn = {
                MediaStore.Images.Media.DATA, OpenableColumns.DISPLAY_NAME
        };

        Cursor cursor = null;

        try {
            cursor = mView.getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        } catch (IllegalArgumentException ise) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Unable to retrieve cursor for uri=" + selectedImage.toString());
        } catch (NullPointerException npe) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "NullPointerException : Unable to retrieve cursor for uri=" + selectedImage.toString());
        }

        //Map the legacy gallery3d provider uri to the Google gallery3d provider
        if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider")) {
            selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // For URIs that the transfer manager's startsWithContent accepts, the user is
                // asked before downloading. The name falls back to photo<millis>.jpg, so an empty
                // display name at millis 1000 gives photo1000.jpg.
                if (FileTransferManager.getInstance().startsWithContent(selectedImage)) {

                    columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                    // If the display name column is missing, no prompt appears and only the cursor
                    // is closed.
                    if (columnIndex != -1) {
                        String fileName = cursor.getString(columnIndex);
                        if (fileName == null || fileName.trim().length() == 0) {
                            fileName = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                        }
                        mCancelDownload = false;
                        showDownloadImageDialog(fileName, selectedImage, techIsXms, requestCode);
                    }

                    //Fix for KitKat and later releases uri
                } else if (FileTransferManager.getInstance().isKitKatProvider(selectedImage)) {
                    columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                    if (columnIndex != -1) {

                        String fileName = cursor.getString(columnIndex);
                        if (fileName == null || fileName.trim().length() == 0) {
                            fileName = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                        }
                        File file = StorageManager.getInstance().getFile(fileName, selectedImage, mView.getActivity());
                        if (file == null) {
                            mView.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mView.getActivity(), mView.getActivity().getString(R.string.chat_open_file_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                            cursor.close();
                            return;
                        }
                        uri = Uri.fromFile(file);
                    }

                    // REQUEST_CODE_BACKGROUND_IMAGE_PICK selects a chat background: the path goes
                    // to the view and is not sent.
                    if (requestCode == Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK) {
                        mView.handleSelectedChatBackground(Utils.getFilePath(mView.getActivity().getApplicationContext(), uri));
                    } else {
                        handleDeviceFile(uri, techIsXms);
                    }
                } else {
                    // Other URIs use the data column's value as the background path, or go to
                    // handleDeviceFile for path resolution.
                    if (requestCode == Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK) {
                        mView.handleSelectedChatBackground(cursor.getString(columnIndex));
                    } else {
                        handleDeviceFile(uri, techIsXms);
                    }
                }
                // Every branch that returns early closes the cursor before it returns.
                cursor.close();


            } else {
                // An empty cursor is closed and only shows an error toast.
                cursor.close();
                mView.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mView.getActivity(), mView.getActivity().getString(R.string.chat_open_file_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else if (selectedImage != null && selectedImage.toString().length() > 0) {
            // A null cursor with a non-empty URI still offers the download, under a generated
            // name.
            String fileName = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            mCancelDownload = false;
            showDownloadImageDialog(fileName, selectedImage, techIsXms, requestCode);
        }
    }

    /**
     * Shows a Dialog asking the user if the image should be downloaded
     *
     * @param fileName
     * @param uriurl
     * @param techIsXms
     */
    private void showDownloadImageDialog(final String fileName, final Uri uriurl, final boolean techIsXms, final int requestCode) {

        String titleText;

        // Background picks and shares differ only in the title.
        if (requestCode == Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK) {
            titleText = mView.getActivity().getString(R.string.setting_default_chat_background_title);
        } else {
            titleText = mView.getActivity().getString(R.string.tab_share);
        }
        final String title = titleText;

        final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                             DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Image progress")
                .title(titleText)
                .message(mView.getActivity().getString(R.string.dialog_download_file))
                .persistent(true)
                .addButton(mView.getActivity().getString(R.string.chat_file_transfer_download),
                           CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   // The progress dialog opens before the worker starts, so the
                                   // user can cancel the copy.
                                   showDownloadingImageDialog(title);

                                   new Thread(new Runnable() {
                                       public void run() {
                                           // StorageManager copies the URI to a local file on the
                                           // worker thread; cancelGetFile from the progress dialog
                                           // may end the copy early.
                                           final File file = StorageManager.getInstance().getFile(fileName, uriurl, mView.getActivity());
                                           // After a cancel the result is ignored, and the
                                           // progress dialog is left alone because the cancel
                                           // already hid it.
                                           if (!mCancelDownload) {
                                               if (file == null) {
                                                   mView.getActivity().runOnUiThread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           Toast.makeText(mView.getActivity(), R.string.chat_invalid_image, Toast.LENGTH_SHORT).show();
                                                       }
                                                   });
                                               } else {
                                                   if (requestCode == Values.REQUEST_CODE_BACKGROUND_IMAGE_PICK) {
                                                       // The background path is handed to the view from the
                                                       // worker thread, while sending is posted to the UI
                                                       // thread.
                                                       mView.handleSelectedChatBackground(file.getAbsolutePath());
                                                   } else {
                                                       // handleDeviceFile is posted to the UI thread.
                                                       mView.getActivity().runOnUiThread(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               handleDeviceFile(Uri.fromFile(file), techIsXms);
                                                           }
                                                       });
                                                   }
                                               }
                                           }

                                           // Hiding the dialog is posted to the UI thread and
                                           // skipped after a cancel.
                                           mView.getActivity().runOnUiThread(new Runnable() {
                                               public void run() {
                                                   if (!mCancelDownload) {
                                                       hideDownloadingImageDialog();
                                                   }
                                               }
                                           });
                                       }
                                   }).start();
                                   // The prompt is dismissed right after the thread starts,
                                   // without waiting for the copy.
                                   DialogManager.dismissDialog(dialog);
                               }
                           })
                .addButton(mView.getActivity().getString(R.string.chat_file_transfer_decline),
                           CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   DialogManager.dismissDialog(dialog);
                               }
                           })
                .build();
        // Shown directly through the fragment manager under the tag "download_image", not through
        // DialogManager.createDialog like the other dialogs here.
        FragmentManager fm = mView.getActivity().getSupportFragmentManager();
        new CustomButtonDialog(params).show(fm, "download_image");
    }

    /**
     * Shows Downloading Image Progress Dialog
     */
    private void showDownloadingImageDialog(String title) {
        final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                             DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Image in progress")
                .title(title)
                .message(mView.getActivity().getString(R.string.dialog_downloading_image))
                .viewType(DialogParams.ViewType.PROGRESS)
                .persistent(true)
                .addButton(mView.getActivity().getString(R.string.dialog_cancel),
                           CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   // The flag is set first so the worker skips handling the file
                                   // and hiding the dialog; the copy is then cancelled and the
                                   // dialog hidden here.
                                   mCancelDownload = true;
                                   StorageManager.getInstance().cancelGetFile();
                                   hideDownloadingImageDialog();
                               }
                           })
                .build();
        DialogManager.createDialog(params);
    }

    /**
     * Hides Downloading Image Progress Dialog
     */
    private void hideDownloadingImageDialog() {
        // Dismisses by the id set in showDownloadingImageDialog.
        DialogManager.dismissDialog("Image in progress");
    }

    /**
     * Creates a new MMS file from another MMS file
     *
     * @param originalFile
     * @return
     */
    private String createMmsFileFromOtherMms(String originalFile) {
        String newFilePath = null;

        // Parses the stored MMS into a PDU; if parsing yields null, the method returns null.
        MultimediaMessagePdu mms = (MultimediaMessagePdu) MmsConverter.fileToPdu(mView.getActivity(), originalFile);

        if (mms != null) {

            SendReq sendReq = new SendReq();

            if (mms.getSubject() != null) {
                sendReq.setSubject(mms.getSubject());
            }
            // The new send request keeps the subject and body but is addressed only to
            // mContactUri, so mContactUri must be set.
            sendReq.setTo(new EncodedStringValue[]{new EncodedStringValue(mContactUri.toString())});
            sendReq.setBody(mms.getBody());

            // The new name adds a millisecond stamp before the extension, so /x/msg.mms at millis
            // 1700 becomes /x/msg_1700.mms and the original stays untouched.
            newFilePath = originalFile.substring(0, originalFile.lastIndexOf('.')) + "_" + System.currentTimeMillis() + ".mms";

            // A failed write makes the method return null.
            boolean success = MmsConverter.pduToFile(mView.getActivity(), sendReq, newFilePath);
            if (!success) {
                newFilePath = null;
            }
        }

        return newFilePath;
    }

    /**
     * Builds the MMS file
     *
     * @param file
     * @return
     */
    private String buildMmsFile(File file) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        // The extension is the text after the last dot, lowercased: Photo.JPG gives jpg. A name
        // without a dot uses the whole name as its extension.
        String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
        String mime = mimeTypeMap.getMimeTypeFromExtension(extension);

        // If MIME type is not yet known, set it to a generic "application/octet-stream"
        if (mime == null) {
            mime = DEFAULT_MIME_TYPE;
        }

        MediaType mediaType = new MediaType();

        // Splits at the first slash, so image/jpeg gives major type image and minor type jpeg.
        int position = mime.indexOf("/");

        String majorType = mime.substring(0, position);
        String minorType = mime.substring(++position);

        mediaType.setMajortype(majorType);
        mediaType.setMinortype(minorType);

        // Generate the multimedia request
        SendReq req = com.dortatra.wcl.sdk.mms.util.Utils.generateRequest(mView.getActivity(), file.getPath(), mediaType, file.getPath());

        // With the request generated from the file, a free .mms name is chosen next in the
        // temporary folder.
        String fileName = file.getName();

        // Check if a .mms file with the same name already exists,
        // and if yes, modify the destination file name to be unique
        boolean fileExists = true;
        String mmsFilePath = null;

        // Tries name.mms, then name_1.mms, name_2.mms and so on until a path does not exist. For
        // example, if photo.mms is taken, photo.jpg yields photo_1.mms.
        for (int counter = 0; fileExists; ) {

            String fileNameWithMmsExtension;
            if (counter == 0) {
                fileNameWithMmsExtension = fileName.substring(0, fileName.lastIndexOf('.')) + ".mms";
            } else {
                fileNameWithMmsExtension = fileName.substring(0, fileName.lastIndexOf('.')) +
                                           "_" +
                                           counter +
                                           ".mms";
            }
            // No separator is added between the temporary folder path and the name.
            mmsFilePath = StorageManager.getInstance().getTemporaryFilesPath() + fileNameWithMmsExtension;
            File mmsFile = new File(mmsFilePath);

            if (mmsFile.exists()) {
                counter++;
            } else {
                fileExists = false;
            }
        }

        // Store the generated MMS
        boolean success = MmsConverter.pduToFile(mView.getActivity(), req, mmsFilePath);
        // If writing the PDU fails, the method returns null.
        if (!success) {
            mmsFilePath = null;
        }

        return mmsFilePath;
    }

    /**
     * Wraps the built path as an original-view store path, and returns null when the build
     * returned null.
     */
    private FileStorePath buildMmsFilePath(File file) {
        String mmsFilePath = buildMmsFile(file);
        return mmsFilePath == null ? null : new FileStorePath(mmsFilePath, FileStorePath.View.ORIGINAL);
    }

    /**
     * Handles a generic device file
     *
     * @param selectedFileUri
     * @param techIsXms
     */
    private void handleDeviceFile(Uri selectedFileUri, boolean techIsXms) {
        handleDeviceFile(selectedFileUri, techIsXms, false);
    }

    /**
     * Handles a generic device file
     *
     * @param selectedFileUri
     * @param techIsXms
     */
    private void handleDeviceFile(Uri selectedFileUri, boolean techIsXms, boolean isQuickShare) {
        // Resolves the URI to a file path; a URI that cannot be resolved is dropped without any
        // message.
        String selectedFilePath = Utils.getFilePath(mView.getActivity().getApplicationContext(), selectedFileUri);

        if (selectedFilePath != null) {
            handleFileTransfer(selectedFilePath, techIsXms, isQuickShare);
        }
    }

    /**
     * Handles a list of generic device files
     *
     * @param selectedFiles
     * @param techIsXms
     */
    private void handleDeviceFile(List<Uri> selectedFiles, boolean techIsXms) {
        // Counts every non-null URI but queues only the first one, and shows the multiple-files
        // warning when more than one was given. For example, [a, null, b] queues a, counts 2 and
        // warns.
        int validFiles = 0;
        boolean added = false;
        for (Uri file : selectedFiles) {

            if (file != null) {

                if (!added) {
                    mPendingFileTransfers.add(file);
                    added = true;
                }

                validFiles++;
            }
        }

        if (validFiles > 1) {
            Toast.makeText(mView.getActivity(),
                           mView.getActivity().getString(R.string.chat_multiple_files_warning),
                           Toast.LENGTH_LONG).show();
        }

        // Processing starts at once from the head of the queue.
        startNextFileTransfer(techIsXms, -1);
    }

    /**
     * Adds the file transfer resend option to the options menu
     *
     * @param options
     * @param entry
     */
    public void addFileTransferResendOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry) {
        // Resend appears only for statuses that ChatUtils counts as failed; the entry must be a
        // TemplatedEntry holding FileTransferInfo.
        final FileTransferInfo ft = (FileTransferInfo) ((TemplatedEntry) entry).getData();

        if (ChatUtils.isFileTransferFailedStatus(ft.getState())) {
            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(mView.getActivity().getString(R.string.chat_dialog_resend),
                                                  new ICustomDialogAction() {
                                                      @Override
                                                      public void onSelection(DialogFragment dialog) {
                                                          handleResendFile(ft);
                                                      }
                                                  }));
        }
    }

    /**
     * Adds the file transfer forward option to the options menu
     *
     * @param options
     * @param entry
     * @param messageEntry
     */
    public void addFileTransferForwardOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry, final MessageEntry messageEntry) {
        final FileTransferInfo ft = (FileTransferInfo) ((TemplatedEntry) entry).getData();

        // Forward is offered for non-sticker transfers that are transferring, transferred,
        // delivered or displayed.
        if (!MimeTypeUtils.isStickerType(ft.getFileType()) && // Stickers should not be forwarded
            (ft.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRING ||
             ft.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED ||
             ft.getState() == FileTransferInfo.State.FT_STATE_DELIVERED ||
             ft.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED)) {

            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(mView.getActivity().getString(R.string.chat_dialog_forward),
                                                  new ICustomDialogAction() {
                                                      @Override
                                                      public void onSelection(DialogFragment dialog) {

                                                          // The size check runs before the number picker, with
                                                          // MMS limits for XMS transfers; a refused file shows
                                                          // its dialog and nothing is forwarded.
                                                          // setMessageForward is called before the picker starts
                                                          // with REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD.
                                                          if (fileSizeIsAllowed(ft.getFilePath(), ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS)) {
                                                              mView.setMessageForward(messageEntry.getMessage().getEntry());
                                                              startActivity(IntentCreator.pickNumber(mView.getActivity()), Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD);
                                                          }
                                                      }
                                                  }));
        }
    }

    /**
     * Adds the file transfer resume option to the options menu
     *
     * @param options
     * @param entry
     */
    public void addFileTransferResumeOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry) {

        // Casts to FileTransferEntry, while the other option builders cast to TemplatedEntry.
        final FileTransferInfo ft = ((FileTransferEntry) entry).getData();

        // Resume applies only to HTTP transfers that failed, expired or were cancelled on either
        // side, and resumes by id through the transfer API.
        if ((ft.getState() == FileTransferInfo.State.FT_STATE_FAILED ||
             ft.getState() == FileTransferInfo.State.FT_STATE_EXPIRED ||
             ft.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY ||
             ft.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY)
            && ft.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP) {

            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(mView.getActivity().getString(R.string.chat_dialog_resume),
                                                  new ICustomDialogAction() {
                                                      @Override
                                                      public void onSelection(DialogFragment dialog) {
                                                          FileTransferAPI.resumeFileTransfer(ft.getId());
                                                      }
                                                  }));
        }
    }

    /**
     * Adds the file transfer open file option to the options menu
     *
     * @param options
     * @param entry
     */
    public void addFileTransferOpenFileOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry) {
        final FileTransferInfo ft = (FileTransferInfo) ((TemplatedEntry) entry).getData();

        // Open is hidden for MMS files and stickers. Outgoing files can always be opened; incoming
        // ones only once transferred, delivered or displayed.
        if (!ft.getFileName().endsWith(".mms") && !MimeTypeUtils.isStickerType(ft.getFileType()) &&
            (!ft.isIncoming() ||
             ft.isIncoming() && (ft.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED ||
                                 ft.getState() == FileTransferInfo.State.FT_STATE_DELIVERED ||
                                 ft.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED))) {

            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(mView.getActivity().getString(R.string.chat_list_dialog_open),
                                                  new ICustomDialogAction() {
                                                      @Override
                                                      public void onSelection(DialogFragment dialog) {
                                                          // Opens the file's full store path and passes along
                                                          // its original file name.
                                                          Utils.openFile(mView.getActivity(), FileStore.fullpath(ft.getFilePath()), ft.getFileName());
                                                      }
                                                  }));
        }
    }

    /**
     * Adds the file transfer details option to the options menu
     *
     * @param options
     * @param entry
     */
    public void addFileTransferDetailsOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry) {
        // Details are always offered, whatever the transfer's state.
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(mView.getActivity().getString(R.string.chat_dialog_details),
                                              new ICustomDialogAction() {
                                                  @Override
                                                  public void onSelection(DialogFragment dialog) {
                                                      showDetailsDialog(entry);
                                                  }
                                              }));
    }

    /**
     * Adds the option to copy the MMS text, subject, etc. to the options menu
     *
     * @param options
     * @param entry
     */
    public void addMMSCopyTextOption(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, Entry entry) {

        // Try to extract the text from the MMS
        if (entry instanceof TemplatedEntry) {
            // Reads the parsed MMS from the fragment's cache by transfer id, so nothing is added
            // unless the host fragment is a BaseChatFragment.
            final FileTransferInfo ft = (FileTransferInfo) ((TemplatedEntry) entry).getData();
            if (ft.getFileName().endsWith(".mms") && mView.getFragment() instanceof BaseChatFragment) {
                MmsMessage mmsParserWrapper = ((BaseChatFragment) mView.getFragment()).getMmsCache(ft.getId());

                // Check if the MMS exists and was correctly parsed
                if (mmsParserWrapper != null && mmsParserWrapper.getPdu() != null) {
                    MmsPartParser mmsPartParser = mmsParserWrapper.getMmsPartParser();

                    // Only add the option if the MMS has been parsed successfully
                    if (mmsPartParser != null && mmsPartParser.getStatus() != 1) {
                        List<Object> mmsParts = mmsPartParser.getParts();
                        String message;

                        // Get the MMS subject
                        if (TextUtils.isEmpty(mmsPartParser.getSubject())) {
                            message = "";
                        } else {
                            message = mmsPartParser.getSubject() + "\n";
                        }

                        // Get the MMS body
                        for (Object part : mmsParts) {
                            // Text parts are joined with newlines and slide separators are
                            // skipped. Any other part, such as media, clears the text, so only
                            // text-only messages can be copied.
                            if (part instanceof TextPart) {
                                TextPart partText = (TextPart) part;
                                message += partText.getText() + "\n";

                                // Check if the MMS only contains text
                            } else if (!(part instanceof SlideSeparatorPart)) {
                                message = "";
                                break;
                            }
                        }

                        // Only add the option if there is text to be copied
                        if (!TextUtils.isEmpty(message)) {
                            // Drops the trailing newline: subject S and text T give "S\nT\n", and
                            // "S\nT" is copied.
                            final String finalMessage = message.substring(0, (message.length() - 1));

                            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(mView.getActivity().getString(R.string.chat_dialog_copy_text),
                                                                  new ICustomDialogAction() {
                                                                      @Override
                                                                      public void onSelection(DialogFragment dialog) {
                                                                          Utils.saveStringToClipboard(
                                                                                  mView.getActivity(),
                                                                                  finalMessage);
                                                                      }
                                                                  }));
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a new share dialog
     *
     * @param shareFilter
     * @param dismissAction an optional parameter to specify an action on dismiss
     */
    public void createShareDialog(final String shareFilter, final SelectionListener dismissAction) {
        // Without storage, a warning replaces the share dialog.
        if (StorageManager.getInstance().isAvailable()) {
            showShareDialog(shareFilter, dismissAction);
        } else {
            DialogManager.createDialog(ChatUtils.getStorageWarningDialog(mView.getActivity()));
        }
    }

    /**
     * Share dialog of the message composer. The composer's recipients and topic are already in the
     * activity's intent (MessageComposerActivity.shareWithExtras), where the share screens read
     * them; the options are the ones of the share dialog for shareFilter.
     */
    public void createMessageComposerShareDialog(final String shareFilter, final SelectionListener dismissAction,
            Set<URI> numbers, String topic, int mediaActivityFilter) {
        createShareDialog(shareFilter, dismissAction);
    }

    /**
     * Starts the camera dialog to capture a photo
     *
     * @param context
     * @param isQuickShare
     */
    public void startCameraPhoto(Context context, boolean isQuickShare) {
        // REQUEST_CODE_CAMERA_QUICK_SHARE_PICTURE marks a quick share capture and
        // REQUEST_CODE_CAMERA_PICTURE a normal one; handleActivityResult uses it to choose the
        // media source.
        startActivity(IntentCreator.startCameraCapture(context), isQuickShare ? Values.REQUEST_CODE_CAMERA_QUICK_SHARE_PICTURE : Values.REQUEST_CODE_CAMERA_PICTURE);
    }

    /**
     * Starts the camera dialog to capture a video
     *
     * @param activity
     * @param smsMode  Flag that indicates if file transfer is SMS/MMS or Chat
     */
    public void startCameraVideo(FragmentActivity activity, boolean smsMode) {
        startCameraVideo(activity, smsMode, false);
    }

    /**
     * Starts the camera dialog to capture a video
     *
     * @param activity
     * @param smsMode  Flag that indicates if file transfer is SMS/MMS or Chat
     */
    public void startCameraVideo(FragmentActivity activity, boolean smsMode, boolean isQuickShare) {
        // Limits follow the channel: the MMS size in SMS mode, or the transfer maximum otherwise,
        // where HD quality may also be requested.
        int sizeMax;
        int durationMax = 0;
        int quality = 0;

        if (smsMode) {
            sizeMax = Preferences.getMaxMmsSize();
        } else {
            sizeMax = FileTransferManager.getInstance().getFileTransferMaxSize();
            // 1 requests HD quality, 0 the default quality
            quality = (Preferences.isRecordHdVideoActive(activity.getApplicationContext())) ?
                      1 :
                      0;
        }

        // Quick share passes a duration cap of 15; otherwise 0 is passed.
        if (isQuickShare) {
            durationMax = 15;
        }
        // The custom recorder starts only through the fragment, with
        // REQUEST_CODE_CAMERA_VIDEO_CUSTOM; without a fragment nothing starts. The system capture
        // uses REQUEST_CODE_CAMERA_QUICK_SHARE_VIDEO for quick share and REQUEST_CODE_CAMERA_VIDEO
        // otherwise.
        if (Preferences.shouldUseCustomVideoRecorder(activity)) {

            // Call the custom video recorder if available
            if (mView.getFragment() != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Opening Video Recorder (version: " + com.ixvoza.videorecorder.Utils.getVersion(mView.getActivity()) + ")");
                mView.getFragment().startActivityForResult(IntentCreator.startVideoRecorder(activity, sizeMax, durationMax, quality, isQuickShare), Values.REQUEST_CODE_CAMERA_VIDEO_CUSTOM);
            }

        } else {
            startActivity(IntentCreator.startCameraVideoCapture(sizeMax, durationMax, quality), isQuickShare ? Values.REQUEST_CODE_CAMERA_QUICK_SHARE_VIDEO : Values.REQUEST_CODE_CAMERA_VIDEO);
        }
    }

    /**
     * Starts the audio recorder dialog to record audio
     *
     * @param activity
     * @param smsMode  Flag that indicates if file transfer is SMS/MMS or Chat
     */
    public void startAudioRecorder(FragmentActivity activity, boolean smsMode) {
        int maxDuration;
        int maxFileSize;
        if (smsMode) {
            // Duration limits come from module arguments, with separate values for MMS and IP;
            // size limits are chosen as for video.
            maxDuration = ModuleManager.getIntArgumentByName("Recent", "audio_time_limit_mms");
            maxFileSize = Preferences.getMaxMmsSize();
        } else {
            maxDuration = ModuleManager.getIntArgumentByName("Recent", "audio_time_limit_ip");
            maxFileSize = FileTransferManager.getInstance().getFileTransferMaxSize();
        }

        startActivity(IntentCreator.startAudioRecorder(activity, maxFileSize, maxDuration), Values.REQUEST_CODE_AUDIO_RECORDER);
    }

    /**
     * Starts an activity without a request code
     *
     * @param i
     */
    private void startActivity(Intent i) {
        startActivity(i, -1);
    }

    /**
     * Starts an activity
     * If the request code is different of -1 it calls startActivityForResult() method.
     * Otherwise calls the startActivity() method.
     *
     * @param i
     * @param requestCode
     */
    private void startActivity(Intent i, int requestCode) {
        // Starting from the fragment when there is one delivers the result to the fragment;
        // otherwise the activity is used. A code of -1 means no result is expected, and a null
        // intent or a missing handler results in nothing beyond a log line.
        if (i != null) {
            try {
                if (mView.getFragment() != null) {
                    if (requestCode == -1) {
                        mView.getFragment().startActivity(i);
                    } else {
                        mView.getFragment().startActivityForResult(i, requestCode);
                    }
                } else if (mView.getActivity() != null) {
                    if (requestCode == -1) {
                        mView.getActivity().startActivity(i);
                    } else {
                        mView.getActivity().startActivityForResult(i, requestCode);
                    }
                }

            } catch (ActivityNotFoundException anfe) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Activity not found for intent: " + i);
            }
        }
    }

    /**
     * Sets the contact URI
     *
     * @param contactUri
     */
    public void setContactUri(URI contactUri) {
        mContactUri = contactUri;
    }

    /**
     * Sets the share action
     *
     * @param action
     */
    public void setShareAction(BaseChatFragment.ShareAction action) {
        mShareAction = action;
    }

    /**
     * Returns the share action
     *
     * @return
     */
    public BaseChatFragment.ShareAction getShareAction() {
        return mShareAction;
    }

    public void setLocation(final Location location) {
        this.mLocation = location;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setPlace(final Place place) {
        this.mPlace = place;
    }

    public Place getPlace() {
        return mPlace;
    }

    public void setVCard(final VCard vCard) {
        this.mVCard = vCard;
    }

    public VCard getVCard() {
        return mVCard;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setFilePathPreview(String filePath) {
        mFilePathPreview = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void resetImageSizePosition() {
        // Picks the index of the preferred default size in mImageSizes, falling back to the last
        // entry. With three sizes and the preferred one second, the result is 1; if the preferred
        // size is absent, it is 2.
        int defaultPosition = 0;

        if (mImageSizes != null) {
            defaultPosition = mImageSizes.size() - 1;

            //Get default size
            ImageResize.ImageSize defaultSize = ImageResize.ImageSize.values()[Preferences.getFtPictureDefaultSize(mView.getActivity())];

            for (int i = 0; i < mImageSizes.size(); i++) {
                if (mImageSizes.get(i).size == defaultSize) {
                    defaultPosition = i;
                    break;
                }
            }
        }
        mImageSizePosition = defaultPosition;
        // Covers an empty list, where size() - 1 is -1.
        if (mImageSizePosition < 0) {
            mImageSizePosition = 0;
        }
    }

    public ImageResize getCurrentImageSize() {
        // Bounds-checked read that returns null before any image is processed or when the index is
        // out of range.
        if (mImageSizePosition >= 0 && mImageSizes != null && mImageSizePosition < mImageSizes.size()) {
            return mImageSizes.get(mImageSizePosition);
        }
        return null;
    }

    public int getImageSizeCount() {
        return mImageSizes == null ? 0 : mImageSizes.size();
    }

    public void increaseImageSizePosition() {
        // Cycles through the sizes and wraps after the last, so with 3 sizes, position 2 becomes
        // 0. mImageSizes must be non-empty.
        mImageSizePosition = (mImageSizePosition + 1) % mImageSizes.size();
    }

    /**
     * Sends a MMS message to the current contact
     *
     * @param context
     * @param message
     */
    public void sendMMS(Context context, String message, boolean checkMmsConfirmationDialog) {

        // Writes the text to mms.txt in the app files directory, builds an MMS from it, deletes
        // the text file and sends the MMS to mContactUri as XMS.
        BufferedWriter writer = null;

        final File file = new File(context.getFilesDir(), "mms.txt");
        try {
            // FileWriter overwrites any earlier mms.txt. Write errors are only printed, and the
            // existence and length check below decides what happens next.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(message);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Check if the file exists and has data
        if (file.exists() && file.length() != 0) {

            // buildMmsFile turns mms.txt into mms.mms, or mms_1.mms and so on if taken, in the
            // temporary folder.
            String filePath = buildMmsFile(file);

            // Delete the temporary text file
            file.delete();

            // Send the MMS
            if (filePath != null) {
                FileStorePath fileStorePath = new FileStorePath(filePath, FileStorePath.View.ORIGINAL);
                // Registered with the file manager before sending, as the other built MMS files
                // are.
                FileManagerAPI.registerFile(fileStorePath);
                sendFileTransfer(mContactUri, fileStorePath, MimeTypeUtils.getMediaType(filePath), null, ChatMessage.Tech.TECH_XMS, checkMmsConfirmationDialog);
            }
        }
    }

    public void sendFileTransfer(Set<URI> phoneNumbers) {
        // Default form: MMS confirmation on, and the composer hidden afterwards.
        sendFileTransfer(phoneNumbers, true, true);
    }

    public void sendFileTransfer(Set<URI> phoneNumbers, boolean hideInputFileTransfer) {
        sendFileTransfer(phoneNumbers, true, hideInputFileTransfer);
    }

    /**
     * Sends the file transfer to the specified numbers
     *
     * @param phoneNumbers                 Phone numbers
     * @param checkMmsConfirmationDialog   Enable / Disable the dialog to confirm the sharing
     * @param hideInputFileTransferOnShare Flag to Hide input file transfer
     */
    public void sendFileTransfer(Set<URI> phoneNumbers, boolean checkMmsConfirmationDialog, boolean hideInputFileTransferOnShare) {

        // Check if no phone numbers where specified
        if (phoneNumbers == null || phoneNumbers.size() == 0) {

            // No recipients means the current contact. A copy of mContactUri is converted for the
            // view's tech with the flag true; the per-recipient conversions in the location
            // branches pass false.
            phoneNumbers = new HashSet<>();

            URI tempURI = new URI(mContactUri);
            ChatUtils.convertUri(tempURI, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, true);
            phoneNumbers.add(tempURI);
        }

        // Check if the file transfer is to be sent to more than one contact
        if (phoneNumbers.size() > 1) {
            // Once set, this flag changes how the composer finishes after later sends as well.
            mMultipleContacts = true;
        }

        // Each branch sends to every recipient. The file branches then advance the pending queue,
        // while the location branches and the chat sticker branch close the composer themselves.
        switch (mShareAction) {

            case CURRENT_LOCATION:
                // Send the current location
                for (URI phoneNumber : phoneNumbers) {
                    URI tempURI = new URI(phoneNumber);
                    ChatUtils.convertUri(tempURI, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, false);
                    // Each recipient gets its own converted copy of the URI, and the location is
                    // shared once per recipient and cleared afterwards.
                    GeolocationAPI.startMyLocationShare(tempURI, mLocation, 1);
                }
                mLocation = null;

                // From the composer, opens the group chat or the single contact's chat and then
                // finishes; with several recipients it only finishes.
                if (mView.getActivity() instanceof MessageComposerActivity) {
                    if (GroupChatUtils.isGroupChatURI(mContactUri)) {
                        startActivity(IntentCreator.openGroupChat(mView.getActivity(), mContactUri));

                    } else if (phoneNumbers.size() == 1) {
                        startActivity(IntentCreator.openChat(mView.getActivity(), mContactUri));
                    }
                    mView.getActivity().finish();
                }
                break;

            case LOCATION:
                // Send the selected location
                for (URI phoneNumber : phoneNumbers) {
                    URI tempURI = new URI(phoneNumber);
                    ChatUtils.convertUri(tempURI, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, false);
                    // Same flow as the current location branch, but sends the selected place.
                    GeolocationAPI.startPlaceShare(tempURI, mPlace, 1);
                }
                mPlace = null;

                if (mView.getActivity() instanceof MessageComposerActivity) {
                    if (GroupChatUtils.isGroupChatURI(mContactUri)) {
                        startActivity(IntentCreator.openGroupChat(mView.getActivity(), mContactUri));

                    } else if (phoneNumbers.size() == 1) {
                        startActivity(IntentCreator.openChat(mView.getActivity(), mContactUri));
                    }
                    mView.getActivity().finish();
                }
                break;

            case VCARD:
                // Store the VCard to a file
                mFilePath = saveVCardToFile(mVCard);

                // The vCard is first written to a .vcf file that replaces mFilePath; a failed save
                // skips both the sends and the queue.
                if (mFilePath != null) {

                    for (URI phoneNumber : phoneNumbers) {
                        // The tech follows the view: chat gives IM, SMS or MMS give XMS.
                        FileStorePath vCardPath = new FileStorePath(mFilePath, FileStorePath.View.ORIGINAL);
                        sendFileTransfer(phoneNumber, vCardPath, MimeTypeUtils.getMediaType(mFilePath), null, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, checkMmsConfirmationDialog);
                    }
                    // The flag passed on is true for any non-chat tech.
                    startNextFileTransfer((mView.getTechType() != ChatUtils.TECH_TYPE.TECH_CHAT), -1);
                }
                break;

            case IMAGE_FILE: {
                // Check the sending channel (normal or MMS)
                boolean mmsMode = (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_MMS);
                FileStorePath imageFilePath;

                // In the MMS view the image, resized to the MMS limit, is wrapped in a new .mms
                // file. The resized temporary copy is then removed unless it is the original.
                if (mmsMode) {

                    File file = new File(mFilePath);

                    if (MimeTypeUtils.isImageMediaType(mFilePath)) {

                        File resizedFile = new File(StorageManager.getInstance().resizeImageMMS(file, Preferences.getMaxMmsSize()));
                        imageFilePath = buildMmsFilePath(resizedFile);
                        if (!resizedFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                            resizedFile.delete();
                        }

                    } else {

                        imageFilePath = buildMmsFilePath(file);
                    }

                    // Only a successfully built MMS is registered.
                    if (imageFilePath != null) {
                        FileManagerAPI.registerFile(imageFilePath);
                    }
                } else {
                    // In normal mode, use the selected resized image
                    imageFilePath = mImageSizes.get(mImageSizePosition).filePath;
                }

                // The thumbnail is made from the original file even when a resized or MMS file is
                // sent.
                final FileStorePath imageThumbnailPath = Utils.createThumbnail(mFilePath, getMaxPreviewSize());

                // A failed MMS build sends nothing, but the queue still moves to the next file.
                if (imageFilePath != null) {
                    for (URI phoneNumber : phoneNumbers) {
                        sendFileTransfer(phoneNumber, imageFilePath, MimeTypeUtils.getMediaType(mFilePath), imageThumbnailPath, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, checkMmsConfirmationDialog);
                    }
                }
                startNextFileTransfer((mView.getTechType() != ChatUtils.TECH_TYPE.TECH_CHAT), -1);
                break;
            }

            case VIDEO_FILE: {
                // Check the sending channel (normal or MMS)
                boolean mmsModeVideo = (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_MMS);
                FileStorePath videoFilePath;

                // Videos are not resized: the MMS view wraps the original in a .mms file, and
                // other views send it unchanged.
                if (mmsModeVideo) {

                    File file = new File(mFilePath);
                    videoFilePath = buildMmsFilePath(file);
                    if (videoFilePath != null) {
                        FileManagerAPI.registerFile(videoFilePath);
                    }
                } else {
                    videoFilePath = new FileStorePath(mFilePath, FileStorePath.View.ORIGINAL);
                }

                final FileStorePath videoThumbnailPath = Utils.createThumbnail(mFilePath, getMaxPreviewSize());

                if (videoFilePath != null) {
                    for (URI phoneNumber : phoneNumbers) {
                        sendFileTransfer(phoneNumber, videoFilePath, MimeTypeUtils.getMediaType(mFilePath), videoThumbnailPath, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, checkMmsConfirmationDialog);
                    }
                }
                startNextFileTransfer((mView.getTechType() != ChatUtils.TECH_TYPE.TECH_CHAT), -1);
                break;
            }

            case AUDIO_FILE: {
                // Audio is sent unchanged with no thumbnail for every tech.
                final FileStorePath audioFilePath = new FileStorePath(mFilePath, FileStorePath.View.ORIGINAL);
                for (URI phoneNumber : phoneNumbers) {
                    sendFileTransfer(phoneNumber, audioFilePath, MimeTypeUtils.getMediaType(mFilePath), null, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, checkMmsConfirmationDialog);
                }
                startNextFileTransfer((mView.getTechType() != ChatUtils.TECH_TYPE.TECH_CHAT), -1);
                break;
            }

            case STICKER: {
                // Chat stickers are sent with the preview as thumbnail and the basic-sticker
                // subtype, and they close the composer like the location branches instead of
                // advancing the queue.
                if (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) {

                    FileStorePath sticker = new FileStorePath(mFilePath, FileStorePath.View.ORIGINAL);
                    MediaType contentType = MimeTypeUtils.getMediaType(FileStore.fullpath(sticker));
                    contentType.setSubtype("basic-sticker");

                    FileStorePath stickerPreview = null;
                    if (!TextUtils.isEmpty(mFilePathPreview)) {
                        stickerPreview = new FileStorePath(mFilePathPreview, FileStorePath.View.ORIGINAL);
                    }

                    for (URI phoneNumber : phoneNumbers) {
                        sendFileTransfer(phoneNumber, sticker, contentType, stickerPreview, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, checkMmsConfirmationDialog);
                    }

                    if (mView.getActivity() instanceof MessageComposerActivity) {
                        if (!mMultipleContacts) {
                            if (GroupChatUtils.isGroupChatURI(mContactUri)) {
                                startActivity(IntentCreator.openGroupChat(mView.getActivity(), mContactUri));
                            } else {
                                startActivity(IntentCreator.openChat(mView.getActivity(), mContactUri));
                            }
                        }
                        mView.getActivity().finish();
                    }

                } else {
                    FileStorePath stickerFilePath;
                    FileStorePath stickerThumbnailPath = null;

                    // Check the sending channel (normal or MMS)
                    boolean mmsMode = (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_MMS);

                    // Send the sticker
                    if (mmsMode) {

                        // For MMS, the sticker's full store path is resized and wrapped in a .mms
                        // file with a thumbnail made from the sticker; the SMS view sends the
                        // sticker file with its preview.
                        File file = new File(FileStore.fullpath(new FileStorePath(mFilePath, FileStorePath.View.ORIGINAL)));

                        if (MimeTypeUtils.isImageMediaType(mFilePath)) {

                            File resizedFile = new File(StorageManager.getInstance().resizeImageMMS(file, Preferences.getMaxMmsSize()));
                            stickerFilePath = new FileStorePath(buildMmsFile(resizedFile), FileStorePath.View.ORIGINAL);

                            if (!resizedFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                                resizedFile.delete();
                            }

                        } else {
                            stickerFilePath = new FileStorePath(buildMmsFile(file), FileStorePath.View.ORIGINAL);
                        }

                        FileManagerAPI.registerFile(stickerFilePath);
                        stickerThumbnailPath = Utils.createThumbnail(mFilePath, getMaxPreviewSize());

                    } else {

                        stickerFilePath = new FileStorePath(mFilePath, FileStorePath.View.ORIGINAL);

                        if (!TextUtils.isEmpty(mFilePathPreview)) {
                            stickerThumbnailPath = new FileStorePath(mFilePathPreview, FileStorePath.View.ORIGINAL);
                        }
                    }

                    // The media type is taken from the path of the file actually sent, then given
                    // the sticker subtype.
                    MediaType mediaType = MimeTypeUtils.getMediaType(FileStore.fullpath(stickerFilePath));
                    mediaType.setSubtype("basic-sticker");

                    for (URI phoneNumber : phoneNumbers) {
                        sendFileTransfer(phoneNumber, stickerFilePath, mediaType, stickerThumbnailPath, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT) ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS, checkMmsConfirmationDialog);
                    }
                    startNextFileTransfer((mView.getTechType() != ChatUtils.TECH_TYPE.TECH_CHAT), -1);
                }
                break;
            }

            default:
                break;
        }

        // Only this flag resets the share action, so the two-argument overload can keep it for
        // another send.
        if (hideInputFileTransferOnShare) {
            mShareAction = BaseChatFragment.ShareAction.NONE;
            mView.hideFileTransferInputComposer();
        }
    }

    /**
     * Checks if the file size is allowed
     *
     * @return
     */
    public boolean fileSizeIsAllowed() {
        // Starts as false, so NONE, STICKER and any other unlisted action return false.
        boolean isAllowed = false;

        switch (mShareAction) {

            case CURRENT_LOCATION:
            case LOCATION:
            case VCARD:
                isAllowed = true;
                break;

            // SMS and MMS views skip the check for images because the MMS branch resizes them;
            // chat checks the selected resized size against chat limits.
            case IMAGE_FILE: {
                isAllowed = (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_SMS ||
                             mView.getTechType() == ChatUtils.TECH_TYPE.TECH_MMS) ||
                            fileSizeIsAllowed(mImageSizes.get(mImageSizePosition).filePath, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_SMS ||
                                                                                             mView.getTechType() == ChatUtils.TECH_TYPE.TECH_MMS));
                break;
            }

            case VIDEO_FILE:
            case AUDIO_FILE: {
                FileStorePath path = new FileStorePath(mFilePath, FileStorePath.View.ORIGINAL);
                // Video and audio are checked as stored, with MMS limits in an SMS or MMS view.
                isAllowed = fileSizeIsAllowed(path, (mView.getTechType() == ChatUtils.TECH_TYPE.TECH_SMS || mView.getTechType() == ChatUtils.TECH_TYPE.TECH_MMS));
                break;
            }

            default:
                break;
        }

        return isAllowed;
    }

    public void releaseResizeFiles() {

        // Only image shares have resized medium and large views of mFilePath, and each one that
        // exists is released to the file manager.
        if (mShareAction == BaseChatFragment.ShareAction.IMAGE_FILE) {

            FileStorePath medium = new FileStorePath(mFilePath, FileStorePath.View.RESIZED_MEDIUM);
            FileStorePath large = new FileStorePath(mFilePath, FileStorePath.View.RESIZED_LARGE);

            if (FileStore.exists(medium)) {
                FileManagerAPI.releaseFile(medium);
            }

            if (FileStore.exists(large)) {
                FileManagerAPI.releaseFile(large);
            }
        }
    }

    /**
     * Saves a VCard to a file
     *
     * @param vCard
     * @return
     */
    private String saveVCardToFile(VCard vCard) {
        String filePath;
        String name;

        // The path is the temporary folder plus the vCard name, or a name derived from the card,
        // reduced to ASCII letters and digits. "Team #1" gives Team1.vcf, and an empty result
        // falls back to vcard.vcf.
        filePath = StorageManager.getInstance().getTemporaryFilesPath();
        if (filePath.charAt(filePath.length() - 1) != '/') {
            filePath += "/";
        }

        if (vCard.getName() == null) {
            CharSequence vCardName = VCardUtils.getName(vCard);
            if (vCardName != null) {
                name = vCardName.toString();
            } else {
                name = "";
            }

        } else {
            name = vCard.getName();
        }

        if (!TextUtils.isEmpty(name)) {
            name = name.replaceAll("[^A-Za-z0-9]", "");
        }

        if (TextUtils.isEmpty(name)) {
            name = "vcard";
        }

        // The store is asked for a unique path. The card is saved as vCard 3.0, and a failed save
        // logs a warning and returns null.
        filePath = StorageManager.getInstance().ensureFileIsUnique(filePath + name + ".vcf");
        if (!vCard.saveToFile(filePath, VCardGlobals.VCardVersion.VCARD_3_0)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Error saving vcard file to path: " + filePath);
            filePath = null;
        }

        return filePath;
    }

    /**
     * Starts a new group chat and, once it is created, sends the pending
     * file transfer to it.
     *
     * @param participants  Set of participants to start a new GC Session with
     * @param customSubject Custom subject for the new group chat
     */
    public void startGroupChat(final Set<URI> participants, final String customSubject) {
        // The callback swaps mContactUri for the new group's URI, records the composer as media
        // source and sends the pending share through the default-recipient path. customSubject
        // must not be null; its bytes use the platform default charset.
        GroupChatAPI.startGroupChat(new GroupChatAPI.GroupChatUpdatedCallback() {
            @Override
            public void onGroupChatUpdated(GroupChatInfo gcInfo) {

                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Started group, id=" + gcInfo.getId() + ";uri=" + gcInfo.getUri());

                mContactUri = gcInfo.getUri();
                FileTransferManager.getInstance().addComposerFileTransferMediaSource(mContactUri.getUsername());
                sendFileTransfer(new HashSet<URI>());
            }
        }, GroupChatInfo.GroupChatType.GC_TYPE_RCS, participants, customSubject.getBytes());
    }

    /**
     * Show video recorder error dialog
     */
    private void showVideoRecorderErrorDialog() {
        // Yes turns the custom recorder preference off, so later captures use the system camera;
        // No only dismisses.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                       DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Video Recorder error dialog")
                .title(mView.getActivity().getString(R.string.chat_dialog_title_video_error))
                .message(mView.getActivity().getString(R.string.chat_dialog_message_video_error))
                .addButton(mView.getActivity().getString(R.string.dialog_yes),
                           CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   DialogManager.dismissDialog(dialog);
                                   Preferences.setUseCustomVideoRecorder(mView.getActivity(),
                                                                         false);
                               }
                           })
                .addButton(mView.getActivity().getString(R.string.dialog_no),
                           CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                           new ICustomDialogAction() {
                               @Override
                               public void onSelection(DialogFragment dialog) {
                                   DialogManager.dismissDialog(dialog);
                               }
                           }).build();
        DialogManager.createDialog(params);
    }

    /**
     * Worker for handleFileTransfer that builds the resized variants and stores them in
     * mImageSizes. Unless cancelled, it then dismisses the progress dialog and adds the preview on
     * the main thread.
     */
    private class ProcessingImageThread extends Thread {

        /**
         * Set by the progress dialog's cancel button and checked once, after the resize has
         * finished.
         */
        private boolean mCancel;
        private String mDialogId;
        private File mFile;
        /**
         * Passed on to addFilePreview; the one caller here always passes false.
         */
        private boolean mIsSticker;
        private String mFilePath;

        public ProcessingImageThread(String dialogId, File file, String filePath, boolean isSticker) {
            mDialogId = dialogId;
            mFile = file;
            mFilePath = filePath;
            mCancel = false;
            mIsSticker = isSticker;
        }

        public void cancel() {
            mCancel = true;
        }

        @Override
        public void run() {

            // mView must still be set when the thread starts, as the activity is read here without
            // a check; the later UI step does check it.
            // The file transfer manager names the sizes by FileStoreKey (sourceId 0 small, 1 large,
            // 2 original, lastModified holding the byte size): the ImageSize order and fields.
            List<ImageResize> imageSizes = new ArrayList<>();
            for (FileStoreKey key : FileTransferManager.getInstance().getImageResize(mView.getActivity(), mFile, false)) {
                imageSizes.add(new ImageResize(ImageResize.ImageSize.values()[key.sourceId], key.lastModified, key.fileStorePath));
            }
            // Stored even when cancelled, so a later size check or IMAGE_FILE send sees the latest
            // sizes.
            mImageSizes = imageSizes;
            if (!mCancel) {

                // The dialog and the view are touched only on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        DialogManager.dismissDialog(mDialogId);

                        // The view may have been destroyed during the resize, so the preview is
                        // skipped then.
                        if (mView != null) {
                            mView.addFilePreview(mFilePath, mIsSticker);
                        }
                    }
                });
            }
        }
    }
}
