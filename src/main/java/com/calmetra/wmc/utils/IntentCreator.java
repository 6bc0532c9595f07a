package com.calmetra.wmc.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;

import com.zalvono.smilintegration.SlideshowActivity;
import com.ixvoza.messaging.R;
import com.ixvoza.videorecorder.recording.RecordingActivity;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.blacklist.ui.BlackListActivity;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.chatheads.ChatHeadExpandedActivity;
import com.calmetra.wmc.chatheads.ChatHeadService;
import com.calmetra.wmc.chats.ui.ChatBackgroundCropActivity;
import com.calmetra.wmc.chats.ui.ChatWallpaperPickerActivity;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.MessageComposerActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.calmetra.wmc.contacts.ui.ContactPickerActivity;
import com.calmetra.wmc.gallery.FullscreenViewActivity;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.kitkat.KitKatDefaultSmsDialogDummyActivity;
import com.calmetra.wmc.location.LocationActivity;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.media.ui.AudioRecorderActivity;
import com.calmetra.wmc.oobe.OobeReplaceMessagingService;
import com.calmetra.wmc.oobe.OobeWizardActivity;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.settings.SettingsAbout;
import com.calmetra.wmc.settings.SettingsCache;
import com.calmetra.wmc.settings.SettingsFaqs;
import com.calmetra.wmc.settings.SettingsFileTransfers;
import com.calmetra.wmc.settings.SettingsMmsApn;
import com.calmetra.wmc.settings.ui.NewSettingsActivity;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.store.ui.StoreActivity;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Class responsible for creating specific intents to be used in the application
 * <p/>
 */
public class IntentCreator {

    /* Key to retrieve the bitmap from the VCard when opening the native contact application */
    public static final String EXTRA_PHOTO_BITMAP = "photo_bitmap";

    /**
     * The key under which startVideoRecorder passes the quickShare flag to RecordingActivity.
     */
    public static final String EXTRA_QUICKSHARE = "quickshare";

    /**
     * Key read by the platform contacts editor; when true, the editor finishes after a save and
     * returns to the caller. Every method here puts it only from Ice Cream Sandwich on.
     */
    private static final String INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED = "finishActivityOnSaveCompleted";

    /* Phone extras for when saving a ArrayList to the native contact list */
    private static final String[] PHONE_EXTRAS = {ContactsContract.Intents.Insert.PHONE, ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE};

    /* Email extras for when saving a ArrayList to the native contact list */
    private static final String[] EMAIL_EXTRAS = {ContactsContract.Intents.Insert.EMAIL, ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL};


    /**
     * Create an Intent to open the provisioning activity asking for the user msisdn
     *
     * @param context - activity context
     * @return Intent - to start the provisioning
     */
    public static Intent openProvisioningMsisdn(Context context) {
        Intent intent = new Intent(context, ProvisioningActivity.class);
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP removes activities
        // above an existing ProvisioningActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PROVISIONING", "com.ixvoza.messaging.intent.extra.USER_INPUT_MSISDN");
        // The action exists only to make each intent unique. Intent.filterEquals compares actions,
        // so a fresh value stops a PendingIntent built from this intent from matching or updating
        // an earlier one. The value is the current time in milliseconds plus 1000, so at 5000 ms
        // the action is "6000". Two calls in the same millisecond still produce equal intents.
        intent.setAction("" + (1000L + System.currentTimeMillis()));
        return intent;
    }

