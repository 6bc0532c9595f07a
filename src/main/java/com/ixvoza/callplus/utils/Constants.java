/*
 * Shared constants for the app: string keys matched by their exact text, integer request codes
 * that results are matched against, and small integer values for settings and positions. SP_NAME
 * is the only member that is not final. Every other member is a compile-time constant, so it is
 * copied into callers when they compile, and a changed value reaches them only after they are
 * rebuilt.
 */
package com.ixvoza.callplus.utils;

public class Constants {

    public static final String PERMISSIONS_REQUEST_RESULT = "PERMISSIONS_REQUEST_RESULT";
    /**
     * Not final and starts as null, so it stays null until some code assigns it, and any reader
     * that runs earlier sees null.
     */
    public static String SP_NAME = null;

    public static final String CALL_TRIGGER = "call_trigger";
    public static final String VIEW_OPEN_TRIGGER = "view_open_trigger";

    public static final int ACCESS_NOTIFICATION_CODE = 22;

    public static final int REQUEST_EMPTY_VIEWS_PERMISSIONS = 77;

    /**
     * Decimal request codes share one number space with the hex ones below, e.g. 0x53 would equal
     * 83, which this constant already uses, so check a new code in both forms.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 83;
    public static final int REQUEST_READ_CONTACTS_PERMISSION = 78;
    /**
     * Lookups use the string text, not the constant name, so a constant can be renamed but its
     * string must stay identical for every reader and writer.
     */
    public static final String DEBUG_LOGS = "pref_debugging_logs";
    public static final String ZALVONO_GROUPCALL = "pref_groupcall_zalvono";
    public static final String ZALVONO_GROUPCALL_ENHANCED = "pref_groupcall_zalvono_enhanced";

    public static final String OVERLAY_ICON_POSITION_NAME = "overlay-icon";
    public static final String CALL_COMPOSER_OVERLAY_POSITION_NAME = "composer-overlay";
    public static final String MSISDN = "MSISDN";
    public static final String EXTRA_OPEN_SERVICE_OPTION_SETTINGS = "OPEN_SERVICE_OPTION_SETTINGS";
    public static final String OPEN_FROM_SETTINGS = "open_from_settings";

    /**
     * Slash-separated paths rather than flat keys; the full text must match wherever these
     * settings are read.
     */
    public static final String CONFIG_VIDEOSHARE_ENABLED =
            "settings/features/videoShareEnabled";
    public static final String CONFIG_VIDEOSHARE_OVER_3G_ENABLED =
            "settings/features/videoShareOver3gEnabled";

    public static final String CONFIG_CUSTOM_VIDEO_RECORDING_ENABLED =
            "settings/features/customVideoRecordingEnabled";

    /**
     * Enabled and disabled are 1 and 0, but the over-3G setting adds a third state, 2, so code
     * reading it cannot treat it as an on/off flag.
     */
    public static final int VIDEOSHARE_ENABLED = 1;
    public static final int VIDEOSHARE_DISABLED = 0;
    public static final int VIDEOSHARE_OVER_3G_ENABLED_DEFAULT = 1;
    public static final int VIDEOSHARE_OVER_3G_DISABLED_DEFAULT = 0;
    public static final int VIDEOSHARE_OVER_3G_DISABLED_SETTINGS_HIDDEN = 2;

    /**
     * Same 0 and 1 values as the video share constants but a separate set; compare each setting
     * only with its own constants.
     */
    public static final int INCALLSHARE_OVER_3G_DISABLED = 0;
    public static final int INCALLSHARE_OVER_3G_ENABLED = 1;

    public static final String SETTINGS_CALL_LOG_FILTER_TYPE = "settings_call_log_filter_type";

    /**
     * Value 0 also equals TOP, TOP_HEADER_GONE and both display option FIRST values, so int values
     * are not unique across groups.
     */
    public static final int SHOW_ALL = 0;

