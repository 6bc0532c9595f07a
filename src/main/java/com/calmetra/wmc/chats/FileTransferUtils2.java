/*
 * Static helpers for file transfers, all working on a FileTransferInfo or a file and keeping no
 * per-call state. They sort a transfer by state (cancelled, failed, transferred, ready for
 * display), turn byte and step counters into whole percentages, and pick notification text, a
 * status string or a theme icon from the transfer's plugin or media type. They also decide
 * auto-accept from the network and preferences, and convert a media file into an MMS file in
 * temporary storage. The shorter overloads fill in a default and hand off to the fuller form.
 */
package com.calmetra.wmc.chats;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.api.settings.AppSettingsDefinitions;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.database.adapters.PluginDataDatabaseAdapter;
import com.calmetra.wmc.database.entities.ExtensionEntity;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.File;
import java.util.Arrays;

import wit.com.google.android.mms.pdu.SendReq;

/**
 * Class that contains file transfer related methods.
 */
public class FileTransferUtils2 {

    /**
     * Arrays.binarySearch in isCancelled needs this array sorted by the enum's natural
     * (declaration) order, so any state added here must go where that order puts it. Unlike
     * isFileTransferFailed, this set also counts a transfer pending resume as cancelled.
     */
    private static final FileTransferInfo.State[] cancelledStates = new FileTransferInfo.State[]{
            FileTransferInfo.State.FT_STATE_PENDING_RESUME,
            FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY,
            FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY,
            FileTransferInfo.State.FT_STATE_EXPIRED,
            FileTransferInfo.State.FT_STATE_FAILED
    };

    /**
     * Public and non-final, so any caller can change the preview view size for every later reader.
     */
    public static FileStorePath.View previewSize = FileStorePath.View.RESIZED_EXTRA_SMALL;

    /**
     * Whole percentage of bytes sent, cut down rather than rounded: 512 of 2048 bytes gives 25,
     * and 999 of 1000 gives 99. A zero file size gives 0 instead of dividing by zero.
     */
    public static long calculateProgress(final FileTransferInfo ftInfo) {
        return (ftInfo.getFileSize() == 0 ? 0 : ((int) (((double) ftInfo.getTransferredSize() / (double) ftInfo.getFileSize()) * 100)));
    }

    /**
     * Method that indicates if there is enough space to allocate the file
     *
     * @param file file to be saved
     * @return True if there is enough space to allocate / create the file, false otherwise
     */
    public static boolean hasEnoughSpace(final FileTransferInfo file) {
        // Strictly greater, so free space equal to the file size counts as not enough.
        return StorageManager.getInstance().getFreeSpace() > file.getFileSize();
    }

    public static boolean isCancelled(final FileTransferInfo ftInfo) {
        // A non-negative index means the state is in cancelledStates. This reading only holds
        // while that array stays sorted.
        return Arrays.binarySearch(cancelledStates, ftInfo.getState()) >= 0;
    }

    /**
     * Method that indicates if the auto accept is enabled.
     *
     * @return True if the auto accept is enabled, false otherwise
     */
    public static boolean isAutoAcceptEnabled() {
        boolean roamingAndAutoAccept;
        boolean enableAutoAccept = false;
        boolean isUsingWifi = AppUtils.isUsingWifi();
        // Roaming only counts when not on Wi-Fi, so a roaming device on Wi-Fi follows the general
        // setting.
        if (!isUsingWifi && AppUtils.isNetworkRoaming()) {
            roamingAndAutoAccept = true;
        } else {
            roamingAndAutoAccept = false;
        }
        if (roamingAndAutoAccept) {
            // While roaming, the roaming preference alone decides and the general auto-accept
            // setting is ignored.
            enableAutoAccept = isRoamingAutoAccept();
        } else if (PreferencesHelper.getFtAutoAcceptCfg() == AppSettingsDefinitions.FTAutoAccept.FT_AUTO_ACCEPT_YES) {
            enableAutoAccept = true;
        }
        return enableAutoAccept;
    }

    /**
     * Checks if the autoAccept is enabled while roaming.
     *
     * @return True if the autoAccept while roaming is enabled, false otherwise
     */
    private static boolean isRoamingAutoAccept() {
        return PreferencesHelper.getRoamingAutoAcceptCfg(false);
    }

