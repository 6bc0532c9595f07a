/*
 * Bridges a web client's contact commands and the device's contact events to JSON messages sent
 * through the WebAccess instance. Request handlers read parameters from the incoming JSON, ask the
 * contacts source for data (often through a callback), and reply on the requesting channel with
 * the same transaction id and a status of 200. Listener callbacks run once subscribe has
 * registered this object with the contacts source; they turn each change into an event message
 * with a new transaction id. Every message is a prefix from WebCommandUtils.buildPrefix followed
 * directly by the JSON text, and JSON failures are only logged through webAccess.debug.
 */
package com.calmetra.wmc.webaccess.calls;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.calmetra.wmc.webaccess.ChannelClient;
import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessChat;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessContacts;
import com.calmetra.wmc.webaccess.listeners.WebAccessContactsEventsListener;
import com.calmetra.wmc.webaccess.objects.WebCapabilities;
import com.calmetra.wmc.webaccess.objects.WebContact;
import com.calmetra.wmc.webaccess.objects.WebUri;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module responsible for handling contacts commands and events.
 */
public class ContactsController implements WebAccessContactsEventsListener {

    /**
     * Used to send every response and event, to create transaction ids for events and to log JSON
     * failures.
     */
    private WebAccess webAccess;

    /**
     * Source of contacts, avatars, blocked numbers and most-contacted data, and the object this
     * controller subscribes to for change events.
     */
    private IWebAccessContacts contacts;

    /**
     * Used only to look up cached capabilities for each phone number while a contact is
     * serialized.
     */
    private IWebAccessChat chat;

    /**
     * Read and written only while holding lock, so subscribe and unsubscribe each act at most once
     * per change of state.
     */
    private boolean subscribed;

    /**
     * Monitor object for the synchronized blocks in subscribe and unsubscribe; its value is never
     * read.
     */
    private final Boolean lock = false;


    /**
     * Default constructor
     *
     * @param webAccess Web API instance
     */
    public ContactsController(WebAccess webAccess,
                              IWebAccessContacts contacts,
                              IWebAccessChat chat) {
        this.webAccess = webAccess;
        this.contacts = contacts;
        this.chat = chat;
    }


    /**
     * Subscribe for contacts events
     */
    public void subscribe() {
        synchronized (lock) {
            if (!subscribed) {
                // Repeated calls do nothing while already subscribed, so the listener is never
                // registered twice.
                contacts.subscribe(this);
                subscribed = true;
            }
        }
    }


    /**
     * Unsubscribe from events
     */
    public void unsubscribe() {
        synchronized (lock) {
            if (subscribed) {
                // Does nothing if not subscribed, so unsubscribing twice, or before ever
                // subscribing, never reaches the contacts source.
                contacts.unsubscribe();
                subscribed = false;
            }
        }
    }


    /**
     * Handles the action getContacts from the command received in the websocket
     *
     * @param transactionId Transaction Id of the command
     * @param message       JSON data with the information related to the command
     */
    public void getContacts(final String transactionId, JSONObject message, final ChannelClient channel) {
        // Absent fields fall back to offset 0 and count -1, and both are passed through unchanged;
        // a request of {"offset":20} asks for offset 20 with count -1.
        final int offset = message.optInt("offset", 0);
        int count = message.optInt("count", -1);
        // The response is built only when the contacts source invokes onContacts, which is why
        // transactionId and channel are final and captured by the callback.
        contacts.getContacts(offset, count, new IWebAccessContacts.ContactsLoadedCallback() {
            @Override
            public void onContacts(List<WebContact> contacts, int total) {
                try {
                    JSONObject response = new JSONObject();
                    // total comes from the contacts source and is sent as given, so it can exceed
                    // the size of the contacts array once contactsToJson drops contacts that have
                    // no numbers.
                    response.put("total", total);
                    String eventTitle = WebCommandUtils.buildPrefix("d", "res", "getContacts");
                    response.put("tid", transactionId);
                    response.put("contacts", contactsToJson(contacts));
                    response.put("status", 200);
                    String notificationData = eventTitle + response.toString();
                    // Passing the channel sends the reply on the connection that made the request,
                    // unlike the listener events below, which omit it.
                    webAccess.sendData(transactionId, notificationData, channel);
                } catch (JSONException e) {
                    webAccess.debug("Web.ContactsController", "Unable to create response for transactionId: "
                            + transactionId + "action: getContacts; code: " + e.getMessage());
                }
            }
        });
    }