    public static final String SETTINGS_TOOLTIP_CALLOG_DETAILS = "SETTINGS_TOOLTIP_CALLOG_DETAILS";
    public static final String SETTINGS_TOOLTIP_INCALL_VIDEOSHARE = "SETTINGS_TOOLTIP_INCALL_VIDEOSHARE";
    public static final String SETTINGS_TOOLTIP_OVERLAY_ICON_FIRSTIME = "SETTINGS_TOOLTIP_OVERLAY_ICON_FIRSTIME";
    public static final String SETTINGS_CALL_NOTIFICATION_ENABLED = "SETTINGS_CALL_NOTIFICATION_ENABLED";
    public static final String SETTINGS_CALL_NOTIFICATION_VIBRATE = "SETTINGS_CALL_NOTIFICATION_VIBRATE";
    public static final String SETTINGS_CALL_SENT_VIA = "SETTINGS_CALL_SENT_VIA";
    public static final String SETTINGS_CALL_ADD_A_REASON = "SETTINGS_CALL_ADD_A_REASON";
    public static final String SETTINGS_CALL_OVERLAY_POSITION = "SETTINGS_CALL_OVERLAY_POSITION";
    public static final String SETTINGS_CALL_VIDEOCALL_DATA = "SETTINGS_CALL_VIDEOCALL_DATA";
    public static final String COUNTER_BADGE_ICON = "COUNTER_BADGE_ICON";
    public static final String SETTINGS_TUTORIAL_MAIN = "SETTINGS_TUTORIAL_MAIN";
    public static final String SETTINGS_TUTORIAL_CALL_COMPOSER = "SETTINGS_TUTORIAL_CALL_COMPOSER";
    public static final String SETTINGS_TUTORIAL_INCALL = "SETTINGS_TUTORIAL_INCALL";
    public static final String SETTINGS_DISPLAY_OPTION_FORMAT_NAME = "SETTINGS_DISPLAY_OPTION_FORMAT_NAME";
    /**
     * Name format and sort order use the same 0/1 pair under separate keys, so a first-name format
     * can be combined with a last-name sort.
     */
    public static final int SETTINGS_DISPLAY_OPTION_NAME_FORMAT_FIRST = 0;
    public static final int SETTINGS_DISPLAY_OPTION_NAME_FORMAT_LAST = 1;
    public static final String SETTINGS_DISPLAY_OPTION_SORT_BY = "SETTINGS_DISPLAY_OPTION_SORT_BY";
    public static final int SETTINGS_DISPLAY_OPTION_SORT_BY_FIRST = 0;
    public static final int SETTINGS_DISPLAY_OPTION_SORT_BY_LAST = 1;
    /**
     * TOP/MIDDLE/BOTTOM and the TOP_HEADER values both run from 0 to 2; as plain ints, nothing
     * stops one set being passed where the other is expected, e.g. TOP_HEADER_PUSHED_UP equals
     * BOTTOM.
     */
    public static final int TOP = 0;
    public static final int MIDDLE = 1;
    public static final int BOTTOM = 2;
    public static final int TOP_HEADER_GONE = 0;
    public static final int TOP_HEADER_VISIBLE = 1;
    public static final int TOP_HEADER_PUSHED_UP = 2;


