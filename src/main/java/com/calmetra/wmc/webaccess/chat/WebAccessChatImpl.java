/*
 * Connects a web client to the messaging library. Web requests become library calls to send text,
 * files and locations, manage group chats, report typing and control file transfers, and library
 * events are converted into web objects for a listener. Events reach that listener only between
 * subscribe and unsubscribe. Results go back through caller callbacks, with HTTP-style status
 * codes on failure. Forwarded entries wait in a queue and are sent one at a time: forward fills
 * it, sendNextPending loads each entry from history and dispatches it, and the completion handler
 * of that send clears the in-progress flag and pulls the next entry.
 */
package com.calmetra.wmc.webaccess.chat;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ChatAPI;
import com.dortatra.wcl.api.ConversationAPI;
import com.dortatra.wcl.api.FileTransferAPI;
import com.dortatra.wcl.api.GeolocationAPI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposerFT;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCallFT;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesListListener;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesUpdateListener;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.database.adapters.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.database.entities.PeerMute;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.webaccess.WebAccessUtils;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessChat;
import com.calmetra.wmc.webaccess.listeners.WebAccessChatEventsListener;
import com.calmetra.wmc.webaccess.messages.TechMessage;
import com.calmetra.wmc.webaccess.objects.WebCapabilities;
import com.calmetra.wmc.webaccess.objects.WebConversation;
import com.calmetra.wmc.webaccess.objects.WebEntry;
import com.calmetra.wmc.webaccess.objects.WebState;
import com.calmetra.wmc.webaccess.objects.WebUri;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered as the callback for user typing, participant typing, participant list changes, group
 * chat updates and capability updates. Each handler converts library objects into web objects
 * before passing them to the listener.
 */
public class WebAccessChatImpl implements ConversationAPI.EventUserIsTypingCallback, GroupChatAPI.EventGroupChatParticipantsUpdatedCallback, GroupChatAPI.EventGroupChatUpdatedCallback, GroupChatAPI.EventParticipantIsTypingCallback, CapabilitiesListListener, IWebAccessChat {

    /**
     * Set by subscribe and cleared by unsubscribe. Every event handler checks it for null, so
     * events that arrive outside a subscription are dropped.
     */
    private WebAccessChatEventsListener eventsListener;

    /**
     * Handle returned by the conversation typing subscription. unsubscribe passes it back, because
     * that API removes subscriptions by handle and not by callback.
     */
    private EventSubscription typingSubscription;

    /**
     * Forwarded entries waiting to be sent, in the order forward added them. It is a concurrent
     * queue because request calls fill it while library callbacks drain it.
     */
    private Queue<TechMessage> pendingMessages = new ConcurrentLinkedQueue<>();

    /**
     * True while one forwarded entry is being sent, and sendNextPending returns at once while it
     * is set, so only one forward is in flight. Every path that finishes or skips an entry resets
     * it and calls sendNextPending; a path that did neither would leave the rest of the queue
     * unsent.
     */
    private boolean sendInProgress=false;

    @Override
    public void subscribe(WebAccessChatEventsListener eventsListener) {
        // The listener is stored before the subscriptions below are made, so handlers fired by
        // them already find it set.
        this.eventsListener = eventsListener;
        CapabilitiesManager.getInstance().subscribeCapabilitiesUpdatedEvent(this);
        // Only the conversation typing subscription keeps a handle. The group chat subscriptions
        // are undone later by passing this object itself.
        typingSubscription = COMLibApp.comLibInstance().apis().conversation().subscribeEventUserIsTyping(this);
        COMLibApp.comLibInstance().apis().groupChat().subscribeEventParticipantIsTyping(this);
        COMLibApp.comLibInstance().apis().groupChat().subscribeEventGroupChatParticipantsUpdated(this);
        COMLibApp.comLibInstance().apis().groupChat().subscribeEventGroupChatUpdated(this);
    }

    @Override
    public void unsubscribe() {
        CapabilitiesManager.getInstance().unsubscribeCapabilitiesUpdatedEvent(this);
        COMLibApp.comLibInstance().apis().conversation().unsubscribe(typingSubscription);
        COMLibApp.comLibInstance().apis().groupChat().unsubscribeEventParticipantIsTyping(this);
        COMLibApp.comLibInstance().apis().groupChat().unsubscribeEventGroupChatParticipantsUpdated(this);
        COMLibApp.comLibInstance().apis().groupChat().unsubscribeEventGroupChatUpdated(this);
        // Cleared only after all subscriptions are removed, so an event still in flight sees null
        // and is ignored.
        eventsListener = null;
    }

    /*********************
     *  REQUESTS                                                 *
     *********************/

    @Override
    public void getCapabilities(String peer, final CapabilitiesCallback callback) {
        // fetchCapabilities answers through the listener. A false return means no fetch was
        // started, and the callback then gets null so the caller still receives an answer.
        boolean result = CapabilitiesManager.getInstance().fetchCapabilities(peer, new CapabilitiesUpdateListener() {
            @Override
            public void onCapabilitiesUpdate(Capabilities capabilities) {
                // A null capabilities object becomes a null web object in toWebCapabilities.
                callback.onCapabilities(toWebCapabilities(capabilities));
            }
        }, false, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_USER_REFRESH);
        if (!result) {
            callback.onCapabilities(null);
        }

    }

    @Override
    public WebCapabilities getCachedCapabilities(String peer) {
        // Looks up stored capabilities using the username part of the URI built from the peer. A
        // null result becomes null via toWebCapabilities.
        return toWebCapabilities(CapabilitiesManager.getInstance().retrieveCapabilities(COMLibApp.comLibInstance().uri().builder(peer).build().getUsername(), false, null));
    }

