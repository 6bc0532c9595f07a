package com.calmetra.wmc;

import static com.calmetra.wmc.permissions.PermissionHelper.PermissionType.PERMISSION_SMS;
import static com.calmetra.wmc.permissions.PermissionHelper.PermissionType.PERMISSION_STORAGE;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.permissions.RequestPermissionActivity;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The ExternalIntentReceiver handles intents coming from other applications:
 *
 * - messageplus:// links and http/https links to the app;
 * - Clicking on a number to start a new message (ACTION_SENDTO);
 * - Sharing text or files (ACTION_SEND or ACTION_SEND_MULTIPLE);
 * - Clicking on a m+ contact entry (ACTION_VIEW, which includes chats, file transfers, geopush, vcards)
 */
public class ExternalIntentReceiver extends AbstractFragActivity {
    private static final String PREFIX_SMS = "sms:";
    private static final String PREFIX_BODY = "body=";

    private static final String EXTRA_BODY = "sms_body";
    private static final String EXTRA_SEND_TO = "sendto";

    /**
     * These request codes must stay distinct, since onActivityResult switches on them and treats
     * any unknown code as a possible picker result.
     */
    private static final int REQUEST_CODE_PICK_CONTACT_AND_OPEN_CHAT = 8;
    private static final int REQUEST_CODE_STORAGE_PERMISSIONS = 36;
    private static final int REQUEST_CODE_OOBE = 54;
    private static final int REQUEST_CODE_MSISDN_PROVISIONING = 55;

    /** The recipients received from the intent */
    private HashSet<URI> recipients;
    /** The message received from the intent */
    private String message;
    /** The action received from the intent */
    private String action;
    /** The mime type received from the intent */
    private String mimeType;
    /** The uri of the attachment received from the intent */
    private ArrayList<Uri> contentUris;
    /** The text received from the intent */
    private String sharedText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The open-request source package is stored before any early return, so it is recorded
        // even when the splash flow takes over.
        Intent intent = getIntent();
        if (intent != null) {
            // Store the package requesting to open m+
            checkOpenRequestPackage(intent);
        }
        if (ControlManager.getInstance().requiresInit()) {
            // Check if splash view needs to be shown so that we can go to it or init
            // control manager
            boolean splashScreenShown = PreferencesHelper.hasSplashScreenBeenShown(this) ||
                    AppUtils.shouldUseSystemAppFlow(this);
            // If the splash was never shown (and the system app flow does not apply), the external
            // intent is dropped. The user is sent to the chat list, which passes through the
            // splash.
            if (!splashScreenShown) {
                Intent splashIntent = IntentUtils.openChatListFromExternal(this);
                startActivity(splashIntent);
                finish();
                return;
            } else {
                ControlManager.getInstance().initialize();
            }
        }

        Logger.debug("ExternalIntentReceiver", "onCreate");

        // Stays true when the intent is null, so the activity always finishes in that case.
        boolean finishNow = true;