    public static final String SMAPI_DEVICE_USED_FOR_CALL = "SMAPI_DEVICE_USED_FOR_CALL";
    public static final String SMAPI_CALL_COMPOSER_USED = "SMAPI_CALL_COMPOSER_USED";
    public static final String SMAPI_CALL_TRIGGER = "SMAPI_CALL_TRIGGER";
    public static final String SMAPI_CALL_TYPE = "SMAPI_CALL_TYPE";
    public static final String SMAPI_CALL_PICTURE_SOURCE = "SMAPI_CALL_PICTURE_SOURCE";
    public static final String SMAPI_CALL_SUBJECT_SOURCE = "SMAPI_CALL_SUBJECT_SOURCE";
    public static final String SMAPI_ADD_REASON_SOURCE = "SMAPI_ADD_REASON_SOURCE";
    public static final String SMAPI_PERMISSION_TRIGGER = "SMAPI_PERMISSION_TRIGGER";
    public static final String SMAPI_CALL_START_TIME = "SMAPI_CALL_START_TIME";
    /**
     * Not in declaration order: OUTGOING is 1, INCOMING 2 and MISSED 3, so compare against these
     * names rather than assumed numbers.
     */
    public static final int INCOMING = 2;
    public static final int OUTGOING = 1;
    public static final int MISSED = 3;
    public static final String LAST_SEEN = "last_seen";
    public static final String MISSED_CALL_NUMBER = "MISSED_CALL_NUMBER";
    /* Permissions*/
    public static final int REQUEST_CALL_PHONE_PERMISSION = 0x51;
    /**
     * Hex request codes, e.g. 0x4F is 79, 0x51 is 81 and 0x52 is 82; they sit just below
     * REQUEST_CAMERA_PERMISSION at 83.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 0x4F;
    public static final int REQUEST_SEND_SMS_PERMISSION = 0x50;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 0x52;
    /**
     * Each string equals its constant name, and matching is by exact text, so sender and receiver
     * should share the constant.
     */
    public static final String ACTION_CALL_PHONE_PERMISSION_CHANGED = "ACTION_CALL_PHONE_PERMISSION_CHANGED";
    public static final String ACTION_READ_CONTACTS_PERMISSION_CHANGED = "ACTION_READ_CONTACTS_PERMISSION_CHANGED";
    public static final String ACTION_SEND_SMS_PERMISSION_CHANGED = "ACTION_SEND_SMS_PERMISSION_CHANGED";
    public static final String ACTION_READ_STORAGE_PERMISSION_CHANGED = "ACTION_READ_STORAGE_PERMISSION_CHANGED";
    /**
     * Four separate keys hold an X and a Y for each orientation, so landscape and portrait
     * positions are stored apart.
     */
    public static final String OVERLAY_LANDSCAPE_ICON_X = "OVERLAY_LANDSCAPE_ICON_X";
    public static final String OVERLAY_LANDSCAPE_ICON_Y = "OVERLAY_LANDSCAPE_ICON_Y";
    public static final String OVERLAY_PORTRAIT_ICON_X = "OVERLAY_PORTRAIT_ICON_X";
    public static final String OVERLAY_PORTRAIT_ICON_Y = "OVERLAY_PORTRAIT_ICON_Y";
    /**
     * One first-time flag key for each of nine permission groups; a new group needs its own key
     * here.
     */
    public static final String IS_PERMISSION_FIRST_TIME_FOR_CONTACTS = "IS_PERMISSION_FIRST_TIME_FOR_CONTACTS";
    public static final String IS_PERMISSION_FIRST_TIME_FOR_PHONE = "IS_PERMISSION_FIRST_TIME_FOR_PHONE";
    public static final String IS_PERMISSION_FIRST_TIME_FOR_SMS = "IS_PERMISSION_FIRST_TIME_FOR_SMS";
    public static final String IS_PERMISSION_FIRST_TIME_FOR_MICROPHONE = "IS_PERMISSION_FIRST_TIME_FOR_MICROPHONE";
    public static final String IS_PERMISSION_FIRST_TIME_FOR_LOCATION = "IS_PERMISSION_FIRST_TIME_FOR_LOCATION";
    public static final String IS_PERMISSION_FIRST_TIME_FOR_CAMERA = "IS_PERMISSION_FIRST_TIME_FOR_CAMERA";
    public static final String IS_PERMISSION_FIRST_TIME_FOR_STORAGE = "IS_PERMISSION_FIRST_TIME_FOR_STORAGE";
    public static final String IS_PERMISSION_FIRST_TIME_FOR_CALENDAR = "IS_PERMISSION_FIRST_TIME_FOR_CALENDAR";
    public static final String IS_PERMISSION_FIRST_TIME_FOR_SENSORS = "IS_PERMISSION_FIRST_TIME_FOR_SENSORS";
    public static final int MIN_MSISDN_NUMBERS = 7;

    public static final String UNANSWERED_CALLLOG_ID = "UNANSWERED_CALLLOG_ID";
    /**
     * Two distinct sentinels, -1 and -2, so code comparing against each can tell them apart; keep
     * them different.
     */
    public static final int CALLLOG_ID_DEFAULT_VALUE = -1;
    public static final int CALLLOG_ID_ERROR_VALUE = -2;
    /**
     * Codes in this block are not in numeric order (0x57, 0x55, 0x56, 0x59, 0x5b, 0x58, 0x5a, i.e.
     * 87, 85, 86, 89, 91, 88, 90), so scan the whole class before choosing a free value.
     */
    public static final int REQUEST_LOCATION_AND_STORAGE_PERMISSION = 0x57;
    public static final int REQUEST_AUDIO_RECORDER_AND_STORAGE_PERMISSION = 0x55;
    public static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 0x56;
    public static final int REQUEST_OPEN_GALLERY_PERMISSIONS = 0x59;
    public static final int REQUEST_VIDEOSHARE_CAMERA_PERMISSION = 0x5b;
    public static final int REQUEST_AUDIO_RECORDER_PERMISSION = 0x58;
    public static final int REQUEST_TAKE_PHOTO_PERMISSIONS = 0x5a;