    /**
     * Returns the notification message for the given FileTransferInfo.
     *
     * @param context Context
     * @param ftInfo  File transfer info
     * @return Notification message
     */
    public static String getNotificationMessageFromFile(final Context context, final FileTransferInfo ftInfo) {
        // Defaults to the incoming ("unread") wording.
        return getNotificationMessageFromFile(context, ftInfo, true);
    }

    /**
     * Returns the notification message for the given FileTransferInfo.
     *
     * @param context    Context
     * @param ftInfo     File transfer info
     * @param isIncoming True if the file transfer is incoming, false otherwise
     * @return Notification message
     */
    public static String getNotificationMessageFromFile(final Context context, final FileTransferInfo ftInfo, boolean isIncoming) {
        // Starting from an empty string lets the TextUtils.isEmpty fallbacks below run when no
        // earlier source set a label. isEmpty also treats a null store title or name as missing.
        String notificationMessage = "";
        if (isIncoming) {
            // Checks run in a fixed order and the first match wins. A plugin transfer is tested
            // before any media type, and a sticker before an image, so a sticker that is also an
            // image type gets the sticker text.
            if (PluginFileTransferHelper.isPluginFileTransfer(context, ftInfo)) {
                final String fileType = ftInfo.getFileType().toString();
                final ExtensionInfo mExtension = PluginApi.getExtensionInfo(fileType);
                // With no extension info, the label falls back in turn to the Dropbox string, the
                // plugin's store title, the stored extension name, and last the generic new-plugin
                // text.
                if (mExtension == null) {
                    //Verify if a plugin is installed, if it is show the plugin label, otherwise show a message indicating a new plugin is available
                    final PluginDetails plugin = PluginsInfoManager.getInstance().getPluginByMimeType(ftInfo.getFileType().toString());
                    if (MediaTypeUtils.isDropboxType(ftInfo.getFileType())) {
                        notificationMessage = context.getResources().getString(R.string.view_dropbox_file);
                    } else if (plugin != null) {
                        notificationMessage = plugin.getStoreTitle();
                    }
                    if (TextUtils.isEmpty(notificationMessage)) {
                        final ExtensionEntity extensionEntity = PluginDataDatabaseAdapter.getInstance().read(fileType);
                        if (extensionEntity != null) {
                            notificationMessage = extensionEntity.getName();
                        }
                    }
                    if (TextUtils.isEmpty(notificationMessage)) {
                        notificationMessage = context.getString(R.string.notification_unread_new_plugin);
                    }
                } else {
                    notificationMessage = mExtension.label;
                }
            } else if (MediaTypeUtils.isStickerType(ftInfo.getFileType())) {
                notificationMessage = context.getString(R.string.notification_unread_new_sticker);
            } else if (MediaTypeUtils.isImageMediaType(ftInfo.getFileName(), ftInfo.getFileType())) {
                notificationMessage = context.getString(R.string.notification_unread_new_image);
            } else if (MediaTypeUtils.isVideoMediaType(ftInfo.getFilePath().getPath(), ftInfo.getFileType())) {
                notificationMessage = context.getString(R.string.notification_unread_new_video);
            } else if (MediaTypeUtils.isAudioMediaType(ftInfo.getFilePath().getPath(), ftInfo.getFileType())) {
                notificationMessage = context.getString(R.string.notification_unread_new_audio);
            } else if (MediaTypeUtils.isMmsType(ftInfo.getFileName())) {
                notificationMessage = context.getString(R.string.notification_unread_new_mms);
            } else if (MediaTypeUtils.isVCardType(ftInfo.getFileName())) {
                notificationMessage = context.getString(R.string.notification_unread_new_vcard);
            } else {
                notificationMessage = context.getString(R.string.notification_unread_new_file);
            }
        } else {
            // Outgoing plugin transfers use the same fallback chain as incoming ones, except that
            // there is no Dropbox case.
            if (PluginFileTransferHelper.isPluginFileTransfer(context, ftInfo)) {
                final String fileType = ftInfo.getFileType().toString();
                final ExtensionInfo mExtension = PluginApi.getExtensionInfo(fileType);
                if (mExtension == null) {
                    final PluginDetails plugin = PluginsInfoManager.getInstance().getPluginByMimeType(ftInfo.getFileType().toString());
                    if (plugin != null) {
                        notificationMessage = plugin.getStoreTitle();
                    }
                    if (TextUtils.isEmpty(notificationMessage)) {
                        final ExtensionEntity extensionEntity = PluginDataDatabaseAdapter.getInstance().read(fileType);
                        if (extensionEntity != null) {
                            notificationMessage = extensionEntity.getName();
                        }
                    }
                    if (TextUtils.isEmpty(notificationMessage)) {
                        notificationMessage = context.getString(R.string.notification_new_plugin);
                    }
                } else {
                    notificationMessage = mExtension.label;
                }
            } else if (MediaTypeUtils.isStickerType(ftInfo.getFileType())) {
                notificationMessage = context.getString(R.string.notification_new_sticker);
            } else if (MediaTypeUtils.isImageMediaType(ftInfo.getFileName(), ftInfo.getFileType())) {
                notificationMessage = context.getString(R.string.notification_new_image);
            } else if (MediaTypeUtils.isVideoMediaType(ftInfo.getFilePath().getPath(), ftInfo.getFileType())) {
                notificationMessage = context.getString(R.string.notification_new_video);
            } else if (MediaTypeUtils.isAudioMediaType(ftInfo.getFilePath().getPath(), ftInfo.getFileType())) {
                notificationMessage = context.getString(R.string.notification_new_audio);
            } else if (MediaTypeUtils.isMmsType(ftInfo.getFileName())) {
                notificationMessage = context.getString(R.string.notification_new_mms);
            } else if (MediaTypeUtils.isVCardType(ftInfo.getFileName())) {
                notificationMessage = context.getString(R.string.notification_new_vcard);
            } else {
                notificationMessage = context.getString(R.string.notification_new_file);
            }
        }

        return notificationMessage;
    }