    @Override
    public void onFocusChanged(boolean inFocus) {
        // Gaining focus always reports the user as active. Losing focus reports inactive only when
        // the whole application has gone to the background, so moving between the app's own
        // screens keeps the state active.
        if(inFocus){
            COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");
        } else {
            if(AppUtils.isApplicationSentToBackground(WmcApplication.getContext())) {
                COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "inactive");
            }
        }
    }

    @Override
    public void onActiveChat(String activeChatId) {

    }

    /**
     * Validates the peer, then routes by URI: group chat URIs go to the group chat API and all
     * other URIs to the conversation API, with SMS handling when tech is xms. For example, tech
     * "xms" to a number not matched by isNamekContact, with this app as default SMS app, is sent
     * to an SMS URI that carries the selected SIM slot.
     */
    @Override
    public void sendTextMessage(final WebEntry entry, final SendMessageCallback callback) {
        // The builder is created before validation but is built only inside the valid branch.
        URI.Builder builder = COMLibApp.comLibInstance().uri().builder(entry.getUri().getPeer());
        if (AppUtils.isValidUri(entry.getUri().getPeer())) {

            // The text comes from the entry's preview field. For xms it may be replaced by the
            // charset-checked version below.
            String msg = entry.getTextPreview();
            URI uri=builder.build();

            /** CONVERSATION */
            if (!GroupChatUtils.isGroupChatURI(uri)) {
                // Tech is compared case-insensitively, so "XMS" and "xms" both take the SMS path.
                // Any other value is sent as chat.
                if (entry.getTech().equalsIgnoreCase("xms")) {
                    // Sending SMS requires being the default SMS app. Otherwise the request fails
                    // with 403 before anything is sent.
                    if (KitKatHelper.isDefaultSmsApp(WmcApplication.getContext())) {
                        try {
                            // verifySMSCharset may return altered text or throw. A throw turns
                            // into a 400 failure and nothing is sent.
                            msg = ChatUtils.verifySMSCharset(msg);
                        } catch (RuntimeException e) {
                            Logger.debug("WebAccessChatImpl", "Unable to verifySMSCharset peer: " + entry.getUri().getPeer()
                                    + "; text: " + msg + "; code: " + e.getMessage());
                            callback.onFailed(400, "Invalid message");
                            return;
                        }

                        // Only peers not matched by isNamekContact are converted to SMS URIs. For
                        // matched peers the original URI is kept, and the message still goes
                        // through the conversation API.
                        if(!NamekUtils.isNamekContact(uri)) {
                            URI smsUri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_SMS);
                            // The slot parameter ties the SMS to the SIM currently selected in
                            // SimUtils.
                            uri = URI.Builder.setSlotParameter(smsUri, SimUtils.getSelectedSim().getSlotId());
                        }
                    } else {
                        callback.onFailed(403, "Message+ is not the default SMS application");
                        return;
                    }
                }

                // The callback reports only the new message id. Delivery is not awaited here,
                // unlike the forwarding path.
                COMLibApp.comLibInstance().apis().conversation().sendMessage(new ConversationAPI.MessageCallback() {
                    @Override
                    public void onMessage(ChatMessage chatMessage) {
                        callback.onMessageSent(new WebEntry.Builder()
                                .setId(chatMessage.getId())
                                .build());
                    }
                }, uri,
                        msg,
                        AppUtils.getTextPlainMediaType());

                // Sending marks the user active, the same event that onFocusChanged fires on
                // gaining focus.
                COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");

                // The off-screen report labels the channel sms or im from the same
                // case-insensitive tech test.
                UxReportEvents.sendOffScreenSendEvent("web-interface", entry.getTech().equalsIgnoreCase("xms") ? "sms" : "im", "text");
            }
            /** GROUP CHAT */
            else {
                // Group text is passed as bytes from String.getBytes, which uses the platform
                // default charset. No SMS charset check or default-app check applies to group
                // chats, whatever the tech.
                COMLibApp.comLibInstance().apis().groupChat().sendMessage(new GroupChatAPI.SendMessageCallback() {
                            @Override
                            public void onMessageSent(GroupChatMessage groupChatMessage) {
                                callback.onMessageSent(new WebEntry.Builder().setId(groupChatMessage.getId()).build());
                            }
                        }, uri,
                        msg.getBytes(),
                        AppUtils.getTextPlainMediaType());

                COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");

                // Group sends are always reported as im, whatever the entry's tech.
                UxReportEvents.sendOffScreenSendEvent("web-interface", "im", "text");
            }

        } else {
            // AppUtils.isValidUri rejected the peer, so nothing is sent.
            callback.onFailed(400, "Invalid number");
        }
    }

    /**
     * Accepts a peer that is a valid phone number or starts with "<sip"; anything else fails with
     * 400. Unlike sendTextMessage, a non-xms URI for a peer not matched by isNamekContact is
     * converted to a tel URI.
     */
    @Override
    public void sendFileTransfer(final WebEntry entry, final SendMessageCallback callback) {
        // Peers starting with "<sip" pass without phone number validation.
        if (PhoneNumberUtils.isValidNumber(entry.getUri().getPeer()) || entry.getUri().getPeer().startsWith("<sip")) {
            URI uri = COMLibApp.comLibInstance().uri().builder(entry.getUri().getPeer()).build();
            if(entry.getTech().equalsIgnoreCase("xms")){
                if(KitKatHelper.isDefaultSmsApp(WmcApplication.getContext())) {
                    // If it is not a namek user, convert URI to SMS
                    if (!NamekUtils.isNamekContact(uri)) {
                        URI smsUri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_SMS);
                        uri = URI.Builder.setSlotParameter(smsUri, SimUtils.getSelectedSim().getSlotId());
                    }
                } else {
                    callback.onFailed(403, "Message+ is not the default SMS application");
                    return;
                }
            } else {
                // If it is not a namek user, convert URI to tel
                if (!NamekUtils.isNamekContact(uri)) {
                    uri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_TEL);
                }
            }

            // The entry's file URL is also used as its file store path. The path gets the entry's
            // file name as temp name and is registered with the file manager before any download
            // happens.
            final FileStorePath filePath = new FileStorePath(entry.getFileUrl());
            filePath.setTempFilename(entry.getFileName());
            COMLibApp.comLibInstance().apis().fileManager().registerFile(filePath);
            // Declared final so the download thread can read it. It is null when the entry has no
            // thumbnail, and the transfer is then sent without one.
            final FileStorePath thumbPath;
            if(entry.getThumbUrl()!=null){
                thumbPath = new FileStorePath(entry.getThumbUrl());
                // The "thumb_" prefix keeps the thumbnail's temp name distinct from the file's own
                // name.
                thumbPath.setTempFilename("thumb_" + entry.getFileName());
            } else {
                thumbPath = null;
            }

            // The media type comes from the entry's MIME string. Its major type also feeds the
            // report at the end.
            final MediaType mediaType = new MediaType(entry.getMimeType());
            // Final copy of the possibly converted URI, so the worker thread can capture it.
            final URI targetUri = uri;

            // Files missing from the file store are fetched from their URLs on a separate thread,
            // and the transfer starts there once they are in place. A failed download is reported
            // through the callback and no transfer is started.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Downloads only when the path is not already in the file store, so a
                        // repeated request reuses the stored copy.
                        if(!FileStore.exists(filePath)){
                            AppUtils.storeFileFromURL(entry.getFileUrl(), FileStore.fullpath(filePath));
                        }
                        if(thumbPath!=null && !FileStore.exists(thumbPath)){
                            AppUtils.storeFileFromURL(entry.getThumbUrl(), FileStore.fullpath(thumbPath));
                        }
                    } catch (DownloadException e) {
                        Logger.debug("WebAccessChatImpl", "Failed to retrieve file; message: " + e.getMessage());
                        // The failure is reported from the worker thread, so this callback runs
                        // off the caller's thread.
                        callback.onFailed(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to retrieve file");
                        return;
                    }

                    // Runs on the worker thread after any downloads finish. Tech maps "xms" in any
                    // case to TECH_XMS and every other value to TECH_IM.
                    FileTransferManager.getInstance().sendFileTransfer(new ConversationAPI.FileCallback() {
                                @Override
                                public void onFile(FileTransferInfo fileTransfer) {
                                    callback.onMessageSent(new WebEntry.Builder()
                                            .setId(fileTransfer.getId())
                                            .build());
                                }
                            },
                            targetUri,
                            filePath,
                            mediaType,
                            thumbPath,
                            null,
                            entry.getTech().equalsIgnoreCase("xms") ? ChatMessage.Tech.TECH_XMS : ChatMessage.Tech.TECH_IM,
                            true);
                }
            }).start();

            // Reported right after the thread starts, before the download or transfer outcome is
            // known, so the report is made even if the download later fails.
            UxReportEvents.sendOffScreenSendEvent("web-interface", entry.getTech().equalsIgnoreCase("xms") ? "sms" : "ft", mediaType.getMajortype());
        } else {
            callback.onFailed(400, "Invalid number");
        }
    }

    /**
     * Checks the default SMS app rule before building the URI. For a peer not matched by
     * isNamekContact, the URI is then converted to SMS with a SIM slot for xms, or to tel
     * otherwise.
     */
    @Override
    public void sendLocation(final WebEntry entry, final SendMessageCallback callback) {

        if (PhoneNumberUtils.isValidNumber(entry.getUri().getPeer()) || entry.getUri().getPeer().startsWith("<sip")) {
            if(entry.getTech().equalsIgnoreCase("xms")){
                if(!KitKatHelper.isDefaultSmsApp(WmcApplication.getContext())){
                    callback.onFailed(403, "Message+ is not the default SMS application");
                    return;
                }
            }
            URI uri = COMLibApp.comLibInstance().uri().builder(entry.getUri().getPeer()).build();
            // If it is not a namek user, convert URI to SMS or tel
            if (!NamekUtils.isNamekContact(uri)) {
                if(entry.getTech().equalsIgnoreCase("xms")){
                    URI smsUri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_SMS);
                    uri = URI.Builder.setSlotParameter(smsUri, SimUtils.getSelectedSim().getSlotId());
                } else {
                    uri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_TEL);
                }
            }
            // A new Location is filled from the entry's coordinates. The address is set only when
            // it is non-empty.
            Location location = new Location();
            location.setLatitude(entry.getLatitude());
            location.setLongitude(entry.getLongitude());
            if(!TextUtils.isEmpty(entry.getAddress()))
                location.setAddress(entry.getAddress());

            // Only "own" and "place" set a type. Any other or empty value leaves the Location's
            // default type unchanged.
            if(!TextUtils.isEmpty(entry.getLocationType())){
                if(entry.getLocationType().equals("own")){
                    location.setLocationType(Location.LocationType.LOC_OWN_LOCATION);
                }
                else if(entry.getLocationType().equals("place")){
                location.setLocationType(Location.LocationType.LOC_PLACE);
                }
            }

            // Locations go through the conversation API for every tech value; tech only affected
            // the URI scheme above.
            COMLibApp.comLibInstance().apis().conversation().sendLocation(new ConversationAPI.LocationCallback() {
                        @Override
                        public void onLocation(Location location) {
                            callback.onMessageSent(new WebEntry.Builder()
                                    .setId(location.getId()).build());
                        }
                    },
                    uri,
                    location);

            COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");

            // Non-xms locations are labelled ft in the report, the same label file transfers use.
            UxReportEvents.sendOffScreenSendEvent("web-interface", entry.getTech().equalsIgnoreCase("xms") ? "sms" : "ft", "location");
        } else {
            callback.onFailed(400, "Invalid number");
        }
    }

    /**
     * Collects valid phone numbers into a set, so duplicates collapse, and drops any URI equal to
     * AppUtils.getMyPhoneNumber(). Invalid peers are skipped silently, and the chat is started
     * even if the set ends up empty. For example, peers [A, A, own number, "x"] leave a set
     * holding only A.
     */
    @Override
    public void createGroupChat(String subject, List<String> peers, final GroupChatCreatedCallback callback) {
        Set<URI> participants = new HashSet<URI>();

        for (String peer : peers) {
            if (PhoneNumberUtils.isValidNumber(peer)) {
                URI uri = COMLibApp.comLibInstance().uri().builder(peer).build();

                if (!uri.equals(AppUtils.getMyPhoneNumber())) {
                    participants.add(uri);
                }
            }
        }

        // The callback receives the new group's URI as a string, which later requests pass back as
        // groupId. The subject is encoded with the platform default charset.
        COMLibApp.comLibInstance().apis().groupChat().startGroupChat(new GroupChatAPI.GroupChatUpdatedCallback() {
            @Override
            public void onGroupChatUpdated(GroupChatInfo groupChatInfo) {
                callback.onGroupChatCreated(groupChatInfo.getUri().toString());
            }
        }, GroupChatInfo.GroupChatType.GC_TYPE_RCS, participants, subject.getBytes());
    }

    /**
     * No caller callback is taken, so the outcome is only logged.
     */
    @Override
    public void leaveGroupChat(String groupId) {

        COMLibApp.comLibInstance().apis().groupChat().leaveGroupChat(new GroupChatAPI.GroupChatLeaveCallback() {
            @Override
            public void onGroupChatLeft(boolean success) {
                if (success) {
                    Logger.debug("WebAccessChatImpl", "User left this group chat.");
                } else {
                    Logger.debug("WebAccessChatImpl", "Error leaving group chat");
                }
            }
        }, COMLibApp.comLibInstance().uri().builder(groupId).build());
    }

    /**
     * Filters peers the same way as createGroupChat, then passes them as a list. Success maps to
     * 200 and failure to 304, both with an empty message.
     */
    @Override
    public void inviteParticipants(String groupId, List<String> peers, final SimpleChatCallback callback) {
        Set<URI> participants = new HashSet<URI>();

        for (String peer : peers) {
            if (PhoneNumberUtils.isValidNumber(peer)) {
                URI uri = COMLibApp.comLibInstance().uri().builder(peer).build();
                if (!uri.equals(AppUtils.getMyPhoneNumber())) {
                    participants.add(uri);
                }
            }
        }
        COMLibApp.comLibInstance().apis().groupChat().inviteParticipants(new GroupChatAPI.GroupChatParticipantActionCallback() {
            @Override
            public void onGroupChatParticipantAction(boolean success) {
                if (success) {
                    callback.onResult(true, 200, "");
                } else {
                    callback.onResult(false, 304, "");
                }
            }
        }, COMLibApp.comLibInstance().uri().builder(groupId).build(), new ArrayList<>(participants));
    }

    /**
     * Routes by the form of the peer: a valid phone number goes to the one-to-one chat API and a
     * "<sip" peer to the group chat API. Any other peer is ignored, although its URI is still
     * built.
     */
    @Override
    public void sendIsTyping(String peer, boolean isTyping) {

        URI uri = COMLibApp.comLibInstance().uri().builder(peer).build();

        if (PhoneNumberUtils.isValidNumber(peer)) {
            COMLibApp.comLibInstance().apis().chat().sendIsTyping(uri, isTyping);
        } else if (peer.startsWith("<sip")) {
            COMLibApp.comLibInstance().apis().groupChat().sendIsTyping(uri, isTyping);
        }
    }

    /**
     * Maps entryKind to a history entry type, loads that single entry, extracts its
     * FileTransferInfo and returns the file or its thumbnail with a MIME type. For example,
     * entryKind "call_unanswered" with fileKind "thumb" loads type 131072, reads the post-call
     * transfer and returns its thumbnail, generating one if it is missing.
     */
    @Override
    public void getFileTransferContent(final int entryId, String entryKind, final String fileKind, final GetFileTransferContentCallback callback) {
        // History entry types: 2 = file transfer, 65536 = call composer, 131072 = post call
        final int capturedType;
        // Any kind other than the two enrichment kinds, including unknown strings, is treated as a
        // plain file transfer.
        if(entryKind.equals("call_composer")){
            capturedType = 65536;
        }else if(entryKind.equals("call_unanswered")){
            capturedType = 131072;
        }else{
            capturedType = 2;
        }

        COMLibApp.comLibCoreInstance().apis().history().loadEntries(new HistoryAPI.ChatLoadedCallback() {
            @Override
            public void onChatLoaded(List<HistoryEntry> historyEntries) {
                FileTransferInfo fileTransferInfo = null;
                // Only the first loaded entry is read. An empty list leaves the info null, which
                // yields onFile(null, null).
                if (!historyEntries.isEmpty()) {
                    switch(capturedType) {
                        case 2:
                            // The casts rely on the loaded data matching the requested type.
                            fileTransferInfo = (FileTransferInfo)((HistoryEntryData) historyEntries.get(0)).getData();
                            break;
                        case 65536:
                            EnrichedCallingCallComposerFT callComposerFT = (EnrichedCallingCallComposerFT) ((HistoryEntryData) historyEntries.get(0)).getData();
                            fileTransferInfo = callComposerFT.getFileTransfer();
                            break;
                        case 131072:
                            EnrichedCallingPostCallFT postCallFT = (EnrichedCallingPostCallFT) ((HistoryEntryData) historyEntries.get(0)).getData();
                            fileTransferInfo = postCallFT.getFileTransfer();
                            break;
                        default:
                            break;
                    }
                }
                if (fileTransferInfo == null) {
                    callback.onFile(null, null);
                } else {
                    File file = null;
                    String mimeType = null;
                    // fileKind is matched case-insensitively. A value other than file or thumb
                    // leaves both file and MIME null, but onFile is still called because the info
                    // exists.
                    if (fileKind.equalsIgnoreCase("file")) {
                        // A missing file type gives an empty MIME string rather than null. The
                        // File is returned without checking that it exists.
                        String path = FileStore.fullpath(fileTransferInfo.getFilePath());
                        file = new File(path);
                        if (fileTransferInfo.getFileType() != null)
                            mimeType = fileTransferInfo.getFileType().toString();
                        else
                            mimeType = "";
                    } else if (fileKind.equalsIgnoreCase("thumb")) {
                        String path = FileStore.fullpath(fileTransferInfo.getThumbnailPath());
                        file = new File(path);
                        // A stored thumbnail is returned as it is. Otherwise one is generated from
                        // the full file at the file transfer manager's thumbnail size.
                        if (file.exists()) {
                            if (fileTransferInfo.getThumbnailType() != null)
                                mimeType = fileTransferInfo.getThumbnailType().toString();
                            else
                                mimeType = "";
                        } else {
                            FileStorePath fileStorePath = AppUtils.createThumbnail(FileStore.fullpath(fileTransferInfo.getFilePath()),
                                    FileTransferManager.getInstance().getFileTransferThumbnailSize(WmcApplication.getContext()));
                            // If generation returns null, file keeps the missing thumbnail path
                            // and the MIME type stays null.
                            if (fileStorePath != null) {
                                path = FileStore.fullpath(fileStorePath);
                                file = new File(path);
                                // The MIME type of a generated thumbnail is derived from its file
                                // path.
                                mimeType = MediaTypeUtils.getMediaType(file.getPath()).toString();
                            }
                        }
                    }
                    callback.onFile(file, mimeType);
                }
            }
        }, capturedType, Collections.singletonList(entryId));
    }

    /**
     * Acts only when the entry exists and is a file transfer (type 2). With enough space the
     * transfer is accepted (200); without it the transfer is rejected (403); and with no such
     * entry the result is 404. The result reports this decision, not how the transfer ends.
     */
    @Override
    public void acceptFileTransfer(final int id, final SimpleChatCallback callback) {
        COMLibApp.comLibCoreInstance().apis().history().loadEntries(new HistoryAPI.ChatLoadedCallback() {
            @Override
            public void onChatLoaded(List<HistoryEntry> historyEntries) {
                if (!historyEntries.isEmpty() && historyEntries.get(0).getHistoryId().getEntryType() == 2) {
                    FileTransferInfo fileTransferInfo = (FileTransferInfo)((HistoryEntryData) historyEntries.get(0)).getData();
                    if (FileTransferUtils2.hasEnoughSpace(fileTransferInfo)) {
                        // Enough space
                        COMLibApp.comLibInstance().apis().fileTransfer().acceptFileTransfer(id, null);
                        callback.onResult(true, HttpURLConnection.HTTP_OK, "");
                    } else {
                        // Not enough space
                        COMLibApp.comLibInstance().apis().fileTransfer().rejectFileTransfer(id);
                        callback.onResult(false, HttpURLConnection.HTTP_FORBIDDEN, "");
                    }

                } else {
                    callback.onResult(false, HttpURLConnection.HTTP_NOT_FOUND, "");
                }
            }
        }, 2, Collections.singletonList(id));
    }

    @Override
    public void resumeFileTransfer(final int id, final SimpleChatCallback callback) {
        // Checks only that the entry exists and has type 2, then resumes by the same id. A 200
        // result means the resume was requested.
        COMLibApp.comLibCoreInstance().apis().history().loadEntries(new HistoryAPI.ChatLoadedCallback() {
            @Override
            public void onChatLoaded(List<HistoryEntry> historyEntries) {
                if (!historyEntries.isEmpty() && historyEntries.get(0).getHistoryId().getEntryType() == 2) {
                    COMLibApp.comLibInstance().apis().fileTransfer().resumeFileTransfer(id);
                    callback.onResult(true, HttpURLConnection.HTTP_OK, "");
                } else {
                    callback.onResult(false, HttpURLConnection.HTTP_NOT_FOUND, "");
                }
            }
        }, 2, Collections.singletonList(id));
    }

    @Override
    public void cancelFileTransfer(final int id, final SimpleChatCallback callback) {
        COMLibApp.comLibCoreInstance().apis().history().loadEntries(new HistoryAPI.ChatLoadedCallback() {
            @Override
            public void onChatLoaded(List<HistoryEntry> historyEntries) {
                // Terminates using the id read from the loaded FileTransferInfo rather than the id
                // that was passed in.
                if (!historyEntries.isEmpty() && historyEntries.get(0).getHistoryId().getEntryType() == 2) {
                    FileTransferInfo fileTransferInfo = (FileTransferInfo)((HistoryEntryData) historyEntries.get(0)).getData();
                    COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(fileTransferInfo.getId());
                    callback.onResult(true, HttpURLConnection.HTTP_OK, "");
                } else {
                    callback.onResult(false, HttpURLConnection.HTTP_NOT_FOUND, "");
                }
            }
        }, 2, Collections.singletonList(id));
    }

    @Override
    public void forward(String dstPeer, String dstTech, List<WebEntry> entries, SimpleChatCallback callback) {
        // Only "im" in any case maps to TECH_IM. Every other tech string, including unknown ones,
        // becomes TECH_XMS.
        ChatMessage.Tech tech = dstTech.equalsIgnoreCase("im") ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS;

        if (PhoneNumberUtils.isValidNumber(dstPeer) || dstPeer.startsWith("<sip")) {
            for (WebEntry entry : entries) {
                // The web entry type string becomes the numeric history type that is later used to
                // load the entry.
                int entryType = WebAccessUtils.getEntryTypeInt(entry.getType());
                // sendNextPending later builds the destination URI from message.text and loads the
                // entry using message.sequence and message.id.
                pendingMessages.add(new TechMessage(entry.getId(), entryType, tech, dstPeer));
            }

            // Does nothing if a forward is already in flight; the new entries wait behind it.
            sendNextPending();
            // The caller gets 200 as soon as the entries are queued, before any is sent. Later
            // results for individual entries are not reported to this callback.
            callback.onResult(true, HttpURLConnection.HTTP_OK, "");
        } else {
            callback.onResult(false, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid number");
        }
    }

    @Override
    public List<Pair<String, Long>> getMutedGroups() {
        // Remaining time is the mute duration minus the time elapsed since its timestamp. For
        // example, a 60000 ms mute stored 15000 ms ago gives 45000 ms. Mutes at zero or below are
        // left out of the result but are not deleted here.
        List<PeerMute> peerMutes = GroupChatMuteNotificationDatabaseAdapter.getInstance().readAll();
        List<Pair<String, Long>> mutedGroups = new ArrayList<>();
        for (PeerMute peerMute : peerMutes) {
            long muteTimeLeft = peerMute.getMuteDuration() - (System.currentTimeMillis() - peerMute.getTimestamp());
            if (muteTimeLeft > 0) {
                Pair<String, Long> groupMute = new Pair<>(peerMute.getPeer(), muteTimeLeft);
                mutedGroups.add(groupMute);
            }
        }
        return mutedGroups;
    }

    @Override
    public void muteGroup(String peer, long durationsMillis) {
        // Stores the mute, then sends a local broadcast that carries the peer as an extra.
        // unmuteGroup sends the same broadcast after deleting the record.
        GroupChatMuteNotificationDatabaseAdapter.getInstance().update(new PeerMute(peer, durationsMillis));
        LocalBroadcastManager.getInstance(WmcApplication.getContext()).
                sendBroadcast(new Intent("broadcast_group_mute_changed").putExtra("com.ixvoza.messaging.intent.extra.URI", peer));
    }

    @Override
    public void unmuteGroup(String peer) {
        // Deletes the stored mute for the peer, then sends the same local broadcast as muteGroup.
        GroupChatMuteNotificationDatabaseAdapter.getInstance().delete(peer);
        LocalBroadcastManager.getInstance(WmcApplication.getContext()).
                sendBroadcast(new Intent("broadcast_group_mute_changed").putExtra("com.ixvoza.messaging.intent.extra.URI", peer));
    }

    /******************************
     *  FORWARDING QUEUE                                               *
     ******************************/

    private synchronized void sendNextPending() {

        // The method is synchronized, so the check and set of sendInProgress happen under one
        // lock. A second caller returns here while a send is running.
        if(sendInProgress){
            return;
        }

        // poll returns null on an empty queue, and that ends the chain.
        final TechMessage message = pendingMessages.poll();

        if(message == null){
            return;
        }

        // Set before any asynchronous work, so this entry holds the queue until a completion
        // handler or skip path clears the flag.
        sendInProgress=true;

        // message.text is used here as the destination peer, not as message content.
        URI.Builder builder = COMLibApp.comLibInstance().uri().builder(message.text);
        URI uri=builder.build();
        if (message.tech == ChatMessage.Tech.TECH_XMS) {
            // Without the default SMS role, an xms entry is skipped: the flag is cleared and the
            // next entry is tried at once by a recursive call. The lock is reentrant, so the
            // recursion does not block.
            if(KitKatHelper.isDefaultSmsApp(WmcApplication.getContext())) {

                if(!NamekUtils.isNamekContact(uri)) {
                    URI smsUri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_SMS);
                    uri = URI.Builder.setSlotParameter(smsUri, SimUtils.getSelectedSim().getSlotId());
                }
            } else {
                sendInProgress=false;
                sendNextPending();
                return;
            }
        } else {
            // If it is not a namek user, convert URI to tel
            if (!NamekUtils.isNamekContact(uri)) {
                // Peers not matched by isNamekContact are sent to a tel URI, as in
                // sendFileTransfer.
                uri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_TEL);
            }
        }

        final URI targetUri = uri;

        // The content comes from history, loaded using message.sequence as the type and message.id
        // as the id, not from the web request.
        COMLibApp.comLibCoreInstance().apis().history().loadEntries(new HistoryAPI.ChatLoadedCallback() {
            @Override
            public void onChatLoaded(List<HistoryEntry> historyEntries) {
                // A missing entry is skipped the same way as one that cannot be sent.
                if (historyEntries.isEmpty()) {
                    sendInProgress=false;
                    sendNextPending();
                    return;
                }

                int type = historyEntries.get(0).getHistoryId().getEntryType();

                // Entry types: 1 = message, 2 = file transfer, 16384 = location
                switch (type) {
                    case 1:
                        // Text, file and location sends each release the queue themselves once
                        // their send completes.
                        sendQueuedText(targetUri, message.tech, HistoryEntryUtils.getMessage(historyEntries.get(0)));
                        break;
                    case 2:
                        FileTransferInfo ftInfo = (FileTransferInfo)((HistoryEntryData) historyEntries.get(0)).getData();
                        sendQueuedFile(targetUri, message.tech, ftInfo);
                        break;
                    case 16384:
                        Location location = (Location)((HistoryEntryData) historyEntries.get(0)).getData();
                        sendQueuedLocation(targetUri, location);
                        break;
                    // Unsupported types are skipped so the queue keeps moving.
                    default:
                        sendInProgress=false;
                        sendNextPending();
                        break;
                }
            }
        }, message.sequence, Collections.singletonList(message.id));
    }

    /**
     * Sends the text, then waits for an update for this message with a state at or after
     * STATE_SENT before releasing the queue. Group URIs use the group chat API and all others the
     * conversation API.
     */
    private void sendQueuedText(URI uri, ChatMessage.Tech tech, String text) {
        if (tech == ChatMessage.Tech.TECH_XMS) {
            try {
                // A charset failure skips this entry and moves on to the next, with nothing sent.
                text = ChatUtils.verifySMSCharset(text);
            } catch (RuntimeException e) {
                sendInProgress=false;
                sendNextPending();
                return;
            }
        }
        if (GroupChatUtils.isGroupChatURI(uri)) {
            COMLibApp.comLibInstance().apis().groupChat().sendMessage(new GroupChatAPI.SendMessageCallback() {
                        @Override
                        public void onMessageSent(GroupChatMessage groupChatMessage) {
                            // The id is captured so that updates for other messages in the same
                            // chat are ignored.
                            final int messageId = groupChatMessage.getId();
                            COMLibApp.comLibInstance().apis().groupChat().subscribeFilteredEventGroupChatMessageUpdated(new GroupChatAPI.EventGroupChatMessageUpdatedCallback() {
                                // Prevents acting twice when more updates arrive before the
                                // subscription is removed.
                                private boolean handled=false;
                                @Override
                                public void onEventGroupChatMessageUpdated(URI uri, GroupChatMessage groupChatMessage) {
                                    if(handled){
                                        return;
                                    }
                                    // The ordinal comparison counts any state declared at or after
                                    // STATE_SENT as done.
                                    if(groupChatMessage.getId() == messageId && groupChatMessage.getState().ordinal() >= ChatMessage.State.STATE_SENT.ordinal()) {
                                        handled=true;
                                        final GroupChatAPI.EventGroupChatMessageUpdatedCallback self = this;
                                        // Clearing the flag and then calling sendNextPending
                                        // starts the next forwarded entry from inside this event
                                        // callback.
                                        sendInProgress=false;
                                        sendNextPending();
                                        // The unsubscribe runs on its own thread after the next
                                        // send has started, so the callback is not removed from
                                        // inside its own invocation.
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                COMLibApp.comLibInstance().apis().groupChat().unsubscribeFilteredEventGroupChatMessageUpdated(self);
                                            }
                                        });
                                        t.start();

                                    }
                                }
                            }, uri);
                        }
                    },
                    uri,
                    text.getBytes(),
                    AppUtils.getTextPlainMediaType());
        } else {
            COMLibApp.comLibInstance().apis().conversation().sendMessage(new ConversationAPI.MessageCallback() {
                        @Override
                        public void onMessage(ChatMessage chatMessage) {
                            final int messageId = chatMessage.getId();
                            // The subscription is filtered by the destination URI, and the id
                            // check below narrows it to this message.
                            COMLibApp.comLibInstance().apis().chat().subscribeFilteredEventMessageUpdated(new ChatAPI.EventMessageUpdatedCallback() {
                                private boolean handled=false;
                                @Override
                                public synchronized void onEventMessageUpdated(ChatMessage chatMessage) {
                                    if(handled){
                                        return;
                                    }
                                    if(chatMessage.getId() == messageId && chatMessage.getState().ordinal() >= ChatMessage.State.STATE_SENT.ordinal()) {
                                        handled=true;
                                        final ChatAPI.EventMessageUpdatedCallback self = this;
                                        sendInProgress=false;
                                        sendNextPending();
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Removed with unsubscribeEventMessageUpdated by
                                                // passing the callback itself.
                                                COMLibApp.comLibInstance().apis().chat().unsubscribeEventMessageUpdated(self);
                                            }
                                        });
                                        t.start();
                                    }
                                }
                            }, uri);
                        }
                    },
                    uri,
                    text,
                    AppUtils.getTextPlainMediaType());
        }

        // Marks the user active as soon as the send is issued, before it completes.
        COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");
    }

    private void sendQueuedFile(URI uri, ChatMessage.Tech tech, FileTransferInfo ftInfo) {

        // Resends the original transfer's stored file and thumbnail paths with its original media
        // type. The queue is then held until a state at or after FT_STATE_TRANSFERRED is reported.
        FileStorePath filePath = ftInfo.getFilePath();
        FileStorePath thumbPath = ftInfo.getThumbnailPath();
        FileTransferManager.getInstance().sendFileTransfer(new ConversationAPI.FileCallback() {
                    @Override
                    public void onFile(FileTransferInfo fileTransfer) {
                        final int fileTransferID = fileTransfer.getId();
                        // Each forward keeps its own subscription, which its callback then releases.
                        final EventSubscription[] subscription = new EventSubscription[1];
                        // The handle goes into a one-element array because the callback needs it
                        // to unsubscribe, and Java lets an inner class capture only effectively
                        // final locals.
                        subscription[0] = COMLibApp.comLibInstance().apis().fileTransfer().subscribeFilteredFileTransferStateChangedEvent(new FileTransferAPI.EventFileTransferStateChangedCallback() {
                            private boolean handled=false;
                            @Override
                            public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
                                if(handled){
                                    return;
                                }

                                // Any state declared at or after FT_STATE_TRANSFERRED counts as
                                // finished for this transfer id.
                                if(fileTransferInfo.getId() == fileTransferID && fileTransferInfo.getState().ordinal() >= FileTransferInfo.State.FT_STATE_TRANSFERRED.ordinal()) {
                                    handled=true;
                                    sendInProgress=false;
                                    sendNextPending();
                                    Thread t = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on a separate thread, after the next send has
                                            // started, so the callback is not removed from inside
                                            // its own invocation.
                                            COMLibApp.comLibInstance().apis().fileTransfer().unsubscribe(subscription[0]);
                                        }
                                    });
                                    t.start();
                                }
                            }
                        }, uri);
                    }
                },
                uri,
                filePath,
                ftInfo.getFileType(),
                thumbPath,
                null,
                tech,
                true);
    }

    private void sendQueuedLocation(URI uri, Location messageLocation) {
        // Copies the coordinates, type and any non-empty address into a new Location rather than
        // resending the object loaded from history.
        Location location = new Location();
        location.setLatitude(messageLocation.getLatitude());
        location.setLongitude(messageLocation.getLongitude());
        location.setLocationType(messageLocation.getLocationType());
        if(!TextUtils.isEmpty(messageLocation.getAddress())) {
            location.setAddress(messageLocation.getAddress());
        }
        COMLibApp.comLibInstance().apis().conversation().sendLocation(new ConversationAPI.LocationCallback() {
                    @Override
                    public void onLocation(Location location) {
                        // The new location's id is captured so that state events for other
                        // locations to the same URI are ignored.
                        final int locationId = location.getId();
                        final EventSubscription[] subscription = new EventSubscription[1];
                        // Filtered by the destination URI. The handle goes into an array so the
                        // callback can release it.
                        subscription[0] = COMLibApp.comLibInstance().apis().geolocation().subscribeLocationStateChangedEventByURI(new GeolocationAPI.EventLocationStateChangedCallback() {
                            private boolean handled=false;
                            @Override
                            public void onEventLocationStateChanged(int eventType, Location location) {
                                if(handled){
                                    return;
                                }

                                if(location.getId() == locationId && location.getState().ordinal() >= FileTransferInfo.State.FT_STATE_TRANSFERRED.ordinal()) {
                                    handled=true;
                                    sendInProgress=false;
                                    sendNextPending();
                                    Thread t = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            COMLibApp.comLibInstance().apis().geolocation().unsubscribe(subscription[0]);
                                        }
                                    });
                                    t.start();
                                }

                            }
                        }, 3, uri);

                    }
                },
                uri,
                location);
        // Marks the user active once the send is issued.
        COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged"
                , "active");
    }

    /******************************
     * API EVENTS                                               *
     *****************************/

    @Override
    public void onEventGroupChatParticipantsUpdated(URI uri, GroupChatParticipantsBundle groupChatParticipantsBundle) {
        // Every peer in the bundle gets the same state, taken from the bundle itself, and an alias
        // from AliasManagerHolder.
        List<Pair<WebUri, WebState>> participants = new CopyOnWriteArrayList<>();

        for (URI contactUri : groupChatParticipantsBundle.getPeers()) {
            participants.add(new Pair<>(new WebUri.Builder()
                    .setPeer(contactUri.getUsername())
                    .setAlias(AliasManagerHolder.getInstance().getAlias(contactUri))
                    .build(), new WebState.Builder()
                    .setState(WebAccessUtils.getParticipantState(groupChatParticipantsBundle.getState()))
                    .build()));
        }
        // With no listener subscribed, the built list is discarded.
        if (eventsListener != null) {
            eventsListener.onEventGroupChatParticipantsUpdated(uri.toString(), participants);
        }
    }

    @Override
    public void onEventGroupChatUpdated(GroupChatInfo groupChatInfo) {
        // Maps each group chat state to the lowercase string the web side receives; any state not
        // listed becomes "none".
        String stateString;

        switch (groupChatInfo.getState()) {
            case GC_STATE_CLOSED:
                stateString = "closed";
                break;
            case GC_STATE_CONNECTED:
                stateString = "connected";
                break;
            case GC_STATE_CONNECTING:
                stateString = "connecting";
                break;
            case GC_STATE_DISCONNECTED:
                stateString = "disconnected";
                break;
            case GC_STATE_INVITED:
                stateString = "invited";
                break;
            case GC_STATE_INVITING:
                stateString = "inviting";
                break;
            default:
                stateString = "none";
                break;
        }

        // Unlike the participants-updated event, each participant carries its own state, and the
        // alias comes from the participant's URI.
        List<Pair<WebUri, WebState>> participants = new ArrayList<>();
        for (GroupChatParticipant participant : groupChatInfo.getParticipants()) {
            participants.add(new Pair<>(new WebUri.Builder()
                    .setPeer(participant.getUri().getUsername())
                    .setAlias(participant.getUri().getAlias())
                    .build(), new WebState.Builder()
                    .setState(WebAccessUtils.getParticipantState(participant.getState()))
                    .build()
            ));
        }
        if (eventsListener != null) {
            // A null or blank subject is replaced by the localized default group chat name. A
            // broadcast type is sent as xms and every other type as im. The timestamp is the
            // history timestamp in milliseconds.
            eventsListener.onEventGroupChatUpdated((new WebConversation.Builder()
                    .setUri(new WebUri.Builder().setPeer(groupChatInfo.getUri().toString()).build())
                    .setSubject(groupChatInfo.getSubject() != null && !TextUtils.isEmpty(groupChatInfo.getSubject().trim()) ? groupChatInfo.getSubject() : WmcApplication.getContext().getString(R.string.recent_start_group_chat))
                    .setTech(groupChatInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST ? "xms" : "im")
                    .setState(stateString)
                    .setParticipants(participants)
                    .setTimestamp(groupChatInfo.getHistoryTimestamp().getTime())
                    .build()));
        }
    }

    @Override
    public void onEventParticipantIsTyping(URI uri, URI participantUri, boolean isTyping) {
        // The contact lookup runs before the listener check. The first cached contact's id is
        // used, or -1 when no contact matches the number.
        List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(participantUri.getUsername());
        if (eventsListener != null) {
            if (contacts.isEmpty()) {
                eventsListener.onEventParticipantIsTyping(uri.toString(), -1L, participantUri.getUsername(), isTyping);
            } else {
                eventsListener.onEventParticipantIsTyping(uri.toString(), contacts.get(0).getId(), participantUri.getUsername(), isTyping);
            }
        }
    }

    @Override
    public void onEventUserIsTyping(URI participantUri, boolean isTyping) {

        // Same lookup as for group typing, but reported without a group URI.
        List<Contact> contacts = ContactManager.getInstanceInternal().getCachedContactsByNumber(participantUri.getUsername());

        if (eventsListener != null) {
            if (contacts.isEmpty()) {
                eventsListener.onEventUserIsTyping(-1L, participantUri.getUsername(), isTyping);
            } else {
                eventsListener.onEventUserIsTyping(contacts.get(0).getId(), participantUri.getUsername(),isTyping);
            }
        }
    }

    @Override
    public void onCapabilitiesListUpdate(List<Capabilities> list) {

    }

    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        // Pushes each capability change to the web listener in web form.
        if (eventsListener != null) {
            eventsListener.onCapabilitiesUpdate(toWebCapabilities(capabilities));
        }
    }

    /**
     * IM is marked available when the peer has IM and is online, or is RCSe and chat to offline
     * peers is configured. For example, an offline RCSe peer with chat-to-offline enabled gives
     * imAvailable true. Last-active time is sent only when IM is available, a date is known and
     * the preference allows it; otherwise it is 0.
     */
    private WebCapabilities toWebCapabilities(Capabilities capabilities) {
        if (capabilities == null) {
            return null;
        }

        if ((capabilities.hasIm() && capabilities.isOnline())
                || (capabilities.isRCSe() && ConfigurationCache2.getInstance().isChatToOfflineAvailable())) {

            return new WebCapabilities.Builder().setPeer(capabilities.getNumber())
                    .setImAvailable(Boolean.valueOf(true))
                    .setIsRcs(Boolean.valueOf(capabilities.isRCSe()))
                    .setLastActiveTimestamp(Long.valueOf(capabilities.getLastActiveDate() != null
                            && PreferencesHelper.isUseLastActiveEnabled()
                            ? capabilities.getLastActiveDate().getTime() : 0L)).build();
        }

        return new WebCapabilities.Builder()
                .setPeer(capabilities.getNumber())
                .setImAvailable(Boolean.valueOf(false))
                .setIsRcs(Boolean.valueOf(capabilities.isRCSe()))
                .setLastActiveTimestamp(Long.valueOf(0L))
                .build();
    }

    public void onCurrentActiveChat(String activeChatId){
        // Relays the active chat id to the web listener, if one is subscribed.
        if (eventsListener != null) {
            eventsListener.onCurrentActiveChat(activeChatId);
        }
    }

    public void onGroupChatMuted(String extra, long mutedDuration){
        // Passes the raw extra string on unchanged, unlike onGroupChatUnmuted.
        if (eventsListener != null) {
            eventsListener.onGroupChatMuted(extra, mutedDuration);
        }
    }

    public void onGroupChatUnmuted(String extra){
        if (eventsListener != null) {
            // Normalises the extra by building a URI from it and converting it back to a string
            // before passing it on.
            eventsListener.onGroupChatUnmuted(COMLibApp.comLibInstance().uri().builder(extra).build().toString());
        }
    }
}
