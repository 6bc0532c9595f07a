/*
 * Holds the app's shared constants: string keys for intent extras, intent actions, bundles,
 * preferences and module arguments, int codes for notifications, messages and activity results,
 * dialog fragment tags, contact MIME types, and a few small enums. Most fields are static final
 * with literal values, so javac copies them into every class that reads them, and a changed value
 * reaches those classes only after they are recompiled. Class initialization runs in textual
 * order: deployVersion is set, the static block picks ACCOUNT_NAME and sets ACCOUNT_PASS, then
 * each SETTINGS_PRIORITY_* field calls ModuleManager. ACCOUNT_NAME and lastImageInfo are the only
 * non-final fields.
 */
package com.calmetra.wmc.utils;

import com.calmetra.wmc.modules.ModuleManager;

public class Values {
  /**
   * Holds the same text as ACCOUNT_TYPE. The EXTRA_*, ACTION_* and dialog bundle keys below spell
   * this prefix out literally rather than concatenating MAIN_PACKAGE, so changing this value
   * leaves all of those keys exactly as they were.
   */
  public static final String MAIN_PACKAGE = "com.ixvoza.messaging";
  /**
   * Two constants with ordinals 0 and 1. Enum constants are singletons, so == compares them, and
   * an Intent or Bundle carries one as a Serializable. Renaming or reordering a constant changes
   * what valueOf() and ordinal() give back for values that were stored or passed earlier.
   */
  public enum CallerFragment {FRAGMENT_CHAT_LIST, FRAGMENT_BLACK_LIST};

  public static final int MAX_EXPR_SIZE = 8;

  /**
   * Both names are plain dotted strings with no package prefix. Any lookup matches them character
   * for character, so a change must be mirrored wherever the same name appears.
   */
  public static final String MANIFEST_META_DATA_NAME = "gsma.joyn.client";
  public static final String MANIFEST_META_DATA_SETTINGS = "gsma.joyn.settings.activity";

  // Account
  public static String ACCOUNT_NAME;
  /**
   * Blank final whose only assignment is in the static block below. Because it is final, nothing
   * can change it once class initialization has finished.
   */
  public static final String ACCOUNT_PASS;
  /**
   * Same string as MAIN_PACKAGE, but kept as its own literal, so editing one does not carry over
   * to the other.
   */
  public static final String ACCOUNT_TYPE = "com.ixvoza.messaging";
  /**
   * Two deployment flavours. The static block switches on them to choose ACCOUNT_NAME.
   */
  public enum DEPLOY_VERSION {MESSAGING, JOYN};
  /**
   * Fixed to MESSAGING. As an enum reference rather than a compile-time constant, it is assigned
   * during class initialization. It must stay above the static block: static initializers run top
   * to bottom, and if the block ran first this field would still be null and the switch would
   * throw NullPointerException.
   */
  public final static DEPLOY_VERSION deployVersion = DEPLOY_VERSION.MESSAGING;

  static {
    // With deployVersion fixed to MESSAGING, initialization takes the MESSAGING branch and
    // ACCOUNT_NAME gets that branch's string. Setting deployVersion to JOYN would select the other
    // string. ACCOUNT_NAME is not final, so code elsewhere can still overwrite the value chosen
    // here.
    switch (deployVersion) {
      case JOYN:
        ACCOUNT_NAME = "joyn";
        break;
      case MESSAGING:
        ACCOUNT_NAME = "Message+";
        break;
      default:
        ACCOUNT_NAME = "Sample-Vendor";
    }
    // A blank final must be definitely assigned exactly once. Dropping this line or adding a
    // second assignment stops the class from compiling, and with this line every reader gets null.
    ACCOUNT_PASS = null;
  }

  // Registration
  public static final String AUTO_LOGIN_SEED = "53655734566f6461666f6e332d557064";

  // Contact settings
  public static final int    ADD_CONTACT_INDEX           = 0;
  public static final int    CONTACTS_SEARCH_DELAY       = 500;  // search after delay, in order to prevent search on every entered letter

  // Logs
  public static final String LOGS_ZIP_FILENAME           = "logs.zip";

  // Undo
  public static final int    UNDO_BAR_HIDE_DELAY         = 5000; // delay before hiding the undo bar, from the moment it was displayed

  // File transfer
  public static final int    REQUEST_CODE_SELECT_FILE    = 5;
  public static final int    REQUEST_CODE_PICK_CONTACT   = 7;

  /**
   * Holds the largest int. Adding anything positive to it overflows silently: MAX_TOP_REGION + 1
   * gives Integer.MIN_VALUE (-2147483648). Arithmetic on it therefore needs a long or a guard,
   * while a comparison such as x <= MAX_TOP_REGION is true for every int.
   */
  public static final int    MAX_TOP_REGION              = Integer.MAX_VALUE;
  /**
   * The text matches the field name. Code that receives it as a string has to compare with
   * equals(), since a string built at runtime with the same characters is a different object from
   * this literal.
   */
  public static final String UNKNOWN_REGION              = "UNKNOWN_REGION";

  // File size
  public enum FileSize {FILE_IS_EMPTY,
                        /**
                         * Ordinals run 0 to 3 in declaration order (empty, allowed, big, too big),
                         * and compareTo follows that order, so
                         * FILE_IS_BIG.compareTo(FILE_IS_ALLOWED) is positive. Inserting or
                         * reordering a constant shifts every later ordinal and changes those
                         * comparisons.
                         */
                        FILE_IS_ALLOWED,
                        FILE_IS_BIG,
                        FILE_IS_TOO_BIG};

  // Intent extras
  public static final String EXTRA_CONTACT_PICKER_ACTION        = "com.ixvoza.messaging.intent.extra.CONTACT_PICKER_ACTION";
  /**
   * Keys for values attached to Intents. Sender and receiver must use the identical,
   * case-sensitive string. Several strings end in a word other than the field name, such as
   * EXTRA_CONTACT_PICKER_INITIAL_PAGE, which reads CONTACT_PICKER_SELECTED_PAGE, so when tracing a
   * key, search for its string rather than the field.
   */
  public static final String EXTRA_CONTACT_PICKER_TITLE         = "com.ixvoza.messaging.intent.extra.CONTACT_PICKER_TITLE";
  public static final String EXTRA_CONTACT_PICKER_PAGES         = "com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES";
  public static final String EXTRA_CONTACT_PICKER_PARTICIPANTS  = "com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS";
  public static final String EXTRA_CONTACT_PICKER_INITIAL_PAGE  = "com.ixvoza.messaging.intent.extra.CONTACT_PICKER_SELECTED_PAGE";
  public static final String EXTRA_CONTACTS_LIST_FILTER         = "com.ixvoza.messaging.intent.extra.CONTACTS_LIST_FILTER";
  public static final String EXTRA_EXTERNAL_MSISDN              = "com.ixvoza.messaging.intent.extra.EXTRA_EXTERNAL_MSISDN";
  public static final String EXTRA_USER_INPUT_MSISDN            = "com.ixvoza.messaging.intent.extra.USER_INPUT_MSISDN";
  public static final String EXTRA_USER_INPUT_OTP               = "com.ixvoza.messaging.intent.extra.USER_INPUT.OTP";
  public static final String EXTRA_PHONE_NUMBER                 = "com.ixvoza.messaging.intent.extra.PHONE_NUMBER";
  public static final String EXTRA_PHONE_NUMBERS                = "com.ixvoza.messaging.intent.extra.PHONE_NUMBERS";
  public static final String EXTRA_CONTACT                      = "com.ixvoza.messaging.intent.extra.CONTACT";
  public static final String EXTRA_SEND_MESSAGE                 = "com.ixvoza.messaging.intent.extra.SEND_MESSAGE";
  public static final String EXTRA_NUMBER_CONTACTS              = "com.ixvoza.messaging.intent.extra.NUMBER_CONTACTS";
  public static final String EXTRA_IS_GROUP_CHAT                = "com.ixvoza.messaging.intent.extra.IS_GROUP_CHAT";
  public static final String EXTRA_CHAT_MESSAGE_TYPE            = "com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE";
  public static final String EXTRA_CHAT_HEAD                    = "com.ixvoza.messaging.intent.extra.CHAT_HEAD";
  public static final String EXTRA_CHAT_HEADS_LIST              = "com.ixvoza.messaging.intent.extra.CHAT_HEADS_LIST";
  public static final String EXTRA_GROUP_CHAT_MESSAGE_TYPE      = "com.ixvoza.messaging.intent.extra.GROUP_CHAT_MESSAGE_TYPE";
  public static final String EXTRA_TAB_NAME                     = "com.ixvoza.messaging.intent.extra.TAB_NAME";
  public static final String EXTRA_CONTACT_ID                   = "com.ixvoza.messaging.intent.extra.CONTACT_ID";
  public static final String EXTRA_CONTACT_LOOKUP_KEY           = "com.ixvoza.messaging.intent.extra.CONTACT_LOOKUP_KEY";
  public static final String EXTRA_CONTACT_VCARD                = "com.ixvoza.messaging.intent.extra.CONTACT_VCARD";
  public static final String EXTRA_RESTORE_DEFAULT_SMS_APP      = "com.ixvoza.messaging.intent.extra.EXTRA_RESTORE_DEFAULT_SMS_APP";
  public static final String EXTRA_DISTINCT_CONVERSATION        = "com.ixvoza.messaging.intent.extra.DISTINCT_CONVERSATION";
  public static final String EXTRA_FILE_URI                     = "com.ixvoza.messaging.intent.extra.FILE_URI";
  public static final String EXTRA_FILE_PATH                    = "com.ixvoza.messaging.intent.extra.FILE_PATH";
  public static final String EXTRA_NOTIFICATION                 = "com.ixvoza.messaging.intent.extra.NOTIFICATION";
  public static final String EXTRA_LAUNCHING_OOBE_FROM_SETTINGS = "com.ixvoza.messaging.intent.extra.EXTRA_LAUNCHING_OOBE_FROM_SETTINGS";
  public static final String EXTRA_PROVISIONING                 = "com.ixvoza.messaging.intent.extra.PROVISIONING";
  public static final String EXTRA_FILE_TRANSFER_ID             = "com.ixvoza.messaging.intent.extra.FILE_TRANSFER_ID";
  public static final String EXTRA_CALL_URI                     = "com.ixvoza.messaging.intent.extra.EXTRA_CALL_URI";
  public static final String EXTRA_CALL_DIRECTION               = "com.ixvoza.messaging.intent.extra.EXTRA_CALL_DIRECTION";
  public static final String EXTRA_CALL_TYPE                    = "com.ixvoza.messaging.intent.extra.EXTRA_CALL_TYPE";
  public static final String EXTRA_CALL_TECH                    = "com.ixvoza.messaging.intent.extra.EXTRA_CALL_TECH";
  public static final String EXTRA_CALL_STATE                   = "com.ixvoza.messaging.intent.extra.EXTRA_CALL_STATE";
  public static final String EXTRA_CALL_SCREEN_OFF              = "com.ixvoza.messaging.intent.extra.EXTRA_CALL_SCREEN_OFF";
  public static final String EXTRA_CHAT_MESSAGE                 = "com.ixvoza.messaging.intent.extra.CHAT_MESSAGE";
  public static final String EXTRA_BETA_INVITE_NOTIFICATION     = "com.ixvoza.messaging.intent.extra.BETA_INVITE_NOTIFICATION";
  public static final String EXTRA_BETA_INVITE_CONFIRMATION_NOTIFICATION     = "com.ixvoza.messaging.intent.extra.BETA_INVITE_CONFIRMATION_NOTIFICATION";
  public static final String EXTRA_BETA_INVITE_FROM_NOTIFICATION= "com.ixvoza.messaging.intent.extra.BETA_INVITE_FROM_NOTIFICATION";