    public static int getNotificationResourceFromFile(final Context context, FileTransferInfo ftInfo) {
        // resolveAttribute fills this TypedValue from the current theme. If the attribute does not
        // resolve, resourceId keeps its default of 0 and 0 is returned.
        TypedValue resource = new TypedValue();
        // Same order as the notification text, but with no plugin case. MMS and any unmatched type
        // share the generic file icon.
        if (MediaTypeUtils.isStickerType(ftInfo.getFileType())) {
            context.getTheme().resolveAttribute(R.attr.imageChatListSticker, resource, true);
        } else if (MediaTypeUtils.isImageMediaType(ftInfo.getFileName(), ftInfo.getFileType())) {
            context.getTheme().resolveAttribute(R.attr.imageChatListPicture, resource, true);
        } else if (MediaTypeUtils.isVideoMediaType(ftInfo.getFilePath().getPath(), ftInfo.getFileType())) {
            context.getTheme().resolveAttribute(R.attr.imageChatListVideo, resource, true);
        } else if (MediaTypeUtils.isAudioMediaType(ftInfo.getFilePath().getPath(), ftInfo.getFileType())) {
            context.getTheme().resolveAttribute(R.attr.imageChatListAudio, resource, true);
        } else if (MediaTypeUtils.isMmsType(ftInfo.getFileName())) {
            context.getTheme().resolveAttribute(R.attr.imageChatListFile, resource, true);
        } else if (MediaTypeUtils.isVCardType(ftInfo.getFileName())) {
            context.getTheme().resolveAttribute(R.attr.imageChatListVCard, resource, true);
        } else {
            context.getTheme().resolveAttribute(R.attr.imageChatListFile, resource, true);
        }
        return resource.resourceId;
    }

    /**
     * Returns the file size.
     *
     * @param ftInfo File transfer info
     * @return The file size
     */
    public static long getFileSize(final FileTransferInfo ftInfo) {
        // A recorded size of 0 is replaced by the length of the stored file when it exists on
        // disk. Otherwise the recorded size is returned, even if it is 0.
        if (ftInfo.getFileSize() == 0 && FileStore.exists(ftInfo.getFilePath())) {
            return new File(FileStore.fullpath(ftInfo.getFilePath())).length();
        } else {
            return ftInfo.getFileSize();
        }
    }

