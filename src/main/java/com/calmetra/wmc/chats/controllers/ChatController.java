package com.calmetra.wmc.chats.controllers;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import java.util.List;
import java.util.Set;

/**
 * Controller class of application chats (group, broadcast and single chat)
 */
public class ChatController
        implements ChatAPI.EventUserIsTypingCallback,
        ChatAPI.EventMessageAddedCallback,
        ChatAPI.EventMessageUpdatedCallback,
        GroupChatAPI.EventGroupChatMessageAddedCallback,
        GroupChatAPI.EventGroupChatMessageUpdatedCallback,
        GroupChatAPI.EventGroupChatUpdatedCallback,
        GroupChatAPI.EventGroupChatParticipantUpdatedCallback,
        GroupChatAPI.EventParticipantIsTypingCallback {

    private static final String TAG = "ChatController";

    /**
     * Typing-on notices are throttled: after one is sent, further typing-on calls within 5000 ms
     * are dropped. Typing-off notices are not throttled.
     */
    private static final long MIN_ISTYPING_DIFF_MS = 5000;

    /**
     * SystemClock.uptimeMillis() of the last typing-on notice that was sent. 0 means no typing-on
     * is pending, so a typing-off would be redundant. One value serves both single and group
     * sends.
     */
    private long lastIsTyping;

    /**
     * Message count per page
     */
    public static int MAX_MESSAGE_COUNT;

    /**
     * Controller callback
     */
    private ChatControllerCallback mView;

    /**
     * Single or group chat uri
     */
    private URI mURI;

    /**
     * Only replaces the field. Filtered subscriptions made by a resume call stay bound to the
     * previous URI until pause and resume run again.
     */
    public void setmURI(URI URI) {
        mURI = URI;
    }

    /**
     * Constructor
     *
     * @param view ChatControllerCallback reference
     */
    public ChatController(ChatControllerCallback view) {
        // MAX_MESSAGE_COUNT is static, so every new controller overwrites the page size for all
        // instances.
        mView = view;

        // Set max message count
        MAX_MESSAGE_COUNT = ModuleManager.getIntArgumentByName("Recent", "chat_page_size");
    }

    /**
     * Constructor
     *
     * @param view ChatControllerCallback reference
     */
    public ChatController(ChatControllerCallback view, URI chatURI) {
        mView = view;

        // Set max message count
        MAX_MESSAGE_COUNT = ModuleManager.getIntArgumentByName("Recent", "chat_page_size");

        // A null chatURI leaves mURI null. resumeSingleChat and pauseSingleChat then do nothing,
        // but resumeGroup and the send methods use mURI unchecked.
        if (chatURI != null) {
            if (GroupChatUtils.isGroupChatURI(chatURI)) {
                mURI = chatURI;
            } else {
                try {
                    // A single-chat URI is rebuilt from its username alone, keeping only the
                    // alias. If the URI constructor rejects the username, the given URI is kept
                    // unchanged.
                    mURI = new URI(chatURI.getUsername());
                    mURI.setAlias(chatURI.getAlias());
                } catch (IllegalArgumentException e) {
                    mURI = chatURI;
                }
            }
        }
    }

    public void create() {
    }

    /**
     * Fires events only about chat list
     */
    public void resumeList() {
        ChatAPI.subscribeEventMessageAdded(this);
        GroupChatAPI.subscribeEventGroupChatMessageAdded(this);
        GroupChatAPI.subscribeEventGroupChatMessageUpdated(this);
        GroupChatAPI.subscribeEventGroupChatUpdated(this);
    }

    /**
     * Fires events only about single chat
     */
    public void resumeSingleChat() {
        // Subscribes only when a URI is set; pauseSingleChat applies the same check before
        // unsubscribing.
        if (mURI != null) {
            ChatAPI.subscribeFilteredEventUserIsTyping(this, mURI);
            ChatAPI.subscribeFilteredEventMessageAdded(this, mURI);
            ChatAPI.subscribeFilteredEventMessageUpdated(this, mURI);
            // Cleared so the first typing-on after resume is sent at once instead of being
            // throttled by an older timestamp.
            lastIsTyping = 0;
        }
    }

    /**
     * Fires events only about group chat
     */
    public void resumeGroup() {
        GroupChatAPI.subscribeFilteredEventGroupChatMessageAdded(this, mURI);
        GroupChatAPI.subscribeFilteredEventGroupChatMessageUpdated(this, mURI);
        GroupChatAPI.subscribeFilteredEventParticipantIsTyping(this, mURI);
        GroupChatAPI.subscribeFilteredEventGroupChatUpdated(this, mURI);
        GroupChatAPI.subscribeFilteredEventGroupChatParticipantUpdated(this, mURI);
        lastIsTyping = 0;
    }

    /**
     * Stops fires events about chat list
     */
    public void pauseList() {
        ChatAPI.unsubscribeEventMessageAdded(this);
        GroupChatAPI.unsubscribeEventGroupChatMessageAdded(this);
        GroupChatAPI.unsubscribeEventGroupChatMessageUpdated(this);
        GroupChatAPI.unsubscribeEventGroupChatUpdated(this);
    }

    /**
     * Stops fires events about single chat
     */
    public void pauseSingleChat() {
        if (mURI != null) {
            ChatAPI.unsubscribeFilteredEventUserIsTyping(this);
            ChatAPI.unsubscribeFilteredEventMessageAdded(this);
            ChatAPI.unsubscribeFilteredEventMessageUpdated(this);
        }
    }

    /**
     * Stops fires events about group chat
     */
    public void pauseGroup() {
        GroupChatAPI.unsubscribeFilteredEventGroupChatMessageAdded(this);
        GroupChatAPI.unsubscribeFilteredEventGroupChatMessageUpdated(this);
        GroupChatAPI.unsubscribeFilteredEventParticipantIsTyping(this);
        GroupChatAPI.unsubscribeFilteredEventGroupChatUpdated(this);
        GroupChatAPI.unsubscribeFilteredEventGroupChatParticipantUpdated(this);
    }

    /**
     * Sends single chat isTyping state.
     *
     * @param isTyping isTyping state
     */
    public void sendChatIsTyping(boolean isTyping) {
        sendIsTyping(isTyping, false);
    }

    /**
     * Sends group chat isTyping state.
     *
     * @param isTyping isTyping state
     */
    public void sendGroupChatIsTyping(boolean isTyping) {
        sendIsTyping(isTyping, true);
    }

    /**
     * Sends isTyping state.
     *
     * @param isTyping isTyping state
     * @param isGroup  true if group chat, false if single chat
     */
    private void sendIsTyping(boolean isTyping, boolean isGroup) {
        // Example: a typing-on at 1000 ms is sent; one at 3000 ms is dropped; one at 6000 ms is
        // sent, since 5000 is not below the limit. A typing-off goes out only after a sent
        // typing-on, and it resets the timer.
        long now = SystemClock.uptimeMillis();
        if (isTyping && now - lastIsTyping < MIN_ISTYPING_DIFF_MS) {
            return;
        } else if (!isTyping && lastIsTyping == 0) {
            return;
        }

        if (isTyping) {
            lastIsTyping = now;
        } else {
            lastIsTyping = 0;
        }

        if (isGroup) {
            GroupChatAPI.sendIsTyping(mURI, isTyping);
        } else {
            ChatAPI.sendIsTyping(mURI, isTyping);
        }
    }

    /**
     * For XMS, the text sent is the result of verifySMSCharset, not the caller's string. A null
     * text fails at getBytes.
     */
    public SendMessageResults sendTextMessage(String pText, ChatMessage.Tech techType)
            throws RuntimeException {

        byte[] payload;

        // Check if characters used are valid for SMS
        if (techType == ChatMessage.Tech.TECH_XMS) {
            pText = ChatUtils.verifySMSCharset(pText);
        }
        payload = pText.getBytes();
        return sendMediaMessage(payload, Utils.getTextPlainMediaType(), techType, false);
    }

    /**
     * Sends a message to a groupChat chatroom
     *
     * @param pText text to be sent
     * @return SendMessageResults SENT or FAILED;
     */
    public SendMessageResults sendGroupTextMessage(String pText) {
        // Group text always goes over IM, so the phone-number check in sendMediaMessage never
        // applies to it.
        byte[] payload = pText.getBytes();

        return sendMediaMessage(payload, Utils.getTextPlainMediaType(), ChatMessage.Tech.TECH_IM,
                true);
    }

    /**
     * This methods send message.
     *
     * @param payload     message payload
     * @param mediaType   media type
     * @param techType    message tech type
     * @param isGroupChat if group chat
     * @return results
     */
    private SendMessageResults sendMediaMessage(byte[] payload, MediaType mediaType,
            ChatMessage.Tech techType, boolean isGroupChat) {
        // The phone-number check applies only to XMS; other techs are always sent. SENT means the
        // message was handed to the API, not that it was delivered.
        if ((PhoneNumberUtils.isValidNumber(mURI.getUsername())
                || (techType != ChatMessage.Tech.TECH_XMS))) {

            // The SMS schema conversion is applied to tempURI rather than to mURI, and the alias
            // from mURI is set again afterwards.
            URI tempURI = new URI(mURI);

            if (techType == ChatMessage.Tech.TECH_XMS) {
                URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_SMS);
                tempURI.setAlias(mURI.getAlias());
            }

            if (isGroupChat) {
                GroupChatAPI.sendMessage(tempURI, payload, mediaType);
            } else {
                ChatAPI.sendMessage(tempURI, payload, mediaType);
            }

            return SendMessageResults.SENT;
        } else {
            return SendMessageResults.INVALID_NUMBER;
        }
    }

    /**
     * Sends SMS Broadcast to provided contacts
     *
     * @param sendTo uris to send to
     */
    public void startSMSBroadcast(Set<URI> sendTo) {
        startSMSBroadcast(sendTo, "");
    }

    /**
     * Sends SMS Broadcast to provided contacts
     *
     * @param sendTo         uris to send to
     * @param initialMessage initial message if needed
     */
    public void startSMSBroadcast(Set<URI> sendTo, String initialMessage) {
        // Converts the caller's URIs in place, so the set passed in ends up holding SMS-schema
        // URIs.
        for (URI uri : sendTo) {
            URIUtils.convertURI(uri, URIUtils.Schema.SCHEMA_SMS);
        }

        // If we don't want to perform chats with only one contact check that condition
        // of course, user must be allowed to add participants
        if (!ModuleManager
                .isBoolArgumentEnabledName("ChatController", "sms_broadcast_allow_one_contact")
                && (sendTo.size() == 1)) {
            mView.setupChat((URI) sendTo.toArray()[0]);
        } else {
            startGroupChat(GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST, sendTo, "",
                    initialMessage);
        }
    }

    /**
     * Starts a group chat with the provided contacts
     *
     * @param sendTo contacts to send to
     */
    public void startGroupChat(Set<URI> sendTo) {

        // If we don't want to perform group chats with only one contact check that condition
        // of course, user must be allowed to add participants
        if (!ModuleManager
                .isBoolArgumentEnabledName("ChatController", "group_chat_allow_one_contact")
                && (sendTo.size() == 1)) {
            mView.setupChat((URI) sendTo.toArray()[0]);
        } else {
            mView.requestSubject(sendTo);
        }
    }

    /**
     * Starts a group chat with the provided parameters
     *
     * @param sendTo  contacts to send to
     * @param subject group chat subject
     */
    public void startGroupChat(Set<URI> sendTo, String subject) {
        startGroupChat(GroupChatInfo.GroupChatType.GC_TYPE_RCS, sendTo, subject, "");
    }

    public void startGroupChat(GroupChatInfo.GroupChatType groupChatType, Set<URI> sendTo,
            String subject, final String initialMessage) {

        // The callback runs once the group exists. The initial message is sent to the new group's
        // URI, not to mURI, and the view is set up without loading history. A null subject fails
        // at getBytes.
        GroupChatAPI.startGroupChat(new GroupChatAPI.GroupChatUpdatedCallback() {
            @Override
            public void onGroupChatUpdated(GroupChatInfo gcInfo) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "Started group, id=" + gcInfo.getId() + ";uri=" + gcInfo.getUri());

                // Group chat created
                mView.setupGroupChat(gcInfo, false);

                // Send initial message if needed
                if (!TextUtils.isEmpty(initialMessage)) {
                    GroupChatAPI.sendMessage(gcInfo.getUri(), initialMessage.getBytes(),
                            Utils.getTextPlainMediaType());
                }
            }
        }, groupChatType, sendTo, subject.getBytes());
    }

    /**
     * Gets group chat info
     *
     * @param shouldLoadHistory boolean to define if should load history after recreate the group chat
     */
    public void loadGroupChatInfo(final boolean shouldLoadHistory) {
        // The result arrives asynchronously for whatever mURI holds when this method is called.
        GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
            @Override
            public void onGroupChatInfo(GroupChatInfo gcInfo) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "onGroupChatInfo participantsCount=" + gcInfo.getParticipants().size());

                // load group chat info
                mView.setupGroupChat(gcInfo, shouldLoadHistory);
            }
        }, mURI);
    }

    /**
     * Invite a list of participants to group chat
     *
     * @param contacts contacts
     */
    public void inviteParticipants(List<URI> contacts) {

        // Inject participants into the group chat
        GroupChatAPI.inviteParticipants(new GroupChatAPI.GroupChatParticipantActionCallback() {
            @Override
            public void onGroupChatParticipantAction(boolean result) {

                // A failed invite is only logged; the view is not notified.
                if (!result) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                            "Failed to invite participants");
                }
            }
        }, mURI, contacts);
    }

    /**
     * Leave a group chat
     *
     * @param contactUri single or group chat uri
     */
    public void leaveGroupChat(URI contactUri) {
        // Leave group chat with specific URI
        GroupChatAPI.leaveGroupChat(contactUri);

        //  Delete draft message regarding this conversation
        deleteDraftEntryForGroupChat(contactUri);
    }

    /**
     * Deletes draft message
     *
     * @param contactUri group chat uri
     */
    private void deleteDraftEntryForGroupChat(URI contactUri) {
        // The draft is cleared by storing an empty text payload. A null URI skips this step,
        // although leaveGroupChat has already been called with it.
        if (contactUri != null) {
            HistoryAPI
                    .setDraftMessage(contactUri, "".getBytes(), Utils.getTextPlainMediaType());
        }
    }

    /**
     * Enumeration of possible sent message results
     */
    public enum SendMessageResults {
        /**
         * This class only ever returns SENT and INVALID_NUMBER.
         */
        SENT,
        FAILED,
        INVALID_NUMBER,
        INVALID_GSM_CHARS,
    }

    @Override
    public void onEventMessageAdded(ChatMessage chatMessage) {
        // Unlike onEventMessageUpdated, this handler assumes a non-null message.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "messageAdded number=" + chatMessage.getPeer() + " | message=" + chatMessage.getId()
                        + " | content=" + chatMessage.getContent());
        mView.addChatMessage(chatMessage);
    }

    @Override
    public void onEventMessageUpdated(ChatMessage chatMessage) {
        if (chatMessage == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "onEventMessageUpdated null message received");
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG,
                    "onEventMessageUpdated | message=" + chatMessage.getId() + " | content=" + chatMessage
                            .getContent() + " | status=" + chatMessage.getState() + " | isIgnored="
                            + chatMessage.getTimeoutState());
            mView.updateChatMessage(chatMessage);
        }
    }

    /**
     * The URI argument is ignored. Filtering depends on which subscription is active, so the list
     * mode receives messages from every group.
     */
    @Override
    public void onEventGroupChatMessageAdded(URI uri, GroupChatMessage groupChatMessage) {
        mView.addGroupChatMessage(groupChatMessage);
    }

    @Override
    public void onEventGroupChatMessageUpdated(URI URI, GroupChatMessage groupChatMessage) {
        mView.updateGroupChatMessage(groupChatMessage);
    }

    @Override
    public void onEventGroupChatUpdated(GroupChatInfo groupChatInfo) {
        mView.updateGroupChatInfo(groupChatInfo);
    }

    /**
     * Each event is forwarded as is. No timeout hides the indicator here, so it stays shown until
     * a typing-off event arrives.
     */
    @Override
    public void onEventUserIsTyping(URI uri, boolean isTyping) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "onEventUserIsTyping contact=" + uri + ";typing=" + isTyping);

        if (isTyping) {
            mView.showTyping(uri);
        } else {
            mView.hideTyping(uri);
        }
    }

    @Override
    public void onEventGroupChatParticipantUpdated(URI groupChatURI,
            GroupChatParticipant groupChatParticipant) {
        mView.updateParticipant(groupChatParticipant);
    }

    @Override
    public void onEventParticipantIsTyping(URI groupChatURI, URI participantURI, boolean isTyping) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "onEventParticipantIsTyping chatUri=" + groupChatURI + "; contact=" + participantURI
                        + "; typing=" + isTyping);

        if (isTyping) {
            mView.showTyping(participantURI);
        } else {
            mView.hideTyping(participantURI);
        }
    }
}