  public static final String EXTRA_BATCH_INVITES_NOTIFICATION   = "com.ixvoza.messaging.intent.extra.BATCH_INVITES_NOTIFICATION";
  public static final String EXTRA_BATCH_INVITES_NEXT_INVITE    = "com.ixvoza.messaging.intent.extra.BATCH_INVITES_NEXT_INVITE";
  public static final String EXTRA_CHAT_SEND_MESSAGE            = "com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE";
  public static final String EXTRA_CHAT_SEND_MESSAGE_TECH_XMS   = "com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS";
  public static final String EXTRA_SHARE                        = "com.ixvoza.messaging.intent.extra.EXTRA_SHARE";
  public static final String EXTRA_SHARE_ID                     = "com.ixvoza.messaging.intent.extra.EXTRA_SHARE_ID";
  public static final String EXTRA_SHARED_PATH                  = "com.ixvoza.messaging.intent.extra.EXTRA_SHARED_PATH";
  public static final String EXTRA_SHARED_TYPE                  = "com.ixvoza.messaging.intent.extra.EXTRA_SHARED_TYPE";
  public static final String EXTRA_SHARED_DIRECTION             = "com.ixvoza.messaging.intent.extra.EXTRA_SHARED_DIRECTION";
  public static final String EXTRA_CALL_STARTED_FROM_CALL       = "com.ixvoza.messaging.intent.extra.EXTRA_CALL_STARTED_FROM_CALL";
  public static final String EXTRA_SETTINGS_PAGE                = "com.ixvoza.messaging.intent.extra.SETTINGS_PAGE";
  public static final String EXTRA_TO_CHAT_LIST                 = "com.ixvoza.messaging.intent.extra.TO_CHAT_LIST";
  public static final String EXTRA_CAMERA_MODE                  = "com.ixvoza.messaging.intent.extra.CAMERA_MODE";
  public static final String EXTRA_CAMERA_PICTURE               = "com.ixvoza.messaging.intent.extra.CAMERA_PICTURE";
  public static final String EXTRA_CAMERA_VIDEO                 = "com.ixvoza.messaging.intent.extra.CAMERA_VIDEO";
  public static final String EXTRA_INTERNAL_GALLERY_ITEMS_LIST  = "com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST";
  public static final String EXTRA_INTERNAL_GALLERY_START_POSITION= "com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_START_POSITION";
  public static final String EXTRA_AUDIO_FROM_RECORDER          = "com.ixvoza.messaging.intent.extra.AUDIO_FROM_RECORDER";
  public static final String EXTRA_MULTIPLE_CLIENT_CHECKER_START= "com.ixvoza.messaging.intent.extra.MULTIPLE_CLIENT_CHECKER_START";
  public static final String EXTRA_LOCATION_TYPE                = "com.ixvoza.messaging.intent.extra.LOCATION_TYPE";
  public static final String EXTRA_LOCATION_ID                  = "com.ixvoza.messaging.intent.extra.LOCATION_ID";
  public static final String EXTRA_LOCATION_LATITUDE            = "com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE";
  public static final String EXTRA_LOCATION_LONGITUDE           = "com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE";
  public static final String EXTRA_LOCATION_PRECISION           = "com.ixvoza.messaging.intent.extra.LOCATION_PRECISION";
  public static final String EXTRA_LOCATION_NAME                = "com.ixvoza.messaging.intent.extra.LOCATION_NAME";
  public static final String EXTRA_CHAT_HEAD_ACTION_SOURCE      = "com.ixvoza.messaging.intent.extra.CHAT_HEAD_ACTION_SOURCE";
  public static final String EXTRA_STICKER                      = "com.ixvoza.messaging.intent.extra.STICKER";
  public static final String EXTRA_STICKER_PREVIEW              = "com.ixvoza.messaging.intent.extra.STICKER_PREVIEW";
  public static final String EXTRA_CONTACT_AVAILABLE_SLOTS      = "com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_AVAILABLE_SLOTS";
  public static final String EXTRA_CLIENT_SETTINGS_REFRESH_XML  = "com.ixvoza.messaging.intent.extra.CLIENT_SETTINGS_REFRESH_XML";
  public static final String EXTRA_NOTIFICATION_DISMISS         = "com.ixvoza.messaging.intent.extra.NOTIFICATION_DISMISS";
  public static final String EXTRA_CALLER_FRAGMENT              = "com.ixvoza.messaging.intent.extra.EXTRA_CALLER_FRAGMENT";
  public static final String EXTRA_DISMISS_DIALOG               = "com.ixvoza.messaging.intent.extra.DISMISS_DIALOG";
  public static final String EXTRA_BACKGROUND_CROP_BACK_BUTTON_TEXT = "com.ixvoza.messaging.intent.extra.EXTRA_BACKGROUND_CROP_BACK_BUTTON_TEXT";
  public static final String EXTRA_PAGE_TYPE                    = "com.ixvoza.messaging.intent.extra.EXTRA_PAGE_TYPE";
  public static final String EXTRA_NEW_CONTACTS_COUNT           = "com.ixvoza.messaging.intent.extra.EXTRA_NEW_CONTACTS_COUNT";
  public static final String EXTRA_SESSION_INFO                 = "com.ixvoza.messaging.intent.extra.EXTRA_SESSION_INFO";
  public static final String EXTRA_FETCH_TELL_A_FRIEND          = "com.ixvoza.messaging.intent.extra.FETCH_TELL_A_FRIEND";
  public static final String EXTRA_SHOW_ALIAS_PAGE              = "com.ixvoza.messaging.intent.extra.SHOW_ALIAS_PAGE";
  /**
   * Every other EXTRA_ key here sits under the .intent.extra. segment, but this one is under
   * .wearable.notifications., so a search for the common extra prefix will not find it.
   */
  public static final String EXTRA_REPLY                        = "com.ixvoza.messaging.wearable.notifications.REPLY";
  public static final String EXTRA_INVITE_MODE                  = "com.ixvoza.messaging.intent.extra.EXTRA_INVITE_MODE";

  // Message types and actions
  public static final String MESSAGE_LOGGER                = "MESSAGE.LOGGER";
  /**
   * These message keys are short dotted strings with no package prefix, so they live in a
   * different namespace from the intent extras. MESSAGE_EVENT_PATH_START_AUDIO_RECORDER's text
   * begins with ACTION rather than MESSAGE.
   */
  public static final String MESSAGE_EVENT_PATH_START_AUDIO_RECORDER = "ACTION.START.AUDIO.RECORDER";
  public static final String MESSAGE_AUDIO_FILE            = "MESSAGE.AUDIO.FILE";

