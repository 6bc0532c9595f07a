package com.calmetra.wmc.webaccess.calls;

import android.text.TextUtils;
import android.util.Pair;

import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.ChannelClient;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessContacts;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessHistory;
import com.calmetra.wmc.webaccess.listeners.WebAccessHistoryEventsListener;
import com.calmetra.wmc.webaccess.objects.WebContact;
import com.calmetra.wmc.webaccess.objects.WebConversation;
import com.calmetra.wmc.webaccess.objects.WebEntry;
import com.calmetra.wmc.webaccess.objects.WebState;
import com.calmetra.wmc.webaccess.objects.WebUri;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles the history requests in the Web Access context
 */
public class HistoryController implements WebAccessHistoryEventsListener {

    private final Boolean lock = false;
    private boolean subscribed;

    private WebAccess webAccess;
    private IWebAccessHistory history;
    private IWebAccessContacts contacts;

    public HistoryController(final WebAccess access, final IWebAccessHistory history, final IWebAccessContacts contacts) {
        this.webAccess = access;
        this.history = history;
        this.contacts = contacts;
    }

    /**
     * Subscribe to history events
     */
    public void subscribe() {
        synchronized (lock) {
            if (!subscribed) {
                history.subscribe(this);
                subscribed = true;
            }
        }
    }

    /**
     * Unsubscribe from history events
     */
    public void unsubscribe() {
        synchronized (lock) {
            if (subscribed) {
                history.unsubscribe();
                subscribed = false;
            }
        }
    }

    /**
     * Method executed when request to load conversations is made.
     *
     * @param transactionId The request transactionId
     * @param args          Original request arguments
     * @param responder     The responder to reply to.
     * @throws JSONException
     */
    public void getConversations(final String transactionId, JSONObject args, final ChannelClient responder) throws JSONException {

        int offset = args.getInt("offset");
        int count = args.getInt("count");
        final boolean userInfo = args.has("userInfo") ? args.getBoolean("userInfo") : false;

        history.getConversations(offset, count, new IWebAccessHistory.ConversationsLoadedCallback() {
            @Override
            public void onConversationsLoaded(final List<WebConversation> conversations, final boolean hasMore) {
                sendConversations(transactionId, conversations, userInfo, hasMore, true, "getConversations", responder);
            }
        });
    }

