package com.calmetra.wmc.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.support.annotation.DrawableRes;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;

import com.zalvono.smilintegration.SlideshowActivity;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.blacklist.ui.BlackListActivity;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chatheads.ChatHeadExpandedActivity;
import com.calmetra.wmc.chatheads.ChatHeadService;
import com.calmetra.wmc.chats.ui.ChatBackgroundCropActivity;
import com.calmetra.wmc.chats.ui.ChatWallpaperPickerActivity;
import com.calmetra.wmc.chats.ui.ConversationPickerActivity;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.MessageComposerActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.cloudstorage.CloudStorageManager;
import com.calmetra.wmc.contacts.ContactUtils;
import com.calmetra.wmc.contacts.ui.ContactPickerActivity;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.gallery.FullscreenViewActivity;
import com.calmetra.wmc.gallery.GalleryActivity;
import com.calmetra.wmc.gallery.GalleryComposerActivity;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.kitkat.KitKatDefaultSmsDialogDummyActivity;
import com.calmetra.wmc.location.LocationActivity;
import com.calmetra.wmc.location.MapLauncher;
import com.calmetra.wmc.oobe.OobeReplaceMessagingService;
import com.calmetra.wmc.oobe.OobeWizardActivity;
import com.calmetra.wmc.permissions.RequestPhonePermissionActivity;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.settings.ui.NewSettingsActivity;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.store.ui.StickerStoreActivity;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Class for convenience of managing Intents
 */
public class IntentUtils
{

    /**
     * The order matters. The i-th telephone property of a vCard goes into the i-th slot here.
     * There are only three slots; further numbers become rows of the "data" extra.
     */
    private static final String[] phoneFieldNames = {
            ContactsContract.Intents.Insert.PHONE,
            ContactsContract.Intents.Insert.SECONDARY_PHONE,
            ContactsContract.Intents.Insert.TERTIARY_PHONE
    };

    /**
     * Same slot rule as the phone fields: the first three emails fill these extras in order, and
     * the rest become "data" rows.
     */
    private static final String[] emailFieldNames = {
            ContactsContract.Intents.Insert.EMAIL,
            ContactsContract.Intents.Insert.SECONDARY_EMAIL,
            ContactsContract.Intents.Insert.TERTIARY_EMAIL
    };