  // Chat messages type
  public static final String CHAT_OUTGOING_INSTANT_MESSAGE            = "CHAT_OUTGOING_INSTANT_MESSAGE";
  /**
   * Each value is identical to its field name, so a type string seen in storage or logs leads
   * straight back to its constant. Incoming and outgoing are separate values for both instant
   * messages and file transfers, four kinds in all.
   */
  public static final String CHAT_INCOMING_INSTANT_MESSAGE            = "CHAT_INCOMING_INSTANT_MESSAGE";
  public static final String CHAT_OUTGOING_FILETRANSFER_MESSAGE       = "CHAT_OUTGOING_FILETRANSFER_MESSAGE";
  public static final String CHAT_INCOMING_FILETRANSFER_MESSAGE       = "CHAT_INCOMING_FILETRANSFER_MESSAGE";

  // Draft composer URIs
  public static final String DRAFT_URI_COMPOSER_SINGLE       = "sip:VDF_URI_SINGLE@message.plus";
  /**
   * Both are SIP URIs on the same host. The group one has a + right after sip: and the single one
   * does not, and their user parts differ, so the two strings never compare equal.
   */
  public static final String DRAFT_URI_COMPOSER_GROUP        = "sip:+VDF_URI_GROUP@message.plus";

  // Notification ids
  public static final int NOTIFICATION_REGISTER_ID            = 1000;
  /**
   * Android treats notifications posted with the same id and tag as one notification, so posting
   * again with one of these ids replaces the earlier one instead of adding another. The ids here
   * run 1000 to 1013, then 5000 and 5001, and a new id has to avoid all of them.
   */
  public static final int NOTIFICATION_CHAT_HEADS_ID          = 1001;
  public static final int NOTIFICATION_FAILED_MESSAGE         = 1002;
  public static final int NOTIFICATION_REGISTER_SUCCESSFUL    = 1003;
  public static final int NOTIFICATION_CLUSTERED              = 1004;
  public static final int NOTIFICATION_UNDELIVERED_MESSAGE    = 1005;
  public static final int NOTIFICATION_FIRST_TIME_WELCOME     = 1006;
  public static final int NOTIFICATION_KITKAT_DEFAULT_SMS     = 1007;
  public static final int NOTIFICATION_STICKER_STORE_UPDATE_AVAILABLE = 1008;
  public static final int NOTIFICATION_MESSAGE_PLUS_FRIENDS_COUNT = 1009;
  public static final int NOTIFICATION_PLUGIN_SESSION         = 1010;
  public static final int NOTIFICATION_BATCH_INVITES          = 1011;
  public static final int NOTIFICATION_BETA_RECRUITMENT_INVITE= 1012;
  public static final int NOTIFICATION_BETA_CONFIRMATION_RECRUITMENT_INVITE  = 1013;
  /**
   * Opens a second block at 5000. No constant in this class takes an id from 1014 to 4999.
   */
  public static final int NOTIFICATION_CALLS                  = 5000;
  public static final int NOTIFICATION_CONTENT_SHARE          = 5001;

  // Message codes
  public static final int MSG_ADD_LISTENER                    = 100;
  /**
   * Codes run 100 to 120, and 102 and 103 are not defined in this class. A receiver can tell
   * messages apart only by the int, so a new code must not reuse any value in this block.
   */
  public static final int MSG_REMOVE_LISTENER                 = 101;
  public static final int MSG_NOTIFY_ERROR_DIALOG_EVENT       = 104;
  public static final int MSG_TERMINATE_ACTIVITY_SERVICE      = 105;
  public static final int MSG_TERMINATE_WIFI_PROVISIONING     = 106;
  public static final int MSG_TERMINATE_SHOW_TERMS            = 107;
  public static final int MSG_TERMINATE_PRIMARY_IDENTITY      = 108;
  public static final int MSG_SPECIFIC_DIALOG                 = 109;
  public static final int MSG_NO_NETWORK_DIALOG_DISMISS       = 110;
  public static final int MSG_SIM_UNAVAILABLE_DIALOG_DISMISS  = 111;
  public static final int MSG_NOT_WHITE_LISTED_DIALOG_DISMISS = 112;
  public static final int MSG_ADDED_CHAT_HEAD                 = 113;
  public static final int MSG_REMOVED_CHAT_HEAD               = 114;
  public static final int MSG_REQUESTED_CHAT_HEADS            = 115;
  public static final int MSG_PROVISIONING_IGNORE_OTP_REQUEST = 116;
  public static final int MSG_PROVISIONING_NOW_ACTIVE         = 117;
  public static final int MSG_STATE_DISABLED_NETWORK          = 118;
  public static final int MSG_TERMINATE_WIFI_PROVISIONING_CANCELED = 119;
  public static final int MSG_UPDATED_CHAT_HEAD               = 120;

  // Calls dialog constants
  public static final String CALLS_DIALOG_BUNDLE_URI          = "com.ixvoza.messaging.callsdialog.URI";
  /**
   * Keys under a .callsdialog. segment. That segment keeps them apart from the intent extras even
   * though all share the same package prefix.
   */
  public static final String CALLS_DIALOG_BUNDLE_X            = "com.ixvoza.messaging.callsdialog.X";
  public static final String CALLS_DIALOG_BUNDLE_Y            = "com.ixvoza.messaging.callsdialog.Y";

  // Customdialog constants
  public static final String CUSTOM_DIALOG_BUNDLE_ICON_ID     = "com.ixvoza.messaging.customdialog.ICON_ID";
  /**
   * Custom dialog keys use a .customdialog. segment and uppercase suffixes. Each of icon, title,
   * message and text is its own Bundle entry.
   */
  public static final String CUSTOM_DIALOG_BUNDLE_TITLE       = "com.ixvoza.messaging.customdialog.TITLE";
  public static final String CUSTOM_DIALOG_BUNDLE_MESSAGE     = "com.ixvoza.messaging.customdialog.MESSAGE";
  public static final String CUSTOM_DIALOG_BUNDLE_TEXT        = "com.ixvoza.messaging.customdialog.TEXT";

  // Popupdialog constants
  public static final String DIALOG_POPUP_BUNDLE_TITLE_PART1  = "com.ixvoza.messaging.popupdialog.titlepart1";
  /**
   * Popup keys end in lowercase words, unlike the uppercase suffixes of the calls and custom
   * dialog keys. Bundle lookups are case-sensitive, so the exact text matters. The title is split
   * across two keys, PART1 and PART2.
   */
  public static final String DIALOG_POPUP_BUNDLE_TITLE_PART2  = "com.ixvoza.messaging.popupdialog.titlepart2";
  public static final String DIALOG_POPUP_BUNDLE_WIDTH        = "com.ixvoza.messaging.popupdialog.width";
  public static final String DIALOG_POPUP_BUNDLE_ANCHOR       = "com.ixvoza.messaging.popupdialog.anchor";
  public static final String DIALOG_POPUP_BUNDLE_PREFERRED_POSITION = "com.ixvoza.messaging.popupdialog.preferredposition";
  public static final String DIALOG_POPUP_BUNDLE_OFFSET_BOTTOM      = "com.ixvoza.messaging.popupdialog.offsetbottom";
  public static final String DIALOG_POPUP_BUNDLE_BACKGROUND_ABOVE   = "com.ixvoza.messaging.popupdialog.backgroundabove";
  public static final String DIALOG_POPUP_BUNDLE_BACKGROUND_BELOW   = "com.ixvoza.messaging.popupdialog.backgroundbelow";

  /**
   * Location modes numbered 1 to 4. The same small ints reappear in MESSAGE_LOCATION_FT/CS and
   * MESSAGE_UPDATE_ADDRESS/LOCATION, which both use 1 and 2, so a bare 1 or 2 means nothing
   * without knowing which group it belongs to.
   */
  public static final int LOCATION_MY_LOCATIONS               = 1;
  public static final int LOCATION_CURRENT_LOCATION           = 2;
  public static final int LOCATION_PLACE_ON_MAP               = 3;
  public static final int LOCATION_SHOW_ON_MAP                = 4;

  public static final int MESSAGE_LOCATION_FT                 = 1;
  public static final int MESSAGE_LOCATION_CS                 = 2;

  // Images sharing
  public static final int INVALID_ID = -1;
  /**
   * A mutable static, one slot for the whole process. It is null until first assigned, each
   * assignment replaces the earlier value, and whatever ImageInfo it holds stays reachable for as
   * long as the class is loaded, until the field is set to something else.
   */
  public static ImageInfo lastImageInfo;

  // Location sharing
  public static final int MESSAGE_UPDATE_ADDRESS              = 1;
  public static final int MESSAGE_UPDATE_LOCATION             = 2;
  public static final String MESSAGE_SEND_PROFILE_IMAGE       = "MESSAGE_SEND_PROFILE_IMAGE";

  // Tells if should display the error alert dialog
  public static final boolean ERROR_DIALOG = false;