    /**
     * Handles the action getAvatar from the command received in the websocket
     *
     * @param transactionId Transaction Id of the command
     * @param message       JSON data with the information related to the command
     */
    public void getContactAvatar(final String transactionId, JSONObject message, final ChannelClient channel) {
        // An absent peer becomes the empty string and an absent id becomes -1; both are handed to
        // the contacts source, which decides which one it uses.
        final String peer = message.optString("peer", "");
        final long contactId = message.optLong("id", -1);
        contacts.getContactAvatar(contactId, peer, new IWebAccessContacts.AvatarLoadedCallback() {
            @Override
            public void onAvatarLoaded(String contactTileColor, Bitmap bitmap) {
                try {
                    String eventTitle = WebCommandUtils.buildPrefix("d", "res", "getAvatar");
                    JSONObject response = new JSONObject();
                    response.put("tid", transactionId);
                    // Adds color and, when a bitmap was loaded, a Base64 PNG image; a null bitmap
                    // gives a reply with only tid, color and status.
                    putAvatar(contactTileColor, bitmap, response);
                    response.put("status", 200);
                    String notificationData = eventTitle + response.toString();
                    webAccess.sendData(transactionId, notificationData, channel);
                } catch (JSONException e) {
                    webAccess.debug("Web.ContactsController", "Unable to send contact avatar for transactionId: "
                            + transactionId + "contact id: " + contactId + "peer: " + peer + "; code: " + e.getMessage());
                }
            }
        });
    }


