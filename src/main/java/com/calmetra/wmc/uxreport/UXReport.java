package com.calmetra.wmc.uxreport;

import android.content.Context;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportDefinitions.ReportID;
import com.dortatra.wcl.ReportDefinitions.ReportKey;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.List;

import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_ID;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_MEDIA_SOURCE;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_NUMBER_OF_CONTACTS_BLOCKED;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_NUMBER_OF_CONTACTS_THRESHOLD;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_NUMBER_OF_CONTACTS_TOTAL;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_NUMBER_OF_CONTACTS_UNBLOCKED;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_ORIGINAL;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_TARGET;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_TOTAL_NUMBER_OF_CONTACTS_BLOCKED;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_TOTAL_NUMBER_OF_CONTACTS_UNBLOCKED;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_UX_ACTION;
import static com.dortatra.wcl.ReportDefinitions.ReportKey.RKEY_UX_MEDIA_TYPE;

/**
 * UXReport - Send UXReports Events to the UX Analytics Service
 *
 */
public class UXReport {
    // {RID_UX_FILE_TRANSFER} Media source
    public static final String VALUE_HTTP_FT_PARENT_CLIENT_VIDEO = "client-video-recorder";
    public static final String VALUE_HTTP_FT_PARENT_CLIENT_VIDEO_CUSTOM = "client-custom-video-recorder";
    public static final String VALUE_HTTP_FT_PARENT_CLIENT_AUDIO = "client-audio-recorder";
    public static final String VALUE_HTTP_FT_PARENT_CLIENT_CAMERA = "client-camera";
    public static final String VALUE_HTTP_FT_PARENT_DEVICE_GALLERY = "device-gallery";
    public static final String VALUE_HTTP_FT_PARENT_CLIENT_GALLERY = "client-gallery";
    public static final String VALUE_HTTP_FT_PARENT_CLIENT_QUICK_SHARE_VIDEO = "client-quickshare-video";
    public static final String VALUE_HTTP_FT_PARENT_CLIENT_QUICK_SHARE_VIDEO_CUSTOM = "client-quickshare-custom-video";
    public static final String VALUE_HTTP_FT_PARENT_CLIENT_QUICK_SHARE_AUDIO = "client-quickshare-audio";
    public static final String VALUE_HTTP_FT_PARENT_CLIENT_QUICK_SHARE_IMAGE = "client-quickshare-image";

    // Client opened triggers
    public static final String VALUE_CLIENT_OPENED_NOTIFICATION = "notification";
    public static final String VALUE_CLIENT_OPENED_APP_ICON = "app-icon";
    public static final String VALUE_CLIENT_OPENED_BUBBLE = "bubble";
    public static final String VALUE_CLIENT_OPENED_OTHER_APP = "other-app";
    // Default SMS application change values
    private static final String VALUE_DEFAULT_SMS_APP_CHANGE_MPLUS = "mplus";
    private static final String VALUE_DEFAULT_SMS_APP_CHANGE_OTHER = "other";
    private static final String VALUE_DEFAULT_SMS_APP_CHANGE_OEM = "oem";
    private static final String VALUE_DEFAULT_SMS_APP_CHANGE_NOT_AVAILABLE = "not-available";

    // Contacts blocked
    public static final String VALUE_BLOCKED_CONTACTS_CHAT_SETTINGS = "contact-settings";
    public static final String VALUE_BLOCKED_CONTACTS_LONG_PRESS = "long-press";

    // Contacts unblocked
    public static final String VALUE_UNBLOCKED_CONTACTS_ONE = "unblock-one";
    public static final String VALUE_UNBLOCKED_CONTACTS_MULTIPLE = "unblock-multiple";
    public static final String VALUE_UNBLOCKED_CONTACTS_ALL = "unblock-all";
    public static final String VALUE_UNBLOCKED_CONTACTS_SEND_CHAT = "send-chat";
    public static final String VALUE_UNBLOCKED_CONTACTS_SEND_GROUP_CHAT = "send-group-chat";

    // Stickers download format status code
    public static final String VALUE_STICKERS_LIBRARY_DOWNLOAD_FORMAT_UNKNOWN = "unknown";

    // Stickers download HTTP status code
    public static final String VALUE_STICKERS_LIBRARY_DOWNLOAD_HTTP_CODE_UNKNOWN = "unknown";

    // Stickers download transport status code
    public static final String VALUE_STICKERS_LIBRARY_DOWNLOAD_TRANSPORT_FAILURE = "failure";
    public static final String VALUE_STICKERS_LIBRARY_DOWNLOAD_TRANSPORT_SUCCESS = "success";