  // Contact MIME Types
  public static final String MIMETYPE_NO_CHAT             = "vnd.android.cursor.item/vnd.com.vodafone.messaging.nochat";
  /**
   * Every value starts with vnd.android.cursor.item/, Android's prefix for single-item content
   * types. Twelve of the sixteen come in pairs, a capability and its NO_ counterpart: chat, file
   * transfer, geolocation push, IP video call, IP voice call and vCard sharing. Profile, call,
   * version and number stand alone. Matching is on the exact text, so values saved under an older
   * string are not matched by a new one.
   */
  public static final String MIMETYPE_CHAT                = "vnd.android.cursor.item/vnd.com.vodafone.messaging.chat";
  public static final String MIMETYPE_NO_FILE_TRANSFER    = "vnd.android.cursor.item/vnd.com.vodafone.messaging.nofiletransfer";
  public static final String MIMETYPE_FILE_TRANSFER       = "vnd.android.cursor.item/vnd.com.vodafone.messaging.filetransfer";
  public static final String MIMETYPE_NO_GEOLOCATION_PUSH = "vnd.android.cursor.item/vnd.com.vodafone.messaging.nogeopush";
  public static final String MIMETYPE_GEOLOCATION_PUSH    = "vnd.android.cursor.item/vnd.com.vodafone.messaging.geopush";
  public static final String MIMETYPE_NO_IP_VIDEO_CALL    = "vnd.android.cursor.item/vnd.com.vodafone.messaging.noipvideocall";
  public static final String MIMETYPE_IP_VIDEO_CALL       = "vnd.android.cursor.item/vnd.com.vodafone.messaging.ipvideocall";
  public static final String MIMETYPE_NO_IP_VOICE_CALL    = "vnd.android.cursor.item/vnd.com.vodafone.messaging.noipvoicecall";
  public static final String MIMETYPE_IP_VOICE_CALL       = "vnd.android.cursor.item/vnd.com.vodafone.messaging.ipvoicecall";
  public static final String MIMETYPE_PROFILE             = "vnd.android.cursor.item/vnd.com.vodafone.messaging.profile";
  public static final String MIMETYPE_CALL                = "vnd.android.cursor.item/vnd.com.vodafone.messaging.call";
  public static final String MIMETYPE_NO_SHARE_VCARD      = "vnd.android.cursor.item/vnd.com.vodafone.messaging.novcard";
  public static final String MIMETYPE_SHARE_VCARD         = "vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard";
  public static final String MIMETYPE_JOYN_VERSION        = "vnd.android.cursor.item/vnd.com.vodafone.messaging.joyn-version";
  public static final String MIMETYPE_RCS_NUMBER          = "vnd.android.cursor.item/vnd.com.vodafone.messaging.rcs-number";

  // Action Intent Types
  public static final String SAMPLE_INDEX                     = "com.ixvoza.messaging.sample.SAMPLE_INDEX";
  /**
   * Keys in a .sample. namespace, separate from the intent extras, covering an index, a data item
   * and a name.
   */
  public static final String SAMPLE_DATA                      = "com.ixvoza.messaging.sample.SAMPLE_DATA";
  public static final String SAMPLE_NAME                      = "com.ixvoza.messaging.sample.SAMPLE_NAME";

  /**
   * Keys sit directly under the package prefix with no .intent.extra. segment, so they cannot
   * clash with an extra even if a suffix matched.
   */
  public static final String TAB_SAVED_INDEX                  = "com.ixvoza.messaging.TAB_SAVED_INDEX";
  public static final String TAB_ACTIVE                       = "com.ixvoza.messaging.TAB_ACTIVE";

  public static final String SETTINGS_GROUP_ITEM              = "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM";
  public static final String SETTINGS_GROUP_SEPARATOR         = "com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR";
  public static final String SETTINGS_UPDATE_CONFIG           = "com.ixvoza.messaging.settings.SETTINGS_UPDATE_CONFIG";

  /**
   * Android matches Intent actions as exact strings when it resolves an Intent. A changed value
   * must be changed in every place that declares or compares it.
   */
  public static final String ACTION_PICK_PHONE_NUMBER         = "com.ixvoza.messaging.intent.action.PICK_PHONE_NUMBER";
  public static final String ACTION_PICK_MULTI_PHONE_NUMBER   = "com.ixvoza.messaging.intent.action.PICK_MULTI_PHONE_NUMBER";
  public static final String ACTION_PICK_CONTACT              = "com.ixvoza.messaging.intent.action.PICK_CONTACT";
  public static final String ACTION_START_CHAT                = "com.ixvoza.messaging.intent.action.START_CHAT";
  public static final String ACTION_START_CHAT_SMS            = "com.ixvoza.messaging.intent.action.START_CHAT_SMS";
  public static final String ACTION_SHOW_CONTACT_PROFILE      = "com.ixvoza.messaging.intent.action.SHOW_CONTACT_PROFILE";
  public static final String ACTION_START_GEO_LOCATION_PUSH   = "com.ixvoza.messaging.intent.action.START_GEO_LOCATION_PUSH";
  public static final String ACTION_START_FT_FILE_PICKER      = "com.ixvoza.messaging.intent.action.START_FT_FILE_PICKER";
  public static final String ACTION_START_FT_FROM_URI         = "com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI";
  public static final String ACTION_SHARE_VCARD_FROM_URI      = "com.ixvoza.messaging.intent.action.ACTION_SHARE_VCARD_FROM_URI";
  /**
   * The field name says FROM_URI, but the string ends in START_LOCATION_FILE_PICKER. Matching goes
   * by the string, so search for that text when tracing this action.
   */
  public static final String ACTION_START_LOCATION_FROM_URI   = "com.ixvoza.messaging.intent.action.START_LOCATION_FILE_PICKER";
  public static final String ACTION_INVITE_FRIENDS            = "com.ixvoza.messaging.intent.action.INVITE_FRIENDS";
  public static final String ACTION_VCARD_SHARE               = "com.ixvoza.messaging.intent.action.VCARD_SHARE";
  public static final String ACTION_PARTIAL_WAKEUP            = "com.ixvoza.messaging.intent.action.ACTION_PARTIAL_WAKEUP";
  public static final String ACTION_WELCOME_NOTIFICATION      = "com.ixvoza.messaging.intent.action.WELCOME_NOTIFICATION";
  public static final String ACTION_DELETE_MESSAGE_ENTRY      = "com.ixvoza.messaging.intent.action.DELETE_MESSAGE_ENTRY";
  public static final String ACTION_DOWNLOAD_FILE             = "com.ixvoza.messaging.intent.action.DOWNLOAD_FILE";
  public static final String ACTION_GROUP_CHAT_COMPOSER       = "com.ixvoza.messaging.intent.action.GROUP_CHAT_COMPOSER";
  /**
   * These three wear actions use the com.calmetra.wmc prefix, the package of this class, rather
   * than the com.ixvoza.messaging prefix of the other actions. A search for the common action
   * prefix misses them.
   */
  public static final String ACTION_WEAR_TEXT                 = "com.calmetra.wmc.wearable.notifications.ACTION_WEAR_TEXT";
  public static final String ACTION_WEAR_AUDIO                = "com.calmetra.wmc.wearable.notifications.ACTION_WEAR_AUDIO";
  public static final String ACTION_WEAR_START_RECORD         = "com.calmetra.wmc.wearable.notifications.ACTION_WEAR_START_RECORD";

  public static final String CALL_HIDE_BAR                    = "com.ixvoza.messaging.calls.CALL_HIDE_BAR";

  public static final String CALLBACK_INITIALIZATION          = "com.ixvoza.messaging.CALLBACK_INITIALIZATION";