    /**
     * Indicates if the file transfer is in a state where the we show the failed icon
     *
     * @param ftInfo FileTransferInfo
     * @return true if the file transfer has failed, false otherwise
     */
    public static boolean isFileTransferFailed(final FileTransferInfo ftInfo) {
        // A transfer pending resume is not shown as failed here, even though isCancelled counts
        // it.
        switch (ftInfo.getState()) {
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
            case FT_STATE_FAILED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Calculates the progress of the received FileTransferInfo.
     *
     * @param ftInfo FileTransferInfo
     * @return The progress of the file transfer
     */
    public static int calculateFtProgress(final FileTransferInfo ftInfo) {
        final int currentProgress;
        // A non-HTTP transfer that is still connecting always shows 0, whatever its counters hold.
        // An HTTP transfer that is connecting is worked out from its counters.
        if (ftInfo.getState() == FileTransferInfo.State.FT_STATE_CONNECTING
                && ftInfo.getTech() != FileTransferInfo.Tech.FT_TECH_HTTP) {
            currentProgress = 0;
        } else {
            currentProgress = calculateFtProgress(ftInfo.getTransferredSize(), ftInfo.getFileSize(),
                    ftInfo.getProgressFinishedSteps(), ftInfo.getProgressTotalSteps());
        }
        return currentProgress;
    }

    /**
     * Calculates the percentage of completion for a given File Transfer.
     *
     * @param ftTransferredSize   The current size of the transferred file
     * @param ftTotalSize         The total size of the file
     * @param ftProgressStep      The current step of the file transfer process
     * @param ftProgressTotalStep The total of steps to complete the file transfer process
     * @return The percentage of completion of the file transfer process
     */
    public static int calculateFtProgress(final long ftTransferredSize, final long ftTotalSize, final long ftProgressStep, final long ftProgressTotalStep) {
        double currentProgress = 0;

        Logger.debug("FileTransferUtils", "transferred = " + ftTransferredSize + " | total = " + ftTotalSize + " | finishedSteps = " +
                ftProgressStep + " | totalSteps = " + ftProgressTotalStep);

        // This case must come before the next one, which would otherwise turn a zero size with no
        // finished steps into 100.
        if (ftTotalSize == 0 && ftProgressStep == 0) {
            currentProgress = 0;
            Logger.debug("FileTransferUtils", "calculateFtProgress | currentProgress = " + currentProgress);
        } else if (ftProgressStep == ftProgressTotalStep || ftProgressTotalStep == 0 || ftTotalSize == 0) {
            currentProgress = 100;
            Logger.debug("FileTransferUtils", "calculateFtProgress | currentProgress = " + currentProgress);
        } else {
            long finishedSteps = ftProgressStep;

            // A fully transferred step is added through the step percentage, so it is not counted as finished too
            if (ftTransferredSize == ftTotalSize) {
                finishedSteps--;
            }

            // Compute current step progress as a percentage
            final double stepPercentage = 100L * ftTransferredSize / ftTotalSize;
            // Each step is worth an equal share of 100. Example: step 1 of 3 with 50 of 200 bytes
            // gives 33.3 * 1 + 25 / 3 = 41.6, which the int cast turns into 41.
            currentProgress = (100.0 / ftProgressTotalStep) * finishedSteps + (stepPercentage / ftProgressTotalStep);
            Logger.debug("FileTransferUtils", "calculateFtProgress | stepProgress = " + stepPercentage + " currentProgress = " + currentProgress);
        }

        return ((int) currentProgress);
    }

    public static boolean hasCallComposerSpecialFlag(final FileTransferInfo info) {
        // True when the bit with value 4 is set in the special flags, whatever the other bits
        // hold.
        return (info.getSpecialFlags() & 0x00000004) == 0x00000004;
    }

    public static String buildMmsFile(final Context context, final File mediaFile) {
        // A null media type makes the fuller form work it out from the file extension.
        return buildMmsFile(context, mediaFile, null);
    }

    public static String buildMmsFile(final Context context, final File mediaFile, MediaType mediaType) {
        String convertedFilePath = null;
        // The extension is the text after the last dot, in lower case. A name with no dot is
        // looked up as a whole, because lastIndexOf gives -1 and the substring starts at 0.
        String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                mediaFile.getName().substring(mediaFile.getName().lastIndexOf(".") + 1).toLowerCase());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        if (mediaType == null) {
            mediaType = new MediaType();
            // Splits the MIME type at its slash: "image/jpeg" becomes major "image" and minor
            // "jpeg". A media type passed in by the caller is used as given.
            int delimiterIndex = contentType.indexOf("/");
            mediaType.setMajortype(contentType.substring(0, delimiterIndex));
            mediaType.setMinortype(contentType.substring(delimiterIndex + 1));
        }

        SendReq sendReq = com.dortatra.wcl.sdk.mms.util.Utils.generateRequest(context, mediaFile.getPath(), mediaType, mediaFile.getPath());

        String filename = mediaFile.getName();
        boolean exists = true;
        int appendix = 0;
        // With no dot, the whole name is kept as the base, so "photo" becomes "photo.mms".
        int extensionDotIndex = filename.lastIndexOf('.');
        if (extensionDotIndex == -1) {
            extensionDotIndex = filename.length();
        }
        // Tries "photo.mms", then "photo_1.mms", "photo_2.mms" and so on in the temporary files
        // folder until a name is free. The loop only checks for an existing file and does not
        // create one.
        while (exists) {
            String newFileName;
            if (appendix == 0) {
                newFileName = filename.substring(0, extensionDotIndex) + ".mms";
            } else {
                newFileName = filename.substring(0, extensionDotIndex) + "_" + appendix + ".mms";
            }
            final String newFilePath = StorageManager.getInstance().getTemporaryFilesPath() + newFileName;
            final File newFile = new File(newFilePath);
            exists = newFile.exists();
            if (!exists) {
                convertedFilePath = newFilePath;
            }
            appendix = appendix + 1;
        }
        // Returns null when writing the PDU to the chosen path fails, so callers must check for
        // null.
        if (!MmsConverter.pduToFile(context, sendReq, convertedFilePath)) {
            convertedFilePath = null;
        }
        return convertedFilePath;
    }

    public static String getNotificationMessage(final Context context, final FileTransferInfo ftInfo) {
        // An index into the notification_ft string array. It stays 0 for pre-processing, idle, and
        // any unlisted state whose disposition is not delivered or displayed. Index 7 is never
        // chosen here, and the array needs at least 9 entries for index 8.
        int stateString = 0;

        switch (ftInfo.getState()) {
            case FT_STATE_PRE_PROCESSING:
            case FT_STATE_IDLE:
                break;
            case FT_STATE_PENDING_ACCEPT:
            case FT_STATE_PENDING_RESUME:
                stateString = 1;
                break;
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFER_QUEUE:
                stateString = 2;
                break;
            case FT_STATE_TRANSFERRING:
            case FT_STATE_SENDING:
                stateString = 3;
                break;
            case FT_STATE_POST_PROCESSING:
            case FT_STATE_TRANSFERRED:
                stateString = 4;
                break;
            case FT_STATE_CANCELLED_REMOTELY:
                stateString = 5;
                break;
            case FT_STATE_CANCELLED_LOCALLY:
                stateString = 6;
                break;
            case FT_STATE_EXPIRED:
            case FT_STATE_FAILED:
                stateString = 8;
                break;
            default:
                // For states not listed above, a delivered or displayed disposition shows the same
                // text as a transferred file.
                switch (ftInfo.getDispositionState()) {
                    case DISPOSITION_STATE_DELIVERED:
                    case DISPOSITION_STATE_DISPLAYED:
                        stateString = 4;
                        break;
                }
                break;
        }

        return context.getResources().getStringArray(R.array.notification_ft)[stateString];
    }

    /**
     * Verifies if the received file transfer is transferred or it's in treatment
     *
     * @param ftInfo file transfer info
     * @return true if the file transfer is processed, false otherwise
     */
    public static boolean isTransferred(final FileTransferInfo ftInfo) {
        // Post-processing already counts as transferred here, unlike in isDisplayReady.
        return ftInfo.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED ||
                ftInfo.getState() == FileTransferInfo.State.FT_STATE_POST_PROCESSING;
    }

    /**
     * Verifies if the received file transfer is ready for display
     *
     * @param ftInfo file transfer info
     * @return true if the file transfer is transferred or sending, false otherwise
     */
    public static boolean isDisplayReady(final FileTransferInfo ftInfo) {
        // Sending counts as ready for display, but post-processing does not.
        return ftInfo.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                || ftInfo.getState() == FileTransferInfo.State.FT_STATE_SENDING;
    }
}