    // Beta Recruitment
    public static final String VALUE_BETA_RECRUITMENT_NOTIFICATION = "notification";
    public static final String VALUE_BETA_RECRUITMENT_INVITE = "invite";
    public static final String VALUE_BETA_RECRUITMENT_ACCEPT = "accept";
    public static final String VALUE_BETA_RECRUITMENT_CONFIRM = "confirm";
    public static final String VALUE_BETA_RECRUITMENT_DISMISS = "dismiss";
    public static final String VALUE_BETA_RECRUITMENT_ERROR = "error";
    public static final String VALUE_BETA_RECRUITMENT_IN_THREAD = "in-thread";
    public static final String VALUE_BETA_RECRUITMENT_SETTINGS_MENU = "settings-menu";

    // Tell A Friend
    public static final String VALUE_TELL_A_FRIEND_SETTINGS_MENU = "settings-menu";
    public static final String VALUE_TELL_A_FRIEND_NOTIFICATION = "notification";
    public static final String VALUE_TELL_A_FRIEND_IN_THREAD = "in-thread";
    public static final String VALUE_TELL_A_FRIEND_ACCEPT = "accept";
    public static final String VALUE_TELL_A_FRIEND_DISMISS = "dismiss";
    public static final String VALUE_TELL_A_FRIEND_ERROR = "error";