  // Dialog fragment tags
  public static final String DIALOG_FRAGMENT_INPUT_MODE       = "Select input mode";
  /**
   * Tags identify dialog fragments by string equality. Two constants with the same text therefore
   * name the same fragment slot, and a lookup by either one finds a dialog shown under the other.
   */
  public static final String DIALOG_FRAGMENT_SYSTEM_SOUND     = "System sound";
  public static final String DIALOG_FRAGMENT_SELECT_A_SOUND   = "Select a sound";
  public static final String DIALOG_FRAGMENT_USER_ALIAS       = "User alias";
  public static final String DIALOG_FRAGMENT_PROVISIONING_REGISTER = "Register provisioning";
  public static final String DIALOG_FRAGMENT_AUTHENTICATION   = "Authentication";
  public static final String DIALOG_FRAGMENT_COMLIB_STATE_CHANGED      = "COMLib state changed error";
  public static final String DIALOG_FRAGMENT_NOT_AUTHORIZED   = "SIM card not authorized";
  public static final String DIALOG_FRAGMENT_COMLIB_INITIALIZATION = "COMLib initialization error";
  public static final String DIALOG_FRAGMENT_SIM_CARD_NOT_AVAILABLE = "SIM card not available";
  public static final String DIALOG_FRAGMENT_PROVISIONING_VERIFICATION = "Verifying provisioning";
  public static final String DIALOG_FRAGMENT_PROVISIONING_CONFIRM_EXIT          = "Confirm provisioning exit";
  public static final String DIALOG_FRAGMENT_PROVISIONING_MAX_TRIES_REACHED     = "Max tries reached";
  public static final String DIALOG_FRAGMENT_DELETE_CONFIRMATION   = "Delete confirmation";
  public static final String DIALOG_FRAGMENT_INVALID_DESTINATION   = "Invalid destination";
  public static final String DIALOG_FRAGMENT_INVALID_CONTACT  = "Invalid contact";
  public static final String DIALOG_FRAGMENT_FILE_SIZE        = "File size allowed";
  public static final String DIALOG_FRAGMENT_CONTACT_NUMBER   = "Contact number chooser";
  public static final String DIALOG_FRAGMENT_CONTACT_OPTIONS  = "Chat list entry options";
  public static final String DIALOG_FRAGMENT_FILE_TRANSFER_OPTIONS          = "File transfer dialog";
  public static final String DIALOG_FRAGMENT_FILE_TRANSFER_PROGRESS         = "File transfer progress";
  public static final String DIALOG_FRAGMENT_SORT_CONTACT     = "Sort contacts by";
  public static final String DIALOG_FRAGMENT_PRESENTATION     = "View contact names by";
  public static final String DIALOG_FRAGMENT_FILE_TRANSFER_AUDIO            = "File transfer audio";
  public static final String DIALOG_FRAGMENT_FILE_TRANSFER_IN_PROGRESS      = "File transfer in progress";
  public static final String DIALOG_FRAGMENT_VIDEO_SHARE_WAITING            = "Cancel current video share";
  public static final String DIALOG_FRAGMENT_VIDEO_SHARE_ACCEPT             = "Accept incoming video share";
  public static final String DIALOG_FRAGMENT_IMAGE_SHARE_ACCEPT             = "Accept incoming image share";
  public static final String DIALOG_FRAGMENT_IMAGE_SHARE_PROGRESS           = "Image share progress";
  public static final String DIALOG_FRAGMENT_IMAGE_SHARE_WAITING            = "Cancel current image share";
  public static final String DIALOG_FRAGMENT_IMAGE_SHARE_IN_PROGRESS        = "Image share in progress";
  public static final String DIALOG_FRAGMENT_IMAGE_IN_PROGRESS              = "Image in progress";
  public static final String DIALOG_FRAGMENT_IMAGE_PROGRESS                 = "Image progress";
  public static final String DIALOG_FRAGMENT_FIRST_TIME_WELCOME             = "First time welcome dialog";
  public static final String DIALOG_FRAGMENT_BATCH_INVITE                   = "Bath invite dialog";
  public static final String DIALOG_FRAGMENT_BETA_INVITE                    = "Beta invite dialog";
  public static final String DIALOG_FRAGMENT_BETA_INVITE_CONFIRMATION            = "Beta invite confirmation dialog";
  public static final String DIALOG_FRAGMENT_DOWNLOAD_PLUGIN                  = "download plugin dialog";
  public static final String DIALOG_FRAGMENT_GROUP_CHAT_DELETE     = "Delete group chat";
  public static final String DIALOG_FRAGMENT_GROUP_CHAT_LEAVE      = "Leave group chat";
  public static final String DIALOG_FRAGMENT_NO_SPACE_AVAILABLE               = "No space available";
  public static final String DIALOG_FRAGMENT_SEND_MESSAGE     = "Send message";
  public static final String DIALOG_FRAGMENT_CONTACT_SEND_MESSAGE            = "Contact send message";
  public static final String DIALOG_FRAGMENT_SESSION_REGISTRATION                    = "Session registration error";
  public static final String DIALOG_FRAGMENT_INVALID_SMS_GSM_ALPHABET         = "Invalid SMS for GSM alphabet";
  public static final String DIALOG_FRAGMENT_GROUPCHAT_SUB_MENU                  = "Sub menu on group chat";
  public static final String DIALOG_FRAGMENT_UPDATE_AVAILABLE                    = "Update available";
  public static final String DIALOG_FRAGMENT_END_USER_ACK                        = "End User Ack";
  public static final String DIALOG_FRAGMENT_END_USER_NOTIFICATION                        = "End User Notification";
  public static final String DIALOG_FRAGMENT_END_USER_REQUEST                        = "End User Request";
  public static final String DIALOG_FRAGMENT_REQUEST_PRIMARY_IDENTITY               = "Request Primary Identity";
  public static final String DIALOG_FRAGMENT_LOADING          = "Loading";
  public static final String DIALOG_FRAGMENT_V_CARD           = "VCard share";
  public static final String DIALOG_FRAGMENT_FILE_TRANSFERS   = "Setting file transfers";
  public static final String DIALOG_FRAGMENT_IMAGE_SIZE       = "Image size";
  public static final String DIALOG_FRAGMENT_FILE_TRANSFER_DETAILS          = "File transfer details";
  public static final String DIALOG_FRAGMENT_MUTE_GROUP       = "Mute group dialog";
  public static final String DIALOG_FRAGMENT_UPGRADING_DATABASE            = "Upgrading Database";
  public static final String DIALOG_FRAGMENT_SINGLECHAT_SUB_MENU             = "Sub menu on single chat";
  public static final String DIALOG_FRAGMENT_TECHNOLOGY_CHANGED               = "Technology changed";
  public static final String DIALOG_FRAGMENT_DOWNLOAD_STICKER = "Download sticker";
  public static final String DIALOG_FRAGMENT_ACCEPT_TERMS     = "Accept Terms and Conditions";
  public static final String DIALOG_FRAGMENT_CONFIRM_BLOCK_CONTACT = "Confirm block contact";
  public static final String DIALOG_FRAGMENT_GROUP_CHAT_DETAILS = "Group chat details";
  public static final String DIALOG_FRAGMENT_CHAT_BACKGROUND  = "Change chat background";
  public static final String DIALOG_FRAGMENT_FONT_SIZE        = "Change application font size";
  public static final String DIALOG_FRAGMENT_STICKER_BY_MMS   = "Sticker by MMS";
  public static final String DIALOG_FRAGMENT_INVITE_FRIEND                  = "Invite friend";
  public static final String DIALOG_FRAGMENT_CHAT_MESSAGE_LONG_PRESS        = "Chat message long press options list";
  public static final String DIALOG_FRAGMENT_CAMERA_ALREADY_OPEN        = "Camera already open";
  public static final String DIALOG_FRAGMENT_BACKGROUND_DEFAULT = "Background default image";
  public static final String DIALOG_FRAGMENT_LOCATION_SHARE_ACCEPT = "Accept incoming location share";
  public static final String DIALOG_FRAGMENT_LOCATION_SHARE_WAITING = "Cancel current location share";
  public static final String DIALOG_FRAGMENT_LOCATION_SHARE_IN_PROGRESS = "Location share in progress";
  public static final String DIALOG_FRAGMENT_LOCATION_SHARE_OPTIONS = "Location share options";
  public static final String DIALOG_FRAGMENT_LOCATION_SHARE_MINE = "Share my location";
  public static final String DIALOG_FRAGMENT_LOCATION_ENABLE = "Enable location";
  public static final String DIALOG_FRAGMENT_LOCATION_LAYERS = "Location layers";
  public static final String DIALOG_FRAGMENT_LOCATION_DELETE = "Delete location";
  public static final String DIALOG_FRAGMENT_LOCATION_SAVE = "Save location";
  public static final String DIALOG_FRAGMENT_PREVIEW_AND_CHANGE_BACKGROUND = "Preview background change";
  public static final String DIALOG_FRAGMENT_SUBJECT_SELECTED   = "Subject selected";
  public static final String DIALOG_FRAGMENT_TECHNOLOGY_DEFAULT             = "Technology default";
  public static final String DIALOG_FRAGMENT_FETCH_CONFIGURATION                  = "Fetch configuration error";
  public static final String DIALOG_FRAGMENT_TECHNOLOGY_SWITCH                 = "Technology switch";
  public static final String DIALOG_FRAGMENT_LOADING_CAPABILITIES = "Loading capabilities";
  public static final String DIALOG_FRAGMENT_MULTIPLE_JOYN_CLIENTS = "Multiple joyn clients";
  public static final String DIALOG_FRAGMENT_ACTION_BAR_ACTIONS = "Chat list action bar actions";
  public static final String DIALOG_FRAGMENT_FILE_OPEN             = "Open file";
  public static final String DIALOG_FRAGMENT_SEND_MMS    = "Send MMS";
  public static final String DIALOG_FRAGMENT_SD_CARD = "SD Card warning";
  public static final String DIALOG_FRAGMENT_SD_CARD_UNMOUNTED = "SD card unmounted";
  public static final String DIALOG_FRAGMENT_NEW_CONTACTS  = "New Message+ contacts dialog";
  public static final String DIALOG_FRAGMENT_TAG_SEND_VIA_XMS = "Send via xMS";
  public static final String DIALOG_FRAGMENT_VIDEO_RECORDER_ERROR = "Video Recorder error dialog";
  public static final String DIALOG_FRAGMENT_TAG_VIEW_CONTACTS = "View contacts as";
  public static final String DIALOG_FRAGMENT_TAG_SORT_CONTACTS = "Sort contacts by";
  public static final String DIALOG_FRAGMENT_TAG_ROAMING_MODE = "joyn in roaming mode";
  public static final String DIALOG_FRAGMENT_TAG_DELETE_PCAP  = "Delete pcaps";
  public static final String DIALOG_FRAGMENT_TAG_CONTACTS_LIST_TABLET_MODE = "Contacts list tablet mode";
  public static final String DIALOG_FRAGMENT_TAG_PHONE_PICKER = "Phone number picker";
  public static final String DIALOG_FRAGMENT_RCSE_ROAMING                = "Rcse while in roaming";

  // Chat settings
  public static final String CHAT_DEFAULT_BACKGROUND            = "default_background";

