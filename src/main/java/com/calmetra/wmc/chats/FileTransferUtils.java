package com.calmetra.wmc.chats;

import android.content.Context;
import android.util.TypedValue;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.controllers.PluginController;
import com.calmetra.wmc.plugin.PluginApi;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;

import java.util.Arrays;

/**
 * In this class its possible to access several methods related
 * with file transfer.
 */
public class FileTransferUtils {

    /**
     * Arrays.binarySearch only finds a state if this array stays sorted in the enum's declaration
     * order, so keep that order when adding states.
     */
    private static final FileTransferInfo.State mCancelledStates[] = {
            FileTransferInfo.State.FT_STATE_PENDING_RESUME, FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY,
            FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY, FileTransferInfo.State.FT_STATE_EXPIRED,
            FileTransferInfo.State.FT_STATE_FAILED
    };

    /**
     * Calculates the transferred progress, from {@code ftInfo}.
     * 
     * @param ftInfo The file transfer info.
     * @return A long corresponding to the percentual progress.
     */
    public static long calculateProgress(FileTransferInfo ftInfo) {
        // A zero file size returns 0 instead of dividing by zero. The result truncates, so 512 of
        // 2048 bytes gives 25 and 999 of 1000 gives 99, not 100.
        return (ftInfo.getFileSize() != 0) ? (int) (((double) ftInfo.getTransferredSize() / (double) ftInfo.getFileSize()) * 100) : 0;
    }

    /**
     * Verifies that enough free space exists on the selected storage
     * 
     * @param ftInfo The file transfer info.
     * @return True if the free space is larger than the file size, false otherwise.
     */
    public static boolean hasEnoughSpace(FileTransferInfo ftInfo) {
        // The check is strict, so free space exactly equal to the file size reports false.
        return StorageManager.getInstance().getFreeSpace() > ftInfo.getFileSize();
    }

    /**
     * Verify if the file transfer has been cancelled.
     * 
     * @param ftInfo The file transfer info.
     * @return True if file transfer has been cancelled, false otherwise.
     */
    public static boolean isCancelled(FileTransferInfo ftInfo) {
        // A state counts as cancelled only if it is in mCancelledStates, which includes pending
        // resume, expired and failed as well as both cancel directions.
        return Arrays.binarySearch(mCancelledStates, ftInfo.getState()) >= 0;
    }

    /**
     * Verify whether the auto accept for File Transfer is on or not
     *
     * @return True if auto accept is on, false otherwise.
     */
    public static boolean isAutoAcceptEnabled() {
        final boolean usingWifi = PlatformService.isUsingWifi(false);
        // Roaming is ignored while on Wi-Fi, so the regular preference applies then.
        final boolean roaming = !usingWifi && PlatformService.isNetworkRoaming();

        boolean autoAccept;
        if (roaming) {
            autoAccept = isRoamingAutoAcceptEnabled();
        } else {
            // Only a stored 1 means on. Both the default 0 and the 2 written by toggleAutoAccept
            // mean off.
            autoAccept = Preferences.getInt(WmcApplication.getContext(), "ft_auto_accept", 0) == 1;
        }

        return autoAccept;
    }

    /**
     * Toggles auto accept for file transfer.
     *
     * @param autoAccept Status of auto accept.
     * @return A boolean to specify if roaming auto accept has been changed.
     */
    public static boolean toggleAutoAccept(Context ctx, boolean autoAccept) {
        SettingsManager.getInstance().updateSetting(
                ctx.getString(R.string.setting_ft_accept_title), autoAccept ? 1 : 0);
        // Off is stored as 2, not 0, so the stored 0 default still reads as off.
        // isAutoAcceptEnabled treats only 1 as on.
        Preferences.putInt(ctx, "ft_auto_accept", autoAccept ? 1 : 2);

        boolean roamingChanged = false;
        final boolean wifi = PlatformService.isUsingWifi(false);
        final boolean roaming = !wifi && PlatformService.isNetworkRoaming();

        if (autoAccept) {

            // Turning it on enables roaming auto accept only while actually roaming. Otherwise the
            // roaming preference keeps its previous value.
            if (roaming) {
                SettingsManager.getInstance().updateSetting(
                        ctx.getString(R.string.setting_roaming_ft_accept_title), 1);
                Preferences.putBoolean(ctx, "roaming_auto_accept", true);

                roamingChanged = true;
            }

        } else {

            // Turning auto accept off always clears roaming auto accept, whether or not the device
            // is roaming now.
            if (isRoamingAutoAcceptEnabled()) {
                SettingsManager.getInstance().updateSetting(
                        ctx.getString(R.string.setting_roaming_ft_accept_title), 0);
                Preferences.putBoolean(ctx, "roaming_auto_accept", false);

                roamingChanged = true;
            }
        }

        // True only when the roaming setting and preference were written here.
        return roamingChanged;
    }

    /**
     * Verify whether the auto accept for File Transfer during roaming is on or not.
     *
     * @return True auto accept is on, false otherwise.
     */
    private static boolean isRoamingAutoAcceptEnabled() {
        return Preferences.getBoolean(WmcApplication.getContext(), "roaming_auto_accept", false);
    }

    /**
     * Gets the notification message based on file transfer type.
     *
     * @param context The application context.
     * @param ftInfo The file transfer info.
     * @return The message.
     */
    public static String getNotificationMessageFromFile(Context context, FileTransferInfo ftInfo) {
        return getNotificationMessageFromFile(context, ftInfo, true);
    }