    public static final String SHOW_ACCESS_NOTIFICATIONS_DIALOG =
            "SHOW_ACCESS_NOTIFICATIONS_DIALOG";
    public static final String SHOW_ACCESS_NOTIFICATIONS_SNACKBAR =
            "SHOW_ACCESS_NOTIFICATIONS_SNACKBAR";
    public static final String SHOW_ACCESS_NOTIFICATIONS_LAST_DISPLAY =
            "SHOW_ACCESS_NOTIFICATIONS_LAST_DISPLAY";

    public static final String SETTINGS_SHOW_DID_YOU_KNOW = "SETTINGS_SHOW_DID_YOU_KNOW";
    public static final String SETTINGS_SHOW_DONT_SHOW_AGAIN = "SETTINGS_SHOW_DONT_SHOW_AGAIN";
    public static final String IGNORE_DEFAULT_PHONE_APP_WHITELIST = "IGNORE_DEFAULT_PHONE_APP_WHITELIST";

    public static final int REQUEST_DIALER_PERMISSIONS = 0x64;
    public static final String ACTION_PHONE_PERMISSION_CHANGED = "ACTION_PHONE_PERMISSION_CHANGED";
    public static final String ACTION_DIALER_READ_CONTACT_PERMISSION_CHANGED =
            "ACTION_DIALER_READ_CONTACT_PERMISSION_CHANGED";
    public static final String ACTION_DIALER_CALL_PHONE_PERMISSION_CHANGED =
            "ACTION_DIALER_CALL_PHONE_PERMISSION_CHANGED";

    public static final int MSGPLUS_MINIMUM_VERSION_CODE = 60009;

    public static final int REQUEST_COMPOSER_ADD_LOCATION_SEND_SMS_PERMISSION = 0x69;
    public static final int REQUEST_COMPOSER_ADD_PHOTO_SEND_SMS_PERMISSION = 0x6a;

    /**
     * Constant names and string values differ (SHOW vs SEE, VIEW_ALL_MONTHS vs SEE_ALL_MONTH);
     * lookups use the string, so only the string has to match between writer and reader.
     */
    public static final String COMPLETE_WIZARD_DIALOG_SHOW_AFTER_A_DAY = "COMPLETE_WIZARD_DIALOG_SEE_AFTER_A_DAY";
    public static final String COMPLETE_WIZARD_DIALOG_SHOW_AFTER_A_WEEK = "COMPLETE_WIZARD_DIALOG_SEE_AFTER_A_WEEK";
    public static final String COMPLETE_WIZARD_DIALOG_VIEW_ALL_MONTHS = "COMPLETE_WIZARD_DIALOG_SEE_ALL_MONTH";
    public static final String COMPLETE_WIZARD_DIALOG_REMIND_ME_LATER = "COMPLETE_WIZARD_DIALOG_REMIND_ME_LATER";
    public static final String COMPLETE_WIZARD_DIALOG_FIRST_DATE_DISPLAY = "COMPLETE_WIZARD_DIALOG_FIRST_DATE_DISPLAY";
    public static final String LAST_VERSION_CODE_CHECKED = "LAST_VERSION_CODE_CHECKED";

    public static final String SHOW_TERMS_AND_CONDITION = "SHOW_TERMS_AND_CONDITION";
    /**
     * 102 equals 0x66, which fills the gap between 0x65 and 0x67 below, so this decimal code also
     * counts as part of that hex run.
     */
    public static final int IN_CALL_SHARING_REQUEST_PERMISSIONS = 102;
    public static final String NOTIFICATION_STOP_FILE_TRANSFER = "NOTIFICATION_STOP_FILE_TRANSFER";
    public static final int REQUEST_IN_CALL_READ_EXTERNAL_STORAGE_PERMISSION = 0x65;
    public static final int REQUEST_OPEN_GALLERY_CAROUSEL_PERMISSIONS = 0x67;
    public static final int REQUEST_IN_CALL_WRITE_EXTERNAL_STORAGE_PERMISSION = 0x68;

}