  // Google Play rating
  public static final String GOOGLE_PLAY_RATE_SHOW              = "google_play_rate_show";
  public static final String GOOGLE_PLAY_RATE_DONT_SHOW_AGAIN   = "google_play_rate_dont_show_again";
  public static final String GOOGLE_PLAY_RATE_NEXT_SCHEDULE_DATE= "google_play_rate_next_schedule_date";

  // Badge notifications
  public static final String DEFAULT_BADGE_NOTIFICATION_URI   = "content://com.sec.badge/apps";

  // Pcaps constants
  public static final String PCAPS_FILE_NAME                  = "pcaps_";
  /**
   * The prefix ends in an underscore and the extension starts with a dot, so a name built as
   * prefix + part + extension needs no extra separators. For example, pcaps_ + x + .pcap gives
   * pcaps_x.pcap.
   */
  public static final String PCAPS_FILE_EXTENSION             = ".pcap";
  public static final String PCAPS_TRACES_KEY                 = "pcaps_traces_key";
  /**
   * Off is 0 and on is 1, stored as ints rather than booleans. Any other int matches neither
   * constant.
   */
  public static final int PCAPS_TRACES_OFF                    = 0;
  public static final int PCAPS_TRACES_ON                     = 1;

  // Keyboard
  public static final int MINIMUM_KEYBOARD_HEIGHT             = 100;

  // Application font size
  public static final float DEFAULT_APPLICATION_FONT_SIZE_RATIO = 1.0f;

  // Custom application resources folder
  public static final String DIRECTORY_CHAT_BACKGROUNDS         = "chat_backgrounds/";
  /**
   * DIRECTORY_CHAT_BACKGROUNDS ends in / but DIRECTORY_CHAT_WALLPAPERS does not. Plain
   * concatenation gives chat_backgrounds/name for the first but wallpapersname for the second,
   * which needs its own separator or the File(parent, child) constructor.
   */
  public static final String DIRECTORY_CHAT_WALLPAPERS          = "wallpapers";
  public static final String FILENAME_CHAT_TEMP_BACKGROUND      = "temp_background";
  /**
   * Neither temp file name carries an extension, so anything that infers a file type from the name
   * finds none.
   */
  public static final String FILENAME_CHAT_TEMP_CROPPED_BACKGROUND   = "temp_cropped_background";

  public static final String CONFIG_VALUES_KEY                  = "params";

  /**
   * A package name separate from MAIN_PACKAGE. Any comparison against installed package names
   * matches this exact text.
   */
  public static final String CALL_PLUS_PACKAGE_NAME             = "com.ixvoza.callplus";

  // Default property keys
  public static final String PROPERTY_DEFAULT_AUTO_DOWNLOAD               = "default_auto_download_roaming";
  /**
   * Property keys all begin with default_. PROPERTY_DEFAULT_AUTO_DOWNLOAD's string ends in
   * _roaming although its field name does not, so go by the string when matching stored values.
   */
  public static final String PROPERTY_DEFAULT_CHAT_READ_NOTIFICATION      = "default_chat_read_notification";
  public static final String PROPERTY_DEFAULT_CONCATENATE_SMS             = "default_concatenate_sms";
  public static final String PROPERTY_DEFAULT_CONVERT_LONG_SMS_TO_MMS     = "default_convert_long_sms_to_mms";
  public static final String PROPERTY_DEFAULT_INPUT_MODE_AUTOMATIC        = "default_sms_input_mode_automatic";
  public static final String PROPERTY_DEFAULT_MMS_AUTO_RETRIEVE           = "default_mms_auto_retrieve";
  public static final String PROPERTY_DEFAULT_MMS_AUTO_RETRIEVE_ROAMING   = "default_mms_auto_retrieve_roaming";
  public static final String PROPERTY_DEFAULT_MMS_READ_REQUEST            = "default_mms_read_request";
  public static final String PROPERTY_DEFAULT_MMS_READ_RESPONSE           = "default_mms_read_response";

  // Activity request codes
  public static final int REQUEST_CODE_CAMERA_PICTURE         = 1;
  /**
   * Numbering continues from REQUEST_CODE_SELECT_FILE (5) and REQUEST_CODE_PICK_CONTACT (7) above,
   * and 15 is REQUEST_CODE_LOCATION_SHARE. The int alone tells results apart in onActivityResult; the
   * field name plays no part.
   */
  public static final int REQUEST_CODE_CAMERA_PICTURE_CUSTOM  = 2;
  /**
   * Counting 1 here and 5 and 7 above, these codes cover every int from 1 to 27 exactly once, so
   * the next unused value is 28.
   */
  public static final int REQUEST_CODE_CAMERA_VIDEO           = 3;
  public static final int REQUEST_CODE_CAMERA_VIDEO_CUSTOM    = 4;
  public static final int REQUEST_CODE_AUDIO_RECORDER         = 6;
  public static final int REQUEST_CODE_PICK_PHONE_NUMBER      = 8;
  public static final int REQUEST_CODE_LOCATION_SHARE         = 15;
  public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT = 9;
  public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT = 10;
  public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD = 11;
  public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SMS_BROADCAST = 12;
  public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD = 13;
  public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SMS_INVITE = 14;
  public static final int REQUEST_CODE_BACKGROUND_IMAGE_PICK  = 16;
  public static final int REQUEST_CODE_BACKGROUND_CAMERA_PICTURE  = 17;
  public static final int REQUEST_CODE_EDIT_PICTURE           = 18;
  public static final int REQUEST_CODE_SAVE_PICTURE           = 19;
  public static final int REQUEST_CODE_PICK_STICKER           = 20;
  public static final int REQUEST_CODE_BACKGROUND_CROP        = 21;
  public static final int REQUEST_CODE_CAMERA_QUICK_SHARE_PICTURE  = 22;
  public static final int REQUEST_CODE_CAMERA_QUICK_SHARE_VIDEO  = 23;
  public static final int REQUEST_CODE_WALLPAPER_PICK         = 24;
  public static final int REQUEST_CODE_SEARCH_VOICE_RECOGNITION = 25;
  public static final int REQUEST_CODE_PICK_PHONE_NUMBERS_FOR_BATCH_INVITE = 26;
  /**
   * The highest code in use. All codes here are small positive ints, well inside the 16 bits that
   * some Android activity classes accept for request codes.
   */
  public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD_MEDIA = 27;

  // Profiler
  public static final boolean MEMORY_DUMP_ENABLED             = false;

  /**
   * Two distinct ints for the chat and call sources. Neither is 0, so a default int of 0 matches
   * neither.
   */
  public static final int CHAT_HEAD_ACTION_SOURCE_CHAT = 1;
  public static final int CHAT_HEAD_ACTION_SOURCE_CALL = 2;

  // Maximum recently shared items
  public static final int MAX_RECENTLY_SHARED = 10;

  // Most contacted timeframe
  public static final int MOST_CONTACTED_TIMEFRAME = 720;

  // Settings
  public static final int SETTINGS_PRIORITY_MESSAGES = ModuleManager.getIntArgumentByName("More", "settings_header_messages");
  /**
   * Unlike the literal constants, these fields are filled during class initialization by asking
   * ModuleManager for an int argument of the More module, one key per field. They are not
   * compile-time constants, so the first read of one runs Values' static initialization, and
   * ModuleManager must be able to answer at that moment. An exception there surfaces as
   * ExceptionInInitializerError, and later access to Values then fails with NoClassDefFoundError.
   * Being final, each value is read once per process, so later config changes do not reach it.
   */
  public static final int SETTINGS_PRIORITY_NOTIFICATIONS = ModuleManager.getIntArgumentByName("More", "settings_header_notifications");
  public static final int SETTINGS_PRIORITY_CONTACTS = ModuleManager.getIntArgumentByName("More", "settings_header_contacts");
  public static final int SETTINGS_PRIORITY_APPEARANCE = ModuleManager.getIntArgumentByName("More", "settings_header_appearance");
  public static final int SETTINGS_PRIORITY_ACCESSIBILITY = ModuleManager.getIntArgumentByName("More", "settings_header_accessibility");
  public static final int SETTINGS_PRIORITY_HELP_SUPPORT = ModuleManager.getIntArgumentByName("More", "settings_header_help_support");
  public static final int SETTINGS_PRIORITY_GENERAL = ModuleManager.getIntArgumentByName("More", "settings_header_general");
  public static final int SETTINGS_PRIORITY_GENERAL_LAST_ACTIVE = ModuleManager.getIntArgumentByName("More", "settings_header_general_last_active");
  public static final int SETTINGS_PRIORITY_GENERAL_CHAT_HEADS = ModuleManager.getIntArgumentByName("More", "settings_header_general_chat_heads");
  public static final int SETTINGS_PRIORITY_ADVANCED = ModuleManager.getIntArgumentByName("More", "settings_header_advanced");
  /**
   * Comes from the same More module, but its key starts with settings_plugin_ rather than
   * settings_header_.
   */
  public static final int SETTINGS_PRIORITY_PLUGIN = ModuleManager.getIntArgumentByName("More", "settings_plugin_notifications");