        if (intent != null) {
            Logger.info("ExternalIntentReceiver", "External intent received: " + intent);
            UxReportEvents.sendClientOpenedEvent(getApplicationContext(), "other-app");

            // handle intents from browser
            Uri intentData = intent.getData();
            if (intentData != null && "messageplus".equals(intentData.getScheme())) {
                String host = intentData.getHost();
                if (host == null) {
                    host = "";
                }

                // Only the "app", "contact" and "settings" hosts are handled here. Any other
                // messageplus host falls through to the generic intent handling below.
                boolean isSchemeAction = true;
                if ("app".equals(host)) {
                    startActivity(IntentUtils.openChatListFromExternal(this));
                } else if ("contact".equals(host)) {
                    final String uri = intentData.getQueryParameter("uri");
                    if (uri == null) {
                        Logger.error("ExternalIntentReceiver", "Received contact host without uri");
                    } else {
                        String share = intentData.getQueryParameter("share");
                        if (share == null) {
                            share = "";
                        }
                        // Sharing is enabled only for the exact value "true"; a missing or other
                        // value disables it.
                        try {
                            startActivity(IntentUtils.openChatWithShareFromExternal(this,
                                    COMLibApp.comLibInstance().uri().builder(uri).build(),
                                    share.equals("true")));
                        } catch (IllegalArgumentException iae) {
                            Logger.error("ExternalIntentReceiver", "Received contact host with invalid uri");
                        }
                    }
                } else if ("settings".equals(host)) {
                    final String page = intentData.getQueryParameter("page");
                    if (page == null) {
                        startActivity(IntentUtils.openSettingsFromExternal(this));
                    } else {
                        startActivity(IntentUtils.openSettingsFromExternal(this, page));
                    }
                } else {
                    isSchemeAction = false;
                }

                if (isSchemeAction) {
                    finish();
                    return;
                }
            } else if (intentData != null && "http".equalsIgnoreCase(intentData.getScheme())) {
                String host = intentData.getHost();
                if (host == null) {
                    host = "";
                }
                if ("portal.example".equalsIgnoreCase(host)) {
                    String path = intentData.getPath();
                    if (path == null) {
                        path = "";
                    }
                    // Host and path are compared ignoring case. Other paths on this host fall
                    // through to the generic handling.
                    if ("/msgplus".equalsIgnoreCase(path) || "/messageplusstart".equalsIgnoreCase(path)) {
                        startActivity(IntentUtils.openChatListFromExternal(this));
                        finish();
                        return;
                    }
                }
            } else if (intentData != null && "https".equalsIgnoreCase(intentData.getScheme())) {
                String host = intentData.getHost();
                if (host == null) {
                    host = "";
                }
                if ("webaccess.example".equalsIgnoreCase(host) || "webaccess-staging.example".equalsIgnoreCase(host)) {
                    final List<String> args = intentData.getPathSegments();
                    // The full uri string is passed on as the web access key code, not just the
                    // path segments.
                    if (!args.isEmpty() && "qrred".equalsIgnoreCase(args.get(0))) {
                        final Intent settingsIntent = IntentUtils.openSettingsFromExternal(this, "web_access");
                        settingsIntent.putExtra("com.ixvoza.messaging.intent.extra.WEB_ACCESS_KEY_CODE", intentData.toString());
                        startActivity(settingsIntent);
                        finish();
                        return;
                    }
                }
            }
            // retrieve info from intent
            retrieveIntentInfo(intent);

            // open the matching screen for the received content and recipients
            finishNow = showMultipleClientsDialogIfNeeded();

            // if the ACTION_VIEW is originated from another app with a m+ content
            // check if this intent is from vcard, share a vcard, etc
            if (Intent.ACTION_VIEW.equals(action)) {
                if ("vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard".equals(mimeType)) {
                    handleVCardAction();
                    finishNow = false;
                } else {
                    // retrieve the data URI
                    Uri dataUri = intent.getData();

                    // get the phone number from the data uri
                    String number = ContactManager.getInstance().getNumberFromDataUri(dataUri);
                    // An ACTION_VIEW whose data uri yields no number is ignored and the activity
                    // closes.
                    if (number == null) {
                        finish();
                        // don't do anything if the number is invalid
                        return;
                    }

                    // check mime type received from the data URI
                    if ("vnd.android.cursor.item/vnd.com.vodafone.messaging.chat".equals(mimeType)) {
                        // open a chat with the number
                        startActivity(IntentUtils.openChatFromExternal(
                                getApplicationContext(),
                                COMLibApp.comLibInstance().uri().builder(number).build()));
                    } else if ("vnd.android.cursor.item/vnd.com.vodafone.messaging.filetransfer".equals(mimeType)) {
                        // share a file with the number
                        startFileTransfer(number);
                    } else if ("vnd.android.cursor.item/vnd.com.vodafone.messaging.geopush".equals(mimeType)) {
                        // share a location with the number
                        startGeolocationPush(number);
                    }
                    // Invalid numbers for file transfer or geopush return without starting
                    // anything, and the activity still finishes here.
                    finish();
                }
            }

        }
        if (finishNow) {
            finish();
        }
    }

    /**
     * Get the package name of the app that triggered the opening
     * of the client.
     *
     * @param intent Intent that was used to open the application
     */
    public void checkOpenRequestPackage(Intent intent) {
        final Uri uri = intent.getData();
        if (uri != null &&
                "messageplus".equals(uri.getScheme()) &&
                "app".equals(uri.getHost())) {
            final String packageName = uri.getQueryParameter("src");
            if (packageName != null) {
                PreferencesHelper.setOpenRequestedByPackage(this, packageName);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // OOBE and provisioning results re-enter initPermissionState, which checks each gate
            // again in order and either starts the next one or processes the content.
            case REQUEST_CODE_OOBE:
            case REQUEST_CODE_MSISDN_PROVISIONING:
                initPermissionState();
                break;

            // Without storage or SMS permission the content cannot be processed, so the user is
            // sent to the chat list instead.
            case REQUEST_CODE_STORAGE_PERMISSIONS:
                if (PermissionHelper.hasPermission(this, PERMISSION_STORAGE)
                        && PermissionHelper.hasPermission(this, PERMISSION_SMS)) {
                    initPermissionState();
                } else {
                    Intent nextIntent = IntentUtils.openChatList(this);
                    if (!PermissionHelper.hasPermission(this, PERMISSION_SMS) ||
                            !PermissionHelper.hasPermission(this, PERMISSION_STORAGE)) {
                        // Finish activity if permissions are still missing
                        nextIntent.putExtra(".intent.extra.FINISH_ACTIVITY", true);
                    }
                    startActivity(nextIntent);
                    finish();
                }
                break;

            default:
                // Any other result is accepted only when it comes from the contact picker with OK
                // and data. Everything else just closes the activity.
                if (getIntent() != null && requestCode == REQUEST_CODE_PICK_CONTACT_AND_OPEN_CHAT
                        && resultCode == Activity.RESULT_OK && data != null) {
                    // clean list
                    HashSet<URI> numbers = new HashSet<>();

                    // Action and type are read again from the original intent, not taken from the
                    // fields set in onCreate.
                    Intent intent = getIntent();

                    String action = intent.getAction();
                    String mimeType = intent.getType();

                    // A single PHONE_NUMBER extra takes precedence over the PHONE_NUMBERS set.
                    if (data.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")) {
                        numbers.add((URI) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER"));
                    } else if (data.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS")) {
                        numbers = (HashSet<URI>) data.getExtras().get("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS");
                    }

                    Logger.debug("ExternalIntentReceiver", "Destination number(s): " + numbers);

                    // A missing or empty PHONE_NUMBERS extra ends up here as null or empty and
                    // just finishes.
                    if (numbers != null && !numbers.isEmpty()) {
                        // SEND, SEND_MULTIPLE -> share a file
                        if (Intent.ACTION_SENDTO.equals(action) ||
                                Intent.ACTION_SEND.equals(action) ||
                                Intent.ACTION_SEND_MULTIPLE.equals(action)) {

                            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                                ArrayList<Uri> contentUris = new ArrayList<>();
                                // Same stream rule as retrieveIntentInfo: SEND gives one uri, the
                                // other actions a list.
                                if (Intent.ACTION_SEND.equals(action)) {
                                    Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                                    contentUris.add(streamUri);
                                } else {
                                    contentUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                                }
                                contentUris = filterContentUris(contentUris);

                                // vcard files are shared as vcards, anything else as a file transfer
                                if ("text/x-vcard".equals(mimeType)) {
                                    shareVCardList(numbers, contentUris);
                                } else {
                                    transferFiles(numbers, contentUris);
                                }

                            } else if (intent.hasExtra(Intent.EXTRA_TEXT) || sharedText != null) {
                                String textToShare = null;
                                if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                                    textToShare = intent.getStringExtra(Intent.EXTRA_TEXT);
                                } else {
                                    textToShare = sharedText;
                                }

                                // Text is sent to one recipient only, taken from an unordered set.
                                if (textToShare != null) {
                                    URI recipient = numbers.iterator().next();
                                    startActivity(IntentUtils.openChatFromExternal(getApplicationContext(), recipient, textToShare, true));
                                }
                            }
                        } else if (Intent.ACTION_VIEW.equals(action)) { // share a vcard
                            if ("vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard".equals(mimeType)) {
                                // get the vcard uri
                                Uri uri = intent.getData();

                                // get the vcard contact
                                Contact vCard = ContactManager.getInstance().getContactFromDataUri(uri);
                                // If the data uri does not resolve to a contact, nothing is shared
                                // and the activity closes.
                                if (vCard != null) {
                                    shareVCard(numbers, vCard);
                                }
                            }
                        }
                        finish();
                    } else {
                        Logger.debug("ExternalIntentReceiver", "Destination numbers are not available");
                        finish();
                    }
                } else {
                    Logger.warn("ExternalIntentReceiver", "Invalid intent received");
                    finish();
                }
                break;
        }
    }

    /**
     * Retrieves the intent info
     *
     * @param intent
     */
    private void retrieveIntentInfo(Intent intent) {
        this.action = intent.getAction();
        this.mimeType = intent.getType();
        // A vCard's VIEW has the vCard's own address as its data: its recipients are picked by the user
        Uri recipientsData = "vnd.android.cursor.item/vnd.com.vodafone.messaging.vcard".equals(mimeType) ? null : intent.getData();
        this.recipients = parseRecipientsFromUri(recipientsData);

        // Recipient sources are tried in order: the resolved data uri, then the data uri parsed as
        // plain numbers, then the "sendto" extra. Each is used only when the one before gave no
        // recipients.
        if (recipients == null || recipients.isEmpty()) {
            this.recipients = parseRecipientsFromData(recipientsData);
            if ((recipients == null || recipients.isEmpty()) && intent.hasExtra(EXTRA_SEND_TO)) {
                ArrayList<String> list = intent.getStringArrayListExtra(EXTRA_SEND_TO);
                this.recipients = parseRecipientsFromList(list);
            }
        }

        // extract the shared text, when available
        CharSequence text = null;
        if (intent.hasExtra(EXTRA_BODY)) {
            text = intent.getCharSequenceExtra(EXTRA_BODY);
        }

        // try get text from extra_text
        if (text == null || TextUtils.isEmpty(text)) {
            if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            }
        }

        // retrieve sms body if message is still empty
        if ((TextUtils.isEmpty(text)) && (recipients != null && recipients.size() == 1)) {
            String firstRecipient = recipients.iterator().next().getUsername();
            // found message body in address
            if (firstRecipient.contains("?body=")) {
                int index =
                    firstRecipient.indexOf("?body=");

                String responseMessage = firstRecipient.substring(
                    index + "?body=".length(), firstRecipient.length());

                // If decoding fails, the error is logged and text keeps its earlier value, which
                // may be empty.
                try {
                    text = URLDecoder.decode(responseMessage, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.debug("ExternalIntentReceiver", "error UnsupportedEncodingException | " + responseMessage);
                } catch (Exception e) {
                    Logger.debug("ExternalIntentReceiver", "error Exception | " + responseMessage);
                }
                URI recipient = resolveRecipient(
                        firstRecipient.substring(0, firstRecipient.indexOf("?body=")));
                // If the stripped number does not resolve, the original recipient with the
                // "?body=" suffix is kept.
                if (recipient != null) {
                    HashSet<URI> recipients = new HashSet<>();
                    recipients.add(recipient);
                    this.recipients = recipients;
                }
            }
        }

        // This is the last fallback. It runs only when there are no recipients and text is null,
        // not merely empty. "sms:5551234?body=Hi" splits on "?" into "sms:5551234" and "body=Hi".
        // Prefixes are compared in lower case, and a bare "sms:" or "body=" is ignored.
        if ((this.recipients == null || this.recipients.isEmpty()) && text == null) {
            if (!TextUtils.isEmpty(intent.getDataString())) {
                String data = intent.getDataString();
                String[] values = data.split("\\?");
                for (String value : values) {
                    if (value.toLowerCase().startsWith(PREFIX_SMS) &&
                            value.length() > PREFIX_SMS.length()) {
                        this.recipients =
                            parseNumbers(value.substring(PREFIX_SMS.length(), value.length()));
                    } else if (value.toLowerCase().startsWith(PREFIX_BODY) &&
                            value.length() > PREFIX_BODY.length()) {
                        String responseMessage = value.substring(
                            PREFIX_BODY.length(), value.length());

                        try {
                            text = URLDecoder.decode(responseMessage, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Logger.debug("ExternalIntentReceiver", "error UnsupportedEncodingException | " + responseMessage);
                        } catch (Exception e) {
                            Logger.debug("ExternalIntentReceiver", "error Exception | " + responseMessage);
                        }
                    }
                }
            }
        }

        // message is only set when some text was found; otherwise it keeps its previous value.
        if (text != null) {
            this.message = text.toString();
        }

        // extract the content uris, when available
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            this.contentUris = new ArrayList<Uri>();
            // Only SEND_MULTIPLE carries a list; any other action is read as a single stream uri,
            // which may add a null entry.
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                this.contentUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            } else {
                this.contentUris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            this.contentUris = filterContentUris(this.contentUris);
        }

        Logger.debug("ExternalIntentReceiver",
                "retrieveIntentInfo - action=" + action + "; mime type=" + mimeType +
                        "; message=" + message + "; recipients=" + recipients +
                        "; content uris=" + contentUris);
    }

    /**
     * Removes the file uris that point inside the application's own data directory.
     *
     * @param uris the received content uris
     * @return the content uris that can be shared
     */
    private ArrayList<Uri> filterContentUris(ArrayList<Uri> uris) {
        // A null list stays null, so callers can still tell "no stream extra" apart from "every
        // uri was dropped" (an empty list).
        if (uris == null) {
            return null;
        }
        ArrayList<Uri> result = new ArrayList<>();
        for (Uri uri : uris) {
            // Null entries are not dropped here; they are copied into the result unchanged.
            if (uri != null && isApplicationDataFile(uri)) {
                Logger.warn("ExternalIntentReceiver", "Ignoring file uri from application data: " + uri);
                continue;
            }
            result.add(uri);
        }
        return result;
    }

    /**
     * Only "file" uris are checked; content uris and other schemes always pass.
     */
    private boolean isApplicationDataFile(Uri uri) {
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        try {
            String filePath = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // The path is made canonical first so that ".." segments and symlinks resolve before
            // the comparison. Appending the separator keeps a sibling directory that merely shares
            // the prefix from matching: with dataDir "/data/user/0/pkg", "/data/user/0/pkgX/f" is
            // kept, while "/sdcard/../data/user/0/pkg/f" is dropped.
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // When the path cannot be resolved, the uri is treated as lying inside the data
            // directory, so filterContentUris drops it.
            return true;
        }
    }

    /**
     * Parse the recipient numbers from the provided data URI by splitting up the data string if needed
     * and resolving the recipient to search on PIM and update the {@code URI} numeric value.
     *
     * @param dataUri
     * @return
     */
    private HashSet<URI> parseRecipientsFromUri(Uri dataUri) {
        HashSet<URI> result = new HashSet<URI>();
        String data = (dataUri != null) ? dataUri.getSchemeSpecificPart() : "";
        // Empty data gives an empty set, not null, so retrieveIntentInfo's isEmpty check still
        // moves on to the next source.
        if (!TextUtils.isEmpty(data)) {
            data = data.replace(",", ";");
            String[] numbers = data.split(";");
            // split drops trailing empty strings, so data made only of separators, such as ";;",
            // gives no pieces and a null result.
            if (numbers.length == 0) {
                result = null;
            } else {
                for (String number : numbers) {
                    URI address = resolveRecipient(number);
                    if (address != null) {
                        result.add(address);
                    }
                }
            }
        }
        return result;
    }

    private URI resolveRecipient(String number) {
        String convertedNumber = COMLibApp.phoneUtils().toInternationalFormat(number);

        URI recipient = findMatchingContactUri(
                ContactManager.getInstance().getCachedContactsByNumber(convertedNumber),
                convertedNumber);

        // that number maybe doesn't exists, try international
        if (recipient == null) {
            // The retry adds "+" only to numbers that are not already international and do not use
            // the "00" prefix. "5551234" is retried as "+5551234".
            if (!PhoneNumberUtils.isInternationalNumber(number) && !number.startsWith("00")) {
                convertedNumber = "+" + number;

                recipient = findMatchingContactUri(
                        ContactManager.getInstance().getCachedContactsByNumber(convertedNumber),
                        convertedNumber);

                if (recipient != null) {
                    return recipient;
                }
            }

            // As a last resort, a URI is built from the raw number. A number the builder rejects
            // yields null, and callers skip it.
            try {
                recipient = COMLibApp.comLibInstance().uri().builder(number).build();
            } catch (IllegalArgumentException iae) {
                Logger.debug("ExternalIntentReceiver", "getIntentRecipients | IllegalArgumentException | number = " + number);
                recipient = null;
            }
        }
        return recipient;
    }

    /**
     * Iterate through the numbers of the first provided contact and return the URI of one that
     * matches the source number.
     *
     * @param contacts Contacts to iterate.
     * @param number   Number to match.
     * @return the URI with the match, or null if none
     */
    private URI findMatchingContactUri(List<Contact> contacts, String number) {
        if (contacts != null && !contacts.isEmpty()) {
            // Only the first cached contact is inspected, and the number must equal one of its
            // international values exactly.
            Contact existingContact = contacts.get(0);

            // loop phone numbers and check if the number exists as it is in the address book
            for (PhoneNumber phone : existingContact.getNumbers()) {
                if (number.equals(phone.getInternationalValue())) {
                    // return the found number
                    return COMLibApp.comLibInstance().uri().builder(phone.getInternationalValue()).build();
                }
            }
        }
        return null;
    }

    /**
     * Parse the recipient numbers from the provided data URI by splitting up the data string if needed.
     *
     * @param dataUri
     * @return
     */
    private HashSet<URI> parseRecipientsFromData(Uri dataUri) {
        String data = (dataUri != null) ? dataUri.getSchemeSpecificPart() : "";
        return TextUtils.isEmpty(data) ? null : parseNumbers(data);
    }

    /**
     * Adds a number as recipient that was received from a list.
     *
     * @param list The list containing the recipient/s number/s
     * @return The recipients set
     */
    private HashSet<URI> parseRecipientsFromList(ArrayList<String> list) {
        String data = "";
        for (String s : list) {
            if (s.contains(";")) {
                s = s.substring(s.indexOf(";"), s.length());
            }
            data += s + ";";
        }
        return TextUtils.isEmpty(data) ? null : parseNumbers(data);
    }

    /**
     * Parses a string containing numbers separated by ; or ,
     *
     * @param data a string containing numbers separated by ; or ,
     * @return a set containing the valid numbers received as argument, or null if the string is empty
     */
    private HashSet<URI> parseNumbers(String data) {
        // Returns null for empty input, and an empty set when every piece is invalid.
        HashSet<URI> result = null;
        if (!TextUtils.isEmpty(data)) {
            // Commas and semicolons are both accepted as separators. Numbers that getValidNumber
            // empties or the builder rejects are skipped, and duplicates collapse in the set.
            data = data.replace(",", ";");
            String[] numbers = data.split(";");
            if (numbers.length != 0) {
                result = new HashSet<URI>();
                for (String number : numbers) {
                    String onlyNumber = ContactUtils.getValidNumber(number);
                    if (!TextUtils.isEmpty(onlyNumber)) {
                        try {
                            result.add(COMLibApp.comLibInstance().uri().builder(onlyNumber).build());
                        } catch (IllegalArgumentException iae) {
                            Logger.error("ExternalIntentReceiver", "getMultipleNumbersFromText - Invalid number: " + number);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Opens the screen matching the received content uris, recipients and message.
     *
     * @return false if the received content uris are being processed, true otherwise
     */
    private boolean showMultipleClientsDialogIfNeeded() {
        // handle shared files
        if (contentUris != null && !contentUris.isEmpty()) {
            // Content uris take priority over recipients and message; those are read later by
            // ReceivedUriProcessor, not used here.
            initPermissionState();
            // This is the only path that returns false. onCreate then stays open, because
            // initPermissionState may start the OOBE, provisioning or permission screens and
            // resumes from onActivityResult.
            return false;
        } else if (recipients != null && !recipients.isEmpty()) {
            if (recipients.size() > 1) {
                // multiple numbers received
                if (!TextUtils.isEmpty(message)) {
                    // open the message composer if message was received
                    startActivity(IntentUtils.openMessageComposerTextMessageFromExternal(getApplicationContext(), message, recipients, false));
                    finish();
                    return true;
                }
            } else {
                // get the single recipient
                URI recipient = recipients.iterator().next();
                if (!TextUtils.isEmpty(message)) {
                    // open chat directly if the message was received
                    startActivity(IntentUtils.openChatFromExternal(getApplicationContext(), recipient, message, false));
                    finish();
                    return true;
                }
            }
        } else {
            // no recipients received
            Logger.warn("ExternalIntentReceiver", "Invalid (or no) number received");
            if (!TextUtils.isEmpty(message)) {
                // no recipients and message received, open the conversation picker to choose
                // which chat should the message be shared to
                startActivity(IntentUtils.openConversationPickerFromExternal(
                        getApplicationContext(), new ArrayList<GalleryItem>(), message, true));
                finish();
                return true;
            }
        }

        // check again for recipients
        if (recipients != null && !recipients.isEmpty()) {
            // share to one (or multiple) numbers without message received
            if (recipients.size() > 1) {
                startActivity(IntentUtils.openMessageComposerTextMessageFromExternal(getApplicationContext(), "", recipients, false));
            } else {
                // get the single recipient
                URI recipient = recipients.iterator().next();
                startActivity(IntentUtils.openChatFromExternal(getApplicationContext(), recipient));
            }
            finish();
            return true;
        } else {
            Logger.warn("ExternalIntentReceiver", "Failed to handle external intents (is this an ACTION_VIEW from m+?)");
        }
        return true;
    }

    /**
     * Lets the user pick whom to send the vCard (the intent's data) to; onActivityResult shares it.
     */
    private void handleVCardAction() {
        pickNumber();
    }

    /**
     * Shares the given vcard list (vcf files) to the provided recipients
     *
     * @param recipients
     * @param contentUris
     */
    private void shareVCardList(HashSet<URI> recipients, ArrayList<Uri> contentUris) {
        startActivity(IntentUtils.startVCardShareFromExternal(getApplicationContext(), recipients, contentUris));
    }

    /**
     * Shares the given vcard to the first of the provided recipients
     *
     * @param recipients
     * @param vCard
     */
    private void shareVCard(HashSet<URI> recipients, Contact vCard) {
        // Only one recipient is used, taken from an unordered set.
        URI recipient = recipients.iterator().next();
        startActivity(IntentUtils.startVCardShareFromExternal(getApplicationContext(), recipient, vCard));
    }

    /**
     * Transfers the given files to the provided recipients.
     *
     * @param recipients
     * @param contentUris
     */
    private void transferFiles(HashSet<URI> recipients, ArrayList<Uri> contentUris) {
        startActivity(IntentUtils.startFileTransferFromExternal(getApplicationContext(),
                recipients, contentUris));
    }

    /**
     * Processes the received content uris once the OOBE, the MSISDN provisioning and the
     * permissions are done, or finishes the activity if there is no content.
     */
    private void initPermissionState() {
        // verify received input from intent to continue
        if (contentUris != null && !contentUris.isEmpty()) {
            // Only continue if the user already went through the OOBE
            if (PreferencesHelper.hasSplashScreenBeenShown(this)) {

                if (UserInputImpl.getPendingMSISDNProviosioning()) {
                    final Intent intent = IntentUtils.openProvisioningMsisdn(this, false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", true);
                    startActivityForResult(intent, REQUEST_CODE_MSISDN_PROVISIONING);
                } else {
                    boolean hasSmsPermission = PermissionHelper.hasPermission(this, PERMISSION_SMS);
                    boolean hasStoragePermission = PermissionHelper.hasPermission(this, PERMISSION_STORAGE);
                    // request permission if access denied
                    if (!hasSmsPermission || !hasStoragePermission) {
                        Intent intent = new Intent(this, RequestPermissionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(intent, REQUEST_CODE_STORAGE_PERMISSIONS);
                        overridePendingTransition(0, 0);
                    } else {
                        // Add device-gallery as file transfer media source
                        FileTransferManager.getInstance().addFileTransferMediaSource(null, "device-gallery");

                        boolean isVCardAction = "text/x-vcard".equals(mimeType);
                        new ReceivedUriProcessor(this, contentUris, message, isVCardAction).execute();
                    }
                }
            } else {
                final Intent oobeIntent = IntentUtils.openOobeWizard(this, false);
                oobeIntent.putExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", true);
                startActivityForResult(oobeIntent, REQUEST_CODE_OOBE);
            }
        } else {
            // Without content uris there is nothing to process, so an error is shown and the
            // activity closes.
            Toast.makeText(this, R.string.chat_open_file_error, Toast.LENGTH_LONG).show();
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Starts a file transfer for the given number.
     *
     * @param number
     */
    private void startFileTransfer(String number) {
        if (!PhoneNumberUtils.isValidNumber(number)) {
            return;
        }
        startActivity(IntentUtils.startFileTransferFromExternal(
                getApplicationContext(),
                COMLibApp.comLibInstance().uri().builder(number).build()));
    }

    /**
     * Starts a geolocation push transfer for the given number
     *
     * @param number
     */
    private void startGeolocationPush(String number) {
        if (!PhoneNumberUtils.isValidNumber(number)) {
            return;
        }

        startActivity(IntentUtils.startGeolocationPushFromExternal(
                getApplicationContext(),
                COMLibApp.comLibInstance().uri().builder(number).build()));
    }

    /**
     * Opens the number picker and receives the selected numbers in onActivityResult
     *
     * @param requestCode
     */
    private void pickNumber(int... requestCode) {
        Intent intent = IntentUtils.pickNumberFromExternal(getApplication(), requestCode);
        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT_AND_OPEN_CHAT);
    }
}