    /**
     * Method executed when request to load conversation is made.
     *
     * @param transactionId The request transactionId
     * @param args          Original request arguments
     * @param responder     The responder to reply to.
     * @throws JSONException
     */
    public void getConversation(final String transactionId, JSONObject args, final ChannelClient responder) throws JSONException {
        String peer = args.getString("peer");
        history.getConversation(peer, new IWebAccessHistory.ConversationsLoadedCallback() {
            @Override
            public void onConversationsLoaded(final List<WebConversation> conversations, final boolean hasMore) {
                String prefix = WebCommandUtils.buildPrefix("d", "res", "getConversation");
                JSONObject response = new JSONObject();
                try {
                    if (conversations == null || conversations.isEmpty()) {
                        response.put("tid", transactionId);
                        response.put("status", 404);
                    } else {
                        WebConversation conversation = conversations.get(0);
                        fillConversationJson(response, true, conversation);
                        response.put("tid", transactionId);
                        response.put("status", 200);
                    }
                    String convData = prefix + response.toString();
                    webAccess.sendData(transactionId, convData, responder);
                } catch (JSONException e) {
                    webAccess.debug("Web.HistoryController", "Unable to create response for transactionId: " + transactionId +
                            "action: getConversation; code: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Method executed when request to update conversations is made.
     *
     * @param transactionId The request transactionId
     * @param args          Original request arguments
     * @param responder     The responder to reply to.
     * @throws JSONException
     */
    public void updateConversations(final String transactionId, JSONObject args, final ChannelClient responder) throws JSONException {
        long timestamp = args.getLong("timestamp");
        final boolean userInfo = args.has("userInfo") ? args.getBoolean("userInfo") : false;
        history.updateConversations(timestamp, new IWebAccessHistory.ConversationsLoadedCallback() {
            @Override
            public void onConversationsLoaded(final List<WebConversation> conversations, final boolean hasMore) {
                sendConversations(transactionId, conversations, userInfo, false, true, "updateConversations", responder);
            }
        });
    }

    /**
     * Send conversations to the client.
     *
     * @param transactionId  The request id used to identify the response
     * @param conversations  Conversations list to be sent
     * @param userInfo       Indicates if user info should be added to the response
     * @param hasMore        Indicates if there are more elements to get
     * @param includeHasMore Indicates if {@code hasMore} should be present in the response
     * @param action         The response suffix
     * @param responder      The responder to reply to.
     */
    private void sendConversations(final String transactionId, final List<WebConversation> conversations, boolean userInfo,
                                   boolean hasMore, boolean includeHasMore, final String action, final ChannelClient responder) {

        String prefix = WebCommandUtils.buildPrefix("d", "res", action);
        JSONObject response = new JSONObject();
        try {
            response.put("tid", transactionId);
            response.put("entries", conversationsToJson(conversations, userInfo));
            if (includeHasMore) {
                response.put("hasMore", hasMore);
            }
            response.put("status", 200);
        } catch (JSONException e) {
            webAccess.debug("Web.HistoryController", "Unable to create response for transactionId: " + transactionId +
                    "action: " + action + "; code: " + e.getMessage());
        }
        String convData = prefix + response.toString();
        webAccess.sendData(transactionId, convData, responder);
    }

    /**
     * Method to translate a list of conversations into a {@link JSONArray}
     *
     * @param conversations The list of conversations to be translated
     * @param userInfo      Indicates if user info should be added to the response
     * @return The {@link JSONArray} containing the conversations data
     * @throws JSONException
     */
    private JSONArray conversationsToJson(final List<WebConversation> conversations, boolean userInfo) throws JSONException {
        JSONArray arr = new JSONArray();
        for (WebConversation conv : conversations) {
            JSONObject json = new JSONObject();
            if (conv != null) {
                fillConversationJson(json, userInfo, conv);
                arr.put(json);
            }
        }
        return arr;
    }

    /**
     * Method to translate {@link WebConversation} object into a {@link JSONObject}
     *
     * @param json     The {@link JSONObject} where conversation info should be filled
     * @param userInfo Indicates if user info should be added to the response
     * @param conv     The conversation to be translated
     * @throws JSONException
     */
    private void fillConversationJson(final JSONObject json, final boolean userInfo, final WebConversation conv) throws JSONException {
        if (conv.getType() != null) {
            json.put("type", conv.getType());
        }
        if (conv.getTextPreview() != null) {
            json.put("last", conv.getTextPreview());
        }
        if (conv.getLastMessage() != null) {
            json.put("lastMessage", entryToJson(conv.getLastMessage()));
        }
        if (conv.getTimestamp() != null) {
            json.put("timestamp", conv.getTimestamp());
        }
        if (conv.getUnreadCount() != null) {
            json.put("unread", conv.getUnreadCount());
        }
        if (conv.getUri() != null) {
            json.put("peer", conv.getUri().getPeer());
        }
        if (conv.getSubject() != null) {
            json.put("subject", conv.getSubject());
        }
        if (conv.getState() != null) {
            json.put("state", conv.getState());
        }
        if (conv.getTech() != null) {
            json.put("tech", conv.getTech());
        }

        if (conv.getParticipants() != null) {
            JSONArray participants = new JSONArray();
            for (Pair contact : conv.getParticipants()) {
                participants.put(toUserInfoJson((WebUri) contact.first, true));
            }
            json.put("participants", participants);
        } else if (userInfo) {
            json.put("userInfo", toUserInfoJson(conv.getUri(), false));
        }
    }

    /**
     * Method to fill the user info for the contact.
     *
     * @param uri  The contact URI
     * @param peer Indicates if the number should be added
     * @return The {@link JSONObject} containing the user info data
     * @throws JSONException
     */
    public JSONObject toUserInfoJson(WebUri uri, boolean peer) throws JSONException {
        WebContact contact = contacts.getContact(uri.getPeer());
        JSONObject originJSON = new JSONObject();

        if (contact != null) {
            originJSON.put("id", contact.getId());
            originJSON.put("name", contact.getDisplayName());
            long contactId = contact.getId();
            originJSON.put("color", contacts.getContactBackgroundColor(contactId));
        } else {
            // If it does not have phonebook info, fill with the alias if it is available
            if (!TextUtils.isEmpty(uri.getAlias())) {
                originJSON.put("alias", uri.getAlias());
            } else {
                originJSON.put("alias", "");
            }
            originJSON.put("color", contacts.getNumberBackgroundColor(uri.getPeer()));
        }

        if (peer) {
            originJSON.put("number", uri.getPeer());
        }

        return originJSON;
    }

    /**
     * Method executed when request to load conversation history is made.
     *
     * @param transactionId The request transactionId
     * @param args          Original request arguments
     * @param responder     The responder to reply to.
     * @throws JSONException
     */
    public void getHistory(final String transactionId, JSONObject args, final ChannelClient responder) throws JSONException {

        final int offset = args.getInt("offset");
        final int count = args.getInt("count");
        final String peer = args.getString("peer");
        final JSONObject filterObject = args.optJSONObject("filter");

        final Map<String, List<String>> filter = new HashMap<>();
        if (filterObject != null) {
            Iterator<String> keys = filterObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray valuesJson = filterObject.getJSONArray(key);
                List<String> values = new ArrayList<>();
                for (int i = 0; i < valuesJson.length(); i++) {
                    String value = valuesJson.getString(i);
                    values.add(value);
                }
                filter.put(key, values);
            }
        }

        history.getHistory(peer, offset, count, filter, new IWebAccessHistory.EntriesLoadedCallback() {
            @Override
            public void onEntriesLoaded(final List<WebEntry> entries, final boolean hasMore, int count) {
                sendEntries(transactionId, entries, hasMore, true, count, "getHistory", responder);
            }
        });
    }

    /**
     * Method executed when request to update history is made.
     *
     * @param transactionId The request transactionId
     * @param args          Original request arguments
     * @param responder     The responder to reply to.
     * @throws JSONException
     */
    public void updateHistory(final String transactionId, JSONObject args, final ChannelClient responder) throws JSONException {
        long timestamp = args.getLong("timestamp");
        String peer = args.getString("peer");

        history.updateHistory(peer, timestamp, new IWebAccessHistory.EntriesLoadedCallback() {
            @Override
            public void onEntriesLoaded(final List<WebEntry> entries, final boolean hasMore, int count) {
                sendEntries(transactionId, entries, false, false, count, "updateHistory", responder);
            }
        });
    }

    /**
     * Send entries to the client.
     *
     * @param transactionId  The request id used to identify the response
     * @param entries        Entries list to be sent
     * @param hasMore        Indicates if there are more elements to get
     * @param includeHasMore Indicates if {@code hasMore} should be present in the response
     * @param count          The total number of entries, or -1 if not available
     * @param action         The response suffix
     * @param responder      The responder to reply to.
     */
    private void sendEntries(final String transactionId, final List<WebEntry> entries, boolean hasMore, boolean includeHasMore,
                             final int count, final String action, final ChannelClient responder) {

        String prefix = WebCommandUtils.buildPrefix("d", "res", action);
        JSONObject response = new JSONObject();
        try {
            response.put("tid", transactionId);
            response.put("history", entriesToJson(entries));
            if (includeHasMore) {
                response.put("hasMore", hasMore);
            }
            if (count != -1) {
                response.put("total", count);
            }
            response.put("status", 200);
        } catch (JSONException e) {
            webAccess.debug("Web.HistoryController", "Unable to create response for transactionId: " + transactionId +
                    "action: " + action + "; code: " + e.getMessage());
        }

        String data = prefix + response.toString();
        webAccess.sendData(transactionId, data, responder);
    }

    /**
     * Method to translate a list of entries into a{@link JSONArray}
     *
     * @param entries The list of entries to be translated.
     * @return The {@link JSONArray} containing the entries
     * @throws JSONException
     */
    private JSONArray entriesToJson(final List<WebEntry> entries) throws JSONException {
        JSONArray arr = new JSONArray();
        for (WebEntry entry : entries) {
            JSONObject jsonObject = entryToJson(entry);
            if (jsonObject.length() > 0) {
                arr.put(jsonObject);
            }
        }
        return arr;
    }

    /**
     * Method to translate {@link WebEntry} object into a {@link JSONObject}
     *
     * @param entry The entry to be translated
     * @return The {@link JSONObject} containing the entry data
     * @throws JSONException
     */
    private JSONObject entryToJson(final WebEntry entry) throws JSONException {
        JSONObject json = new JSONObject();
        if (entry.getId() != null) {
            json.put("id", entry.getId());
        }
        if (entry.getTextPreview() != null) {
            json.put("preview", entry.getTextPreview());
        }
        if (entry.getTimestamp() != null) {
            json.put("timestamp", entry.getTimestamp());
        }
        if (entry.isIncoming() != null) {
            json.put("incoming", entry.isIncoming());
        }
        if (entry.getOrder() != null) {
            json.put("order", entry.getOrder());
        }
        if (entry.getFrom() != null && entry.getFrom().getAlias() != null) {
            json.put("alias", entry.getFrom().getAlias());
        }
        if (entry.getTech() != null) {
            json.put("tech", entry.getTech());
        }
        if (entry.getState() != null) {
            json.put("state", entry.getState());
        }
        if (entry.getStateTimestamp() != null) {
            json.put("stateTimestamp", entry.getStateTimestamp());
        }
        if (entry.isDisplayed() != null) {
            json.put("displayed", entry.isDisplayed());
        }
        if (entry.getType() != null) {
            json.put("type", entry.getType());
        }
        if (entry.getUri() != null && entry.getUri().getPeer() != null) {
            json.put("peer", entry.getUri().getPeer());
        }
        if (entry.getContactId() != null) {
            json.put("contactId", entry.getContactId());
        }
        if (entry.getUnreadCount() != null) {
            json.put("unread", entry.getUnreadCount());
        }
        if (entry.isInCall() != null) {
            json.put("inCall", entry.isInCall());
        }

        if (entry.getFileName() != null) {
            json.put("fileName", entry.getFileName());
        }
        if (entry.getFileSize() != null) {
            json.put("fileSize", entry.getFileSize());
        }
        if (entry.getFileUrl() != null) {
            json.put("fileUrl", entry.getFileUrl());
        }
        if (entry.getValidity() != null) {
            json.put("until", entry.getValidity());
        }
        if (entry.getMimeType() != null) {
            json.put("mimeType", entry.getMimeType());
        }
        if (entry.getOrientation() != null) {
            json.put("orientation", entry.getOrientation());
        }
        if (entry.getDuration() != null) {
            json.put("duration", entry.getDuration());
        }
        if (entry.hasFile() != null) {
            json.put("hasFile", entry.hasFile());
        }

        if (entry.getThumbMimeType() != null) {
            json.put("thumbMimeType", entry.getThumbMimeType());
        }
        if (entry.getThumbUrl() != null) {
            json.put("thumbUrl", entry.getThumbUrl());
        }

        if (entry.getLongitude() != null) {
            json.put("longitude", entry.getLongitude());
        }
        if (entry.getLatitude() != null) {
            json.put("latitude", entry.getLatitude());
        }

        if (entry.getStates() != null) {
            JSONArray statesArray = new JSONArray();
            for (Pair pair : entry.getStates()) {
                JSONObject stateObject = new JSONObject();
                if (((WebState) pair.second).getState() != null) {
                    stateObject.put("state", ((WebState) pair.second).getState());
                }
                if (((WebState) pair.second).getStateTimestamp() != null) {
                    stateObject.put("stateTimestamp", ((WebState) pair.second).getStateTimestamp());
                }
                if (((WebUri) pair.first).getPeer() != null) {
                    stateObject.put("peer", ((WebUri) pair.first).getPeer());
                }
                if (stateObject.length() > 0) {
                    statesArray.put(stateObject);
                }
            }
            json.put("states", statesArray);
        }

        if (entry.getFrom() != null) {
            if (entry.getFrom().getPeer() != null) {
                json.put("from", entry.getFrom().getPeer());
            }
        }

        //Add participants to the response
        if (entry.getParticipants() != null) {
            JSONArray participants = new JSONArray();
            for (WebUri contact : entry.getParticipants()) {
                participants.put(toUserInfoJson(contact, true));
            }
            json.put("participants", participants);
        }

        if (entry.getSubject() != null) {
            json.put("subject", entry.getSubject());
        }
        if (entry.isImportant() != null) {
            json.put("important", entry.isImportant());
        }
        if (entry.isMissed() != null) {
            json.put("missed", entry.isMissed());
        }
        if (entry.getCallId() != null) {
            json.put("callId", entry.getCallId());
        }
        if (entry.getCallComposerEntry() != null) {
            json.put("call_composer", entryToJson(entry.getCallComposerEntry()));
        }
        if (entry.getCallType() != null) {
            json.put("callType", entry.getCallType());
        }

        if (entry.getAddress() != null) {
            json.put("address", entry.getAddress());
        }
        if (entry.getLocationType() != null) {
            json.put("locationType", entry.getLocationType());
        }
        return json;
    }

    @Override
    public void onUnreadCountUpdated(final String uri, final int unreadCount) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("peer", uri);
            eventData.put("unread", unreadCount);

            String prefix = WebCommandUtils.buildPrefix("d", "evt", "unreadUpdated");
            String data = prefix + eventData.toString();
            webAccess.sendData(webAccess.createTransactionId(), data);
        } catch (JSONException e) {
            webAccess.debug("Web.HistoryController", "Unable to send event for unread count changed " +
                    "uri=" + uri + "; count=" + unreadCount + "; code: " + e.getMessage());
        }
    }

    @Override
    public void onMessagesDeleted(final List<WebEntry> entries, final String peer, WebEntry lastEntry) {
        try {
            JSONObject eventData = new JSONObject();
            JSONArray entriesJSONArray = new JSONArray();
            for (WebEntry entry : entries) {
                JSONObject entryJSON = entryToJson(entry);
                entriesJSONArray.put(entryJSON);
            }
            eventData.put("peer", peer);
            eventData.put("entries", entriesJSONArray);
            if (lastEntry != null) {
                eventData.put("type", lastEntry.getType());
                eventData.put("last", lastEntry.getTextPreview());
                eventData.put("timestamp", lastEntry.getTimestamp());
            }

            String prefix = WebCommandUtils.buildPrefix("d", "evt", "messagesDeleted");
            String data = prefix + eventData.toString();
            webAccess.sendData(webAccess.createTransactionId(), data);
        } catch (JSONException e) {
            webAccess.debug("Web.HistoryController", "Unable to send event for messages deleted; code: " + e.getMessage());
        }
    }

    @Override
    public void onConversationsDeleted(final List<String> peers) {
        try {
            JSONObject eventData = new JSONObject();
            JSONArray peersJSONArray = new JSONArray();
            for (String peer : peers) {
                JSONObject value = new JSONObject();
                value.put("peer", peer);
                peersJSONArray.put(value);
            }
            eventData.put("entries", peersJSONArray);

            String prefix = WebCommandUtils.buildPrefix("d", "evt", "conversationsDeleted");
            String data = prefix + eventData.toString();
            webAccess.sendData(webAccess.createTransactionId(), data);
        } catch (JSONException e) {
            webAccess.debug("Web.HistoryController", "Unable to send event for conversations deleted; code: " + e.getMessage());
        }
    }

    /**
     * Method executed when a message is displayed.
     *
     * @param transactionId The request transactionId
     * @param args          Original request arguments
     * @param responder     The responder to reply to.
     * @throws JSONException
     */
    public void messageDisplayed(final String transactionId, JSONObject args, final ChannelClient responder) throws JSONException {
        if (args != null) {
            int entryId = args.getInt("id");
            String entryType = args.getString("type");
            String tech = args.optString("tech", "");
            history.messageDisplayed(new WebEntry.Builder().setId(entryId).setType(entryType).setTech(tech).build());
        }

        String prefix = WebCommandUtils.buildPrefix("d", "res", "messageDisplayed");
        JSONObject response = new JSONObject();
        response.put("tid", transactionId);
        response.put("status", 200);

        String data = prefix + response.toString();
        webAccess.sendData(transactionId, data, responder);
    }

    /**
     * Method executed when all messages in a conversation are displayed.
     *
     * @param transactionId The request transactionId
     * @param args          Original request arguments
     * @param responder     The responder to reply to.
     * @throws JSONException
     */
    public void allMessagesDisplayed(final String transactionId, JSONObject args, final ChannelClient responder) throws JSONException {
        if (args != null) {
            final String peer = args.getString("peer");
            history.allMessagesDisplayed(peer);
        }

        String prefix = WebCommandUtils.buildPrefix("d", "res", "allMessagesDisplayed");
        JSONObject response = new JSONObject();
        response.put("tid", transactionId);
        response.put("status", 200);

        String data = prefix + response.toString();
        webAccess.sendData(transactionId, data, responder);
    }

    /**
     * Method executed when request of search conversations is made.
     *
     * @param transactionId The request transactionId
     * @param args          Original request arguments
     * @param responder     The responder to reply to.
     * @throws JSONException
     */
    public void searchConversations(final String transactionId, JSONObject args, final ChannelClient responder) throws JSONException {
        String searchTerm = args.getString("searchTerm");
        history.searchConversations(searchTerm, new IWebAccessHistory.ConversationsLoadedCallback() {
            @Override
            public void onConversationsLoaded(final List<WebConversation> conversations, final boolean hasMore) {
                sendConversations(transactionId, conversations, true, hasMore, false, "searchConversations", responder);
            }
        });
    }

    @Override
    public void onCall(final WebEntry entry) {
        try {
            JSONObject eventData = entryToJson(entry);

            String prefix = WebCommandUtils.buildPrefix("d", "evt", "inCall");
            String data = prefix + eventData.toString();
            webAccess.sendData(webAccess.createTransactionId(), data, false);
        } catch (JSONException e) {
            webAccess.debug("Web.HistoryController", "Unable to send event for call " + entry.getId() + "; code: " + e.getMessage());
        }
    }

    /**
     * Method to retrieve the calls on going.
     */
    public JSONArray getCurrentCalls() throws JSONException {
        JSONArray callsOngoing = new JSONArray();
        List<WebEntry> ongoingCalls = history.getCurrentCalls();
        for (WebEntry entry : ongoingCalls) {
            JSONObject jsonObject = entryToJson(entry);
            if (jsonObject.length() > 0) {
                callsOngoing.put(jsonObject);
            }
        }
        return callsOngoing;
    }

    /**
     * Method executed when request to delete messages is made.
     *
     * @param transactionId The request transactionId
     * @param args          Original request arguments
     * @param responder     The responder to reply to.
     * @throws JSONException
     */
    public void deleteMessages(final String transactionId, final JSONObject args, final ChannelClient responder) throws JSONException {
        Boolean deleteAll = args.getBoolean("all");
        JSONArray messages = args.getJSONArray("entries");
        String peer = args.getString("peer");
        List<WebEntry> entries = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject jsonObject = messages.getJSONObject(i);
            WebEntry.Builder entryBuilder = new WebEntry.Builder();
            WebEntry entry = entryBuilder.setId(jsonObject.getInt("id"))
                    .setType(jsonObject.getString("type"))
                    .setTech(jsonObject.optString("tech", ""))
                    .build();
            entries.add(entry);
        }
        history.deleteMessages(peer, deleteAll, entries, new IWebAccessHistory.SimpleHistoryCallback() {
            @Override
            public void onResult(boolean success, int code, String cause) {
                try {
                    String prefix = WebCommandUtils.buildPrefix("d", "res", "deleteMessages");
                    JSONObject response = new JSONObject();
                    response.put("tid", transactionId);
                    response.put("status", code);
                    if (!success) {
                        response.put("info", cause);
                    }
                    String data = prefix + response.toString();
                    webAccess.sendData(transactionId, data, responder);
                } catch (JSONException e) {
                    webAccess.debug("Web.HistoryController", "Unable to create response object transaction id: "
                            + transactionId + "; arguments: " + args.toString() + "; message: " + e.getMessage());
                }
            }
        });
    }


    @Override
    public void onEntryAdded(WebEntry entry) {
        try {
            JSONObject eventData = entryToJson(entry);

            String prefix = WebCommandUtils.buildPrefix("d", "evt", "messageAdded");
            String data = prefix + eventData.toString();
            webAccess.sendData(webAccess.createTransactionId(), data, false);
        } catch (JSONException e) {
            webAccess.debug("Web.HistoryController", "Unable to send event for message added; code: " + e.getMessage());
        }
    }

    @Override
    public void onEntryUpdated(WebEntry entry) {
        try {
            JSONObject eventData = entryToJson(entry);

            String prefix = WebCommandUtils.buildPrefix("d", "evt", "messageUpdated");
            String data = prefix + eventData.toString();
            webAccess.sendData(webAccess.createTransactionId(), data, false);
        } catch (JSONException e) {
            webAccess.debug("Web.HistoryController", "Unable to send event for message added; code: " + e.getMessage());
        }
    }

    /**
     * Method to handle requests to retrieve delivery status.
     *
     * @param transactionId Id of transaction to identify the request.
     * @param args          Arguments of request.
     * @param responder     The responder to reply to.
     * @throws JSONException
     */
    public void getDeliveryStatus(final String transactionId, final JSONObject args, final ChannelClient responder) throws JSONException {
        String peer = args.getString("peer");
        int id = args.getInt("id");
        String type = args.getString("type");

        final String prefix = WebCommandUtils.buildPrefix("d", "res", "getDeliveryStatus");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);
        history.getDeliveryStatus(peer, id, type, new IWebAccessHistory.DeliveryStatesCallback() {
            @Override
            public void onDeliveryStates(List<Pair<WebUri, WebState>> deliveryStates) {
                try {
                    JSONArray statesArray = new JSONArray();
                    for (Pair<WebUri, WebState> pair : deliveryStates) {
                        JSONObject stateObject = new JSONObject();
                        if (pair.second.getState() != null) {
                            stateObject.put("state", pair.second.getState());
                        }
                        if (pair.second.getStateTimestamp() != null) {
                            stateObject.put("stateTimestamp", pair.second.getStateTimestamp());
                        }
                        if (pair.first.getPeer() != null) {
                            stateObject.put("peer", pair.first.getPeer());
                        }
                        if (stateObject.length() > 0) {
                            statesArray.put(stateObject);
                        }
                    }
                    response.put("states", statesArray);
                    response.put("status", 200);

                    String data = prefix + response.toString();
                    webAccess.sendData(transactionId, data, responder);
                } catch (JSONException e) {
                    webAccess.debug("Web.HistoryController", "Unable to create response object transaction id: "
                            + transactionId + "; arguments: " + args.toString() + "; message: " + e.getMessage());
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                try {
                    response.put("status", errorCode);
                    response.put("info", errorMessage);

                    String data = prefix + response.toString();
                    webAccess.sendData(transactionId, data, responder);
                } catch (JSONException e) {
                    webAccess.debug("Web.HistoryController", "Unable to create response object code: "
                            + errorCode + ";cause: " + errorMessage + "; message: " + e.getMessage());
                }
            }
        });
    }
}
