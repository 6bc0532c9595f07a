/*
 * Connects a web client's chat requests to the chat API and pushes chat events back to the web
 * side. Request handlers read fields from the request JSON and call the chat API, usually passing
 * an anonymous callback. The reply is then built as "tid" plus "status" (and extras) after a
 * "d"/"res" prefix from WebCommandUtils, and sent through webAccess.sendData to the requesting
 * channelClient. Once subscribe has registered this controller as the chat listener, event methods
 * build "d"/"evt" commands (or hand-built "devt..." strings) under a freshly created transaction
 * id, with no channel client. The subscribed flag is the only mutable state, guarded by lock;
 * buildCapabilitiesJson and participantToJson are shared by responses and events.
 */
package com.calmetra.wmc.webaccess.calls;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.calmetra.wmc.webaccess.ChannelClient;
import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessChat;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessConfig;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessContacts;
import com.calmetra.wmc.webaccess.listeners.WebAccessChatEventsListener;
import com.calmetra.wmc.webaccess.objects.WebCapabilities;
import com.calmetra.wmc.webaccess.objects.WebContact;
import com.calmetra.wmc.webaccess.objects.WebConversation;
import com.calmetra.wmc.webaccess.objects.WebEntry;
import com.calmetra.wmc.webaccess.objects.WebState;
import com.calmetra.wmc.webaccess.objects.WebUri;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for handling chat messages requests and send to the client results
 */
public class ChatController implements WebAccessChatEventsListener {

    // Lock used to subscribe and unsubscribe to chat events
    private final Boolean lock = false;

    // WebAccess reference used to send commands to client
    private WebAccess webAccess = null;

    // Chat API used to make operations related with chat messages
    private IWebAccessChat chat;

    // Config reference used to verify if certain entities are enabled
    private IWebAccessConfig config;

    // Contacts reference
    private IWebAccessContacts contacts;

    // Flag that indicates if is listener of chat events
    private boolean subscribed = false;

    /**
     * Constructor.
     *
     * @param webAccess Entry point.
     * @param chat      Chat API.
     * @param config    Config entity.
     * @param contacts  Contacts entity.
     */
    public ChatController(WebAccess webAccess, IWebAccessChat chat, IWebAccessConfig config, IWebAccessContacts contacts) {
        // The constructor only stores references and does not subscribe, so no chat events reach
        // this controller until subscribe is called.
        this.webAccess = webAccess;
        this.chat = chat;
        this.config = config;
        this.contacts = contacts;
    }

    /**
     * Registers this controller with the chat API as its event listener at most once. The
     * subscribed flag is checked and set under the lock, so repeated or concurrent calls do not
     * register it twice.
     */
    public void subscribe() {
        synchronized (lock) {
            if (!subscribed) {
                // The flag is set only after chat.subscribe returns. If that call throws,
                // subscribed stays false and a later subscribe call will try again.
                chat.subscribe(this);
                subscribed = true;
            }
        }
    }

    /**
     * Mirrors subscribe. It calls chat.unsubscribe only when this controller recorded a
     * registration, then clears the flag so a later subscribe can register again.
     */
    public void unsubscribe() {
        synchronized (lock) {
            if (subscribed) {
                chat.unsubscribe();
                subscribed = false;
            }
        }
    }