    /**
     * Create an Intent to open the provisioning activity asking for the user OTP
     *
     * @param context - activity context
     * @return Intent - to start the provisioning
     */
    public static Intent openProvisioningOtp(Context context) {
        Intent intent = new Intent(context, ProvisioningActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PROVISIONING", "com.ixvoza.messaging.intent.extra.USER_INPUT.OTP");
        // Uses the same per-call unique action as the MSISDN variant; only the PROVISIONING extra
        // value differs between the two.
        intent.setAction("" + (1000L + System.currentTimeMillis()));
        return intent;
    }


    /**
     * This Intent will start the native camera app but it will already be configured
     * and a file will be specify
     *
     * @param context
     */
    public static Intent startCameraCapture(final Context context) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // A new file name is made on every call and placed in the sent photos and videos
        // directory. The file itself is written by the camera app, not here.
        String file = Utils.getNewJpgFilename();
        File mFileJpeg = new File(StorageManager.getInstance().getPhotosVideosSentFilesPath(), file);
        // The output path is stored before the camera starts. When EXTRA_OUTPUT is set, the camera
        // app writes to that file and commonly returns no data in its result, so the path has to
        // be recoverable from Preferences when the result arrives. Each call overwrites the stored
        // path.
        Preferences.setOutputFilePath(context, mFileJpeg.getAbsolutePath());
        // Read before the camera runs, so it reflects the state prior to this capture.
        Values.lastImageInfo = StorageManager.getInstance().getLastImageInfo(context);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileJpeg));
        // This orientation key is not part of MediaStore; camera apps that do not read it ignore
        // it.
        cameraIntent.putExtra("android.intent.extra.screenOrientation",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return cameraIntent;
    }


    /**
     * This Intent will start the native camera app but it will already be configured
     *
     * @param maximum_size_mb
     * @param duration
     * @param quality
     */
    public static Intent startCameraVideoCapture(final long maximum_size_mb, final int duration, final int quality) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE, null);
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
        if (maximum_size_mb != 0) {
            // The limit passed is one hundredth below the given value, using integer division. 500
            // becomes 495, 150 becomes 149, and anything under 100 is passed unchanged. Zero
            // leaves the extra out entirely.
            cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maximum_size_mb - (maximum_size_mb / 100));
        }
        if (duration != 0) {
            cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
        }
        if (quality == 0) {
            // The "mms" extra is added only for quality 0. It is not a MediaStore key, so only
            // camera apps that know it act on it.
            cameraIntent.putExtra("mms", true);
        }
        return cameraIntent;
    }

    /**
     * @param maximum_size_mb
     * @param duration
     * @param quality         0 Low quality 1 Hight quality
     * @param quickShare      <code>true</code> if this request is a quick share true, else <code>false</code>
     */
    public static Intent startVideoRecorder(final Context context, final int maximum_size_mb, final int duration, final int quality, final boolean quickShare) {
        Intent cameraIntent = new Intent(context, RecordingActivity.class);
        cameraIntent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
        cameraIntent.putExtra("set_capture_rate", false);
        cameraIntent.putExtra(EXTRA_QUICKSHARE, quickShare);
        // Only positive durations are set, and the value is converted from seconds to
        // milliseconds: 30 becomes 30000. The product is an int, so durations above 2147483
        // seconds overflow.
        if (duration > 0) {
            // convert to ms
            cameraIntent.putExtra("max_duration", duration * 1000);
        }
        if (maximum_size_mb > 0) {
            // Unlike startCameraVideoCapture, the size is passed unchanged and under the key
            // "max_filesize" instead of EXTRA_SIZE_LIMIT. Zero or negative leaves it out.
            cameraIntent.putExtra("max_filesize", maximum_size_mb);
        }
        return cameraIntent;
    }


    /**
     * @param maximum_size_mb
     * @param duration
     */
    public static Intent startAudioRecorder(final Context context, final int maximum_size_mb, final int duration) {
        Intent audioIntent = new Intent(context, AudioRecorderActivity.class);
        if (maximum_size_mb != 0) {
            audioIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maximum_size_mb);
        }
        if (duration != 0) {
            audioIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
        }
        return audioIntent;
    }

    /**
     * Returns the intent to open Android Player and play a given audio file path
     *
     * @param context  - activity context
     * @param filePath - file path
     * @return Intent - to start the intent
     */
    public static Intent startAudioPlayer(final Context context, String filePath) {
        Intent audioIntent = new Intent(context, AudioRecorderActivity.class);
        audioIntent.putExtra("com.ixvoza.messaging.intent.extra.AUDIO_FROM_RECORDER", false);
        audioIntent.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", filePath);
        return audioIntent;
    }

    /**
     * @return the intent which can be used to select audio file
     */
    public static Intent startAudioPick(Context context) {
        Intent audioIntent = new Intent();
        audioIntent.setType("audio/*");
        audioIntent.setAction(Intent.ACTION_GET_CONTENT);
        audioIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // createChooser shows the picker even when a default app exists, and its title is fixed
        // English text, not a resource.
        return Intent.createChooser(audioIntent, "Select audio");
    }

    /**
     * Open native SMS app
     *
     * @param number Phone number
     * @return the intent which can be used to trigger native SMS app.
     * @throws ActivityNotFoundException if there is not activity to resolve the intent
     */
    public static Intent openNativeSms(final String number) throws ActivityNotFoundException {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The type vnd.android-dir/mms-sms addresses the platform messaging app, which reads the
        // number from "address" and, in the other overload, the text from "sms_body".
        i.setType("vnd.android-dir/mms-sms");
        i.putExtra("address", number);
        return i;
    }

    /**
     * Open native SMS app
     *
     * @param number Phone number
     * @param message Message body content
     * @return the intent which can be used to trigger native SMS app.
     * @throws ActivityNotFoundException if there is not activity to resolve the intent
     */
    public static Intent openNativeSms(final String number, final String message) throws ActivityNotFoundException {
        Intent i = openNativeSms(number);
        // Builds on the one-argument overload, so the type and address are already set.
        i.putExtra("sms_body", message);
        return i;
    }

    public static Intent openFile() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(intent, "Select file");
    }

    public static Intent openImageFile() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(i, "Select image");
    }

    public static Intent openVideoFile() {
        Intent i = new Intent();
        i.setType("video/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(i, "Select video");
    }

    public static Intent openChatListNotification(Context context) {
        Intent i = new Intent(context, NavigationActivity.class);
        i.putExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", true);
        // CLEAR_TOP with SINGLE_TOP reuses an existing NavigationActivity. The intent is delivered
        // to its onNewIntent instead of creating a second instance.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /**
     * This intent will open a chat with the given client and this chats
     * will be distinct and created on the activity
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @param distinctConversationFromAnswer If it will be a distinct conversation
     * @param fragment Caller fragment information to be used on the Activity
     * @return The intent
     */
    public static Intent openChat(final Context context, final URI number, final boolean distinctConversationFromAnswer, Values.CallerFragment fragment) {
        // Builds on openChat(context, number), so the action is START_CHAT and PHONE_NUMBER holds
        // the URI.
        Intent i = openChat(context, number);
        i.putExtra("com.ixvoza.messaging.intent.extra.DISTINCT_CONVERSATION", distinctConversationFromAnswer);
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CALLER_FRAGMENT", fragment);
        return i;
    }

    /**
     * This intent will open a new chat with the given client. The chat will be created on the activity
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @return The intent
     */
    public static Intent openChat(final Context context, final URI number) {
        Intent i = new Intent(context, SingleChatActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", number);
        return i;
    }

    /**
     * This intent will open a new chat with the given client. The chat will be created on the activity
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @return The intent
     */
    public static Intent openChatWithShare(final Context context, final URI number, final boolean share) {
        Intent i = new Intent(context, SingleChatActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", number);
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_SHARE", share);
        return i;
    }

    /**
     * This intent will open a new chat with the given client. The chat will be created on the activity
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @return The intent
     */
    public static Intent openChatNotification(final Context context, final URI number) {
        Intent i = new Intent(context, SingleChatActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        // This second setAction replaces START_CHAT, so the action that reaches SingleChatActivity
        // is the number's username. The action takes part in Intent.filterEquals, so notifications
        // for different numbers get distinct PendingIntents. Receivers cannot rely on the action
        // being START_CHAT here, and number must be non-null.
        i.setAction(number.getUsername());
        i.putExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", true);
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", number);
        return i;
    }

    /**
     * This intent will open a new chat with the given client when the app is in background.
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @return The intent
     */
    public static Intent openChatNotificationFromBackground(final Context context, final URI number) {
        Intent i = openChatNotification(context, number);
        // setFlags replaces all flags. openChatNotification sets none, so the result carries only
        // NEW_TASK, which allows starting from a non-activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * This intent will open the chat list when the user opens from a notification
     *
     * @param context Activity context
     * @return The intent
     */
    public static Intent openChatListNotificationFromBackground(final Context context) {
        Intent i = openChatListNotification(context);
        // setFlags overwrites the flags, so CLEAR_TOP and SINGLE_TOP from openChatListNotification
        // are repeated here alongside NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /**
     * This intent will open a chat with the given client and will add
     * the message on the chat
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @param message Message to be added to the chat
     * @param sendMessage If it is to send the message automatically
     * @return The intent
     */
    public static Intent openChat(final Context context, final URI number, final String message, final boolean sendMessage) {
        Intent i = openChat(context, number);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", message);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", sendMessage);
        return i;
    }

    /**
     * This intent will open a chat with the given client and will add
     * the message on the chat
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @param message Message to be added to the chat
     * @param sendMessage If it is to send the message automatically
     * @param isXms If it is an XMS message
     * @return The intent
     */
    public static Intent openChat(final Context context, final URI number, final String message, final boolean sendMessage, final boolean isXms) {
        Intent i = openChat(context, number);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", message);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", sendMessage);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS", isXms);
        return i;
    }

    /**
     * This intent will open an integrated sms chat with the given client. The chat will be created on the activity
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @return The intent
     */
    public static Intent openIntegratedSms(final Context context, final URI number) {
        Intent i = openChat(context, number);
        // Replaces the START_CHAT action set by openChat; the phone number extra is kept.
        i.setAction("com.ixvoza.messaging.intent.action.START_CHAT_SMS");
        return i;
    }

    /**
     * This intent will open an integrated sms chat with the given client with
     * the message to be sent
     *
     * @param context Activity context
     * @param to Destination phone number of the chat
     * @param text Message to be sent
     * @param sendMessage If true it will send automatically
     * @return the intent
     */
    public static Intent openIntegratedSms(final Context context, final URI to, String text, boolean sendMessage) {
        Intent i = openChat(context, to, text, sendMessage);
        // The action stays START_CHAT from openChat, unlike the two-argument overload, which
        // switches it to START_CHAT_SMS. Putting CHAT_MESSAGE again replaces it with the same
        // text.
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", text);
        return i;
    }

    /**
     * This intent will open a chat with the given client and will add
     * the message on the chat
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @param messageType Message to be added to the chat
     * @return The intent
     */
    public static Intent openChatNavigation(final Context context, final String number, final String messageType) {
        Intent i = new Intent(context, NavigationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE", messageType);
        // PHONE_NUMBER holds a String here, while the URI overload stores a URI under the same
        // key, so the receiver has to accept both types.
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", number);
        return i;
    }

    /**
     * This intent will open a chat with the given client and will add
     * the message on the chat
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @param messageType Message to be added to the chat
     * @return The intent
     */
    public static Intent openChatNavigation(final Context context, final URI number, final String messageType) {
        Intent i = new Intent(context, NavigationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE", messageType);
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", number);
        return i;
    }

    /**
     * This intent will open a chat with the given client and will add
     * the message on the chat
     *
     * @param context Activity context
     * @param number Destination phone number of the chat
     * @param messageType Message to be added to the chat
     * @param message Message to be added to the chat
     * @param sendMessage If it is to send the message automatically
     * @return The intent
     */
    public static Intent openChatNavigation(final Context context, final String number, final String messageType, final String message, final boolean sendMessage) {
        Intent i = new Intent(context, NavigationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", message);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE", messageType);
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", number);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", sendMessage);
        return i;
    }

    /**
     * This will open a group chat on the given activity
     *
     * @param context Activity context
     * @param groupChatUri The group chat URI
     * @return The intent
     */
    public static Intent openGroupChat(final Context context, final URI groupChatUri) {
        Intent i = new Intent(context, GroupChatActivity.class);
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", groupChatUri);
        // Using the URI string as the action keeps intents for different group chats distinct
        // under Intent.filterEquals, so their PendingIntents do not replace each other.
        // groupChatUri must be non-null.
        i.setAction(groupChatUri.toString());
        return i;
    }

    /**
     * This intent will open a group chat on the user notification
     * on the given activity
     *
     * @param context Activity context
     * @param groupChatUri The group chat URI
     * @return The intent
     */
    public static Intent openGroupChatNotification(final Context context, final URI groupChatUri) {
        Intent i = new Intent(context, GroupChatActivity.class);
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", groupChatUri);
        i.putExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", true);
        // Same per-chat action as openGroupChat; the NOTIFICATION extra is the only difference.
        i.setAction(groupChatUri.toString());
        return i;
    }

    /**
     * This will open a group chat on the given activity
     * and will send the message on the chat. And the
     * message will be sent
     *
     * @param context Activity context
     * @param groupChatUri The group chat URI
     * @param message The message to be added to the chat
     * @return The intent
     */
    public static Intent openGroupChatSendMessage(final Context context, final URI groupChatUri, final String message) {
        Intent i = new Intent(context, GroupChatActivity.class);
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", groupChatUri);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", message);
        // Same per-chat action as openGroupChat, with the message text added under CHAT_MESSAGE.
        i.setAction(groupChatUri.toString());
        return i;
    }

    /**
     * Open the contact details in the native contact application
     *
     * @param vCard VCard object that will be saved and opened
     * @return Intent - to start the native contact details activity
     */
    @SuppressLint("InlinedApi")
    public static Intent openVCardInNativeAddressBook(VCard vCard) {
        // Send vCard to the native Address Book to be saved
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
        if (Utils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            i.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
        }
        String value;
        List<VCardProperty> vCardProperties;
        /* =========> Set the ArrayList with the original values */
        /* => Name */
        vCardProperties = vCard.getProperties(VCardProperty.VCARD_NAME);
        // This block is skipped when there is no name property or the first one has no values. The
        // contacts app then opens with no name filled in.
        if (!vCardProperties.isEmpty() && !vCardProperties.get(0).getValues().isEmpty()) {
            List<String> nameList = vCardProperties.get(0).getValues();
            // The name is the Firstname value, a space, then the Lastname value, each taken only
            // if the values list reaches that ordinal, and trimmed at the end. "Ana" and "Silva"
            // give "Ana Silva", and a last name alone gives "Silva". If neither position exists,
            // an empty string is still put as NAME.
            String name = "";
            if (nameList.size() > VCardProperty.NameFields.Firstname.ordinal()) {
                name += nameList.get(VCardProperty.NameFields.Firstname.ordinal());
            }
            name += " ";
            if (nameList.size() > VCardProperty.NameFields.Lastname.ordinal()) {
                name += nameList.get(VCardProperty.NameFields.Lastname.ordinal());
            }
            i.putExtra(ContactsContract.Intents.Insert.NAME, name.trim());
        }
        /* => Company */
        vCardProperties = vCard.getProperties(VCardProperty.VCARD_ORGANIZATION);
        // Only the first organization property is used, and only if its value is non-empty.
        if (!vCardProperties.isEmpty() && !vCardProperties.get(0).getValue().isEmpty()) {
            value = vCardProperties.get(0).getValue();
            i.putExtra(ContactsContract.Intents.Insert.COMPANY, value);
        }
        /* => Phones Number */
        // Only three phone extras exist, the remaining numbers go into the contactOperations rows
        ArrayList<ContentValues> contactOperations = new ArrayList<ContentValues>();
        vCardProperties = vCard.getProperties(VCardProperty.VCARD_TELEPHONE);
        for (int idx = 0; idx < vCardProperties.size(); idx++) {
            // The first three numbers go into PHONE_EXTRAS in vCard order; the bound 3 must match
            // the array length or the index throws. From the fourth number on, each becomes a
            // Phone data row, but only from Honeycomb on; on older levels those numbers are
            // dropped.
            if (idx < 3) {
                i.putExtra(PHONE_EXTRAS[idx], vCardProperties.get(idx).getValue());
            } else if (Utils.hasMinimumSdk(Build.VERSION_CODES.HONEYCOMB)) {
                ContentValues extra = new ContentValues();
                extra.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                extra.put(ContactsContract.CommonDataKinds.Phone.NUMBER, vCardProperties.get(idx).getValue());
                contactOperations.add(extra);
            }
        }
        /* => Emails */
        vCardProperties = vCard.getProperties(VCardProperty.VCARD_EMAIL);
        for (int idx = 0; idx < vCardProperties.size(); idx++) {
            // Emails are split the same way: the first three go into EMAIL_EXTRAS, and the rest
            // become Email data rows on Honeycomb and later, dropped below that.
            if (idx < 3) {
                i.putExtra(EMAIL_EXTRAS[idx], vCardProperties.get(idx).getValue());
            } else if (Utils.hasMinimumSdk(Build.VERSION_CODES.HONEYCOMB)) {
                ContentValues extra = new ContentValues();
                extra.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                extra.put(ContactsContract.CommonDataKinds.Email.DATA, vCardProperties.get(idx).getValue());
                contactOperations.add(extra);
            }
        }
        /* => Photo */
        if (Utils.hasMinimumSdk(Build.VERSION_CODES.HONEYCOMB)) {
            byte[] photo = VCardUtils.getPhoto(vCard, 250);
            ContentValues contentValues = new ContentValues();
            contentValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            contentValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            contactOperations.add(contentValues);
            i.putExtra(ContactsContract.Intents.Insert.DATA, contactOperations);
        }
        // This extra is put at every API level, so the bitmap travels even where the Insert.DATA
        // photo row does not.
        i.putExtra(EXTRA_PHOTO_BITMAP, VCardUtils.getPhotoBitmap(vCard, 250));
        return i;
    }

    /**
     * This will create an Intent back to the top home activity
     * (NavigationActivity)
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent createHomeIntent(final Context context) {
        return new Intent(context, NavigationActivity.class);
    }

    /**
     * Create an Intent back to the top home activity (NavigationActivity), when the user opens from a notification.
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent createHomeIntentNotification(final Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION", true);
        return intent;
    }

    /**
     * This will create an Intent back to the top home activity
     * (NavigationActivity) opening with a tab packageName
     *
     * @param context     Activity Context
     * @param tabIntentPackageName the package name of the tab to set as current
     * @return Intent for the new activity
     */
    public static Intent createHomeIntent(final Context context, final String tabIntentPackageName) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.TAB_NAME", tabIntentPackageName);
        return intent;
    }

    /**
     * Create an Intent for the navigation activity, that triggers the beginning of (IM) chat flow.
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openChatList(Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Create an intent to display the new contacts dialog on the NavigationActivity
     *
     * @param context    Activity Context
     * @param newContacts amount of new contacts
     * @return Intent for the new activity
     */
    public static Intent openChatListNewContactsDialog(Context context, int newContacts) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_NEW_CONTACTS_COUNT", newContacts);
        return intent;
    }

    /**
     * Create an intent to display the dialog that informs about a batch invitation acceptance on the NavigationActivity
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openChatListBatchNotificationDialog(Context context) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES_NOTIFICATION", true);
        return intent;
    }

    /**
     * Create an intent to display the dialog that informs about a beta batch invitation be received on the NavigationActivity
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openChatListBetaInviteNotificationDialog(Context context, boolean isFromNotification) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_NOTIFICATION", true);
        intent.putExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_FROM_NOTIFICATION", isFromNotification);
        return intent;
    }

    /**
     * Create an intent to display the dialog that informs about a beta batch invitation confirmation accepted on the NavigationActivity
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openChatListBetaConfirmationNotificationDialog(Context context, boolean isFromNotification) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_CONFIRMATION_NOTIFICATION", true);
        intent.putExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_FROM_NOTIFICATION", isFromNotification);
        return intent;
    }

    /**
     * Open the location sharing activity with the given location type
     *
     * @param context Activity Context
     * @param locationType See {@link LocationActivity}
     */
    public static Intent startOutgoingLocationShare(final Context context, final int locationType) {
        Intent geolocationIntent = new Intent(context, LocationActivity.class);
        geolocationIntent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", locationType);
        return geolocationIntent;
    }

    /**
     * Open the chat with the given number, requesting a file picker for a file transfer
     *
     * @param context       Activity Context
     * @param phoneNumber
     */
    public static Intent startFileTransfer(final Context context, final URI phoneNumber) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_FT_FILE_PICKER");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        return intent;
    }

    /**
     * Start a file transfer with this number and it will show the chat activity
     *
     * @param context       Activity Context
     * @param phoneNumber
     * @param fileUris
     */
    public static Intent startFileTransfer(final Context context, final URI phoneNumber, final ArrayList<Uri> fileUris) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", fileUris);
        return intent;
    }

    /**
     * Start a file transfer with this number and it will show the navigation activity
     *
     * @param context       Activity Context
     * @param phoneNumber
     * @param fileUris
     */
    public static Intent startFileTransferTablet(final Context context, final String phoneNumber, final ArrayList<Uri> fileUris) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // NavigationActivity receives the file transfer action name as the value of
        // CHAT_MESSAGE_TYPE, not as the intent action. PHONE_NUMBER is a String here, not a URI.
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE", "com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", fileUris);
        return intent;
    }

	public static Intent startFileTransferTablet(final Context context, final HashSet<URI> phoneNumbers, final ArrayList<Uri> fileUris) {
        Intent intent;
        // A single recipient is routed to the one-number overload using only the URI's username.
        // Any other size, including an empty set, goes to NavigationActivity with the whole set
        // and the "Recent" tab.
        if (phoneNumbers.size() == 1) {
            intent = startFileTransferTablet(context, phoneNumbers.iterator().next().getUsername(), fileUris);
        } else {
            intent = new Intent(context, NavigationActivity.class);
            intent.setAction("com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI");
            intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", phoneNumbers);
            intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", fileUris);
            intent.putExtra("com.ixvoza.messaging.intent.extra.TAB_NAME", "Recent");
        }
        return intent;
    }

    public static Intent startFileTransfer(final Context context, final HashSet<URI> phoneNumbers, final ArrayList<Uri> fileUris) {
        Intent intent;
        // One recipient opens SingleChatActivity directly, and with one element toArray(...)[0] is
        // that element. Zero or several recipients go to NavigationActivity with all of them under
        // PHONE_NUMBERS.
        if (phoneNumbers.size() == 1) {
            intent = startFileTransfer(context, phoneNumbers.toArray(new URI[0])[0], fileUris);
        } else {
            intent = new Intent(context, NavigationActivity.class);
            intent.setAction("com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI");
            intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", phoneNumbers);
            intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", fileUris);
            intent.putExtra("com.ixvoza.messaging.intent.extra.TAB_NAME", "Recent");
        }
		return intent;
	}

    public static Intent startVCardShare(final Context context, final HashSet<URI> phoneNumbers, final ArrayList<Uri> vCardUri) {
        Intent intent;
        // Uses the same size-based routing as startFileTransfer, with the vCard share action in
        // the multi-recipient case.
        if (phoneNumbers.size() == 1) {
            intent = startVCardShare(context, phoneNumbers.toArray(new URI[0])[0], vCardUri);
        } else {
            intent = new Intent(context, NavigationActivity.class);
            intent.setAction("com.ixvoza.messaging.intent.action.ACTION_SHARE_VCARD_FROM_URI");
            intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", phoneNumbers);
            intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", vCardUri);
            intent.putExtra("com.ixvoza.messaging.intent.extra.TAB_NAME", "Recent");
        }
        return intent;
    }

    public static Intent startLocationShare(final Context context, final URI phoneNumber, final Location location) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_LOCATION_FILE_PICKER");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", location.getLatitude());
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", location.getLongitude());
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME", location.getLocationLabel());
        return intent;
    }

    public static Intent startGeolocationPush(final Context context, final URI phoneNumber) {
        Intent intent = new Intent(context, SingleChatActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_GEO_LOCATION_PUSH");
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
        return intent;
    }

    /**
     * Start a vCard shared to the given phone number. The vCard
     * will be shared as a file transfer
     *
     * @param context           Activity Context
     * @param destinationNumber Destination client phone number
     * @param contact           The contact to be shared
     */
    public static Intent startVCardShare(final Context context, URI destinationNumber, Contact contact) {
        // Reuses openChat for the component and PHONE_NUMBER, then replaces START_CHAT with
        // VCARD_SHARE.
        Intent intent = openChat(context, destinationNumber);
        intent.setAction("com.ixvoza.messaging.intent.action.VCARD_SHARE");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CONTACT", contact);
        return intent;
    }

    /**
     * Start a vCard shared to the given phone number. The vCard
     * will be shared as a file transfer
     *
     * @param context           Activity Context
     * @param destinationNumber Destination client phone number
     * @param vCardUri          VCard Uri to be shared
     */
    public static Intent startVCardShare(final Context context, URI destinationNumber, ArrayList<Uri> vCardUri) {
        Intent intent = openChat(context, destinationNumber);
        intent.setAction("com.ixvoza.messaging.intent.action.VCARD_SHARE");
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", vCardUri);
        return intent;
    }

    /**
     * Open the contact picker in order to choose a number
     *
     * @param filters - tabs to be seen by the user for this instance
     */
    public static Intent pickNumber(final Context context, ContactValues.ContactsListFilter... filters) {
        Intent i = new Intent(context, ContactPickerActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.PICK_PHONE_NUMBER");
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES", ContactValues.ContactsListFilter.toSet(filters));
        // SEND_MESSAGE is set explicitly to false; this flag is the only difference from
        // pickNumberWithSendMessage.
        i.putExtra("com.ixvoza.messaging.intent.extra.SEND_MESSAGE", false);
        return i;
    }

    /**
     * Open the contact picker in order to choose a number and send message
     *
     * @param context
     * @param filters - tabs to be seen by the user for this instance
     */
    public static Intent pickNumberWithSendMessage(final Context context, ContactValues.ContactsListFilter... filters) {
        Intent i = new Intent(context, ContactPickerActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.PICK_PHONE_NUMBER");
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES", ContactValues.ContactsListFilter.toSet(filters));
        i.putExtra("com.ixvoza.messaging.intent.extra.SEND_MESSAGE", true);
        return i;
    }

    /**
     * Open the contact picker in order to choose multiple numbers.
     *
     * @param filters - tabs to be seen by the user for this instance
     */
    public static Intent pickMultiNumber(final Context context, ContactValues.ContactsListFilter... filters) {
        Intent i = new Intent(context, ContactPickerActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.PICK_MULTI_PHONE_NUMBER");
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES", ContactValues.ContactsListFilter.toSet(filters));
        return i;
    }

    /**
     * Open the contact picker in order to choose a number of multiple numbers.
     *
     * @param contacts number of contacts to be selected to be done
     * @param filters  tabs to be seen by the user for this instance
     */
    public static Intent pickMultiNumber(final Context context, int contacts, ContactValues.ContactsListFilter... filters) {
        Intent i = new Intent(context, ContactPickerActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.PICK_MULTI_PHONE_NUMBER");
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES", ContactValues.ContactsListFilter.toSet(filters));
        i.putExtra("com.ixvoza.messaging.intent.extra.NUMBER_CONTACTS", contacts);
        return i;
    }

    /**
     * Opens the contact picker for group chat
     *
     * @param context
     * @param participants current participants list; used to restore state
     * @param filters      tabs to be seen by the user for this instance
     */
    public static Intent pickMultiNumberGroupChat(final Context context,
                                                  ArrayList<String> participants,
                                                  ContactValues.ContactsListFilter openPage,
                                                  ContactValues.ContactsListFilter... filters) {
        // Builds on pickMultiNumber, so the action is PICK_MULTI_PHONE_NUMBER and the filters
        // become the visible pages. openPage selects the page shown first.
        Intent i = pickMultiNumber(context, filters);
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS", participants);
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_SELECTED_PAGE", openPage);
        return i;
    }

    /**
     * Opens the contact picker for group chat
     *
     * @param context
     * @param participants    current participants list; used to restore state
     * @param availableSlots  number of any contacts that can still be selected
     * @param chatTitle       the title of the picker
     * @param filters         tabs to be seen by the user for this instance
     */
    public static Intent pickMultiNumberGroupChat(final Context context, ArrayList<String> participants, int availableSlots,
                                                  String chatTitle, ContactValues.ContactsListFilter... filters) {
        Intent i = pickMultiNumber(context, filters);
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS", participants);
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_AVAILABLE_SLOTS", availableSlots);
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_TITLE", chatTitle);
        return i;
    }

    /**
     * Opens the contact picker for group chat
     *
     * @param context
     * @param participants                current participants list; used to restore state
     * @param availableSlotsNumber        number of any contacts that can still be selected
     * @param minContactsNumber           number of any contacts are mandatory
     * @param chatTitle                   the title of the picker
     * @param contactsListFilter          the page filter selected on picker opening
     * @param contactsListFilterAvailable tabs to be seen by the user for this instance
     */
    public static Intent pickMinMultiNumberGroupChat(final Context context,
                                                     ArrayList<String> participants,
                                                     int availableSlotsNumber,
                                                     int minContactsNumber,
                                                     String chatTitle,
                                                     ContactValues.ContactsListFilter contactsListFilter,
                                                     ContactValues.ContactsListFilter... contactsListFilterAvailable) {
        Intent i = pickMultiNumber(context, contactsListFilterAvailable);
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_PICKER_PARTICIPANTS", participants);
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CONTACT_AVAILABLE_SLOTS", availableSlotsNumber);
        // The minimum is stored under NUMBER_CONTACTS, the same key pickMultiNumber(context, int,
        // ...) uses for its contact count.
        i.putExtra("com.ixvoza.messaging.intent.extra.NUMBER_CONTACTS", minContactsNumber);
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_TITLE", chatTitle);
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_SELECTED_PAGE", contactsListFilter);
        return i;
    }

    /**
     * Opens the contact picker for a batch invite
     *
     * @param context
     * @param excludedNumbers   numbers passed to the contact picker
     * @param chatTitle         the title of the picker
     * @param actionTitle       the title of the picker action
     * @param contactsListFilter          the page filter selected on picker opening
     * @param contactsListFilterAvailable tabs to be seen by the user for this instance
     */
    public static Intent pickNumbersForBatchInvite(final Context context,
                                                     List<URI> excludedNumbers,
                                                     String chatTitle,
                                                     String actionTitle,
                                                     ContactValues.ContactsListFilter contactsListFilter,
                                                     ContactValues.ContactsListFilter... contactsListFilterAvailable) {
        Intent i = pickMultiNumber(context, contactsListFilterAvailable);
        // The cast only selects the putExtra(String, Serializable) overload. The list passed in
        // must itself be Serializable, such as an ArrayList, or the cast throws
        // ClassCastException. These numbers go under PHONE_NUMBERS, the same key
        // multiPhoneNumberPickerResult uses for the picked set.
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", (Serializable) excludedNumbers);
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_TITLE", chatTitle);
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_ACTION", actionTitle);
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_SELECTED_PAGE", contactsListFilter);
        return i;
    }

    /**
     * Open the contact picker in order to choose a contact
     *
     * @param context Activity Context
     * @param filters - tabs to be seen by the user for this instance
     */
    public static Intent pickContact(final Context context, ContactValues.ContactsListFilter... filters) {
        Intent i = new Intent(context, ContactPickerActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.PICK_CONTACT");
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_PICKER_PAGES", ContactValues.ContactsListFilter.toSet(filters));
        return i;
    }

    /**
     * Open the ContactList and the FBFriendList tabs visible. Enabling the user
     * to invite Facebook friends
     *
     * @param context Activity Context
     */
    public static Intent inviteFbFriends(final Context context) {
        Intent i = new Intent(context, ContactPickerActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.INVITE_FRIENDS");
        // The mode travels as the enum ordinal, so reordering InviteFriendsMode changes the values
        // the picker receives. Sender and receiver must use the same enum order.
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_INVITE_MODE", ContactValues.InviteFriendsMode.FACEBOOK.ordinal());
        return i;
    }

    /**
     * Open the ContactList tab and the Invite dialog fragment by SMS
     *
     * @param context Activity Context
     */
    public static Intent inviteBySms(final Context context) {
        Intent i = new Intent(context, ContactPickerActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.INVITE_FRIENDS");
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_INVITE_MODE", ContactValues.InviteFriendsMode.SMS.ordinal());
        return i;
    }

    /**
     * Open the ContactList tab and the Invite dialog fragment by Email
     *
     * @param context Activity Context
     */
    public static Intent inviteByEmail(final Context context) {
        Intent i = new Intent(context, ContactPickerActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.INVITE_FRIENDS");
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_INVITE_MODE", ContactValues.InviteFriendsMode.EMAIL.ordinal());
        return i;
    }

    /**
     * Set the picked contact up as the result, in order to return to caller
     * activity
     *
     * @param number Number to be set as an extra in the intent
     */
    public static Intent phoneNumberPickerResult(URI number) {
        Intent i = new Intent();
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", number);
        return i;
    }

    /**
     * Set the picked contact up as the result, in order to return to caller
     * activity
     *
     * @param numbers Numbers to be set as an extra in the intent
     */
    public static Intent multiPhoneNumberPickerResult(HashSet<URI> numbers) {
        Intent i = new Intent();
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", numbers);
        return i;
    }

    /**
     * Set the picked contact up as the result, in order to return to caller
     * activity
     *
     * @param contact Contact to be set as an extra in the intent
     */
    public static Intent contactPickerResult(Contact contact) {
        Intent i = new Intent();
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT", contact);
        return i;
    }

    public static Intent addOrEditContact(URI phone) {
        Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        if (Utils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            i.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
        }
        // phone must be non-null; its username is used as the number.
        i.putExtra(ContactsContract.Intents.Insert.PHONE, phone.getUsername());

        // Parse alias
        String alias = phone.getAlias();
        // The alias becomes the contact name only when it is non-empty and not itself a valid
        // phone number, so an alias that is just a number is not saved as the display name.
        if (!TextUtils.isEmpty(alias) && !PhoneNumberUtils.isValidNumber(alias)) {
            i.putExtra(ContactsContract.Intents.Insert.NAME, alias);
        }
        return i;
    }

    public static Intent addContact() {
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
        if (Utils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            i.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
        }
        return i;
    }

    /**
     * Start an Intent for editing a contact.
     *
     * @param contactId android contactId
     * @param contactLookupKey
     * @return Intent to open a contact for edition
     */
    public static Intent editContact(final long contactId, final String contactLookupKey) {
        Intent i = new Intent(Intent.ACTION_EDIT);
        if (Utils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            i.putExtra(INTENT_KEY_FINISH_ACTIVITY_ON_SAVE_COMPLETED, true);
        }
        // The contact is addressed by a lookup URI built from both the id and the lookup key.
        Uri uri = ContactManager.getInstance().getLookupUri(contactId, contactLookupKey);
        i.setData(uri);
        return i;
    }

    /**
     * Starts the Settings Activity
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openSettings(final Context context) {
        return new Intent(context, NewSettingsActivity.class);
    }

    /**
     * Starts the Settings Activity on a given page
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openSettings(final Context context, String key) {
        Intent i = new Intent(context, NewSettingsActivity.class);
        i.putExtra("com.ixvoza.messaging.intent.extra.SETTINGS_PAGE", key);
        return i;
    }

    /**
     * Starts the Blocked Settings Activity
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openBlockedSettings(final Context context) {
        return new Intent(context, BlackListActivity.class);
    }

    /**
     * Starts the About Activity
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openAbout(final Context context) {
        Intent i = new Intent(context, SettingsAbout.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;
    }

    /**
     * Starts the FAQ Activity
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openFaqs(final Context context) {
        Intent intent = new Intent(context, SettingsFaqs.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * Opens a URL on default browser or a
     * browser that the user can choose
     *
     * @param url URL to be open in browser
     */
    public static Intent openUrl(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * Starts the File Transfers Settings Activity
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openFileTransfersSettings(final Context context) {
        Intent i = new Intent(context, SettingsFileTransfers.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;
    }

    /**
     * Start the OOBE wizard.
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openOobeWizard(Context context, boolean isFromSettings) {
        Intent intent = new Intent(context, OobeWizardActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running OobeWizardActivity through onNewIntent
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_LAUNCHING_OOBE_FROM_SETTINGS", isFromSettings);
        return intent;
    }

    /**
     * Start the OOBE Replace Messsagin Dialog.
     *
     * @param context Activity Context
     * @return Intent for the dialog
     */
    public static Intent openReplaceMessagingDialog(Context context) {
        Intent intent = new Intent(context, OobeReplaceMessagingService.class);
        return intent;
    }

    /**
     * Start the Splash Screen activity.
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openSplashScreen(Context context) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        // NEW_TASK lets the splash screen start from a non-activity context; CLEAR_TOP is not set
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * Start the Terms Screen on the OOBE Wizard.
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openTerms(Context context) {
        Intent intent = new Intent(context, OobeWizardActivity.class);
        // Targets the same wizard as openOobeWizard, adding NEW_TASK but not the
        // EXTRA_LAUNCHING_OOBE_FROM_SETTINGS extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * Starts the Mms Apn Settings Activity
     *
     * @param context Activity Context
     * @return Intent for the new activity
     */
    public static Intent openSettingsMmsApn(final Context context) {
        Intent i = new Intent(context, SettingsMmsApn.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;
    }

    /**
     * Starts the Cache settings Activity
     *
     * @param context
     * @return Intent for the new activity
     */
    public static Intent openSettingsCache(Context context) {
        Intent i = new Intent(context, SettingsCache.class);
        return i;
    }

    /**
     * Returns null instead of an intent when the number is not valid, so callers must check before
     * starting it. ACTION_CALL places the call without showing the dialer and needs the CALL_PHONE
     * permission; ACTION_DIAL only fills in the dialer.
     */
    public static Intent startCsCall(String number, boolean showScreen) throws ActivityNotFoundException {
        Intent i = null;
        if (showScreen) {
            i = new Intent(Intent.ACTION_DIAL);
        } else {
            i = new Intent(Intent.ACTION_CALL);
        }
        if (!PhoneNumberUtils.isValidNumber(number)) {
            // Note, in case that the number is not valid do not dial.
            i = null;
        } else {
            String encodedPhonenumber = number;
            try {
                // The number is URL-encoded before "tel:" is prepended, so characters such as '#'
                // and '+' are not read as URI syntax: "+1#2" becomes "%2B1%232". UTF-8 is always
                // available, so the catch is not expected to run; if it did, the raw number would
                // be used.
                encodedPhonenumber = URLEncoder.encode(number, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Once we have escaped the number, we can add the tel schema to it
            i.setData(Uri.parse("tel:" + encodedPhonenumber));
        }
        return i;
    }

    public static Intent openCallPlus(Context context) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry, and that null is returned as is.
        return context.getPackageManager().getLaunchIntentForPackage("com.ixvoza.callplus");
    }

    /**
     * Create an intent for send an email to an address
     *
     * @param context context
     * @param email destination
     * @param isHtml html format
     * @return intent
     * @throws ActivityNotFoundException
     */
    public static Intent openEmailSender(Context context, String email, boolean isHtml) throws ActivityNotFoundException {
        Intent i = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.setType(isHtml ? "text/html" : "plain/text");
        return Intent.createChooser(i, context.getString(R.string.contacts_send_email));
    }

    /**
     * Create an intent for send an email to an address with files attached
     *
     * @param context     context
     * @param email       destination emails
     * @param subject     subject of the meial
     * @param body        body
     * @param attachments attachments
     * @return intent
     */
    public static Intent openEmailSenderWithAttachments(Context context, String[] email, String subject, String body, ArrayList<Uri> attachments) {
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, email);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        // NEW_TASK goes on the inner send intent, not on the chooser returned below.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // EXTRA_STREAM is left out for a null or empty list, so the chooser still offers a plain
        // email without attachments.
        if (attachments != null && !attachments.isEmpty()) {
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }
        return Intent.createChooser(i, context.getString(R.string.contacts_send_email));
    }

    public static Intent sendEmail(Context context, String email, boolean isHtml, String subject, String body) throws ActivityNotFoundException {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.setType(isHtml ? "text/html" : "plain/text");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        // With isHtml, the body is parsed by Html.fromHtml and sent as styled text; otherwise it
        // is sent as given.
        i.putExtra(Intent.EXTRA_TEXT, isHtml ? (CharSequence) Html.fromHtml(body) : (CharSequence) body);
        return Intent.createChooser(i, context.getString(R.string.contacts_send_email));
    }

	/**
	 * Creates and intent to open locaiton with Google Navigation app
	 *
	 * @param latitude
	 * @param longitude
	 * @return The intent
	 */
	public static Intent startNavigation(double latitude, double longitude) {
		// Latitude 38.7 and longitude -9.1 give "google.navigation:q=38.7,-9.1". Only a navigation
		// app that handles this scheme resolves it; if none is installed, startActivity throws
		// ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}


	/**
	 * Creates and intent to open locaiton with first GMS Location App found on the device
	 * @param latitude
	 * @param longitude
	 * @return The intent
	 */
	public static Intent openMaps(double latitude, double longitude) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(LocationUtils.getGoogleUrl(latitude, longitude)));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

    /**
     * Open Application Details in Settings
     *
     * @param packageName package name of the application
     * @return The intent to open Settings on Application Details screen
     */
    public static Intent openApplicationDetails(String packageName) {
        // From API 9 the application details screen can be opened directly,
        // otherwise the InstalledAppDetails activity of the Settings app is used
        int apiLevel = Build.VERSION.SDK_INT;
        final Intent intentDetails = new Intent();
        // The test is strict, so level 9 takes the settings action and level 8 and below take the
        // fallback. A package "a.b" gives the data URI "package:a.b". NEW_TASK is set in both
        // branches.
        if (apiLevel > 8) // API 9:Android 2.3 later
        {
            intentDetails.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intentDetails.addCategory(Intent.CATEGORY_DEFAULT);
            intentDetails.setData(Uri.parse("package:" + packageName));
        } else
        {
            intentDetails.setAction(Intent.ACTION_VIEW);
            intentDetails.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intentDetails.putExtra("pkg", packageName);
        }
        intentDetails.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intentDetails;
    }

    public static Intent openLocation(Activity context, Location location, String name) {
        // Get the name of the location and if it is not set, get the name of the contact
        String nameLoc = location.getLocationLabel();
        // A label that is blank after trimming, such as "  ", is replaced by the given name. The
        // label must be non-null, since trim is called on it.
        if (nameLoc.trim().length() == 0) {
            nameLoc = name;
        }
        Intent intent = new Intent(context, LocationActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_TYPE", Values.LOCATION_SHOW_ON_MAP);
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_NAME", nameLoc);
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LATITUDE", location.getLatitude());
        intent.putExtra("com.ixvoza.messaging.intent.extra.LOCATION_LONGITUDE", location.getLongitude());
        return intent;
    }

    public static Intent openNativeContactDetails(long contactID) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactID));
        intent.setData(uri);
        return intent;
    }

    /**
     * Open message composer with the given file uris to be transferred.
     *
     * @param context  Activity Context
     * @param fileUris File Uris to be transferred
     */
    public static Intent openMessageComposerFileTransfer(Context context, ArrayList<Uri> fileUris) {
        Intent intent = new Intent(context, MessageComposerActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.ACTION_START_FT_FROM_URI");
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", fileUris);
        return intent;
    }

    /**
     * Open message composer with the given vCard uris to be shared.
     *
     * @param context  Activity Context
     * @param vCardUri VCard Uri to be shared
     */
    public static Intent openMessageComposerVCard(Context context, ArrayList<Uri> vCardUri) {
        Intent intent = new Intent(context, MessageComposerActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.VCARD_SHARE");
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI", vCardUri);
        return intent;
    }

    /**
     * Open message composer with a message containing text
     *
     * @param context Activity Context
     * @param text    Text to be used in the message composer
     * @return Intent for the new activity
     */
    public static Intent openMessageComposerTextMessage(Context context, String text) {
        Intent i = new Intent(context, MessageComposerActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", text);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", false);
        return i;
    }

    /**
     * Open message composer with a message directed to a destination phone number
     *
     * @param context Activity Context
     * @param text    Text to be used in the message composer
     * @param number  Destination number of the message
     * @return Intent for the new activity
     */
    public static Intent openMessageComposerTextMessage(Context context, String text, URI number) {
        Intent i = new Intent(context, MessageComposerActivity.class);
        i.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", text);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", false);
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", number);
        return i;
    }

    /**
     * Open message composer with a message directed to a destination group chat.
     *
     * @param context    Activity Context
     * @param text       Text to be used in the message composer
     * @param group      Destination group participants of the message
     * @param isGroupAux Special parameter to differentiate group chats from broadcasts
     * @return Intent for the new activity
     */
    public static Intent openMessageComposerTextMessage(Context context, String text, HashSet<URI> group, boolean isGroupAux) {
        Intent i = new Intent(context, MessageComposerActivity.class);
        if (isGroupAux) {
            // isGroupAux selects GROUP_CHAT_COMPOSER, otherwise START_CHAT. In both cases the
            // whole set goes under PHONE_NUMBERS and CHAT_SEND_MESSAGE is false.
            i.setAction("com.ixvoza.messaging.intent.action.GROUP_CHAT_COMPOSER");
        } else {
            i.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        }
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", text);
        i.putExtra("com.ixvoza.messaging.intent.extra.CHAT_SEND_MESSAGE", false);
        i.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS", group);
        return i;
    }

    /**
     * Open image cropper view
     *
     * @param context       Activity Context
     * @param conversationId conversation id
     * @param filePath      file path
     * @param text          text
     * @return Intent for the new activity
     */
    public static Intent openImageCropper(Context context, String conversationId, String filePath, String text) {
        Intent i = new Intent(context, ChatBackgroundCropActivity.class);
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_BACKGROUND_CROP_BACK_BUTTON_TEXT", text);
        i.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", filePath);
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_ID", conversationId);
        return i;
    }

    /**
     * Open image cropper view
     *
     * @param context       Activity Context
     * @param conversationId conversation id
     * @param filePath      file path
     * @return Intent for the new activity
     */
    public static Intent openImageCropper(Context context, String conversationId, String filePath) {
        Intent i = new Intent(context, ChatBackgroundCropActivity.class);
        i.putExtra("com.ixvoza.messaging.intent.extra.FILE_PATH", filePath);
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_ID", conversationId);
        return i;
    }

    /**
     * Open wallpaper picker
     *
     * @param context       Activity Context
     * @param conversationId conversation id
     * @return Intent for the new activity
     */
    public static Intent openWallpaperPicker(Context context, String conversationId) {
        Intent i = new Intent(context, ChatWallpaperPickerActivity.class);
        i.putExtra("com.ixvoza.messaging.intent.extra.CONTACT_ID", conversationId);
        return i;
    }

    /**
     * A request to add the given chat head to chat heads list
     *
     * @param context  Activity context
     * @param chatHead target chat head
     * @return the intent
     */
    public static Intent addChatHead(Context context, ChatHead chatHead) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_ADD");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD", chatHead);
        return intent;
    }

    /**
     * A request to add the given chat heads to chat heads list
     *
     * @param context  Activity context
     * @param chatHeads target chat head List
     * @return the intent
     */
    public static Intent addAllChatHeads(Context context, List<ChatHead> chatHeads) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_ADD_ALL");
        // The same Serializable requirement applies to chatHeads: a list type that is not
        // Serializable fails at the cast.
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEADS_LIST", (Serializable) chatHeads);
        return intent;
    }

    /**
     * A request to remove the given chat head to chat heads list
     *
     * @param context  Activity context
     * @param chatHead target chat head
     * @return the intent
     */
    public static Intent removeChatHead(Context context, ChatHead chatHead) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_REMOVE");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD", chatHead);
        return intent;
    }

    /**
     * A request to update the given chat head
     *
     * @param context  Activity context
     * @param chatHead target chat head
     * @return the intent
     */
    public static Intent updateChatHead(Context context, ChatHead chatHead) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_UPDATE");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD", chatHead);
        return intent;
    }

    /**
     * A request to remove all the chat heads
     *
     * @param context  Activity context
     * @return the intent
     */
    public static Intent removeChatHeads(Context context) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_REMOVE_ALL");
        return intent;
    }

    /**
     * Request to open the chat when a chat head is selected
     *
     * @param context         Activity Context
     * @param selectedChatHead the selected chat head
     * @return the intent to open the chat
     */
    public static Intent openChatFromChatHead(Context context, ChatHead selectedChatHead) {
        Intent intent = new Intent(context, ChatHeadExpandedActivity.class);
        intent.setAction("com.ixvoza.messaging.intent.action.START_CHAT");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD", selectedChatHead);
        // CLEAR_TASK takes effect only together with NEW_TASK. The pair discards the existing task
        // before ChatHeadExpandedActivity starts, and NEW_TASK also allows starting from a
        // non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Request the available chat heads
     *
     * @param context Activity context
     * @return the intent to requests chat heads list
     */
    public static Intent requestChatHeads(Context context) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_REQUEST_CHAT_HEADS");
        return intent;
    }

    /**
     * Request to show the chat heads.
     *
     * @param context Activity Context
     * @param actionSource    Identifies where this action comes from.
     * @return the intent to show chat heads
     */
    public static Intent openChatHeads(Context context, int actionSource) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_SHOW");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD_ACTION_SOURCE", actionSource);
        return intent;
    }

    /**
     * Request to close the chat heads
     *
     * @param context Activity Context
     * @param actionSource    Identifies where this action comes from.
     * @return the intent to hide chat heads
     */
    public static Intent closeChatHeads(Context context, int actionSource) {
        Intent intent = new Intent(context, ChatHeadService.class);
        intent.setAction("ACTION_HIDE");
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_HEAD_ACTION_SOURCE", actionSource);
        return intent;
    }

    /**
     * Create intent to delete a message entry
     *
     * @param messageId
     * @return Intent to delete a message entry
     */
    public static Intent deleteMessageEntry(int messageId) {
        Intent intent = new Intent("com.ixvoza.messaging.intent.action.DELETE_MESSAGE_ENTRY");
        // The message id is put as an int under CHAT_MESSAGE, the key other intents here use for
        // message text, so receivers of this action must read it as an int. The intent has no
        // component and reaches whatever registers for DELETE_MESSAGE_ENTRY.
        intent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", messageId);
        return intent;
    }

    /**
     * Open the MMS slideshow for the given message id
     */
    @SuppressLint("NewApi")
    public static Intent openMms(Context context, String mid) {
        Intent intent = new Intent(context, SlideshowActivity.class);

        if (Utils.hasMinimumSdk(Build.VERSION_CODES.KITKAT)) {
        	intent.setData(Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, mid));
        } else {
        	intent.setData(Uri.withAppendedPath(Uri.parse("content://mms"), mid));
        }
        
        return intent;
    }

    /**
     * Opens the KitKat Default SMS dialog in full screen
     * set <code>restoreNativeSmsApp</code> to true when using this method to restore the default native sms app
     */
    public static Intent openKitKatDefaultDialog(Context context, boolean restoreNativeSmsApp) {
        Intent i = new Intent(context, KitKatDefaultSmsDialogDummyActivity.class);
        i.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_RESTORE_DEFAULT_SMS_APP", restoreNativeSmsApp);
        // NEW_TASK is set only in the restore case, which lets that case start from a non-activity
        // context. The other case needs an activity context.
        if (restoreNativeSmsApp) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    /**
     * Opens the stickers store in full screen
     */
    public static Intent openStickersStore(Context context) {
        return new Intent(context, StoreActivity.class);
    }

    /**
     * Creates an intent to send a plain text one time
     */
    public static Intent sendText(String subject, String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    /**
     * Creates an intent to start voice recognition
     */
    public static Intent startVoiceRecognition(String displayText) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, displayText);
        return intent;
    }

    /**
     * Method to create an intent that launches gallery activity with a single GalleryItem. This is used to preview
     * GalleryItem's belonging to a chat.
     *
     * @param context     App context
     * @param galleryItem {@link GalleryItem} that will be displayed in the gallery activity
     */
    public static Intent openInternalGallery(Context context, GalleryItem galleryItem) {
        ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
        items.add(galleryItem);
        // A single item is wrapped in a one-element list and opened at position 0.
        return openInternalGallery(context, items, 0);
    }

    /**
     * Method to create an intent that launches gallery activity with a list of GalleryItems
     *
     * @param context       App context
     * @param items         {@link GalleryItem}'s list
     * @param startPosition position of the list that needs to be viewed
     */
    public static Intent openInternalGallery(Context context, ArrayList<GalleryItem> items, int startPosition) {
        Intent intent = new Intent(context, FullscreenViewActivity.class);
        intent.putParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST", items);
        // startPosition is an index into items and is not range-checked here.
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_START_POSITION", startPosition);
        return intent;
    }
}