    /**
     * Gets the notification message based on file transfer type.
     *
     * @param context The application context.
     * @param ftInfo The file transfer info.
     * @param unread Flag indicating if message is unread or not.
     * @return The message.
     */
    public static String getNotificationMessageFromFile(Context context, FileTransferInfo ftInfo, boolean unread) {
        String message;
        // The unread flag only selects between the two string sets. The type checks are the same
        // in both branches.
        if (unread) {
            // Plugin transfers are checked first, so a plugin file also matching an image or video
            // type still gets the plugin label. Stickers are matched by file type and the rest by
            // file name.
            if (PluginController.isPluginFileTransfer(context, ftInfo)) {
                String mimeType = ftInfo.getFileType().toString();
                ExtensionInfo info = PluginApi.getExtensionInfo(mimeType);
                if (info == null) {
                    message = context.getString(R.string.notification_unread_new_plugin);
                } else {
                    // The extension's own label is used as is. The generic plugin string is used
                    // only when no extension info exists for the mime type.
                    message = info.label;
                }
            } else if (MimeTypeUtils.isStickerType(ftInfo.getFileType())) {
                message = context.getString(R.string.notification_unread_new_sticker);
            } else if (MimeTypeUtils.isImageMediaType(ftInfo.getFileName())) {
                message = context.getString(R.string.notification_unread_new_image);
            } else if (MimeTypeUtils.isVideoMediaType(ftInfo.getFileName())) {
                message = context.getString(R.string.notification_unread_new_video);
            } else if (MimeTypeUtils.isAudioMediaType(ftInfo.getFileName())) {
                message = context.getString(R.string.notification_unread_new_audio);
            } else if (MimeTypeUtils.isMmsType(ftInfo.getFileName())) {
                message = context.getString(R.string.notification_unread_new_mms);
            } else if (MimeTypeUtils.isVCardType(ftInfo.getFileName())) {
                message = context.getString(R.string.notification_unread_new_vcard);
            } else {
                // Anything not matched above gets the generic file message.
                message = context.getString(R.string.notification_unread_new_file);
            }
        } else {
            if (PluginController.isPluginFileTransfer(context, ftInfo)) {
                String mimeType = ftInfo.getFileType().toString();
                ExtensionInfo info = PluginApi.getExtensionInfo(mimeType);
                if (info == null) {
                    message = context.getString(R.string.notification_new_plugin);
                } else {
                    message = info.label;
                }
            } else if (MimeTypeUtils.isStickerType(ftInfo.getFileType())) {
                message = context.getString(R.string.notification_new_sticker);
            } else if (MimeTypeUtils.isImageMediaType(ftInfo.getFileName())) {
                message = context.getString(R.string.notification_new_image);
            } else if (MimeTypeUtils.isVideoMediaType(ftInfo.getFileName())) {
                message = context.getString(R.string.notification_new_video);
            } else if (MimeTypeUtils.isAudioMediaType(ftInfo.getFileName())) {
                message = context.getString(R.string.notification_new_audio);
            } else if (MimeTypeUtils.isMmsType(ftInfo.getFileName())) {
                message = context.getString(R.string.notification_new_mms);
            } else if (MimeTypeUtils.isVCardType(ftInfo.getFileName())) {
                message = context.getString(R.string.notification_new_vcard);
            } else {
                message = context.getString(R.string.notification_new_file);
            }
        }

        return message;
    }

    /**
     * Gets the notification resource based on file transfer type.
     *
     * @param context The application context.
     * @param ftInfo The file transfer info.
     * @return The notification resource.
     */
    public static int getNotificationResourceFromFile(Context context, FileTransferInfo ftInfo) {
        TypedValue tv = new TypedValue();
        if (MimeTypeUtils.isStickerType(ftInfo.getFileType())) {
            // Unlike the message lookup, plugin transfers are not checked here and fall through
            // the same type checks.
            context.getTheme().resolveAttribute(R.attr.imageChatListSticker, tv, true);
        } else if (MimeTypeUtils.isImageMediaType(ftInfo.getFileName())) {
            context.getTheme().resolveAttribute(R.attr.imageChatListPicture, tv, true);
        } else if (MimeTypeUtils.isVideoMediaType(ftInfo.getFileName())) {
            context.getTheme().resolveAttribute(R.attr.imageChatListVideo, tv, true);
        } else if (MimeTypeUtils.isAudioMediaType(ftInfo.getFileName())) {
            context.getTheme().resolveAttribute(R.attr.imageChatListAudio, tv, true);
        } else if (MimeTypeUtils.isMmsType(ftInfo.getFileName())) {
            // MMS uses the same icon attribute as the generic file fallback.
            context.getTheme().resolveAttribute(R.attr.imageChatListFile, tv, true);
        } else if (MimeTypeUtils.isVCardType(ftInfo.getFileName())) {
            context.getTheme().resolveAttribute(R.attr.imageChatListVCard, tv, true);
        } else {
            context.getTheme().resolveAttribute(R.attr.imageChatListFile, tv, true);
        }

        // If the attribute does not resolve in the theme, resourceId stays at the TypedValue
        // default of 0.
        return tv.resourceId;
    }

    /*
     * The progress and state checks of a file transfer are written in FileTransferUtils2; the
     * chatbot cards call them here.
     */
    public static int calculateFtProgress(FileTransferInfo ftInfo) {
        return FileTransferUtils2.calculateFtProgress(ftInfo);
    }

    public static int calculateFtProgress(long transferred, long size, Long progressStep, Long progressTotalStep) {
        return FileTransferUtils2.calculateFtProgress(transferred, size, progressStep, progressTotalStep);
    }

    public static boolean isTransferred(FileTransferInfo ftInfo) {
        return FileTransferUtils2.isTransferred(ftInfo);
    }

    public static boolean isDisplayReady(FileTransferInfo ftInfo) {
        return FileTransferUtils2.isDisplayReady(ftInfo);
    }
}