    /**
     * Open provisioning with MSISDN info
     *
     * @param context            Context to access application resources
     * @param launchPermissions  Boolean to indicate if provisioning is opened from Call Plus
     * @return Intent instance
     */
    public static Intent openProvisioningMsisdn(Context context, boolean launchPermissions) {
        Intent intent = new Intent(context, ProvisioningActivity.class);
        // NEW_TASK lets this be started from any context. CLEAR_TOP returns to an existing
        // ProvisioningActivity instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PROVISIONING",
                "com.ixvoza.messaging.intent.extra.USER_INPUT_MSISDN");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PROVISIONING_FROM_CALL_PLUS", launchPermissions);
        // Each call gets its own action string, so Intent.filterEquals never treats two of these
        // intents as equal, and a PendingIntent built from one is not matched to an earlier one.
        // Java evaluates left to right, so the long and the 1000 are added before the string join.
        // A time of 5000 ms gives the action "6000", not "50001000".
        intent.setAction(System.currentTimeMillis() + 1000 + "");
        return intent;
    }

    /**
     * Open provisioning with OTP info
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openProvisioningOtp(Context context) {
        Intent intent = new Intent(context, ProvisioningActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PROVISIONING",
                "com.ixvoza.messaging.intent.extra.USER_INPUT.OTP");
        // A unique action for each call, as in openProvisioningMsisdn. The millisecond sum is
        // computed before the conversion to a string.
        intent.setAction(System.currentTimeMillis() + 1000 + "");
        return intent;
    }

    /**
     * Start camera capture intent
     *
     * @param context Context to access the content resolver
     * @return Intent
     */
    public static Intent startCameraCapture(Context context) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        final String filename = AppUtils.getNewJpgFilename();
        final File savedFile = new File(StorageManager.getInstance().getPhotosVideosSentFilesPath(), filename);

        // Saving outputFile path
        PreferencesHelper.setOutputFilePath(context, savedFile.getAbsolutePath());

        // Saving the last image info
        UtilsHolder.holder = StorageManager.getInstance().getLastImageInfo(context);

        // The authority must match a FileProvider declared in the manifest, and savedFile must lie
        // under one of its configured paths. Otherwise getUriForFile throws
        // IllegalArgumentException.
        final Uri fileUri = FileProvider.getUriForFile(context, "com.ixvoza.messaging.fileprovider",
                savedFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        // Lists every activity that can take the capture intent, so that each one can be given
        // access to the output Uri before the chooser or the camera opens.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            // The grant flags on the intent apply to its data and ClipData, not to a Uri carried
            // only in the EXTRA_OUTPUT extra. So each candidate package is granted read and write
            // access explicitly; without this, a camera app may fail to write the file.
            context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Also set on the intent itself, so a receiver that reads the Uri through the intent's
        // data or ClipData gets the same access that was granted per package above.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Not a standard MediaStore extra. Camera apps that do not read it ignore it, and the
        // capture may then not be portrait.
        intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return intent;
    }

    /**
     * Start camera video capture intent
     *
     * @param fileSizeLimit Video size limit.
     * @param time          Video time limit.
     * @return Intent
     */
    public static Intent startCameraVideoCapture(long fileSizeLimit, int time, int videoQuality) {
        final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE, null);

        // catwoman
        if (fileSizeLimit == 0) {
            // Applies only when the caller asked for no size limit (0) on a device where
            // isVodafoneCatwomanDevice is true. In every other case the caller's limit and quality
            // are passed through unchanged.
            if (DeviceModelUtils.isVodafoneCatwomanDevice()) {
                // Using the file transfer max size as the limit
                fileSizeLimit = FileTransferManager.getInstance().getFileTransferMaxSize();
                // A quality of 0 is left as is, so the "mms" extra below is still added. Any other
                // value is replaced by 4 on these devices.
                if (videoQuality != 0) { // a video quality of 0 is kept for MMS
                    videoQuality = 4;
                }
            }
        }

        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
        // Limit size minus 1%
        if (fileSizeLimit != 0)
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, fileSizeLimit - (fileSizeLimit / 100));

        // A duration of 0 means no limit, so no EXTRA_DURATION_LIMIT is sent.
        if (time != 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, time);
        }

        // This extra follows the final quality value, so the device override above decides whether
        // it is sent.
        if (videoQuality == 0) {
            intent.putExtra("mms", true);
        }
        return intent;
    }

    /**
     * Open the gallery to pick audio files
     *
     * @param context Context to access the resources
     * @return Intent instance
     */
    public static Intent startAudioPick(Context context) {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Wrapped in a chooser, so the user picks the app each time even if a default is set.
        return Intent.createChooser(intent,
                context.getString(R.string.picker_select_audio));
    }

    /**
     * Open a file chooser
     *
     * @param context Context to access the resources
     * @return Intent instance
     */
    public static Intent openFile(Context context) {
        Intent i = new Intent();
        i.setType("*/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        return Intent.createChooser(i, context.getString(R.string.picker_select_file));
    }

    /**
     * Open a image file chooser
     *
     * @param context Context to access the resources
     * @return Intent instance
     */
    public static Intent openImageFile(Context context) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        return Intent.createChooser(i, context.getString(R.string.picker_select_image));
    }

    /**
     * Open a video file chooser
     *
     * @param context Context to access the resources
     * @return Intent instance
     */
    public static Intent openVideoFile(Context context) {
        Intent i = new Intent();
        i.setType("video/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        return Intent.createChooser(i, context.getString(R.string.picker_select_video));
    }

    /**
     * Open the chat list activity from a notification
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openChatListNotification(Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", true);
        // There is no NEW_TASK flag, so this must be started from an Activity context.
        // openChatListNotificationFromBackground covers the other case.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Open a single chat activity
     *
     * @param context      Context to access application resources
     * @param phoneNumber  Participant's phoneNumber
     * @param isDistinct   Boolean to use with notifications, confirm if is a distinct conversation (ChatHeads)
     * @param callerFragmentID ID of the caller fragment
     * @return Intent instance
     */
    public static Intent openChat(Context context, URI phoneNumber, boolean isDistinct, int callerFragmentID) {
        // Built on openChat(context, phoneNumber), so the action stays START_CHAT. Only the
        // distinct and caller-fragment extras are added.
        Intent intent = openChat(context, phoneNumber);

        intent.putExtra("com.ixvoza.messaging.intent.extra.DISTINCT_CONVERSATION", isDistinct);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CALLER_FRAGMENT", callerFragmentID);

        return intent;
    }

    /**
     * Open a single chat activity
     *
     * @param context     Context to access application resources
     * @param phoneNumber Participant's phoneNumber
     * @return Intent instance
     */
    public static Intent openChat(Context context, URI phoneNumber) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);

        return intent;
    }

    /**
     * Open a single chat activity (from an external application)
     *
     * @param context     Context to access application resources
     * @param phoneNumber Participant's phoneNumber
     * @return Intent instance
     */
    public static Intent openChatFromExternal(Context context, URI phoneNumber) {
        Intent intent = openChat(context, phoneNumber);
        // NEW_TASK with CLEAR_TASK clears any existing task for the activity and makes the chat
        // its root. setFlags also drops any flags openChat set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }


    /**
     * Open a single chat activity
     *
     * @param context     Context to access application resources
     * @param phoneNumber Participant's phoneNumber
     * @param isShared   Boolean to indicate if gallery items should be shared
     * @return Intent instance
     */
    public static Intent openChatWithShare(Context context, URI phoneNumber, boolean isShared) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_SHARE", isShared);
        return intent;
    }

    /**
     * Open a single chat activity
     *
     * @param context Context to access application resources
     * @param phoneNumber Participant's phoneNumber
     * @param shareItem  Shared item type.
     * @return Intent instance
     */
    public static Intent openChatWithShare(Context context, URI phoneNumber, int shareItem) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_SHARE_ITEM", shareItem);
        return intent;
    }

    /**
     * Open a single chat activity (from an external application)
     *
     * @param context     Context to access application resources
     * @param phoneNumber Participant's phoneNumber
     * @param isShared   Boolean to indicate if gallery items should be shared
     * @return Intent instance
     */
    public static Intent openChatWithShareFromExternal(Context context, URI phoneNumber, boolean isShared) {
        Intent intent = openChatWithShare(context, phoneNumber, isShared);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Open a chat from a notification
     *
     * @param context     Context to access application resources
     * @param phoneNumber Single chat participant
     * @return Intent instance
     */
    public static Intent openChatNotification(Context context, URI phoneNumber) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        // This replaces the START_CHAT action set on the line above, so the returned intent's
        // action is the participant's username. Notification intents for different participants
        // therefore stay distinct under filterEquals, while two for the same participant compare
        // equal.
        intent.setAction(phoneNumber.getUsername());
        intent.putExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", true);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Open a chat with keyboard
     *
     * @param context          Context to access application resources
     * @param participantUri   Single chat participant
     * @return Intent instance
     */
    public static Intent openChatAndKeyboard(Context context, URI participantUri) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        intent.putExtra("com.ixvoza.messaging.intent.extra.KEYBORD", true);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", participantUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Open a single chat activity from background
     *
     * @param context     Context to access application resources
     * @param phoneNumber Participant's phoneNumber
     * @return Intent instance
     */
    public static Intent openChatNotificationFromBackground(Context context, URI phoneNumber) {
        Intent intent = openChatNotification(context, phoneNumber);
        // setFlags replaces rather than adds. The result here equals what openChatNotification
        // set, but a flag added there later would be dropped on this path.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Open the chat list activity from a notification
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openChatListNotificationFromBackground(Context context) {
        Intent intent = openChatListNotification(context);
        // Adds NEW_TASK to the flags of openChatListNotification, so this variant can be started
        // from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    /**
     * Open a single chat activity, already with a message to be automatically sent or not
     *
     * @param context     Context to access application resources
     * @param phoneNumber Participant's phoneNumber
     * @param message     Message to be sent
     * @param send        Boolean to indicate if message should be sent automatically
     * @return Intent instance
     */
    public static Intent openChat(Context context, URI phoneNumber, String message, boolean send) {
        // Adds the message and the auto-send flag to a plain openChat intent. send decides whether
        // the receiver sends it at once.
        Intent intent = openChat(context, phoneNumber);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", message);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", send);

        return intent;
    }

    /**
     * Open a single chat activity, already with a message to be automatically sent or not (from an external application)
     *
     * @param context     Context to access application resources
     * @param phoneNumber Participant's phoneNumber
     * @param message     Message to be sent
     * @param send        Boolean to indicate if message should be sent automatically
     * @return Intent instance
     */
    public static Intent openChatFromExternal(Context context, URI phoneNumber, String message, boolean send) {
        Intent intent = openChat(context, phoneNumber, message, send);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Open a group chat activity
     *
     * @param context Context to access application resources
     * @param phoneNumber    Participant's phoneNumber
     * @return Intent instance
     */
    public static Intent openGroupChat(Context context, URI phoneNumber) {
        return openGroupChat(context, phoneNumber, false);
    }

    /**
     * Open a group chat activity
     *
     * @param context        Context to access the resources
     * @param phoneNumber    URI of the group chat to be opened
     * @param shareIntent    If intent has shared data
     * @return Intent
     */
    public static Intent openGroupChat(Context context, URI phoneNumber, boolean shareIntent) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_SHARE", shareIntent);
        // The group URI is used as the action, so intents for different groups are distinct under
        // filterEquals, while two for the same group compare equal.
        intent.setAction(phoneNumber.toString());

        return intent;
    }

    /**
     * Open a SMS broadcast activity
     *
     * @param context   Context to access application resources
     * @param pickedData List with participants' phone number
     * @return Intent instance
     */
    public static Intent openSmsBroadcastChat(Context context, ArrayList<URI> pickedData) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", pickedData);
        intent.putExtra("com.ixvoza.messaging.intent.extra.STARTBROADCAST", true);

        return intent;
    }

    /**
     * Open a group chat activity from a notification
     *
     * @param context     Context to access application resources
     * @param phoneNumber Group chat's phoneNumber
     * @return Intent instance
     */
    public static Intent openGroupChatNotification(Context context, URI phoneNumber) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", true);
        // The action is the group URI, as in openGroupChat, so each group's notification intent
        // stays separate from the others.
        intent.setAction(phoneNumber.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Open a group chat activity with a message
     *
     * @param context     Context to access application resources
     * @param phoneNumber Group chat's phoneNumber
     * @param message     Message to send
     * @return Intent instance
     */
    public static Intent openGroupChat(Context context, URI phoneNumber, String message) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", message);
        intent.setAction(phoneNumber.toString());

        return intent;
    }

    /**
     * Open vCard in the native address book
     *
     * @param vcard vCard object
     * @return Intent instance
     */
    @SuppressLint("InlinedApi")
    public static Intent openVCardInNativeAddressBook(VCard vcard) {
        Intent addNewContactIntent = new Intent(Intent.ACTION_INSERT);
        addNewContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        // Asks the contacts app to finish after saving and return to the caller, rather than
        // staying on the new contact. The extra is only sent from Ice Cream Sandwich on.
        if (AppUtils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
            addNewContactIntent.putExtra("finishActivityOnSaveCompleted", true);

        // Only the first N property is used. Every value in it must be a byte[], or the casts
        // below throw ClassCastException.
        List<VCardProperty> nameProperties = vcard.getProperties(VCardProperty.VCARD_NAME);

        if (!nameProperties.isEmpty() && !nameProperties.get(0).getValues().isEmpty()) {
            List<?> nameValues = nameProperties.get(0).getValues();

            // vCard N values are ordered family name, given name, additional names. So index 1 is
            // the first name, index 0 the last name and index 2 the middle name. A missing index
            // gives an empty string.
            byte[] firstNameValue = nameValues.size() > 1 ? (byte[]) nameValues.get(1) : null;
            String firstName = firstNameValue == null ? "" : new String(firstNameValue);
            byte[] lastNameValue = nameValues.size() > 0 ? (byte[]) nameValues.get(0) : null;
            String lastName = lastNameValue == null ? "" : new String(lastNameValue);
            byte[] middleNameValue = nameValues.size() > 2 ? (byte[]) nameValues.get(2) : null;
            String middleName = middleNameValue == null ? "" : new String(middleNameValue);

            // The parts are joined in the order first, middle, last and then trimmed. For example,
            // ["Doe","Jane"] gives "Jane Doe", and ["Doe"] gives " Doe", which trims to "Doe".
            // Parts that are empty add no extra space in the middle.
            String complete = "";
            if (!TextUtils.isEmpty(firstName)) {
                complete += firstName;
            }
            if (!TextUtils.isEmpty(middleName)) {
                complete += " " + middleName;
            }
            if (!TextUtils.isEmpty(lastName)) {
                complete += " " + lastName;
            }
            addNewContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, complete.trim());

        }

        List<VCardProperty> orgProperties = vcard.getProperties(VCardProperty.VCARD_ORGANIZATION);
        if (!orgProperties.isEmpty()) {
            // An organization whose decoded value is empty is skipped, so COMPANY is not set to an
            // empty string.
            if (orgProperties.get(0).getValueDecoded().length > 0) {
                addNewContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, new String(orgProperties.get(0).getValueDecoded()));
            }
        }

        final ArrayList<ContentValues> data = new ArrayList<>();
        List<VCardProperty> phoneProps = vcard.getProperties(VCardProperty.VCARD_TELEPHONE);
        for (int i = 0; i < phoneProps.size(); i++) {
            // The first three numbers use the named Insert extras. From the fourth on, each
            // becomes a Phone row in the "data" extra. That extra only exists from Honeycomb, so
            // earlier versions drop those numbers.
            if (i < phoneFieldNames.length) {
                addNewContactIntent.putExtra(phoneFieldNames[i], new String(phoneProps.get(i).getValueDecoded()));
            } else if (AppUtils.hasMinimumSdk(Build.VERSION_CODES.HONEYCOMB)) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, new String(phoneProps.get(i).getValue()));
                data.add(row);
            }
        }

        List<VCardProperty> emailProps = vcard.getProperties(VCardProperty.VCARD_EMAIL);
        for (int i = 0; i < emailProps.size(); i++) {
            // Emails follow the same three-slot rule as phones. Those beyond the third go into
            // Email rows of "data" from Honeycomb on, and are dropped on earlier versions.
            if (i < emailFieldNames.length) {
                addNewContactIntent.putExtra(emailFieldNames[i], new String(emailProps.get(i).getValueDecoded()));
            } else if (AppUtils.hasMinimumSdk(Build.VERSION_CODES.HONEYCOMB)) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, new String(emailProps.get(i).getValue()));
                data.add(row);
            }
        }

        if (AppUtils.hasMinimumSdk(Build.VERSION_CODES.HONEYCOMB)) {

            // On Honeycomb and later, a Photo row is always added, so the "data" extra is sent
            // even when no phone or email overflowed. It holds whatever VCardUtils.getPhoto
            // returns.
            byte[] image = VCardUtils.getPhoto(vcard, 250);
            ContentValues data_row5 = new ContentValues();
            data_row5.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            data_row5.put(ContactsContract.CommonDataKinds.Photo.PHOTO, image);

            data.add(data_row5);

            // The ContactsContract.Intents.Insert.DATA key is "data". The contacts app reads these
            // rows as extra data items for the new contact.
            addNewContactIntent.putExtra("data", data);
        }

        // This extra is sent on every platform version, in addition to the Photo row above.
        addNewContactIntent.putExtra("photo_bitmap", VCardUtils.getPhotoBitmap(vcard, 250));

        return addNewContactIntent;
    }

    /**
     * Open NavigationActivity
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent createHomeIntent(Context context) {
        return new Intent(context, NavigationActivity.class);
    }

    /**
     * Open NavigationActivity
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent createHomeIntentNotification(Context context) {
        return new Intent(context, NavigationActivity.class).putExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", true);
    }

    /**
     * Open NavigationActivity
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent createHomeIntent(Context context, String tabName) {
        return new Intent(context, NavigationActivity.class).
                putExtra("com.ixvoza.messaging.intent.extra.TAB_NAME", tabName);
    }

    /**
     * Open the chat list activity
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openChatList(Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    /**
     * Open the chat list activity (from an external application)
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openChatListFromExternal(Context context) {
        Intent intent = openChatList(context);
        // Replaces CLEAR_TOP, SINGLE_TOP and NO_ANIMATION from openChatList with a new, cleared
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Open the battery optimizations screen
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openChatListBatteryOptimizations(Context context) {
        Intent intent = new Intent(context, BatteryOptimizationsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    /**
     * Open the battery optimizations screen, showing the web access dialog
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openWebAccessBatteryOptimizations(Context context) {
        Intent intent = new Intent(context, BatteryOptimizationsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.ixvoza.messaging.intent.extra.SHOW_WEB_ACCESS_BATTERY_OPTIMIZATIONS_DIALOG", true);
        return intent;
    }

    /**
     * Open the chat list and display the batch invite dialog
     *
     * @param context  Context to access application resources
     * @return Intent instance
     */
    public static Intent openChatListBatchNotificationDialog(Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES_NOTIFICATION", true);
        return intent;
    }

    /**
     * Open the chat list and display the beta invite dialog
     *
     * @param context            Context to access application resources
     * @param betaFromNotification   Boolean to indicate if notification was the cause for beta invite dialog
     * @return Intent instance
     */
    public static Intent openChatListBetaInviteNotificationDialog(Context context, boolean betaFromNotification) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_NOTIFICATION", true);
        intent.putExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_FROM_NOTIFICATION", betaFromNotification);
        return intent;
    }

    /**
     * Open the chat list and show limited dialog
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openChatListSmsDefaultDialog(Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.ixvoza.messaging.intent.extra.SHOW_LIMITED_USE_DIALOG", true);
        return intent;
    }

    /**
     * Open the location sharing activity given the user's current location
     *
     * @param context Context to access application resources
     * @param phoneNumber     URI of the single chat participant
     * @param preferredTech   String containing the preferred technology. Should be null if not set
     * @param subject         String containing the subject
     * @param pickedData      List of participants, in case current activity is broadcast
     * @param locationType    Current sharing location type
     * @return Intent instance
     */
    public static Intent startOutgoingLocationShare(Context context, int locationType, URI phoneNumber, String preferredTech,
                                                    String subject, ArrayList<URI> pickedData) {
        Intent intent = startOutgoingLocationShare(context, locationType, phoneNumber, preferredTech);
        intent.putExtra("com.ixvoza.messaging.intent.extra.SUBJECT", subject);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS", pickedData);

        return intent;
    }

    /**
     * Open the location sharing activity given the current location type
     *
     * @param context     Context to access application resources
     * @param phoneNumber     Recipient's phone number
     * @param preferredTech   String containing the preferred technology. Should be null if not set
     * @param locationType    Current sharing location type
     *
     * @return Intent instance
     */
    public static Intent startOutgoingLocationShare(Context context, int locationType, URI phoneNumber, String preferredTech) {
        Intent intent = new Intent(context, LocationActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);

        // A null preferredTech leaves the extra out entirely rather than storing null.
        if (preferredTech != null)
            intent.putExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH", preferredTech);

        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", locationType);
        return intent;
    }

    /**
     * Creates a start file transfer picker intent
     *
     * @param context     Context to access external resources
     * @param phoneNumber     Participant's phoneNumber
     * @return Intent instance
     */
    private static Intent createFileTransferPickerIntent(Context context, URI phoneNumber) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_FT_FILE_PICKER");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        return intent;
    }

    /**
     * Starts a FT picker (for messaging from an external application)
     *
     * @param context     Context to access external resources
     * @param phoneNumber     Participant's phoneNumber
     * @return Intent
     */
    public static Intent startFileTransferFromExternal(Context context, URI phoneNumber) {
        Intent intent = createFileTransferPickerIntent(context, phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Start a file transfer intent from Uri
     *
     * @param context     Context to access the resources
     * @param phoneNumber URI of the single chat participant
     * @param uris List of file uris to transfer
     * @return Intent
     */
    public static Intent startFileTransfer(Context context, URI phoneNumber, ArrayList<Uri> uris) {
        Class<? extends Activity> cls;
        // The same PHONE_NUMBER extra is used for both activities. Only the target class follows
        // isGroupChatURI.
        if (GroupChatUtils.isGroupChatURI(phoneNumber)) {
            cls = GroupChatActivity.class;
        } else {
            cls = SingleChatActivity.class;
        }

        Intent intent = new Intent(context, cls);
        intent.setAction("com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", uris);
        return intent;
    }

    /**
     * Open the file transfer preview screen
     *
     * @param context        Context to access application resources
     * @param phoneNumber    URI of the chat participants
     * @param galleryItems  List of outgoing gallery items
     * @return Intent
     */
    public static Intent showFileTransferPreview(Context context, URI phoneNumber, ArrayList<GalleryItem> galleryItems) {
        Class<? extends Activity> cls;
        if (GroupChatUtils.isGroupChatURI(phoneNumber)) {
            cls = GroupChatActivity.class;
        } else {
            cls = SingleChatActivity.class;
        }

        Intent intent = new Intent(context, cls);
        intent.setAction("com.ixvoza.messaging.intent.action.ACTION_SHOW_FILE_PREVIEW");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST", galleryItems);

        // Only group chats get this extra, set to false. For single chats it is absent, so the
        // receiver's default applies.
        if (GroupChatUtils.isGroupChatURI(phoneNumber))
            intent.putExtra("com.ixvoza.messaging.intent.extra.SHOW_ALIAS_PAGE", false);

        return intent;
    }

    /**
     * Creates either a single chat or group chat start file transfer intent, using recipientsSet
     *
     * @param context     Context to access external resources
     * @param recipientsSet     Set of recipient URIs
     * @param uris        List of file URIs
     * @return Intent
     */
    private static Intent createMultiFileTransferIntent(Context context, HashSet<URI> recipientsSet, ArrayList<Uri> uris) {
        Intent intent;
        // Exactly one recipient opens that chat directly, and which activity depends on whether it
        // is a group URI. Zero or several recipients go to NavigationActivity on the "Recent" tab
        // with the whole set.
        if (recipientsSet.size() == 1) {
            // toArray is only a way to take the single element out of the set.
            intent = IntentUtils.startFileTransfer(context, recipientsSet.toArray(new URI[recipientsSet.size()])[0], uris);
        } else {
            intent = new Intent(context, NavigationActivity.class);
            intent.setAction("com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI");
            intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", recipientsSet);
            intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", uris);
            intent.putExtra("com.ixvoza.messaging.intent.extra.TAB_NAME", "Recent");
        }

        return intent;
    }

    /**
     * Starts a single chat or group chat transfer intent, using recipientSet (from an external application)
     *
     * @param context     Context to access external resources
     * @param recipientsSet     Set of recipient URIs
     * @param uris        List of file URIs
     * @return Intent
     */
    public static Intent startFileTransferFromExternal(Context context, HashSet<URI> recipientsSet, ArrayList<Uri> uris) {
        Intent intent = createMultiFileTransferIntent(context, recipientsSet, uris);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Creates either a single chat or group chat start vcard share intent, using recipientsSet
     *
     * @param context     Context to access resources
     * @param recipientsSet     Set of recipient URIs
     * @param uris        List of file URIs
     * @return Intent
     */
    private static Intent createMultiVCardShareIntent(Context context, HashSet<URI> recipientsSet, ArrayList<Uri> uris) {
        Intent intent;
        // Same rule as createMultiFileTransferIntent. One recipient opens the share in that chat;
        // any other count is handed to NavigationActivity.
        if (recipientsSet.size() == 1) {
            intent = IntentUtils.startVCardShare(context, recipientsSet.toArray(new URI[recipientsSet.size()])[0], uris);
        } else {
            intent = new Intent(context, NavigationActivity.class);
            intent.setAction("com.ixvoza.messaging.intent.action.ACTION_SHARE_VCARD_FROM_URI");
            intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", recipientsSet);
            intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", uris);
            intent.putExtra("com.ixvoza.messaging.intent.extra.TAB_NAME", "Recent");
        }

        return intent;
    }

    /**
     * Starts a single chat or group chat vcard share intent, using recipientsSet (from an external application)
     *
     * @param context     Context to access external resources
     * @param recipientsSet     Set of recipient URIs
     * @param uris        List of file URIs
     * @return Intent
     */
    public static Intent startVCardShareFromExternal(Context context, HashSet<URI> recipientsSet, ArrayList<Uri> uris) {
        Intent intent = createMultiVCardShareIntent(context, recipientsSet, uris);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Start a location share intent
     *
     * @param context     Context to access the resources
     * @param phoneNumber URI of the single chat participant
     * @param latitude    Latitude of the location
     * @param longitude   Longitude of the location
     * @param address     Address of the location
     * @return Intent
     */
    public static Intent startLocationShare(Context context, URI phoneNumber, double latitude, double longitude, String address) {
        Class<? extends Activity> cls;
        if (GroupChatUtils.isGroupChatURI(phoneNumber)) {
            cls = GroupChatActivity.class;
        } else {
            cls = SingleChatActivity.class;
        }

        Intent intent = new Intent(context, cls);
        intent.setAction("com.ixvoza.messaging.intent.action.START_LOCATION_FILE_PICKER");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", latitude);
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", longitude);
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME", address);
        return intent;
    }

    /**
     * Start a location share intent and show location preview
     *
     * @param context     Context to access the resources
     * @param phoneNumber URI of the single chat participant
     * @param location    Location object
     * @return Intent
     */
    public static Intent startLocationShareWithPreview(Context context, URI phoneNumber, com.dortatra.wcl.Location location) {
        String locationLabel = TextUtils.isEmpty(location.getLocationLabel()) ? location.getAddress() : location.getLocationLabel();
        // The preview action replaces START_LOCATION_FILE_PICKER, while the extras set by
        // startLocationShare are kept. An empty location label falls back to the address.
        return startLocationShare(context, phoneNumber, location.getLatitude(), location.getLongitude(), locationLabel).setAction("com.ixvoza.messaging.intent.action.SHOW_LOCATION_PREVIEW");
    }

    /**
     * Start a geolocation push (location access) intent
     *
     * @param context Context to access the resources
     * @param phoneNumber URI of the single chat participant
     * @return Intent
     */
    private static Intent createGeolocationPushIntent(Context context, URI phoneNumber) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_GEO_LOCATION_PUSH");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        return intent;
    }

    /**
     * Start a geolocation push (location access) intent (from an external application)
     *
     * @param context     Context to access application resources
     * @param phoneNumber     Participant's phoneNumber
     * @return Intent
     */
    public static Intent startGeolocationPushFromExternal(Context context, URI phoneNumber) {
        Intent intent = createGeolocationPushIntent(context, phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Open a single chat activity suitable for sharing a vcard
     *
     * @param context     Context to access application resources
     * @param phoneNumber   vCard phoneNumber
     * @param parsecContact Contact object corresponding to the vcard
     * @return Intent instance
     */
    private static Intent createContactShareIntent(Context context, URI phoneNumber, Contact parsecContact) {
        // Built on openChat, so PHONE_NUMBER is set before the action is replaced.
        Intent intent = openChat(context, phoneNumber);
        // Replaces the START_CHAT action that openChat set. The receiver tells a contact share
        // apart by this action.
        intent.setAction("com.ixvoza.messaging.intent.action.VCARD_SHARE");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT", parsecContact);

        return intent;
    }

    /**
     * Open a single chat activity suitable for sharing a vcard
     *
     * @param context Context to access application resources
     * @param phoneNumber   vCard phoneNumber
     * @param parsecContact Contact object corresponding to the vcard
     * @return Intent instance
     */
    public static Intent startVCardShareFromExternal(Context context, URI phoneNumber, Contact parsecContact) {
        Intent intent = createContactShareIntent(context, phoneNumber, parsecContact);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Start a vcard share intent, using a vcard file
     *
     * @param context     Context to access the resources
     * @param phoneNumber URI of the single chat participant
     * @param uris        List of vCard file URIs
     * @return Intent
     */
    public static Intent startVCardShare(Context context, URI phoneNumber, ArrayList<Uri> uris) {
        Intent intent;
        if (GroupChatUtils.isGroupChatURI(phoneNumber)) {
            // The group path comes from openGroupChat, which sets the action to the group URI and
            // EXTRA_SHARE to false. The VCARD_SHARE action below then replaces that action on both
            // paths.
            intent = IntentUtils.openGroupChat(context, phoneNumber);
        } else {
            intent = IntentUtils.openChat(context, phoneNumber);
        }

        intent.setAction("com.ixvoza.messaging.intent.action.VCARD_SHARE");
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", uris);

        return intent;
    }

    /**
     * Open a contact picker activity
     *
     * @param context Context to access application resources
     * @param pages   List of pages to be available
     * @return Intent instance
     */
    private static Intent createContactPickerIntent(Context context, int... pages) {
        Intent intent = new Intent(context, ContactPickerActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.PICK_PHONE_NUMBER");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES",
                ContactUtils.toSet(pages));
        // Only the single-number picker sets SEND_MESSAGE, always to false. The multi picker
        // leaves it unset.
        intent.putExtra("com.ixvoza.messaging.intent.extra.SEND_MESSAGE", false);

        return intent;
    }

    /**
     * Open a contact picker activity from an external application
     *
     * @param context Context to access application resources
     * @param pages   List of pages to be available
     * @return Intent instance
     * @see IntentUtils::createContactPickerIntent
     */
    public static Intent pickNumberFromExternal(Context context, int... pages) {
        Intent intent = createContactPickerIntent(context, pages);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Opens a multiple contact picker activity
     *
     * @param context Context to access application resources
     * @param pages   List of pages to be available
     * @return Intent instance
     */
    private static Intent createMultiContactPickerIntent(Context context, int... pages) {
        Intent intent = new Intent(context, ContactPickerActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.PICK_MULTI_PHONE_NUMBER");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES",
                ContactUtils.toSet(pages));

        return intent;
    }

    /**
     * Start a chat using more than one URI (group chat)
     *
     * @param context           Context to access application resources
     * @param pickedData List of participants
     * @param selectedPage      Page to be focused
     * @param pages             List of pages to be available
     * @return Intent instance
     */
    public static Intent pickMultiNumberGroupChat(Context context, ArrayList<String> pickedData, int selectedPage, int... pages) {
        Intent intent = createMultiContactPickerIntent(context, pages);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS", pickedData);
        // The participants already picked are passed in, so the picker can show them when it opens
        // on the selected page.
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_SELECTED_PAGE", selectedPage);

        return intent;
    }

    /**
     * Start a chat using more than one URI (group chat)
     *
     * @param context        Context to access application resources
     * @param pickedData    List of participants
     * @param maxContacts       Number of available slots
     * @param numberContacts    Number of contacts to be picked (at least)
     * @param title             Intent title
     * @param selectedPage      Page to be focused
     * @param pages             List of pages to be available
     * @return Intent instance
     */
    public static Intent pickMinMultiNumberGroupChat(Context context, ArrayList<String> pickedData,
                                                     int maxContacts, int numberContacts, String title, int selectedPage, int... pages) {
        Intent intent = createMultiContactPickerIntent(context, pages);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS", pickedData);
        // Available slots and the minimum number to pick are separate extras. This method does not
        // check that numberContacts is at most maxContacts.
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_AVAILABLE_SLOTS", maxContacts);
        intent.putExtra("com.ixvoza.messaging.intent.extra.NUMBER_CONTACTS", numberContacts);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_TITLE", title);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_SELECTED_PAGE", selectedPage);

        return intent;
    }

    /**
     * Start the Batch Invites activity to select participants
     *
     * @param context        Context to access application resources
     * @param pickedData    List of participants
     * @param title             Intent title
     * @param action            Action button text
     * @param selectedPage     Page to be focused
     * @param pages         List of pages to be available
     * @return Intent instance
     */
    public static Intent pickNumbersForBatchInvite(Context context, List<URI> pickedData,
                                                   String title, String action, int selectedPage, int... pages) {
        Intent intent = createMultiContactPickerIntent(context, pages);
        // The declared type is List, so it is cast for putExtra. The list passed in must be
        // Serializable at runtime, such as an ArrayList, or the cast throws ClassCastException.
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", (Serializable) pickedData);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_TITLE", title);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_ACTION", action);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_SELECTED_PAGE", selectedPage);
        // BATCH_INVITES is what sets this picker apart from the group chat picker, which uses the
        // same activity and action.
        intent.putExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES", true);

        return intent;
    }

    /**
     * Open a contact picker activity
     *
     * @param context       Context to access application resources
     * @param uri           URI of the single chat participant
     * @param preferredTech String containing the preferred technology. Should be null if not set
     * @param pageNumbers   Pages to be available
     * @return Intent instance
     */
    public static Intent pickContact(Context context, URI uri, String preferredTech, int... pageNumbers) {
        Intent intent = new Intent(context, ContactPickerActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.PICK_CONTACT");

        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", uri);

        // As in startOutgoingLocationShare, a null preferredTech is not stored.
        if (preferredTech != null)
            intent.putExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH", preferredTech);

        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES",
                ContactUtils.toSet(pageNumbers));

        return intent;
    }

    /**
     * Return picked URI from the picker activity
     *
     * @param uri URI of the contact picked
     * @return Intent instance
     */
    public static Intent phoneNumberPickerResult(URI uri) {
        Intent intent = new Intent();
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", uri);
        return intent;
    }

    /**
     * Return picked URIs from the picker activity
     *
     * @param pickedData List of URIs of the single chat participants
     * @return Intent instance
     */
    public static Intent multiPhoneNumberPickerResult(HashSet<URI> pickedData) {
        Intent intent = new Intent();
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", pickedData);
        return intent;
    }

    /**
     * Return a contact picked from the picker activity
     *
     * @param contact       Contact picked from picker activity
     * @param preferredTech String containing the preferred technology. Should be null if not set
     * @return Intent instance
     */
    public static Intent contactPickerResult(Contact contact, String preferredTech) {
        Intent intent = new Intent();
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT", contact);
        // Unlike the pickers, this result stores preferredTech even when it is null.
        intent.putExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH", preferredTech);
        return intent;
    }

    /**
     * Open the android system native contact activity (create a new one or edit an existent one)
     *
     * @param uri Participant's phoneNumber
     * @return Intent instance
     */
    public static Intent addOrEditContact(URI uri) {
        final Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        if (AppUtils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
            i.putExtra("finishActivityOnSaveCompleted", true);

        // The username part of the URI goes into the phone field, whether or not an alias is found
        // below.
        i.putExtra(ContactsContract.Intents.Insert.PHONE, uri.getUsername());

        // The alias lookup may return a phone number. The check below keeps such values out of the
        // name field.
        String name = AliasManagerHolder.getInstance().getAlias(uri);

        // Avoids placing phone numbers in the name field
        if (!TextUtils.isEmpty(name) && !PhoneNumberUtils.isValidNumber(name))
            i.putExtra(ContactsContract.Intents.Insert.NAME, name);

        return i;
    }

    /**
     * Open the Settings activity
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openSettings(final Context context) {
        return new Intent(context, NewSettingsActivity.class);
    }

    /**
     * Open Settings screen at determined page
     *
     * @param context   Context to access application resources
     * @param pageName  Page to be displayed
     * @return Intent instance
     */
    public static Intent openSettings(final Context context, String pageName) {
        Intent intent = new Intent(context, NewSettingsActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.SETTINGS_PAGE", pageName);
        return intent;
    }

    /**
     * Open the settings activity (from an external application)
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openSettingsFromExternal(Context context) {
        Intent intent = openSettings(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Open Settings screen (from an external application)
     *
     * @param context   Context to access application resources
     * @param pageName  Page to be displayed
     * @return Intent instance
     */
    public static Intent openSettingsFromExternal(Context context, String pageName) {
        Intent intent = openSettings(context, pageName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Open Settings screen from Call Plus, with the actionbar icon changed
     *
     * @param context   Context to access application resources
     * @param pageName  Page to be displayed
     * @param iconResId Id of the icon to be displayed on the Actionbar
     * @param fromCallPlus     Boolean to indicate that the Settings is being opened from Call Plus
     * @return Intent instance
     */
    public static Intent openSettings(Context context, final String pageName, @DrawableRes int iconResId,
                                      final boolean fromCallPlus) {
        Intent intent = new Intent(context, NewSettingsActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.SETTINGS_PAGE", pageName);
        intent.putExtra("com.ixvoza.messaging.intent.extra.ACTIONBAR_ICON", iconResId);
        intent.putExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", fromCallPlus);
        return intent;
    }

    /**
     * Open blocklist screen
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openBlockedSettings(Context context) {
        return new Intent(context, BlackListActivity.class);
    }

    /**
     * Open a web browser with an url
     *
     * @param url URL to be opened
     * @return Intent instance
     */
    public static Intent openUrl(final String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Uri.parse does not check the string. An unusable URL only fails when the intent is
        // started and no activity handles it.
        i.setData(Uri.parse(url));
        return i;
    }

    /**
     * Open the OOBE wizard
     *
     * @param context Context to access application resources
     * @param fromSettings   Boolean to indicate if the wizard is being launched from Settings
     * @return Intent instance
     */
    public static Intent openOobeWizard(final Context context, final boolean fromSettings) {
        return openOobeWizard(context, fromSettings, false);
    }

    /**
     * Open the OOBE wizard
     *
     * @param context Context to access application resources
     * @param launchFromSettings   Boolean to indicate if the wizard is being launched from Settings
     * @param fromCallPlusSettings     Boolean to indicate if the wizard is being launched from Call Plus, inside Settings
     * @return Intent instance
     */
    public static Intent openOobeWizard(final Context context, final boolean launchFromSettings, final boolean fromCallPlusSettings) {
        Intent intent = new Intent(context, OobeWizardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_LAUNCHING_OOBE_FROM_SETTINGS", launchFromSettings);
        intent.putExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS_SETTINGS", fromCallPlusSettings);
        return intent;
    }

    /**
     * Open Call Plus wizard
     *
     * @param context Context to access application resources
     * @param launchFromSettings   Boolean to indicate if the wizard is being launched from Settings
     * @return Intent instance
     */
    public static Intent openCallPlusWizard(Context context, boolean launchFromSettings) {
        return openCallPlusWizard(context, launchFromSettings, false);
    }

    /**
     * Open Call Plus wizard
     *
     * @param context Context to access application resources
     * @param launchFromSettings   Boolean to indicate if the wizard is being launched from Settings
     * @param fromCallPlusSettings     Boolean to indicate if the wizard is being launched from Call Plus, inside Settings
     * @return Intent instance
     */
    public static Intent openCallPlusWizard(Context context, boolean launchFromSettings, boolean fromCallPlusSettings) {
        Intent intent = new Intent(context, OobeWizardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_LAUNCHING_OOBE_FROM_SETTINGS", launchFromSettings);
        // Same activity and flags as openOobeWizard, but FROM_CALL_PLUS is always true here. That
        // extra is what separates the two wizards.
        intent.putExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", true);
        intent.putExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS_SETTINGS", fromCallPlusSettings);
        return intent;
    }

    /**
     * Open replace messaging service
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openReplaceMessagingDialog(final Context context) {
        return new Intent(context, OobeReplaceMessagingService.class);
    }

    /**
     * Open splash screen
     *
     * @param context Context to access application resources
     * @return Intent instance
     */
    public static Intent openSplashScreen(Context context) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * Show terms of service
     *
     * @param context Context to access application resources
     * @param directToCallPlus    Boolean do direct the user to Call Plus
     * @return Intent instance
     */
    public static Intent openTerms(Context context, boolean directToCallPlus) {
        final Intent i = new Intent(context, OobeWizardActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The same FROM_CALL_PLUS key the wizard reads in openCallPlusWizard, here taken from the
        // caller's flag.
        i.putExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", directToCallPlus);
        return i;
    }

    /**
     * Start a CS call
     *
     * @param phoneNumber   Phone number
     * @param launchDialer  Boolean to indicate if is just needed to open the dialer
     * @return Intent instance
     */
    public static Intent startCsCall(final String phoneNumber, boolean launchDialer) {
        String phone = phoneNumber;
        Intent i;

        // ACTION_CALL dials at once and needs the CALL_PHONE permission. ACTION_DIAL only fills in
        // the dialer and needs none.
        if (launchDialer) {
            i = new Intent(Intent.ACTION_DIAL);
        } else {
            i = new Intent(Intent.ACTION_CALL);
        }

        // Validate the number
        if (!PhoneNumberUtils.isValidNumber(phone)) {
            return null;
        }

        try {
            // Encoding keeps characters with URI meaning from changing how the "tel:" Uri is
            // parsed. For example, "+123" becomes "%2B123", and "#" becomes "%23", so it is not
            // read as a fragment. UTF-8 is always supported, so the catch path does not run in
            // practice.
            phone = URLEncoder.encode(phone, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        i.setData(Uri.parse("tel:" + phone));

        return i;
    }

    /**
     * Open email sender
     *
     * @param context   Context to access application resources
     * @param emails    Emails to send the message
     * @param subject   Email subject
     * @param text      Email text
     * @param fileUris  List of file URIs
     * @return Intent instance
     */
    public static Intent openEmailSenderWithAttachments(Context context, String[] emails, String subject, String text, ArrayList<Uri> fileUris) {
        final Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, emails);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, text);


        // NEW_TASK lets this chooser be started from any context. The read grant covers the
        // attachment Uris put on the intent below.
        email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A null or empty list sends no EXTRA_STREAM at all.
        if (fileUris != null && !fileUris.isEmpty()) {
            final ArrayList<Uri> uris = new ArrayList<>(fileUris.size());
            for (Uri file : fileUris) {
                // Each Uri is turned back into a File through its path, so it must name a local
                // file under a FileProvider path. Otherwise getUriForFile throws
                // IllegalArgumentException.
                uris.add(FileProvider.getUriForFile(context, "com.ixvoza.messaging.fileprovider", new File(file.getPath())));
            }
            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return Intent.createChooser(email, context.getString(R.string.contacts_send_email));
    }

    /**
     * Open email sender
     *
     * @param context   Context to access application resources
     * @param email     Email address
     * @param html      Boolean to indicate if the text is html format
     * @param subject   Email subject
     * @param text      Email text
     * @return Intent instance
     */
    public static Intent sendEmail(Context context, String email, boolean html, String subject, String text) {


        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.setType(html ? "text/html" : "plain/text");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        // In html mode the extra is the Spanned from Html.fromHtml rather than the raw markup
        // string.
        i.putExtra(Intent.EXTRA_TEXT, html ? Html.fromHtml(text) : text);

        return Intent.createChooser(i, context.getString(R.string.contacts_send_email));
    }

    /**
     * Open map with the navigation option
     *
     * @param latitude    Latitude of the destination
     * @param longitude   Longitude of the destination
     * @return Intent instance
     */
    public static Intent startNavigation(double latitude, double longitude) {
        // The coordinates are formatted by Double.toString. For example, 38.7 and -9.14 give
        // "google.navigation:q=38.7,-9.14". Values with magnitude below 0.001 come out in E
        // notation, such as "1.0E-4".
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:q=" + latitude + "," + longitude));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Open map
     *
     * @param latitude  Latitude of the coordinates
     * @param longitude Longitude of the coordinates
     * @return Intent instance
     */
    public static Intent openMaps(double latitude, double longitude) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                android.net.Uri.parse(MapLauncher.getGoogleUrl(latitude, longitude)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Open application details of the selected package
     *
     * @param packageName Package name of the selected application
     * @return Intent instance
     */
    public static Intent openApplicationDetails(String packageName) {
        final int apiLevel = Build.VERSION.SDK_INT;

        final Intent intent = new Intent();

        // The APPLICATION_DETAILS_SETTINGS action exists from API 9. On API 8 and older, the
        // settings screen is addressed by its class name, and the package is passed in the "pkg"
        // extra.
        if (apiLevel > 8) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + packageName));
        } else { // ~ API 8
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", packageName);
        }
        // NEW_TASK lets this be started from a non-Activity context. Any flags set earlier are
        // replaced here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Open location access activity
     *
     * @param context       Context to access application resources
     * @param location      Location object with all the info
     * @param address       Address string to be displayed if location label is empty
     * @param remoteURI     URI of the participant who sent the location
     * @return Intent instance
     */
    public static Intent openLocation(Activity context, Location location, String address, URI remoteURI) {
        // Use the address when the location has no label
        String locationName = location.getLocationLabel();

        // Only a label that is empty or all whitespace falls back to the address. The label must
        // not be null, or trim() throws NullPointerException.
        if (locationName.trim().length() == 0)
            locationName = address;
        return openLocation(context, location.getLatitude(), location.getLongitude(), locationName, remoteURI);
    }

    /**
     * Open location access activity
     *
     * @param context       Context to access application resources
     * @param latitude      Location's latitude value
     * @param longitude     Location's longitude value
     * @param locationName  Location's name
     * @param remoteURI     URI of the participant who sent the location
     * @return Intent instance
     */
    public static Intent openLocation(Activity context, double latitude, double longitude, String locationName, URI remoteURI) {
        Intent intent = new Intent(context, LocationActivity.class);
        // Fixed location type for viewing a received location. startOutgoingLocationShare passes
        // the caller's type instead.
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", Values.LOCATION_SHOW_ON_MAP);
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME", locationName);
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", latitude);
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", longitude);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", remoteURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Open the phone’s default contacts app with contact detail.
     *
     * @param id Native contact ID
     * @return Intent instance
     */
    public static Intent openNativeContactDetails(final long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Gives the contacts content Uri with the numeric id appended, such as ".../contacts/17".
        // An id that does not exist is handled by the contacts app, not here.
        android.net.Uri uri = android.net.Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
        intent.setData(uri);
        return intent;
    }

    /**
     * Open the Message Composer with the required uris on the extras
     *
     * @param context  Context to access application resources
     * @param uris     URIs to be placed on the intent extras
     * @return Intent instance
     */
    public static Intent openMessageComposerFileTransfer(Context context, final List<Uri> uris) {
        Intent intent = new Intent(context, MessageComposerActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI");
        // putParcelableArrayListExtra needs an ArrayList, so any List is copied into one. A null
        // list throws NullPointerException.
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", new ArrayList<>(uris));
        return intent;
    }

    /**
     * Open the Message Composer with the required message on the extras
     *
     * @param context  Context to access application resources
     * @param message  Message to be placed on the intent extras
     * @return Intent instance
     */
    public static Intent openMessageComposerTextMessage(Context context, String message) {
        Intent intent = new Intent(context, MessageComposerActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", message);
        // The message is always pre-filled, never sent automatically.
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", false);
        return intent;
    }

    /**
     * Open the Message Composer with the required message and recipient on the extras
     *
     * @param context  Context to access application resources
     * @param message  Message to be placed on the intent extras
     * @return Intent instance
     */
    public static Intent openMessageComposerTextMessage(Context context, String message, URI uri) {
        Intent intent = new Intent(context, MessageComposerActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", message);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", false);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", uri);
        return intent;
    }

    /**
     * Open the Message Composer with the required message and recipients on the extras
     *
     * @param context  Context to access application resources
     * @param message  Message to be placed on the intent extras
     * @return Intent instance
     */
    public static Intent openMessageComposerTextMessage(Context context, String message, HashSet<URI> uris, boolean isGroup) {
        Intent intent = new Intent(context, MessageComposerActivity.class);
        // A group composer uses its own action. Both paths pass the recipients under
        // PHONE_NUMBERS.
        if(isGroup) {
            intent.setAction("com.ixvoza.messaging.intent.action.GROUP_CHAT_COMPOSER");
        } else {
            intent.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        }
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", message);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", false);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", uris);
        return intent;
    }

    /**
     * Open the Message Composer with the required message and recipients on the extras (from an external application)
     *
     * @param context  Context to access application resources
     * @param message  Message to be placed on the intent extras
     * @return Intent instance
     */
    public static Intent openMessageComposerTextMessageFromExternal(Context context, String message, HashSet<URI> uris,
                                                                    boolean isGroup) {
        Intent intent = openMessageComposerTextMessage(context, message, uris, isGroup);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Open the ChatBackgroundCropActivity
     *
     * @param context        Context to access application resources
     * @param contactId      Participant's phoneNumber / group chat ID
     * @param backgroundPath Where the wallpaper is located, to be placed on the extras
     * @param backButtonText Action bar back button text
     * @return Intent instance
     */
    public static Intent openImageCropper(Context context, String contactId, String backgroundPath, String backButtonText) {
        Intent intent = new Intent(context, ChatBackgroundCropActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_BACKGROUND_CROP_BACK_BUTTON_TEXT", backButtonText);
        intent.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", backgroundPath);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_ID", contactId);
        return intent;
    }

    /**
     * Open the ChatBackgroundCropActivity
     *
     * @param context        Context to access application resources
     * @param contactId      Participant's phoneNumber / group chat ID
     * @param backgroundPath Where the wallpaper is located, to be placed on the extras
     * @return Intent instance
     */
    public static Intent openImageCropper(Context context, String contactId, String backgroundPath) {
        Intent intent = new Intent(context, ChatBackgroundCropActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", backgroundPath);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_ID", contactId);
        return intent;
    }

    /**
     * Open the ChatWallpaperPickerActivity (Wallpaper picker)
     *
     * @param context  Context to access application resources
     * @param uri      Participant's phoneNumber / group chat ID
     * @return Intent instance
     */
    public static Intent openWallpaperPicker(Context context, final String uri) {
        Intent intent = new Intent(context, ChatWallpaperPickerActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_ID", uri);
        return intent;
    }

    /**
     * Open ChatHeadService to add a new Chat Head to the screen
     *
     * @param context  Context to access external resources
     * @param chatHead ChatHead object
     * @return Intent
     */
    public static Intent addChatHead(Context context, ChatHead chatHead) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_ADD");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD", chatHead);
        return intent;
    }

    /**
     * Open ChatHeadService to add a list of Chat Heads to the screen
     *
     * @param context   Context to access external resources
     * @param chatHeads List of ChatHead objects to be added to the screen
     * @return Intent
     */
    public static Intent addAllChatHeads(Context context, List<ChatHead> chatHeads) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_ADD_ALL");
        // The list must be Serializable at runtime, such as an ArrayList. Otherwise the cast
        // throws ClassCastException.
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEADS_LIST", (Serializable) chatHeads);
        return intent;
    }

    /**
     * Open ChatHeadService to remove a Chat Head from the screen
     *
     * @param context  Context to access external resources
     * @param chatHead ChatHead object that points to the chat head to be removed
     * @return Intent
     */
    public static Intent removeChatHead(Context context, ChatHead chatHead) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_REMOVE");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD", chatHead);
        return intent;
    }

    /**
     * Open ChatHeadService to update a Chat Head already on screen
     *
     * @param context  Context to access external resources
     * @param chatHead ChatHead object that points to the chat head to be updated
     * @return Intent
     */
    public static Intent updateChatHead(Context context, ChatHead chatHead) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_UPDATE");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD", chatHead);
        return intent;
    }

    /**
     * Open ChatHeadService to remove all chat heads from screen
     *
     * @param context Context to access external resources
     * @return Intent
     */
    public static Intent removeChatHeads(Context context) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_REMOVE_ALL");
        return intent;
    }

    /**
     * Open a ChatHeadExpandedActivity associated to a chat head
     *
     * @param context  Context to access the resources
     * @param chatHead ChatHead object that points to the chat head to be opened
     * @return Intent
     */
    public static Intent openChatFromChatHead(Context context, ChatHead chatHead) {
        Intent intent;
        intent = new Intent(context, ChatHeadExpandedActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD", chatHead);
        // Starting the expanded chat clears its task, so it always opens as the only activity
        // there.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Request a update of the chat heads list
     *
     * @param context Context to access the resources
     * @return Intent
     */
    public static Intent requestChatHeads(Context context) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_REQUEST_CHAT_HEADS");
        return intent;
    }

    /**
     * Open the chat heads
     *
     * @param context  Context to access the resources
     * @param fromWhere Action source. Used to change behaviour depending where the action was requested
     *                  like notification or chat list context menu
     * @return Intent
     */
    public static Intent openChatHeads(Context context, int fromWhere) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_SHOW");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD_ACTION_SOURCE", fromWhere);
        return intent;
    }

    /**
     * Closes the chat heads
     *
     * @param context  Context to access the resources
     * @param fromWhere Action source. Used to change behaviour depending where the action was requested
     *                  like screen rotation or chat list context menu
     * @return Intent
     */
    public static Intent closeChatHeads(Context context, int fromWhere) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_HIDE");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD_ACTION_SOURCE", fromWhere);
        return intent;
    }

    /**
     * Open a SlideshowActivity.
     *
     * @param context  Context to access the resources
     * @param mmsId Message ID
     * @return Intent
     */
    @SuppressLint("NewApi")
    public static Intent openMms(Context context, String mmsId) {
        Intent intent = new Intent(context, SlideshowActivity.class);
        if (AppUtils.hasMinimumSdk(Build.VERSION_CODES.KITKAT)) {
            intent.setData(Uri.withAppendedPath( Telephony.Mms.CONTENT_URI,  mmsId));
        } else {
            intent.setData(Uri.withAppendedPath( Uri.parse("content://mms"),  mmsId));
        }
        return intent;

    }

    /**
     * Open KitKatDefaultSMSDialog
     *
     * @param context        Context to access resources
     * @param applicationPkg Boolean to indicate if the default SMS application should be restored
     * @return Intent
     */
    public static Intent openKitKatDefaultDialog(Context context, boolean applicationPkg) {
        final Intent intent = new Intent(context, KitKatDefaultSmsDialogDummyActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_RESTORE_DEFAULT_SMS_APP", applicationPkg);
        // Only the restore path adds NEW_TASK. The other path has no flags and needs an Activity
        // context to be started.
        if (applicationPkg)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Open StickerStoreActivity
     *
     * @param context Context to access resources
     * @return Intent
     */
    public static Intent openStickersStore(Context context) {
        return new Intent(context, StickerStoreActivity.class);
    }

    /**
     * Call the voice recognition
     *
     * @return Intent
     */
    public static Intent startVoiceRecognition(String message) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model suits dictating messages. The prompt is the text the recognizer
        // shows.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, message);
        return intent;
    }

    /**
     * Opens the InternalGallery with the selected item
     *
     * @param context Context to access resources
     * @param selectedItem Item selected by the user
     * @return Intent
     */
    public static Intent openInternalGallery(Context context, GalleryItem selectedItem) {
        ArrayList<GalleryItem> galleryItems = new ArrayList<>();
        galleryItems.add(selectedItem);
        // A single item is wrapped in a one-element list and opened at index 0.
        return openInternalGallery(context, galleryItems, 0);
    }

    /**
     * Opens the InternalGallery with the list of items and the selected item
     *
     * @param context Context to access resources
     * @param galleryItems List of GalleryItems to display on the InternalGallery
     * @param selectedIndex Index of the item selected by the user
     * @return Intent
     */
    public static Intent openInternalGallery(Context context, ArrayList<GalleryItem> galleryItems, int selectedIndex) {
        // The defaults are an empty phone number and not opened from a chat head.
        return openInternalGallery(context, galleryItems, selectedIndex, "", false);
    }

    /**
     * Opens the InternalGallery with the list of items and the selected item
     *
     * @param context Context to access resources
     * @param galleryItems List of GalleryItems to display on the InternalGallery
     * @param selectedIndex Index of the item selected by the user
     * @param phoneNumber URI to check if it should show or open a chat
     * @param comesFromBubble Boolean to indicate that InternalGallery is being opened from a ChatHead
     * @return Intent
     */
    public static Intent openInternalGallery(Context context, ArrayList<GalleryItem> galleryItems, int selectedIndex,
                                             String phoneNumber, boolean comesFromBubble) {
        Intent intent = new Intent(context, FullscreenViewActivity.class);
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST", galleryItems);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_START_POSITION", selectedIndex);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_FROM_BUBBLE", comesFromBubble);
        return intent;
    }

    /**
     * Opens the Gallery
     *
     * @param context Context to access application resources
     * @param recipient Participant's phoneNumber
     * @param preferredTech Preferred technology set in Message Composer
     * @return Intent
     */
    public static Intent openGallery(Context context, URI recipient, String preferredTech) {
        // The defaults are an empty subject, no participants and no composer URI, so
        // FROM_MESSAGE_COMPOSER is not sent.
        return openGallery(context, recipient, preferredTech, "", new ArrayList<URI>(), null);
    }

    /**
     * Opens the Gallery
     *
     * @param context Context to access application resources
     * @param recipient Participant's phoneNumber
     * @param preferredTech Preferred technology set in Message Composer
     * @param subject Subject set in Message Composer
     * @param participants List of participants of the conversation
     * @return Intent
     */
    public static Intent openGallery(Context context, URI recipient, String preferredTech, String subject,
                                     ArrayList<URI> participants, URI messageComposerURI) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", recipient);

        // Null preferredTech and null messageComposerURI leave their extras unset. The other
        // extras are always present.
        if (preferredTech != null)
            intent.putExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH", preferredTech);

        intent.putExtra("com.ixvoza.messaging.intent.extra.SUBJECT", subject);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS", participants);

        if (messageComposerURI != null)
            intent.putExtra("com.ixvoza.messaging.intent.extra.FROM_MESSAGE_COMPOSER", messageComposerURI);

        return intent;
    }

    /**
     * Opens the GalleryComposer
     *
     * @param context Context to access application resources
     * @param galleryItems List of GalleryItems to display on the GalleryComposer
     * @param recipient Participant's phoneNumber
     * @param preferredTech Preferred technology set in Message Composer
     * @param message Message set in Message Composer
     * @param clearTopFlag Boolean to indicate if the GalleryComposer is opened from an external intent
     * @return Intent
     */
    public static Intent openGalleryComposer(Context context, List<GalleryItem> galleryItems, URI recipient,
                                             String preferredTech, String message, boolean clearTopFlag) {
        Intent intent = new Intent(context, GalleryComposerActivity.class);
        // CLEAR_TOP is always set. clearTopFlag does not affect the flags; it only fills the
        // FROM_EXTERNAL_INTENT extra below.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The items are copied into an ArrayList, as putParcelableArrayListExtra requires. A null
        // list throws NullPointerException.
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST",
                new ArrayList<>(galleryItems));
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", recipient);

        if (preferredTech != null)
            intent.putExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH", preferredTech);

        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", message);
        intent.putExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", clearTopFlag);

        return intent;
    }

    /**
     * Opens the GalleryComposer
     *
     * @param context Context to access application resources
     * @param galleryItems List of GalleryItems to display on the GalleryComposer
     * @param recipient Participant's phoneNumber
     * @param preferredTech Preferred technology set in Message Composer
     * @param subject Subject set in Message Composer
     * @param participants List of participants of the conversation
     * @param message Message set in Message Composer
     * @param clearTopFlag Boolean to indicate if the GalleryComposer is opened from an external intent
     * @param messageComposerURI Check if GalleryComposer is being opened from an instance of MessageComposerActivity
     * @param imageResize Current image resize set in settings
     * @param requestCode Request code from GalleryActivity instance
     * @return Intent
     */
    public static Intent openGalleryComposer(Context context, List<GalleryItem> galleryItems, URI recipient,
                                             String preferredTech, String subject, ArrayList<URI> participants,
                                             String message, boolean clearTopFlag, URI messageComposerURI,
                                             int imageResize, int requestCode) {
        Intent intent = openGalleryComposer(context, galleryItems, recipient, preferredTech, message, clearTopFlag);
        intent.putExtra("com.ixvoza.messaging.intent.extra.SUBJECT", subject);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS", participants);

        // -1 means "not given". Both imageResize and requestCode leave their extra out in that
        // case, so the receiver's default applies.
        if (imageResize != -1) {
            intent.putExtra("com.ixvoza.messaging.intent.extra.IMAGE_RESIZE", imageResize);
        }

        if (requestCode != -1)
            intent.putExtra("com.ixvoza.messaging.intent.extra.REQUEST_CODE", requestCode);

        // Sent only when opened from a message composer. Its presence tells the receiver where the
        // call came from.
        if (messageComposerURI != null)
            intent.putExtra("com.ixvoza.messaging.intent.extra.FROM_MESSAGE_COMPOSER", messageComposerURI);

        return intent;
   }

    /**
     * Opens the ConversationPickerActivity to pick a conversation
     *
     * @param context Context to access resources
     * @param includeBroadcasts Boolean to hide or show broadcasts
     * @param excludeGroupChats Boolean to hide group chats
     * @return Intent
     */
    public static Intent pickConversation(Context context, boolean includeBroadcasts, boolean excludeGroupChats) {
        Intent intent = new Intent(context, ConversationPickerActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.PICK_PHONE_NUMBER");
        // The flag is inverted here: the caller says what to exclude, and the extra says what to
        // include.
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONVERSATION_LIST_INCLUDE_GROUP_CHATS", !excludeGroupChats);
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONVERSATION_LIST_INCLUDE_BROADCASTS", includeBroadcasts);
        return intent;
    }

    /**
     * Opens the ConversationPickerActivity
     *
     * @param context Context to access application resources
     * @param galleryItems List of GalleryItems to forward inside the given intent
     * @param currentMessage Text message to forward inside the given intent
     * @param comesFromExternalIntent Boolean to indicate where the operation comes from
     * @return Intent
     */
    public static Intent openConversationPicker(Context context, List<GalleryItem> galleryItems,
                                                String currentMessage, boolean comesFromExternalIntent) {
        Intent intent = new Intent(context, ConversationPickerActivity.class);
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST",
                new ArrayList<>(galleryItems));

        // A non-empty item list hides broadcasts from the picker. With no items the key is left
        // unset rather than set to true.
        if (!galleryItems.isEmpty())
            intent.putExtra("com.ixvoza.messaging.intent.extra.CONVERSATION_LIST_INCLUDE_BROADCASTS", false);

        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", currentMessage);
        intent.putExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", comesFromExternalIntent);
        // The picker always starts as the root of a new task, whatever the comesFromExternalIntent
        // value.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Opens the ConversationPickerActivity
     *
     * @param context Context to access application resources
     * @param galleryItems List of GalleryItems to forward inside the given intent
     * @param currentMessage Text message to forward inside the given intent
     * @param comesFromExternalIntent Boolean to indicate where the operation comes from
     * @return Intent
     */
    public static Intent openConversationPickerFromExternal(Context context, List<GalleryItem> galleryItems,
                                                            String currentMessage, boolean comesFromExternalIntent) {
        Intent intent = IntentUtils.openConversationPicker(context, galleryItems, currentMessage,
                comesFromExternalIntent);
        // setFlags replaces the flags, which here are the same pair openConversationPicker already
        // set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Request phone permission
     *
     * @param context Context to access the resources
     * @param launchFromSettings  Boolean to indicate if the permission is being requested from Call Plus
     * @return Intent
     */
    public static Intent openPhonePermissionActivity(Context context, boolean launchFromSettings) {
        Intent intent = new Intent(context, RequestPhonePermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The value put under FROM_CALL_PLUS is the launchFromSettings argument.
        intent.putExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", launchFromSettings);

        return intent;
    }

    /**
     * Opens the Dropbox Chooser
     *
     * @return Intent
     */
    public static Intent openDropboxChooser() {
        Intent intent = new Intent("com.dropbox.android.intent.action.GET_PREVIEW");
        intent.putExtra("EXTRA_APP_KEY",
                CloudStorageManager.getInstance().getDropboxAppKey());
        intent.putExtra("EXTRA_SDK_VERSION", 2);
        return intent;
    }

    /**
     * Open Android calendar
     *
     * @param date Date of the selected event
     * @return Intent
     */
    public static Intent openCalendar(Date date){
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        // Produces the calendar content Uri with "/time/<epoch millis>" appended, which opens the
        // calendar at that instant. For example, a time of 0 ends in "/time/0". A null date throws
        // NullPointerException.
        ContentUris.appendId(builder, date.getTime());
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(builder.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Opens TabNavActivity with UPGRADE_SCREEN set. There are no flags, so starting it from a
     * non-Activity context needs NEW_TASK added by the caller.
     */
    public static Intent openUpgradeScreen(Context context){
        Intent intent = new Intent(context, TabNavActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.UPGRADE_SCREEN", true);
        return intent;
    }
}