    /**
     * Shared by the avatar response and the photo-changed event so both encode images the same
     * way.
     */
    private void putAvatar(String contactTileColor, Bitmap contactAvatar, JSONObject json) throws JSONException {
        // With Android's JSONObject, putting a null value removes the key, so a null color leaves
        // no color field.
        json.put("color", contactTileColor);
        if (contactAvatar != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the bytes produced.
            contactAvatar.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            // NO_WRAP keeps the Base64 text on one line with no line breaks, so the JSON string
            // carries no newline escapes.
            json.put("image", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        }
    }

    /**
     * Drops contacts with no numbers and any contact whose JSON came out empty, so three input
     * contacts, one with zero numbers, give an array of at most two entries.
     */
    private JSONArray contactsToJson(List<WebContact> contacts) throws JSONException {
        JSONArray contactsList = new JSONArray();
        for (WebContact contact : contacts) {
            // Same filter as in the added and changed events, so the web client never sees a
            // contact that has no numbers.
            if (contact.getNumbersCount() == 0) {
                continue;
            }
            JSONObject json = contactToJson(contact);
            if (json.length() > 0) {
                contactsList.put(json);
            }
        }
        return contactsList;
    }

    @NonNull
    private JSONObject contactToJson(WebContact contact) throws JSONException {
        JSONObject contactJson = new JSONObject();
        if (contact.getId() != null) {
            contactJson.put("id", contact.getId());
        }
        if (contact.getDisplayName() != null) {
            contactJson.put("name", contact.getDisplayName());
        }
        if (contact.getFirstName() != null) {
            contactJson.put("firstName", contact.getFirstName());
        }
        if (contact.getSurname() != null) {
            contactJson.put("surname", contact.getSurname());
        }
        // When the number list is non-null the numbers key is always written, even if the list is
        // empty, unlike emails below.
        if (contact.getPhoneNumbers() != null) {
            JSONArray numbersJson = new JSONArray();
            for (WebContact.WebPhoneNumber number : contact.getPhoneNumbers()) {
                JSONObject numberJson = new JSONObject();
                numberJson.put("number", number.number);
                numberJson.put("label", number.type);
                // Reads capabilities only from the chat cache for this exact number string; a
                // number not in the cache simply gets no capability flags.
                WebCapabilities capabilities = chat.getCachedCapabilities(number.number);
                if (capabilities != null) {
                    // The flags are written only when true, so a missing imAvailable or isRcs
                    // field means false or unknown.
                    if (capabilities.isImAvailable()) {
                        numberJson.put("imAvailable", true);
                    }
                    if (capabilities.isRcs()) {
                        numberJson.put("isRcs", true);
                    }
                }
                numbersJson.put(numberJson);
            }
            contactJson.put("numbers", numbersJson);
        }

        if (contact.getEmails() != null) {
            JSONArray emailsJson = new JSONArray();
            for (WebContact.WebEmail email : contact.getEmails()) {
                JSONObject emailJson = new JSONObject();
                emailJson.put("email", email.address);
                emailJson.put("label", email.type);
                emailsJson.put(emailJson);
            }
            // An empty email list produces no emails key at all.
            if (emailsJson.length() > 0) {
                contactJson.put("emails", emailsJson);
            }
        }
        return contactJson;
    }


    /**
     * Serializes most-contacted entries, dropping any entry with no peer, alias or contact id,
     * since its JSON object would be empty.
     */
    private JSONArray urisToJson(List<WebUri> uris) throws JSONException {
        JSONArray urisList = new JSONArray();
        for (WebUri uri : uris) {
            JSONObject json = uriToJson(uri);
            if (json.length() > 0) {
                urisList.put(json);
            }
        }
        return urisList;
    }

    /**
     * Each of peer, alias and contactId appears only when non-null.
     */
    private JSONObject uriToJson(WebUri uri) throws JSONException {
        JSONObject uriJson = new JSONObject();
        if (uri.getPeer() != null) {
            uriJson.put("peer", uri.getPeer());
        }
        if (uri.getAlias() != null) {
            uriJson.put("alias", uri.getAlias());
        }
        if (uri.getContactId() != null) {
            uriJson.put("contactId", uri.getContactId());
        }
        return uriJson;
    }


    @Override
    public void onContactChanged(WebContact contact) {
        try {
            // Null contacts and contacts without numbers raise no event, matching the filter used
            // for list responses.
            if (contact == null || contact.getNumbersCount() == 0) {
                return;
            }
            JSONObject jsonObject = contactToJson(contact);
            // Changed contacts reuse the contactUpdated event title that the photo-changed event
            // also uses; this payload holds the contact fields without color or image.
            String eventTitle = WebCommandUtils.buildPrefix("d", "evt", "contactUpdated");
            String eventData = eventTitle + jsonObject.toString();
            // Events are sent with a freshly created transaction id and no channel, since they are
            // not replies to any request.
            webAccess.sendData(webAccess.createTransactionId(), eventData);
        } catch (JSONException e) {
            webAccess.debug("Web.ContactsController", "Unable to send event for contact changed; code: " + e.getMessage());
        }
    }

    @Override
    public void onContactPhotoChanged(long id, String contactTileColor, Bitmap bitmap) {
        try {
            String eventTitle = WebCommandUtils.buildPrefix("d", "evt", "contactUpdated");
            JSONObject response = new JSONObject();
            response.put("id", id);
            putAvatar(contactTileColor, bitmap, response);
            String notificationData = eventTitle + response.toString();
            webAccess.sendData(webAccess.createTransactionId(), notificationData);
        } catch (JSONException e) {
            webAccess.debug("Web.ContactsController", "Unable to send event for contact photo changed; code: " + e.getMessage());
        }
    }


    /**
     * Sends only the id of the deleted contact under the contactDeleted event title.
     */
    @Override
    public void onContactDeleted(long id) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            String eventTitle = WebCommandUtils.buildPrefix("d", "evt", "contactDeleted");
            String eventData = eventTitle + jsonObject.toString();
            webAccess.sendData(webAccess.createTransactionId(), eventData);
        } catch (JSONException e) {
            webAccess.debug("Web.ContactsController", "Unable to send event for contact deleted; code: " + e.getMessage());
        }
    }

    @Override
    public void onContactAdded(WebContact contact) {
        try {
            // Unlike onContactChanged there is no null check, and contacts without numbers are
            // skipped just as in list responses.
            if (contact.getNumbersCount() == 0) {
                return;
            }
            JSONObject jsonObject = contactToJson(contact);
            // Added contacts also carry their tile color from the contacts source, which
            // contactToJson alone does not include.
            jsonObject.put("color", contacts.getContactBackgroundColor(contact.getId().longValue()));
            String eventTitle = WebCommandUtils.buildPrefix("d", "evt", "contactAdded");
            String eventData = eventTitle + jsonObject.toString();
            webAccess.sendData(webAccess.createTransactionId(), eventData);
        } catch (JSONException e) {
            webAccess.debug("Web.ContactsController", "Unable to send event for contact added; code: " + e.getMessage());
        }
    }


    /**
     * Handles the action getBlockedNumbers from the command received in the websocket
     *
     * @param transactionId Transaction Id of the command
     * @param message       JSON data with the information related to the command
     */
    public void getBlockedNumbers(String transactionId, JSONObject message, ChannelClient channel) {
        // Read synchronously, with no callback, so the reply is sent before this method returns.
        List<String> blockedNumbers = contacts.getBlockedNumbers();
        String eventTitle = WebCommandUtils.buildPrefix("d", "res", "getBlockedNumbers");
        JSONObject response = new JSONObject();
        // If building the JSON throws, the reply below is still sent, carrying whatever fields
        // were added before the failure.
        try {
            response.put("tid", transactionId);
            JSONArray blockedNumbersJsonArray = new JSONArray();
            for (String number : blockedNumbers) {
                blockedNumbersJsonArray.put(number);
            }
            response.put("numbers", blockedNumbersJsonArray);
            response.put("status", 200);
        } catch (JSONException e) {
            webAccess.debug("Web.ContactsController", "Unable to create response for transactionId: " + transactionId
                    + "action: getBlockedNumbers"
                    + "; code: " + e.getMessage());
        }
        String notificationData = eventTitle + response.toString();
        webAccess.sendData(transactionId, notificationData, channel);
    }


    /**
     * Handles the action blockNumbers from the command received in the websocket
     *
     * @param transactionId Transaction Id of the command
     * @param message       JSON data with the information related to the command
     */
    public void blockNumbers(String transactionId, JSONObject message, ChannelClient channel) throws JSONException {
        // A missing or non-array numbers field throws JSONException to the caller before any
        // number is blocked and before any reply is sent.
        JSONArray numbersJson = message.getJSONArray("numbers");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < numbersJson.length(); ++i) {
            numbers.add(numbersJson.getString(i));
        }

        // The reply is sent after this call returns and always reports status 200; the
        // blockNumbers call returns nothing for this method to check.
        contacts.blockNumbers(numbers);

        String eventTitle = WebCommandUtils.buildPrefix("d", "res", "blockNumbers");
        JSONObject response = new JSONObject();
        try {
            response.put("tid", transactionId);
            response.put("status", 200);
        } catch (JSONException e) {
            webAccess.debug("Web.ContactsController", "Unable to create response for transactionId: " + transactionId
                    + "action: blockNumbers"
                    + "; code: " + e.getMessage());
        }
        String notificationData = eventTitle + response.toString();
        webAccess.sendData(transactionId, notificationData, channel);
    }


    /**
     * Handles the action unblockNumbers from the command received in the websocket
     *
     * @param transactionId Transaction Id of the command
     * @param message       JSON data with the information related to the command
     */
    public void unblockNumbers(String transactionId, JSONObject message, ChannelClient channel) throws JSONException {
        // Same parsing as blockNumbers: a missing or malformed numbers array throws to the caller
        // and nothing is unblocked.
        JSONArray numbersJson = message.getJSONArray("numbers");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < numbersJson.length(); ++i) {
            numbers.add(numbersJson.getString(i));
        }

        // As with blocking, the reply always reports 200 once this call returns.
        contacts.unblockNumbers(numbers);

        String eventTitle = WebCommandUtils.buildPrefix("d", "res", "unblockNumbers");
        JSONObject response = new JSONObject();
        try {
            response.put("tid", transactionId);
            response.put("status", 200);
        } catch (JSONException e) {
            webAccess.debug("Web.ContactsController", "Unable to create response for transactionId: " + transactionId
                    + "action: unblockNumbers"
                    + "; code: " + e.getMessage());
        }
        String notificationData = eventTitle + response.toString();
        webAccess.sendData(transactionId, notificationData, channel);
    }


    @Override
    public void onNumberBlocked(String number) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("number", number);
            String eventTitle = WebCommandUtils.buildPrefix("d", "evt", "numberBlocked");
            String eventData = eventTitle + jsonObject.toString();
            webAccess.sendData(webAccess.createTransactionId(), eventData);
        } catch (JSONException e) {
            webAccess.debug("Web.ContactsController", "Unable to send event for contact deleted; code: " + e.getMessage());
        }
    }

    @Override
    public void onNumberUnblocked(String number) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("number", number);
            String eventTitle = WebCommandUtils.buildPrefix("d", "evt", "numberUnblocked");
            String eventData = eventTitle + jsonObject.toString();
            webAccess.sendData(webAccess.createTransactionId(), eventData);
        } catch (JSONException e) {
            webAccess.debug("Web.ContactsController", "Unable to send event for contact deleted; code: " + e.getMessage());
        }
    }


    /**
     * Handles the action getMostContacted from the command received in the websocket
     *
     * @param transactionId Transaction Id of the command
     * @param message       JSON data with the information related to the command
     */
    public void getMostContacted(final String transactionId, JSONObject message, final ChannelClient channel) {
        // Absent fields default to period 0 and count -1, both passed unchanged to the contacts
        // source.
        int period = message.optInt("period", 0);
        int count = message.optInt("count", -1);
        contacts.getMostContacted(period, count, new IWebAccessContacts.MostContactedLoadedCallback() {
            @Override
            public void onMostContacted(List<WebUri> mostContacted) {
                try {
                    JSONObject response = new JSONObject();
                    String eventTitle = WebCommandUtils.buildPrefix("d", "res", "getMostContacted");
                    response.put("tid", transactionId);
                    // Entries that serialize to empty objects are left out, so the array may be
                    // shorter than the list the callback received.
                    response.put("mostContacted", urisToJson(mostContacted));
                    response.put("status", 200);
                    String notificationData = eventTitle + response.toString();
                    webAccess.sendData(transactionId, notificationData, channel);
                } catch (JSONException e) {
                    webAccess.debug("Web.ContactsController", "Unable to create response for transactionId: "
                            + transactionId + "action: getMostContacted"
                            + "; code: " + e.getMessage());
                }
            }
        });
    }
}