  //Contacts
  public enum RcsContactsLevel {
    /**
     * Each level carries a count, rising 15, 30, 50, 70, 100, with NO_LEVEL at -1 below all of
     * them. Declaration order matches count order, so ordinal() and value() sort the same way. For
     * example, LEVEL_TWO has ordinal() 2 and value() 30.
     */
    NO_LEVEL(-1),
    LEVEL_ONE(15),
    LEVEL_TWO(30),
    LEVEL_THREE(50),
    LEVEL_FOUR(70),
    LEVEL_FIVE(100);

    /**
     * Set once per constant by the constructor. Enum constructors run exactly once for each
     * constant, while the enum initializes.
     */
    private final int count;

    private RcsContactsLevel(int count) {
      this.count = count;
    }

    /**
     * Returns the count given at declaration. For NO_LEVEL that is -1, so a caller using it as a
     * size or an index must handle the negative case.
     */
    public int value() {
      return count;
    }
  };

  // Common modules arguments
  public static final String APP_MODULES_NAME_CONFIGURATIONS = "Configurations";
  /**
   * These strings are argument keys of the same form as those passed to ModuleManager above, and
   * APP_MODULES_NAME_CONFIGURATIONS holds a module name. Lookups match the snake_case text, not
   * the field name. For example, APP_MODULES_ARG_TRIGGER_CAP_INC_SMS reads
   * trigger_capability_incoming_sms.
   */
  public static final String APP_MODULES_ARG_IS_SINGLE_DATABASE = "is_single_database";
  public static final String APP_MODULES_ARG_USE_INTERNAL_GALLERY = "use_internal_gallery";
  public static final String APP_MODULES_ARG_CAMERA_PHOTO_CUSTOM = "camera_photo_custom";
  public static final String APP_MODULES_ARG_CAMERA_PHOTO_DEFAULT_FRONT = "camera_photo_default_front";
  public static final String APP_MODULES_ARG_CAMERA_VIDEO_CUSTOM = "camera_video_custom";
  public static final String APP_MODULES_ARG_CAMERA_VIDEO_DEFAULT_FRONT = "camera_video_default_front";
  public static final String APP_MODULES_ARG_CAMERA_VIDEO_QUALITY = "camera_video_quality";
  public static final String APP_MODULES_ARG_USE_LOCATION_BUTTON = "use_location_button";
  public static final String APP_MODULES_ARG_TELL_A_FRIEND = "tell_a_friend";
  public static final String APP_MODULES_ARG_SHOW_TERMS = "show_terms";
  public static final String APP_MODULES_ARG_CHAT_LIST_PAGE_SIZE = "chat_list_page_size";
  public static final String APP_MODULES_ARG_GROUP_CHAT_COLORED_BALLOONS = "group_chat_colored_balloons";
  public static final String APP_MODULES_ARG_CHAT_NEW_MESSAGE_COMPOSER = "chat_new_message_composer";
  public static final String APP_MODULES_ARG_CONTENT_SHARE_CANCEL = "content_share_cancel";
  public static final String APP_MODULES_ARG_CONTENT_SHARE_TERMINATE_SHARE = "content_share_terminate_share";
  public static final String APP_MODULES_ARG_CONTENT_SHARE_TERMINATE_CALL = "content_share_terminate_call";
  public static final String APP_MODULES_ARG_HIGHLY_ENGAGED_MINIMUM_MESSAGES = "highly_engaged_minimum_messages";
  public static final String APP_MODULES_ARG_CHAT_PAGE_SIZE = "chat_page_size";
  public static final String APP_MODULES_ARG_CONTACTS_ADD_CONTACT_ENABLED = "add_contact_enabled";
  public static final String APP_MODULES_ARG_DISPLAY_OOBE_WIZARD = "display_oobe_wizard";
  public static final String APP_MODULES_ARG_DISPLAY_OOBE_TOUR = "display_oobe_tour";
  public static final String APP_MODULES_ARG_FILE_TRANSFER = "file_transfer";
  public static final String APP_MODULES_ARG_PLAY_SOUNDS_IN_CHAT = "play_sounds_in_chat";
  public static final String APP_MODULES_ARG_TRIGGER_CAP_INC_SMS = "trigger_capability_incoming_sms";
  public static final String APP_MODULES_ARG_TRIGGER_CAP_RESUME_CHAT = "trigger_capability_resume_chat";
  public static final String APP_MODULES_ARG_TRIGGER_CAP_RESTART_TYPING = "trigger_capability_restart_typing";
  public static final String APP_MODULES_ARG_CONTACTS_RAW_CONTACTS_MODE = "raw_contacts_mode";
  public static final String APP_MODULES_ARG_CONTACTS_DEFAULT_LIST_MODE = "default_contacts_list_mode";
  public static final String APP_MODULES_ARG_CONTACTS_INVITE_BY_SMS_ENABLED = "invite_by_sms_enabled";
  public static final String APP_MODULES_ARG_CONTACTS_INVITE_BY_EMAIL_ENABLED = "invite_by_email_enabled";
  public static final String APP_MODULES_ARG_CONTACTS_INVITE_ON_FACEBOOK_ENABLED = "invite_on_facebook_enabled";
  public static final String APP_MODULES_ARG_CONTACTS_GRID_MODE_ENABLED = "grid_mode_enabled";
  public static final String APP_MODULES_ARG_INCOMING_CHAT_STATCKING_TIME_RANGE = "incoming_chat_stacking_time_range";
  public static final String APP_MODULES_ARG_OUTGOING_CHAT_STATCKING_TIME_RANGE = "outgoing_chat_stacking_time_range";
  public static final String APP_MODULES_ARG_CONTACTS_HORIZONTAL_TILES_MODE_ENABLED = "horizontal_tiles_mode_enabled";
  public static final String APP_MODULES_ARG_RECEIVED_FILES_FOLDER = "received_files_folder";
  public static final String APP_MODULES_ARG_PHOTOS_VIDEOS_SENT_FILES_FOLDER = "photos_videos_sent_files_folder";
  public static final String APP_MODULES_ARG_AUDIO_FILES_FOLDER = "audio_files_folder";
  public static final String APP_MODULES_ARG_TEMPORARY_FILES_FOLDER = "temporary_files_folder";
  public static final String APP_MODULES_ARG_PCAPS_FOLDER = "pcaps_folder";
  public static final String APP_MODULES_ARG_TEMPORARY_MMS_FILES_FOLDER = "temporary_mms_files_folder";
  public static final String APP_MODULES_ARG_GC_ALLOW_ONE_CONTACT = "group_chat_allow_one_contact";
  public static final String APP_MODULES_ARG_FILE_TRANSFER_MMS = "file_transfer_over_mms";
  public static final String APP_MODULES_ARG_MMS_MAX_TXT_PREVIEW = "mms_max_txt_preview";
  public static final String APP_MODULES_ARG_NOTIFICATIONS_DISPLAY_BACKGROUND = "display_notifications_background";
  public static final String APP_MODULES_ARG_NOTIFICATIONS_DISPLAY_FOREGROUND = "display_notifications_foreground";
  public static final String APP_MODULES_ARG_NOTIFICATIONS_DISPLAY_CHAT = "display_notifications_chat";
  public static final String APP_MODULES_ARG_MSRP_DELIVERY_STATUS_NOTIFICATION = "msrp_show_delivery_status_notification";
  public static final String APP_MODULES_ARG_SB_ALLOW_ONE_CONTACT = "sms_broadcast_allow_one_contact";
  public static final String APP_MODULES_ARG_AUDIO_RECORDER_BOTTOM_ACTION_BAR = "display_bottom_actionbar_audiorecorder"  ;
  public static final String APP_MODULES_ARG_CONTEXT_MENU_CHAT = "context_menu_chat";
  public static final String APP_MODULES_ARG_AUDIO_TIME_LIMIT_MMS = "audio_time_limit_mms";
  public static final String APP_MODULES_ARG_AUDIO_TIME_LIMIT_IP = "audio_time_limit_ip";
  public static final String APP_MODULES_ARG_SEND_MESSAGE = "send_message";
  public static final String APP_MODULES_ARG_CONTEXT_MENU = "context_menu";
  public static final String APP_MODULES_ARG_GROUP_CHAT_ACTION_BAR_LIST = "group_chat_action_bar_list";
  public static final String APP_MODULES_ARG_LOAD_MORE_MODE = "load_more_mode";

  // Settings modules arguments
  public static final String APP_MODULES_ARG_SETTINGS_TREE_LIST = "settings_tree_list";

  /**
   * Settings keys mostly start with setting_, but not uniformly.
   * APP_MODULES_ARG_SETTINGS_CONTACTS_TABLET_LIST_MODE reads setting_contacts_list_mode, and
   * APP_MODULES_ARG_SETTINGS_MORE_FULLSCREEN_ABOUT_ENABLED further down uses settings_, so match
   * on the string.
   */
  public static final String APP_MODULES_ARG_SETTINGS_CONTACTS_VIEW = "setting_view_contacts_as";
  public static final String APP_MODULES_ARG_SETTINGS_CONTACTS_SORT = "setting_sort_contacts";
  public static final String APP_MODULES_ARG_SETTINGS_CONTACTS_RAW_CONTACTS_ENABLED = "setting_raw_contacts_enabled";
  public static final String APP_MODULES_ARG_SETTINGS_CONTACTS_TABLET_LIST_MODE = "setting_contacts_list_mode";