    /**
     * Send the trigger that started the RCS Client.
     *
     * @param context Application context
     * @param trigger Trigger that started the RCS Client
     */
    public static synchronized void sendClientOpenedEvent(Context context, String trigger) {
        String[] pluginsReport;

        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_APP_OPEN);
        // A report is addressed only by its ReportID. Every method here is static synchronized on
        // the class, so one event's create, set, send and delete steps cannot interleave with
        // another call that uses the same ID.
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_APP_OPEN, ReportKey.RKEY_TRIGGER, trigger);
        // The returned array always holds two entries: index 0 is the supported list and index 1
        // the enabled list. Both are empty strings when plugins are switched off, so both keys are
        // still set, just with empty values.
        pluginsReport = getPluginsInfoReport(context);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_APP_OPEN, ReportKey.RKEY_PLUGINS_SUPPORTED, pluginsReport[0]);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_APP_OPEN, ReportKey.RKEY_PLUGINS_ENABLED, pluginsReport[1]);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_APP_OPEN);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_APP_OPEN);
    }

    /**
     * Get the strings that represent the plugin info report, based on the available plugins and which of them are enabled.
     *
     * @return Plugin info
     */
    private static String[] getPluginsInfoReport(Context context) {
        String pluginSupportedInfo = "";
        String pluginEnabledInfo = "";
        List<ExtensionInfo> pluginList;
        // Check if plugins are supported
        if (!context.getResources().getBoolean(R.bool.plugins_active)) {
            return new String[]{pluginSupportedInfo, pluginEnabledInfo};
        }
        // Get the list of plugins
        pluginList = ExtensionsManager.getInstance(WmcApplication.getContext()).getAllExtensionsInfo();
        // Every plugin is added to the supported list, and the enabled list is a subset of it in
        // the same order. For plugins a, b and c with only c enabled, the results are "a,b,c" and
        // "c". An empty extension list gives two empty strings.
        for (final ExtensionInfo extensionInfo : pluginList) {
            // Plugins supported
            if (pluginSupportedInfo.length() > 0) {
                pluginSupportedInfo += ",";
            }
            pluginSupportedInfo += Utils.normalizeString(extensionInfo.packageName);
            // Only for enabled plugins
            if (ExtensionsManager.getInstance(WmcApplication.getContext()).isExtensionEnabled(extensionInfo.mimetype)) {
                // The enabled list keeps its own separator check because it can be empty while the
                // supported list is not.
                if (pluginEnabledInfo.length() > 0) {
                    pluginEnabledInfo += ",";
                }
                pluginEnabledInfo += Utils.normalizeString(extensionInfo.packageName);
            }
        }
        return new String[]{pluginSupportedInfo, pluginEnabledInfo};
    }

    /**
     * Send the change in the application that is set as default SMS.
     *
     * @param oldApp Old default SMS application
     * @param newApp New default SMS application
     */
    public static synchronized void sendDefaultSmsAppChangeEvent(KitKatHelper.DefaultSMSApp oldApp, KitKatHelper.DefaultSMSApp newApp) {
        // Both strings start as "not-available". Any DefaultSMSApp value that no case below
        // matches is reported that way.
        String oldAppString = VALUE_DEFAULT_SMS_APP_CHANGE_NOT_AVAILABLE;
        String newAppString = VALUE_DEFAULT_SMS_APP_CHANGE_NOT_AVAILABLE;

        // A switch on an enum throws NullPointerException for null, so a null oldApp or newApp
        // fails here before any report is created.
        switch (oldApp) {
            case DEFAULT_OWN:
                // DEFAULT_OWN is reported as "mplus".
                oldAppString = VALUE_DEFAULT_SMS_APP_CHANGE_MPLUS;
                break;
            case DEFAULT_OEM:
                oldAppString = VALUE_DEFAULT_SMS_APP_CHANGE_OEM;
                break;
            case DEFAULT_OTHER:
                oldAppString = VALUE_DEFAULT_SMS_APP_CHANGE_OTHER;
                break;
        }

        switch (newApp) {
            case DEFAULT_OWN:
                newAppString = VALUE_DEFAULT_SMS_APP_CHANGE_MPLUS;
                break;
            case DEFAULT_OEM:
                newAppString = VALUE_DEFAULT_SMS_APP_CHANGE_OEM;
                break;
            case DEFAULT_OTHER:
                newAppString = VALUE_DEFAULT_SMS_APP_CHANGE_OTHER;
                break;
        }

        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_DEFAULT_SMS_APP_CHANGE);
        // The previous app goes under RKEY_ORIGINAL and the new one under RKEY_TARGET.
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_DEFAULT_SMS_APP_CHANGE, RKEY_ORIGINAL, oldAppString);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_DEFAULT_SMS_APP_CHANGE, RKEY_TARGET, newAppString);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_DEFAULT_SMS_APP_CHANGE);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_DEFAULT_SMS_APP_CHANGE);
    }

    /**
     * Send the media source of a file transfer.
     *
     * @param parentFtId Media source
     * @param messageID  Transfer ID
     */
    public static synchronized void sendMediaSourceEvent(String parentFtId, String messageID) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_FILE_TRANSFER);
        // parentFtId is sent as-is as the media source. The VALUE_HTTP_FT_PARENT_* strings above
        // are the source values defined in this class.
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_FILE_TRANSFER, RKEY_MEDIA_SOURCE, parentFtId);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_FILE_TRANSFER, RKEY_ID, messageID);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_FILE_TRANSFER);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_FILE_TRANSFER);
    }

    /**
     * Send event related to the new Message+ contacts notification and the contacts threshold reached.
     *
     * @param numberOfContacts Number of contacts
     * @param notificationType Contacts level reached
     */
    public static synchronized void sendNewMessagePlusContactsNotificationEvent(int numberOfContacts, Values.RcsContactsLevel notificationType) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_CONTACTS_NOTIFICATION);
        // Both numbers are sent as decimal text. The threshold is the level's value(), not its
        // enum name.
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_CONTACTS_NOTIFICATION, RKEY_NUMBER_OF_CONTACTS_TOTAL, String.valueOf(numberOfContacts));
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_CONTACTS_NOTIFICATION, RKEY_NUMBER_OF_CONTACTS_THRESHOLD, String.valueOf(notificationType.value()));
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_CONTACTS_NOTIFICATION);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_CONTACTS_NOTIFICATION);
    }

    /**
     * Send the contacts already blocked and the ones in this action.
     *
     * @param contactsBlocked       Number of contacts blocked
     * @param contactsAlreadyBlocked Number of contacts already blocked
     * @param contactsUnblocked     Number of contacts already unblocked
     * @param uxAction              User action
     */
    public static synchronized void sendBlockedContactsEvent(int contactsBlocked, int contactsAlreadyBlocked, int contactsUnblocked, String uxAction) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_BLOCK);
        // contactsBlocked is the count for this action. contactsAlreadyBlocked and
        // contactsUnblocked go under the TOTAL keys, which are the same keys the unblock event
        // fills.
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_BLOCK, RKEY_NUMBER_OF_CONTACTS_BLOCKED, String.valueOf(contactsBlocked));
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_BLOCK, RKEY_TOTAL_NUMBER_OF_CONTACTS_BLOCKED, String.valueOf(contactsAlreadyBlocked));
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_BLOCK, RKEY_TOTAL_NUMBER_OF_CONTACTS_UNBLOCKED, String.valueOf(contactsUnblocked));
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_BLOCK, RKEY_UX_ACTION, uxAction);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_BLOCK);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_BLOCK);
    }

    /**
     * Send the contacts already unblocked and the ones in this action.
     *
     * @param contactsUnblocked        Number of contacts unblocked
     * @param contactsAlreadyBlocked   Number of contacts already blocked
     * @param contactsAlreadyUnblocked Number of contacts already unblocked
     * @param uxAction                 User action
     */
    public static synchronized void sendUnblockedContactsEvent(int contactsUnblocked, int contactsAlreadyBlocked, int contactsAlreadyUnblocked, String uxAction) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_UNBLOCK);
        // Mirrors the block event: this action's count goes under
        // RKEY_NUMBER_OF_CONTACTS_UNBLOCKED and the running totals reuse the shared TOTAL keys.
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_UNBLOCK, RKEY_NUMBER_OF_CONTACTS_UNBLOCKED, String.valueOf(contactsUnblocked));
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_UNBLOCK, RKEY_TOTAL_NUMBER_OF_CONTACTS_BLOCKED, String.valueOf(contactsAlreadyBlocked));
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_UNBLOCK, RKEY_TOTAL_NUMBER_OF_CONTACTS_UNBLOCKED, String.valueOf(contactsAlreadyUnblocked));
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_UNBLOCK, RKEY_UX_ACTION, uxAction);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_UNBLOCK);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_UNBLOCK);
    }

    /**
     * Send the stickers library download information.
     *
     * @param stickersLibraryUrl        Stickers library URL
     * @param internalStickersLibraryId Stickers library name
     * @param stickersLibraryVersion    Stickers library version
     */
    public static synchronized void sendStickersDownloadEvent(String stickersLibraryUrl, String internalStickersLibraryId, String stickersLibraryVersion) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_STICKERS_DOWNLOAD);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DOWNLOAD, ReportKey.RKEY_STICKERS_LIBRARY_URL, stickersLibraryUrl);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DOWNLOAD, ReportKey.RKEY_STICKERS_LIBRARY_NAME, internalStickersLibraryId);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DOWNLOAD, ReportKey.RKEY_STICKERS_LIBRARY_VERSION, stickersLibraryVersion);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_STICKERS_DOWNLOAD);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_STICKERS_DOWNLOAD);
    }

    /**
     * Send the stickers library download error information.
     *
     * @param stickersLibraryUrl        Stickers library URL
     * @param internalStickersLibraryId Stickers library name
     * @param stickersLibraryVersion    Stickers library version.
     * @param formatStatusCode          Format status code
     * @param httpStatusCode            HTTP status code
     * @param transportStatusCode       Transport status code
     */
    public static synchronized void sendStickersDownloadErrorEvent(String stickersLibraryUrl, String internalStickersLibraryId, String stickersLibraryVersion, String formatStatusCode, String httpStatusCode,
                                                                   String transportStatusCode) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR, ReportKey.RKEY_STICKERS_LIBRARY_URL, stickersLibraryUrl);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR, ReportKey.RKEY_STICKERS_LIBRARY_NAME, internalStickersLibraryId);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR, ReportKey.RKEY_STICKERS_LIBRARY_VERSION, stickersLibraryVersion);
        // These three codes are already Strings. String.valueOf with a null String sends the text
        // "null", while the other keys receive the argument unchanged. Callers can pass the
        // VALUE_STICKERS_LIBRARY_DOWNLOAD_* constants when a code is not known.
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR, ReportKey.RKEY_FORMAT_STATUS_CODE, String.valueOf(formatStatusCode));
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR, ReportKey.RKEY_HTTP_STATUS_CODE, String.valueOf(httpStatusCode));
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR, ReportKey.RKEY_TRANSPORT_STATUS_CODE, String.valueOf(transportStatusCode));
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_STICKERS_DOWNLOAD_ERROR);
    }

    /**
     * Send the stickers library deleted information.
     *
     * @param stickersLibraryUrl        Stickers library URL
     * @param internalStickersLibraryId Stickers library name
     * @param stickersLibraryVersion    Stickers library version.
     */
    public static synchronized void sendStickersLibraryDeletedEvent(String stickersLibraryUrl, String internalStickersLibraryId, String stickersLibraryVersion) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_STICKERS_DELETE);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DELETE, ReportKey.RKEY_STICKERS_LIBRARY_URL, stickersLibraryUrl);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DELETE, ReportKey.RKEY_STICKERS_LIBRARY_NAME, internalStickersLibraryId);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_STICKERS_DELETE, ReportKey.RKEY_STICKERS_LIBRARY_VERSION, stickersLibraryVersion);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_STICKERS_DELETE);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_STICKERS_DELETE);
    }

    /**
     * Send the Tell A Friend prompt rendering information.
     *
     * @param contactsTotal     Number of contacts in the address book
     * @param contactsEligible  Number of contacts eligible for the Tell A Friend action
     * @param contactsRequested Number of contacts where the Tell A Friend action was requested
     * @param contactsSent      Number of contacts where the Tell A Friend action was performed
     * @param trigger           Prompt trigger
     * @param userAction        User action
     */
    public static synchronized void sendTellAFriendPromptEvent(String contactsTotal, String contactsEligible, String contactsRequested, String contactsSent, String trigger, String userAction) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_TELLAFRIEND_PROMPT);
        // The counts arrive as strings and are passed through unchanged, with no number formatting
        // applied here.
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_TELLAFRIEND_PROMPT, ReportKey.RKEY_UX_CONTACTS_TOTAL, contactsTotal);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_TELLAFRIEND_PROMPT, ReportKey.RKEY_UX_CONTACTS_ELIGIBLE, contactsEligible);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_TELLAFRIEND_PROMPT, ReportKey.RKEY_UX_CONTACTS_REQUESTED, contactsRequested);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_TELLAFRIEND_PROMPT, ReportKey.RKEY_UX_CONTACTS_SENT, contactsSent);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_TELLAFRIEND_PROMPT, ReportKey.RKEY_UX_TRIGGER, trigger);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_TELLAFRIEND_PROMPT, ReportKey.RKEY_UX_USER_ACTION, userAction);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_TELLAFRIEND_PROMPT);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_TELLAFRIEND_PROMPT);
    }

    /**
     * Send the result of a check of another rcs service that can be present on the device.
     *
     * @param result           result of the check
     * @param anotherServiceName name of the other rcs service
     */
    public static synchronized void sendLifecycleAnotherRcsServiceCheck(String result, String anotherServiceName) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK, ReportKey.RKEY_UX_RESULT, result);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK, ReportKey.RKEY_UX_NAME, anotherServiceName);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK);
    }

    /**
     * Send the user action on the check alert for another rcs service.
     *
     * @param userAction User action
     */
    public static synchronized void sendLifecycleAnotherRcsServiceCheckAction(String userAction) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK_ACTION);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK_ACTION, ReportKey.RKEY_UX_USER_ACTION, userAction);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK_ACTION);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_LIFECYCLE_ANOTHER_RCS_SERVICE_CHECK_ACTION);
    }

    /**
     * Send the off screen device and send action information
     * @param mediaOption the media option selected by the user
     */
    public static synchronized void sendOffScreenSendEvent(String mediaOption) {
        // Same create, set, send, delete sequence as the other events. Deleting after sending lets
        // the next call create this ID fresh.
        UXReportManager.getInstance().createReport(ReportID.RID_UX_OFF_SCREEN_SEND);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_OFF_SCREEN_SEND, RKEY_UX_MEDIA_TYPE, mediaOption);
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_OFF_SCREEN_SEND);
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_OFF_SCREEN_SEND);
    }

    /**
     * Set the off screen device advertising parameter
     * @param connected true if an smartwatch is connected or false if not
     */
    public static synchronized void setOffScreenDeviceParameter(boolean connected) {
        // add the off screen device parameter
        String value = connected ? "android-wear" : "none";
        // This sets a common payload entry instead of creating a report under a ReportID, so there
        // is no send or delete step. The value is "android-wear" when connected is true and "none"
        // otherwise.
        UXReportManager.getInstance().addCommonPayload("off-screen-device-connected", value);
    }

    /**
     * Send the invite prompt information.
     *
     * @param promptType Prompt type
     * @param trigger    Trigger
     * @param userAction User action
     */
    public static synchronized void sendBetaInvitePromptEvent(String promptType, String trigger, String userAction) {
        // Prepare report
        UXReportManager.getInstance().createReport(ReportID.RID_UX_BETA_INVITE_PROMPT);
        // promptType, trigger and userAction are sent as given. The VALUE_BETA_RECRUITMENT_*
        // strings are the values defined here for these keys.
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_BETA_INVITE_PROMPT, ReportKey.RKEY_UX_PROMPT_TYPE, promptType);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_BETA_INVITE_PROMPT, ReportKey.RKEY_UX_TRIGGER, trigger);
        UXReportManager.getInstance().setReportKeyAsString(ReportID.RID_UX_BETA_INVITE_PROMPT, ReportKey.RKEY_UX_USER_ACTION, userAction);
        // Send report
        UXReportManager.getInstance().sendReport(ReportID.RID_UX_BETA_INVITE_PROMPT);
        // Delete report from memory
        UXReportManager.getInstance().deleteReport(ReportID.RID_UX_BETA_INVITE_PROMPT);
    }
}