    /**
     * Get capabilities for the given peer, and send them to client
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void getCapabilities(final String transactionId, final JSONObject data, final ChannelClient channelClient) throws JSONException {
        // getString throws JSONException when "peer" is missing. That exception reaches the caller
        // before the chat API is asked, and no response is sent for the transaction.
        final String peer = data.getString("peer");
        // The reply is sent from the callback, so it may arrive after this method returns.
        // transactionId and channelClient are captured so the answer goes back to the client that
        // asked.
        chat.getCapabilities(peer, new IWebAccessChat.CapabilitiesCallback() {
            @Override
            public void onCapabilities(WebCapabilities capabilities) {
                sendCapabilities(transactionId, capabilities, channelClient);
            }
        });
    }

    /**
     * Send capabilities results for a given peer to the client
     *
     * @param transactionId Transaction identifier.
     * @param capabilities  Results from GET Capabilities.
     * @param channelClient Client to send the results to
     */
    private void sendCapabilities(String transactionId, WebCapabilities capabilities, ChannelClient channelClient) {
        // Wraps the flags from buildCapabilitiesJson under "capabilities" with the caller's tid
        // and status 200. A JSON failure is only logged, so the client then gets no reply for this
        // transaction.
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject dataObj = buildCapabilitiesJson(capabilities);
            responseObj.put("tid", transactionId);
            responseObj.put("capabilities", dataObj);
            responseObj.put("status", 200);

            // The command is the prefix immediately followed by the JSON text, e.g. prefix +
            // {"tid":"t1","capabilities":{...},"status":200}, with no separator added here.
            String command = WebCommandUtils.buildPrefix("d", "res", "getCapabilities") + responseObj.toString();

            webAccess.sendData(transactionId, command, channelClient);
        } catch (JSONException e) {
            webAccess.debug("Web.ChatController", "Unable to send capabilities for transactionId: " + transactionId + "peer: " + capabilities.getPeer() + "; code: " + e.getMessage());
        }
    }

    /**
     * Used both for the getCapabilities response and for the capabilitiesUpdated event, so any key
     * added here appears in both. Config-derived flags are written first, then values for the
     * peer, so later puts with the same key overwrite earlier ones.
     */
    @NonNull
    private JSONObject buildCapabilitiesJson(WebCapabilities capabilities) throws JSONException {
        JSONObject dataObj = new JSONObject();
        // Add flag smsWithDownloadLinkEnabled, so clients may know if we're able to perform
        // SMS with download link features
        dataObj.put("smsWithLinkAvailable", config.isSmsWithDownloadLinkEnabled());
        // Add flag isDefaultSmsApp, so clients may know if this app is the default sms app
        if (!config.isDefaultSmsApp()) {
            // Only add this information when the phone app is not the default one
            dataObj.put("smsDefault", false);
        }
        // With no capabilities object, three explicit false flags are sent. With an object, isRcs,
        // isOnline and the has* keys are written only when set, so a missing key means the value
        // is unknown rather than false.
        if (capabilities == null) {
            dataObj.put("isOnline", false);
            dataObj.put("imAvailable", false);
            dataObj.put("isRcs", false);
        } else {
            // imAvailable is written in both branches, but lastActive appears only when it is
            // true. Example: imAvailable true with last-active timestamp 1000 gives
            // {"imAvailable":true,"lastActive":1000}.
            if (capabilities.isImAvailable()) {
                dataObj.put("imAvailable", true);
                dataObj.put("lastActive", capabilities.getLastActiveTimestamp());
            } else {
                dataObj.put("imAvailable", false);
            }

            // Only capabilities that are set (not null) are sent
            if (capabilities.isRcs() != null) {
                dataObj.put("isRcs", capabilities.isRcs());
            }
            if (capabilities.isOnline() != null) {
                dataObj.put("isOnline", capabilities.isOnline());
            }
            if (capabilities.hasVOIPCall() != null) {
                dataObj.put("hasVOIPCall", capabilities.hasVOIPCall());
            }
            if (capabilities.hasVideoShare() != null) {
                dataObj.put("hasVideoShare", capabilities.hasVideoShare());
            }
            if (capabilities.hasVideoOIPCall() != null) {
                dataObj.put("hasVideoOIPCall", capabilities.hasVideoOIPCall());
            }
            if (capabilities.hasSharedSketch() != null) {
                dataObj.put("hasSharedSketch", capabilities.hasSharedSketch());
            }
            if (capabilities.hasEnrichedCall() != null) {
                dataObj.put("hasEnrichedCall", capabilities.hasEnrichedCall());
            }
            if (capabilities.hasFileTransfer() != null) {
                dataObj.put("hasFileTransfer", capabilities.hasFileTransfer());
            }
            if (capabilities.hasGeoLocationPush() != null) {
                dataObj.put("hasGeoLocationPush", capabilities.hasGeoLocationPush());
            }
            if (capabilities.hasGroupFileTransfer() != null) {
                dataObj.put("hasGroupFileTransfer", capabilities.hasGroupFileTransfer());
            }
            if (capabilities.hasGroupIm() != null) {
                dataObj.put("hasGroupIm", capabilities.hasGroupIm());
            }
            if (capabilities.hasGroupShareVCard() != null) {
                dataObj.put("hasGroupShareVCard", capabilities.hasGroupShareVCard());
            }
            if (capabilities.hasImageShare() != null) {
                dataObj.put("hasImageShare", capabilities.hasImageShare());
            }
            if (capabilities.hasSharedMap() != null) {
                dataObj.put("hasSharedMap", capabilities.hasSharedMap());
            }
            if (capabilities.hasPostCall() != null) {
                dataObj.put("hasPostCall", capabilities.hasPostCall());
            }

            // Add extras
            if (capabilities.getExtras() != null) {
                // Extras are added after all fixed keys. JSONObject.put replaces an existing
                // mapping, so an extra named like a fixed key, e.g. "isOnline", overrides the
                // value written above.
                List<Pair<String, Object>> extras = capabilities.getExtras();
                // Extras are applied in list order, so when two extras share a key the later one
                // wins.
                for (Pair<String, Object> extra : extras) {
                    dataObj.put(extra.first, extra.second);
                }
            }
        }
        return dataObj;
    }

    @Override
    public void onCapabilitiesUpdate(WebCapabilities capabilities) {
        // Chat API listener entry point. It forwards straight to sendCapabilitiesUpdated, which
        // also does the null check.
        sendCapabilitiesUpdated(capabilities);
    }

    /**
     * Send capabilities updated event. this event will be sent on broadcast;
     *
     * @param capabilities Peer capabilities
     */
    public void sendCapabilitiesUpdated(WebCapabilities capabilities) {
        // A null capabilities object is dropped without sending anything. It is not turned into
        // the all-false object that buildCapabilitiesJson would produce for null.
        if (capabilities != null) {
            try {
                JSONObject dataObj = new JSONObject();
                // Unlike the getCapabilities response, the event carries "peer" at the top level,
                // because there is no tid to tie it to a request.
                dataObj.put("peer", capabilities.getPeer());

                JSONObject capabilitiesObj = buildCapabilitiesJson(capabilities);

                dataObj.put("capabilities", capabilitiesObj);

                String command = WebCommandUtils.buildPrefix("d", "evt", "capabilitiesUpdated") + dataObj.toString();
                // Events get a newly created transaction id and use the sendData overload without
                // a channel client. Request responses instead reuse the caller's tid and target
                // its channelClient.
                webAccess.sendData(webAccess.createTransactionId(), command);
            } catch (JSONException e) {
                webAccess.debug("Web.ChatController", "Unable to send capabilities updated for peer: " + capabilities.getPeer() + "; code: " + e.getMessage());
            }
        }
    }

    @Override
    public void onEventUserIsTyping(long conversationId, String peer, boolean isTyping) {
        try {
            JSONObject dataObj = new JSONObject();

            dataObj.put("peer", peer);

            // -1 marks "no conversation" and omits the key. The id is sent under "contactId", e.g.
            // conversationId 42, peer "p", typing true gives
            // {"peer":"p","contactId":42,"typing":true}.
            if (conversationId != -1l) {
                dataObj.put("contactId", conversationId);
            }

            dataObj.put("typing", isTyping);

            String command = WebCommandUtils.buildPrefix("d", "evt", "isTyping") + dataObj.toString();
            // One-to-one and group typing both use the isTyping event name. The presence of
            // "participant" is what separates the group form.
            webAccess.sendData(webAccess.createTransactionId(), command);
        } catch (JSONException e) {
            webAccess.debug("Web.ChatController", "Unable to send event for is typing; code: " + e.getMessage());
        }
    }

    @Override
    public void onEventParticipantIsTyping(String groupPeer, long contactId, String peer, boolean isTyping) {
        try {
            JSONObject dataObj = new JSONObject();

            // In the group form, "peer" carries the group and "participant" the member who is
            // typing, so a client can route the indicator to the group conversation.
            dataObj.put("peer", groupPeer);
            dataObj.put("participant", peer);

            // Same -1 convention as the one-to-one event: a contactId of -1 leaves the key out
            // entirely.
            if (contactId != -1l) {
                dataObj.put("contactId", contactId);
            }

            dataObj.put("typing", isTyping);

            String command = WebCommandUtils.buildPrefix("d", "evt", "isTyping") + dataObj.toString();
            webAccess.sendData(webAccess.createTransactionId(), command);
        } catch (JSONException e) {
            webAccess.debug("Web.ChatController", "Unable to send event for participant is typing; code: " + e.getMessage());
        }
    }

    @Override
    public void onEventGroupChatParticipantsUpdated(String peer, List<Pair<WebUri, WebState>> participants) {
        // Sends one participantUpdated event per entry rather than one batched event. A JSON
        // failure is caught inside the loop, so only that participant is skipped and the rest are
        // still sent.
        for (Pair<WebUri, WebState> participant : participants) {
            try {
                JSONObject dataObj = new JSONObject();

                dataObj.put("peer", peer);
                // State comes from the pair's WebState. The top-level alias is read from the raw
                // WebUri, while the nested participant object may carry its own alias or contact
                // name from participantToJson.
                dataObj.put("state", participant.second.getState());
                dataObj.put("alias", participant.first.getAlias());
                dataObj.put("participant", participantToJson(participant.first));

                String command = WebCommandUtils.buildPrefix("d", "evt", "participantUpdated") + dataObj.toString();
                webAccess.sendData(webAccess.createTransactionId(), command);
            } catch (JSONException e) {
                webAccess.debug("Web.ChatController", "Unable to send event for participant updated; code: " + e.getMessage());
            }
        }
    }

    @Override
    public void onEventGroupChatUpdated(WebConversation conversation) {
        try {
            JSONObject dataObj = new JSONObject();

            // Reads the group's peer from the conversation's uri. The conversation and its uri
            // must be non-null here; nothing catches a NullPointerException.
            dataObj.put("peer", conversation.getUri().getPeer());
            dataObj.put("state", conversation.getState());
            dataObj.put("subject", conversation.getSubject());
            JSONArray participants = new JSONArray();
            // Only each pair's WebUri is serialized, so per-participant state is not included in
            // this event; it travels in participantUpdated events instead.
            for (Pair<WebUri, WebState> participant : conversation.getParticipants()) {
                participants.put(participantToJson(participant.first));
            }
            dataObj.put("participants", participants);
            // Timestamp and tech are copied as returned by the conversation object, without
            // conversion.
            dataObj.put("timestamp", conversation.getTimestamp());
            dataObj.put("tech", conversation.getTech());

            String command = WebCommandUtils.buildPrefix("d", "evt", "groupChatUpdated") + dataObj.toString();
            // This event uses the sendData overload that takes a boolean instead of no third
            // argument, unlike the other events here. What the flag does is decided inside
            // WebAccess.
            webAccess.sendData(webAccess.createTransactionId(), command, false);
        } catch (JSONException e) {
            webAccess.debug("Web.ChatController", "Unable to send event for participant updated; code: " + e.getMessage());
        }
    }

    /**
     * Transforms a webAccess participant in a JSON object
     *
     * @param uri webAccess contact
     * @return JSON that represents the contact
     * @throws JSONException
     */
    JSONObject participantToJson(WebUri uri) throws JSONException {
        // Looks up the peer in contacts. An unknown peer gets an alias and a colour keyed by the
        // number; a known contact gets id, display name and a colour keyed by contact id. "number"
        // is added in both cases, e.g. unknown peer with no alias gives
        // {"alias":"","color":...,"number":peer}.
        JSONObject obj = new JSONObject();

        WebContact contact = contacts.getContact(uri.getPeer());
        if (contact == null) {
            // TextUtils.isEmpty is true for both null and "", so unknown peers always get an
            // "alias" key; a null alias becomes "" instead of leaving the key out.
            if (TextUtils.isEmpty(uri.getAlias())) {
                obj.put("alias", "");
            } else {
                obj.put("alias", uri.getAlias());
            }
            obj.put("color", contacts.getNumberBackgroundColor(uri.getPeer()));
        } else {
            obj.put("id", contact.getId());
            obj.put("name", contact.getDisplayName());
            obj.put("color", contacts.getContactBackgroundColor(contact.getId()));
        }

        obj.put("number", uri.getPeer());

        return obj;
    }

    /**
     * Create group chat with given participants
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void createGroupChat(final String transactionId, final JSONObject data, final ChannelClient channelClient) throws JSONException {
        // Both subject and numbers are required. A missing one throws JSONException to the caller
        // before any group creation is requested.
        String subject = data.getString("subject");
        final JSONArray numbers = data.getJSONArray("numbers");

        List<String> participants = new ArrayList<>();
        // Numbers are copied in array order. An empty array still produces a createGroupChat call
        // with an empty participant list.
        for (int i = 0; i < numbers.length(); i++) {
            participants.add(numbers.getString(i));
        }
        // The callback used here has only a success method, so a reply with status 200 and the new
        // group's peer is sent only if the chat API reports creation.
        chat.createGroupChat(subject, participants, new IWebAccessChat.GroupChatCreatedCallback() {
            @Override
            public void onGroupChatCreated(String peer) {
                try {
                    JSONObject responseObj = new JSONObject();

                    responseObj.put("tid", transactionId);
                    responseObj.put("status", 200);
                    responseObj.put("peer", peer);

                    String command = WebCommandUtils.buildPrefix("d", "res", "createGroupChat") + responseObj.toString();

                    webAccess.sendData(transactionId, command, channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create group chat; code: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Leave group chat
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void leaveGroupChat(final String transactionId, final JSONObject data, final ChannelClient channelClient) throws JSONException {
        String peer = data.getString("peer");
        // leaveGroupChat takes no callback, and the 200 reply is built as soon as the call
        // returns. The status therefore says the request was passed on, not what the chat API
        // later did with it.
        chat.leaveGroupChat(peer);
        JSONObject responseObj = new JSONObject();

        responseObj.put("tid", transactionId);
        responseObj.put("status", 200);

        String command = WebCommandUtils.buildPrefix("d", "res", "leaveGroupChat") + responseObj.toString();

        webAccess.sendData(transactionId, command, channelClient);
    }

    /**
     * Add participants to a group chat
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void addParticipants(final String transactionId, final JSONObject data, final ChannelClient channelClient) throws JSONException {
        // The numbers array is parsed before peer. A missing peer still throws after the list is
        // built, and no chat call or reply happens.
        JSONArray numbers = data.getJSONArray("numbers");
        List<String> participants = new ArrayList<>();
        for (int i = 0; i < numbers.length(); i++) {
            participants.add(numbers.getString(i));
        }
        String peer = data.getString("peer");

        chat.inviteParticipants(peer, participants, new IWebAccessChat.SimpleChatCallback() {
            @Override
            public void onResult(boolean success, int code, String cause) {
                try {
                    JSONObject responseObj = new JSONObject();

                    responseObj.put("tid", transactionId);
                    // The chat API's code is passed through as status, and info is added only on
                    // failure. Example: success false, code 500, cause "x" gives
                    // {"tid":...,"status":500,"info":"x"}; success true with code 200 gives just
                    // tid and status.
                    responseObj.put("status", code);
                    if (!success) {
                        responseObj.put("info", cause);
                    }

                    String command = WebCommandUtils.buildPrefix("d", "res", "addParticipants") + responseObj.toString();

                    webAccess.sendData(transactionId, command, channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to add participants to group chat; code: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onCurrentActiveChat(String peer) {
        try {
            // The command text is built by hand rather than through buildPrefix. A ":" and JSON
            // are appended only for a non-null peer, so a null peer sends the bare name with no
            // payload.
            String txt = "devtactiveChat";
            if (peer != null) {
                JSONObject object = new JSONObject();
                object.put("peer", peer);
                txt += ":" + object.toString();
            }
            webAccess.sendData(webAccess.createTransactionId(), txt);
        } catch (JSONException e) {
            webAccess.debug("Web.ChatController", "Unable to send current active chat; code: " + e.getMessage());
        }
    }

    @Override
    public void onGroupChatMuted(String peer, long duration) {
        try {
            // Same hand-built format as the active-chat event. Duration is sent only together with
            // a non-null peer; a null peer sends just the event name.
            String txt = "devtgroupMuted";
            if (peer != null) {
                JSONObject object = new JSONObject();
                object.put("peer", peer);
                object.put("duration", duration);
                txt += ":" + object.toString();
            }
            webAccess.sendData(webAccess.createTransactionId(), txt);
        } catch (JSONException e) {
            webAccess.debug("Web.ChatController", "Unable to send current active chat; code: " + e.getMessage());
        }
    }

    @Override
    public void onGroupChatUnmuted(String peer) {
        try {
            // Same format again, with only "peer" in the payload; a null peer sends the bare event
            // name.
            String txt = "devtgroupUnmuted";
            if (peer != null) {
                JSONObject object = new JSONObject();
                object.put("peer", peer);
                txt += ":" + object.toString();
            }
            webAccess.sendData(webAccess.createTransactionId(), txt);
        } catch (JSONException e) {
            webAccess.debug("Web.ChatController", "Unable to send current active chat; code: " + e.getMessage());
        }
    }

    /**
     * Forces the client to get this chat active
     *
     * @param data info about the chat to be set as active (peer)
     */
    public void setActiveChat(JSONObject data) {
        // Missing data or a missing "peer" key yields "", never null. WebAccess's record of the
        // active chat is updated before the chat API is told, and both receive the same value.
        String peer = "";
        if (data != null) {
            peer = data.optString("peer", "");
        }
        webAccess.setCurrentActiveChatWeb(peer);
        chat.onActiveChat(peer);
    }

    /**
     * Starts and stops showing is typing events from client
     *
     * @param data info about the chat (peer) and the typing state
     */
    public void sendIsTyping(JSONObject data) throws JSONException {
        // Null data is ignored with no error. "peer" is required, while "typing" defaults to false
        // when absent, so a request without it stops the typing indication.
        if (data != null) {
            String peer = data.getString("peer");
            boolean isTyping = false;
            if (data.has("typing")) {
                isTyping = data.getBoolean("typing");
            }
            chat.sendIsTyping(peer, isTyping);
        }
    }

    /**
     * Sends message to a destination
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void sendMessage(final String transactionId, final JSONObject data, final ChannelClient channelClient) throws JSONException {
        // The order of checks decides the kind: "text" wins over "fileUrl", and "fileUrl" over
        // "latitude". A request with none of these keys is ignored and gets no reply.
        if (data.has("text")) {
            sendTextMessage(transactionId, data, channelClient);
        } else if (data.has("fileUrl")) {
            sendFileTransfer(transactionId, data, channelClient);
        } else if (data.has("latitude")) {
            sendLocation(transactionId, data, channelClient);
        }
    }

    /**
     * Sends text message
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void sendTextMessage(final String transactionId, final JSONObject data, final ChannelClient channelClient) throws JSONException {
        // peer, text and tech are required. mimeType is optional, and optString with no fallback
        // gives "" when it is absent.
        String peer = data.getString("peer");
        String text = data.getString("text");
        String tech = data.getString("tech");
        String mimeType = data.optString("mimeType");
        // Text, file and location sends all reply under the sendMessage name, so the client must
        // tell replies apart by tid.
        final String command = WebCommandUtils.buildPrefix("d", "res", "sendMessage");
        // The response object is created here with the tid and captured by both callbacks. Each
        // callback adds its own fields to this same object before sending it.
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        WebEntry entry = new WebEntry.Builder()
                .setUri(new WebUri.Builder().setPeer(peer).build())
                .setTech(tech)
                .setTextPreview(text)
                .setMimeType(mimeType)
                .build();

        chat.sendTextMessage(entry, new IWebAccessChat.SendMessageCallback() {
            @Override
            public void onMessageSent(WebEntry entry) {
                try {
                    // id and type come from the entry handed to the callback, which is the sent
                    // result, not the entry built above without an id.
                    response.put("id", entry.getId());
                    // type is included only when non-empty, so a sent entry without a type gives a
                    // reply with just tid, id and status.
                    if (!TextUtils.isEmpty(entry.getType())) {
                        response.put("type", entry.getType());
                    }
                    response.put("status", 200);

                    webAccess.sendData(transactionId, command + response.toString(), channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object; message: " + e.getMessage());
                }
            }

            @Override
            public void onFailed(int code, String cause) {
                try {
                    // On failure, status carries the chat API's code and info its cause, e.g. code
                    // 7 with cause "x" gives {"tid":"t1","status":7,"info":"x"}.
                    response.put("status", code);
                    response.put("info", cause);

                    webAccess.sendData(transactionId, command + response.toString(), channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object code: " + code + ";cause: " + cause + "; message: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Send file transfer message
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void sendFileTransfer(final String transactionId, final JSONObject data, final ChannelClient channelClient) throws JSONException {
        // peer, tech, mimeType, fileName and until are required. fileSize defaults to 0, and
        // fileUrl, thumbUrl and thumbMimeType default to "". sendMessage routes here only when
        // fileUrl exists, but direct callers may omit it.
        String peer = data.getString("peer");
        String tech = data.getString("tech");
        String mimeType = data.getString("mimeType");
        String fileName = data.getString("fileName");
        final String command = WebCommandUtils.buildPrefix("d", "res", "sendMessage");
        // The "until" value is kept as a string and passed to the builder as validity without
        // parsing.
        String validity = data.getString("until");
        long fileSize = data.optLong("fileSize", 0);
        String fileURL = data.optString("fileUrl", "");
        String thumbURL = data.optString("thumbUrl", "");
        String thumbMime = data.optString("thumbMimeType", "");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        WebEntry entry = new WebEntry.Builder()
                .setUri(new WebUri.Builder().setPeer(peer).build())
                .setTech(tech)
                .setFileUrl(fileURL)
                .setFileName(fileName)
                .setMimeType(mimeType)
                .setThumbUrl(thumbURL)
                .setThumbMimeType(thumbMime)
                .setValidity(validity)
                .setFileSize(fileSize)
                .build();

        chat.sendFileTransfer(entry, new IWebAccessChat.SendMessageCallback() {
            @Override
            public void onMessageSent(WebEntry entry) {
                try {
                    // Same success handling as sendTextMessage: id from the returned entry, type
                    // only when present, then status 200 on the shared response.
                    response.put("id", entry.getId());
                    if (!TextUtils.isEmpty(entry.getType())) {
                        response.put("type", entry.getType());
                    }
                    response.put("status", 200);

                    webAccess.sendData(transactionId, command + response.toString(), channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object; message: " + e.getMessage());
                }
            }

            @Override
            public void onFailed(int code, String cause) {
                try {
                    // Same failure shape as the text send: the chat API's code as status and its
                    // cause as info.
                    response.put("status", code);
                    response.put("info", cause);

                    webAccess.sendData(transactionId, command + response.toString(), channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object code: " + code + ";cause: " + cause + "; message: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Get the content of a file transfer message
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void getFileTransferContent(final String transactionId, final JSONObject data, final ChannelClient channelClient) throws JSONException {
        // "id" must be an int and "content" is required; "type" is optional and defaults to "".
        // fileId is final so the error log inside the callback can report it.
        final int fileId = data.getInt("id");
        String type = data.optString("type", "");
        String content = data.getString("content");

        chat.getFileTransferContent(fileId, type, content, new IWebAccessChat.GetFileTransferContentCallback() {
            @Override
            public void onFile(File file, String mimeType) {
                try {
                    // The command name is built inside the callback, so it exists only once a
                    // result arrives.
                    final String cmd = WebCommandUtils.buildPrefix("d", "res", "getFileTransferContent");
                    JSONObject response = new JSONObject();
                    response.put("tid", transactionId);
                    // A null or non-existent file gives status 404 with only tid. Otherwise the
                    // header JSON and the file are handed together to sendFileData, which receives
                    // the response object rather than finished text.
                    if (file != null && file.exists()) {
                        response.put("status", 200);
                        if (!TextUtils.isEmpty(mimeType)) {
                            response.put("mimeType", mimeType);
                        }
                        response.put("contentLength", file.length());
                        // Number of 63 KB chunks needed to send the file
                        response.put("total", (int) Math.ceil(file.length() / 64512.0));

                        webAccess.sendFileData(transactionId, cmd, response, file, channelClient);
                    } else {
                        response.put("status", 404);

                        webAccess.sendData(transactionId, cmd + response.toString(), channelClient);
                    }
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object fileId: " + fileId + "; message: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends GPS Location to the destination
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void sendLocation(final String transactionId, final JSONObject data, final ChannelClient channelClient) throws JSONException {
        // latitude and longitude must both be present as numbers. sendMessage routes here when
        // "latitude" exists, but a missing "longitude" still throws here. address defaults to "".
        String peer = data.getString("peer");
        String tech = data.getString("tech");
        double latitude = data.getDouble("latitude");
        double longitude = data.getDouble("longitude");
        String address = data.optString("address", "");
        final String command = WebCommandUtils.buildPrefix("d", "res", "sendMessage");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        // A location entry carries no text or file fields, only coordinates, address, peer and
        // tech.
        WebEntry entry = new WebEntry.Builder()
                .setUri(new WebUri.Builder().setPeer(peer).build())
                .setTech(tech)
                .setLatitude(latitude)
                .setLongitude(longitude)
                .setAddress(address)
                .build();

        chat.sendLocation(entry, new IWebAccessChat.SendMessageCallback() {
            @Override
            public void onMessageSent(WebEntry entry) {
                try {
                    // Same success handling as the other sends: id from the returned entry,
                    // optional type, status 200.
                    response.put("id", entry.getId());
                    if (!TextUtils.isEmpty(entry.getType())) {
                        response.put("type", entry.getType());
                    }
                    response.put("status", 200);

                    webAccess.sendData(transactionId, command + response.toString(), channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object; message: " + e.getMessage());
                }
            }

            @Override
            public void onFailed(int code, String cause) {
                try {
                    // Same failure shape as the other sends: the code as status and the cause as
                    // info.
                    response.put("status", code);
                    response.put("info", cause);

                    webAccess.sendData(transactionId, command + response.toString(), channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object code: " + code + ";cause: " + cause + "; message: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Accept incoming file transfer
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void acceptFileTransfer(final String transactionId, JSONObject data, final ChannelClient channelClient) throws JSONException {
        // accept, resume and cancel share one shape. Each reads an int "id", calls the chat API
        // with a SimpleChatCallback, and replies under its own command name with the code as
        // status and cause as info on failure.
        final int fileId = data.getInt("id");
        chat.acceptFileTransfer(fileId, new IWebAccessChat.SimpleChatCallback() {
            @Override
            public void onResult(boolean success, int code, String cause) {
                try {
                    final String cmd = WebCommandUtils.buildPrefix("d", "res", "acceptFileTransfer");
                    JSONObject response = new JSONObject();
                    response.put("tid", transactionId);
                    // status is the chat API's code even on success, so a success reply is not
                    // forced to 200 here.
                    response.put("status", code);
                    if (!success) {
                        response.put("info", cause);
                    }

                    webAccess.sendData(transactionId, cmd + response.toString(), channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object fileId: " + fileId + "; message: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Resume file transfer message
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void resumeFileTransfer(final String transactionId, JSONObject data, final ChannelClient channelClient) throws JSONException {
        final int fileId = data.getInt("id");
        // Same flow as acceptFileTransfer; only the chat API method and the reply command name
        // differ.
        chat.resumeFileTransfer(fileId, new IWebAccessChat.SimpleChatCallback() {
            @Override
            public void onResult(boolean success, int code, String cause) {
                try {
                    final String cmd = WebCommandUtils.buildPrefix("d", "res", "resumeFileTransfer");
                    JSONObject response = new JSONObject();
                    response.put("tid", transactionId);
                    // As with accept, the reported status is the callback's code, with info
                    // present only when success is false.
                    response.put("status", code);
                    if (!success) {
                        response.put("info", cause);
                    }

                    webAccess.sendData(transactionId, cmd + response.toString(), channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object fileId: " + fileId + "; message: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Cancel file transfer
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void cancelFileTransfer(final String transactionId, JSONObject data, final ChannelClient channelClient) throws JSONException {
        final int fileId = data.getInt("id");
        // Same flow as accept and resume, calling the chat API's cancel method.
        chat.cancelFileTransfer(fileId, new IWebAccessChat.SimpleChatCallback() {
            @Override
            public void onResult(boolean success, int code, String cause) {
                try {
                    final String cmd = WebCommandUtils.buildPrefix("d", "res", "cancelFileTransfer");
                    JSONObject response = new JSONObject();
                    response.put("tid", transactionId);
                    // The cancel reply carries the callback's code, plus info only on failure.
                    response.put("status", code);
                    if (!success) {
                        response.put("info", cause);
                    }

                    webAccess.sendData(transactionId, cmd + response.toString(), channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object fileId: " + fileId + "; message: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Forward a message or file transfer
     *
     * @param transactionId Request identifier.
     * @param data          Request information.
     * @param channelClient Client to send the results to
     * @throws JSONException
     */
    public void forward(final String transactionId, final JSONObject data, final ChannelClient channelClient) throws JSONException {
        // The destination peer and tech are required. Each entry needs an int "id" and a string
        // "type", while its "tech" defaults to "". One malformed entry throws before chat.forward
        // is called, so nothing is forwarded from a partly valid list.
        final String peer = data.getString("peer");
        final String tech = data.getString("tech");
        ArrayList<WebEntry> entries = new ArrayList<>();
        final JSONArray jsonEntries = data.getJSONArray("entries");
        for (int i = 0; i < jsonEntries.length(); i++) {
            JSONObject jsonEntry = jsonEntries.getJSONObject(i);
            // Entries hold only id, type and tech, which refer to existing messages; no message
            // content is sent from here.
            WebEntry entry = new WebEntry.Builder()
                    .setId(jsonEntry.getInt("id"))
                    .setType(jsonEntry.getString("type"))
                    .setTech(jsonEntry.optString("tech", ""))
                    .build();
            entries.add(entry);
        }

        chat.forward(peer, tech, entries, new IWebAccessChat.SimpleChatCallback() {
            @Override
            public void onResult(boolean success, int code, String cause) {
                try {
                    final String cmd = WebCommandUtils.buildPrefix("d", "res", "forward");
                    JSONObject response = new JSONObject();
                    response.put("tid", transactionId);
                    // As with the file transfer results, status is the callback's code unchanged,
                    // and info is added only on failure.
                    response.put("status", code);
                    if (!success) {
                        response.put("info", cause);
                    }

                    webAccess.sendData(transactionId, cmd + response.toString(), channelClient);
                } catch (JSONException e) {
                    webAccess.debug("Web.ChatController", "Unable to create response object transactionId: " + transactionId + "; message: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Notifies the chat API whether the client is focused or not.
     *
     * @param data Flag that indicates if is focused or not.
     */
    public void setFocused(boolean data) {
        // Passes the focus flag straight to the chat API; no reply is sent to the client.
        chat.onFocusChanged(data);
    }

    /**
     * Gets the list of muted groups, each with the peer of the group and its mute duration.
     *
     * @param transactionId Id of the pending transaction
     * @param data          Data payload for the command
     * @param channelClient Client to send the list of muted groups to
     */
    public void getMutedGroups(final String transactionId, JSONObject data, final ChannelClient channelClient) {
        try {
            // Muted groups are read synchronously, with no callback, so the reply is built and
            // sent before this method returns.
            List<Pair<String, Long>> groups = chat.getMutedGroups();

            JSONArray mutedGroups = new JSONArray();
            // Each pair becomes {"peer":...,"duration":...} in list order. An empty list still
            // sends status 200 with "groups":[].
            for (Pair<String, Long> group : groups) {
                JSONObject json = new JSONObject();
                json.put("peer", group.first);
                json.put("duration", group.second);
                mutedGroups.put(json);
            }

            final String cmd = WebCommandUtils.buildPrefix("d", "res", "getMutedGroups");
            JSONObject response = new JSONObject();
            response.put("tid", transactionId);
            response.put("status", 200);
            response.put("groups", mutedGroups);

            webAccess.sendData(transactionId, cmd + response.toString(), channelClient);
        } catch (JSONException e) {
            webAccess.debug("Web.ChatController", "Unable to create response object transactionId: " + transactionId + "; message: " + e.getMessage());
        }
    }

    /**
     * Mutes a given group
     *
     * @param transactionId UID of the transaction
     * @param data          Data payload for the command
     * @param channelClient Client to send the result to
     */
    public void muteGroup(final String transactionId, JSONObject data, final ChannelClient channelClient) {
        // Unlike most handlers here, JSON errors are caught inside. A missing "peer" or "duration"
        // is only logged, and the client gets no reply.
        try {
            String peer = data.getString("peer");
            Long duration = data.getLong("duration");

            // The mute is requested before the reply is built. The 200 status reflects that
            // chat.muteGroup returned without throwing, since no result is awaited.
            chat.muteGroup(peer, duration);

            final String cmd = WebCommandUtils.buildPrefix("d", "res", "muteGroup");
            JSONObject response = new JSONObject();
            response.put("tid", transactionId);
            response.put("status", 200);

            webAccess.sendData(transactionId, cmd + response.toString(), channelClient);
        } catch (JSONException e) {
            webAccess.debug("Web.ChatController", "Unable to create response object transactionId: " + transactionId + "; message: " + e.getMessage());
        }
    }

    /**
     * Unmutes a given group
     *
     * @param transactionId UID of the transaction
     * @param data          Data payload for the command
     * @param channelClient Client to send the result to
     */
    public void unmuteGroup(final String transactionId, JSONObject data, final ChannelClient channelClient) {
        try {
            // Same pattern as muteGroup: a missing "peer" is only logged, and a 200 reply follows
            // only after chat.unmuteGroup returns.
            String peer = data.getString("peer");

            chat.unmuteGroup(peer);

            final String cmd = WebCommandUtils.buildPrefix("d", "res", "unmuteGroup");
            JSONObject response = new JSONObject();
            response.put("tid", transactionId);
            response.put("status", 200);

            webAccess.sendData(transactionId, cmd + response.toString(), channelClient);
        } catch (JSONException e) {
            webAccess.debug("Web.ChatController", "Unable to create response object transactionId: " + transactionId + "; message: " + e.getMessage());
        }
    }
}