  public static final String APP_MODULES_ARG_SETTINGS_MMS_READ_REPORT_RES = "setting_mms_read_report_res";
  public static final String APP_MODULES_ARG_SETTINGS_MMS_READ_REPORT_REQ = "setting_mms_read_report_req";
  public static final String APP_MODULES_ARG_SETTINGS_MMS_DELIVERY_REPORT_REQ = "setting_mms_delivery_report_req";
  public static final String APP_MODULES_ARG_SETTINGS_SMS_DELIVERY_REPORT_REQ = "setting_sms_delivery_report_req";
  public static final String APP_MODULES_ARG_SETTINGS_CHAT_SEND_AS_XMS = "setting_send_as_xms";
  public static final String APP_MODULES_ARG_SETTINGS_CHAT_SYNC_SMS = "setting_synchronize_sms";
  public static final String APP_MODULES_ARG_SETTINGS_CHAT_CACHE = "setting_chat_cache";
  public static final String APP_MODULES_ARG_SETTINGS_CHAT_MMS_AUTO_RETRIEVE = "setting_mms_auto_retrieve";
  public static final String APP_MODULES_ARG_SETTINGS_CHAT_ROAMING_MMS_AUTO_RETRIEVE = "setting_roaming_mms_auto_retrieve";
  public static final String APP_MODULES_ARG_SETTINGS_CHAT_MMS_APN_CONFIG = "setting_mms_apn_config";
  public static final String APP_MODULES_ARG_SETTINGS_CHAT_FT = "setting_file_transfer";
  public static final String APP_MODULES_ARG_SETTINGS_CHAT_ROAMING_FT = "setting_roaming_file_transfer";
  public static final String APP_MODULES_ARG_SETTINGS_DISPLAYED_NOTIFICATIONS_CHAT = "setting_notification_displayed_chat";
  /**
   * Sits among the settings keys, but its string has no setting_ prefix, so a search by that
   * prefix misses it.
   */
  public static final String APP_MODULES_ARG_CONTACTS_DISPLAY_RCS_STATUS_ICON = "display_rcs_status_icon";

  /**
   * Like APP_MODULES_ARG_SETTINGS_DISPLAYED_NOTIFICATIONS_CHAT above, these nine keys share the
   * setting_notification_ prefix. The display_notifications_ keys earlier are different strings
   * and do not match them.
   */
  public static final String APP_MODULES_ARG_SETTINGS_NOTIFICATIONS_CHAT = "setting_notification_chat";
  public static final String APP_MODULES_ARG_SETTINGS_NOTIFICATIONS_GROUP_CHAT = "setting_notification_group_chat";
  public static final String APP_MODULES_ARG_SETTINGS_NOTIFICATIONS_BACKGROUND = "setting_notification_background";
  public static final String APP_MODULES_ARG_SETTINGS_NOTIFICATIONS_CHAT_HEADS = "setting_notification_chat_heads";
  public static final String APP_MODULES_ARG_SETTINGS_NOTIFICATIONS_FOREGROUND = "setting_notification_foreground";
  public static final String APP_MODULES_ARG_SETTINGS_NOTIFICATIONS_RINGTONE = "setting_notification_ringtone";
  public static final String APP_MODULES_ARG_SETTINGS_NOTIFICATIONS_IN_CHAT = "setting_notification_in_chat";
  public static final String APP_MODULES_ARG_SETTINGS_NOTIFICATIONS_VIBRATE = "setting_notification_vibrate";
  public static final String APP_MODULES_ARG_SETTINGS_NOTIFICATIONS_PLAY_SOUND = "setting_notification_play_sound";

  public static final String APP_MODULES_ARG_SETTINGS_GENERAL_IMAGE_SHARPEN = "setting_image_sharpen";
  public static final String APP_MODULES_ARG_SETTINGS_RECORD_HD_VIDEO = "setting_record_hd_video";
  public static final String APP_MODULES_ARG_SETTINGS_SMS_INPUTMODE = "setting_sms_inputmode";
  public static final String APP_MODULES_ARG_SETTINGS_CHAT_MULTILINE_INPUT = "setting_multiline_input";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_ROAMING = "setting_roaming";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_RCSE_SERVICE = "setting_rcse_service";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_RCSE_SERVICE_WHILE_ROAMING = "setting_rcse_service_while_roaming";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_MESSAGE_SERVICE = "setting_message_service";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_FONT_SIZE = "setting_font_size";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_FAQS = "setting_faqs";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_NOTIFICATIONS = "setting_notifications";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_DEFAULT_BACKGROUND = "setting_default_background";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_ALIAS = "setting_alias";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_LAST_ACTIVE = "setting_last_active";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_FULLSCREEN_ABOUT_ENABLED = "settings_full_screen_about_enabled";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_EMAIL_LOGS = "setting_email_logs";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_THEMES = "setting_themes";
  public static final String APP_MODULES_ARG_SETTINGS_MORE_ABOUT = "setting_about";

  // Vodafone update
  public static final String APP_MODULES_ARG_VODAFONE_UPDATE_URL = "vodafone_update_url";
  /**
   * Keys for an update check: a URL, an interval and an ignore delta. Both the field names and the
   * strings of the two numeric keys name seconds.
   */
  public static final String APP_MODULES_ARG_VODAFONE_UPDATE_INTERVAL_SECS = "vodafone_update_interval_seconds";
  public static final String APP_MODULES_ARG_VODAFONE_UPDATE_IGNORE_DELTA_SECS = "vodafone_update_ignore_delta_seconds";

  /**
   * Contact profile switches. The first three strings end in _enabled, while the fourth,
   * integrated_sms, does not.
   */
  public static final String APP_MODULES_ARG_CONTACT_PROFILE_EDIT_CONTACT_ENABLED = "edit_contact_enabled";
  public static final String APP_MODULES_ARG_CONTACT_PROFILE_DELETE_CONTACT_ENABLED = "delete_contact_enabled";
  public static final String APP_MODULES_ARG_CONTACT_PROFILE_SEND_VCARD_ENABLED = "send_vcard_enabled";
  public static final String APP_MODULES_ARG_CONTACT_PROFILE_INTEGRATED_SMS = "integrated_sms";

  /**
   * Three page switches, each string built as contacts_page_ plus a page name plus _enabled.
   */
  public static final String APP_MODULES_ARG_CONTACTS_PAGE_ALL_ENABLED = "contacts_page_all_enabled";
  public static final String APP_MODULES_ARG_CONTACTS_PAGE_JOYN_ENABLED = "contacts_page_joyn_enabled";
  public static final String APP_MODULES_ARG_CONTACTS_PAGE_FAVORITES_ENABLED = "contacts_page_favorites_enabled";

  /**
   * Four refresh interval keys. None of the strings states a unit, so the unit depends entirely on
   * the code that reads the value.
   */
  public static final String APP_MODULES_ARG_VIDEO_LIB_WHITELIST_REFRESH_INTERVAL = "video_lib_whitelist_refresh_interval";
  public static final String APP_MODULES_ARG_STICKERS_LABRARIES_REFRESH_INTERVAL = "stickers_libraries_refresh_interval";
  public static final String APP_MODULES_ARG_PLUGINS_REFRESH_INTERVAL = "plugins_refresh_interval";
  public static final String APP_MODULES_ARG_CLIENT_SETTINGS_REFRESH_INTERVAL = "client_settings_refresh_interval";
  /**
   * The string, cs_calls_content_share, is longer than its field name suggests.
   */
  public static final String APP_MODULES_ARG_CS_CALLS = "cs_calls_content_share";
  /**
   * From here to the end of the class, each string is its field name after APP_MODULES_ARG_, in
   * lower case. For example, APP_MODULES_ARG_SHARE_AUDIO_FILE reads share_audio_file.
   */
  public static final String APP_MODULES_ARG_VOIP_CALLS = "voip_calls";
  public static final String APP_MODULES_ARG_SMS_BROADCAST = "sms_broadcast";
  public static final String APP_MODULES_ARG_GROUP_CHAT = "group_chat";
  public static final String APP_MODULES_ARG_GROUP_CHAT_SHARE = "group_chat_share";
  public static final String APP_MODULES_ARG_SHARE_FROM_GALLERY = "share_from_gallery";
  public static final String APP_MODULES_ARG_SHARE_VCARD = "share_vcard";
  public static final String APP_MODULES_ARG_SHOW_FILETRANSFER_DETAILS = "show_filetransfer_details";
  public static final String APP_MODULES_ARG_SHARE_STICKER = "share_sticker";
  public static final String APP_MODULES_ARG_SHARE_LOCATION = "share_location";
  public static final String APP_MODULES_ARG_SHARE_PHOTO = "share_photo";
  public static final String APP_MODULES_ARG_SHARE_VIDEO = "share_video";
  public static final String APP_MODULES_ARG_SHARE_CURRENT_LOCATION = "share_current_location";
  public static final String APP_MODULES_ARG_SHARE_AUDIO = "share_audio";
  public static final String APP_MODULES_ARG_SHARE_AUDIO_FILE = "share_audio_file";
  public static final String APP_MODULES_ARG_SHARE_VIDEO_FILE = "share_video_file";
  public static final String APP_MODULES_ARG_SHARE_IMAGE_FILE = "share_image_file";
  public static final String APP_MODULES_ARG_SHARE_FILE = "share_file";
}
