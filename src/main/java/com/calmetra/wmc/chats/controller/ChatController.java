/*
 * Bridges a chat screen to the communication library. It subscribes this object to message,
 * typing, group-chat and file-transfer events and forwards each event to the ChatView, and it
 * sends typing notices, text messages, SMS broadcasts and new group chats for the user. The list
 * screen uses resumeList/pauseList for unfiltered events. A single conversation uses
 * resumeSingleChat/pauseSingleChat and a group uses resumeGroup/pauseGroup; both pairs filter on
 * chatUri, so chatUri must be set before those calls. Outgoing text goes through
 * sendMessageInternal, which chooses the conversation, group-chat or broadcast API by chat kind
 * and technology. Leaving a group first terminates outgoing transfers and waits for their state
 * events before the leave runs on a background thread.
 */
package com.calmetra.wmc.chats.controller;

import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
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
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.BroadcastAPI;
import com.dortatra.wcl.api.ChatAPI;
import com.dortatra.wcl.api.ConversationAPI;
import com.dortatra.wcl.api.FileTransferAPI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.sdk.sms.GsmCharset;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.chatlist.IsTypingManager;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.UiThreadUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller for chats.
 */
public class ChatController implements ChatAPI.EventMessageAddedCallback,
        ChatAPI.EventMessageUpdatedCallback, ConversationAPI.EventUserIsTypingCallback,
        FileTransferAPI.EventFileTransferStateChangedCallback,
        GroupChatAPI.EventGroupChatMessageAddedCallback,
        GroupChatAPI.EventGroupChatMessageUpdatedCallback,
        GroupChatAPI.EventGroupChatParticipantsUpdatedCallback,
        GroupChatAPI.EventGroupChatUpdatedCallback, GroupChatAPI.EventParticipantIsTypingCallback {

    /**
     * Receives every forwarded event and UI request; it is set once by a constructor and used from
     * library callbacks.
     */
    private ChatView view;

    /**
     * Peer or group URI that the filtered subscriptions, typing notices and sends address. For a
     * one-to-one chat the two-argument constructor may add an alias, while setmURI stores a URI
     * exactly as given.
     */
    private URI chatUri;
    /**
     * Handle returned by the filtered typing subscription in resumeSingleChat; the conversation
     * API's unsubscribe takes this handle, so it must be kept until the pending unsubscribe runs.
     */
    private EventSubscription typingSubscription;
    /**
     * Handle of the group-filtered file-transfer state subscription opened while leaving a group;
     * leaveGroupChatInternal releases it when called with unsubscribe set to true.
     */
    private EventSubscription fileTransferSubscription;

    /**
     * Ids of outgoing transfers terminated by leaveGroupChat whose finishing state has not arrived
     * yet. It is created on the first transfer to cancel, and the group is left once it becomes
     * empty.
     */
    private List<Integer> fileTransferIds;
    /**
     * Non-null while a leave waits for terminated transfers. It stops leaveGroupChat from
     * subscribing a second time, and clearing it in the state callback stops the leave from
     * starting twice.
     */
    private URI fileTransferUri;

    public static int maxRecipients = 25;

    /**
     * Uptime in milliseconds of the last typing=true notice sent, or 0 after a typing=false notice
     * or a resume; updateTypingState uses it for a 5-second throttle.
     */
    private long lastTypingTime;

    /**
     * Set by pauseSingleChat and cleared by whichever caller performs the unsubscribe first; it is
     * read and written only while holding this object's monitor.
     */
    private boolean singleChatUnsubscribePending;

    /**
     * Handle of the unfiltered typing subscription from resumeList, which pauseList passes back to
     * the conversation API.
     */
    private EventSubscription listTypingSubscription;

    public void setmURI(URI uri) {
        this.chatUri = uri;
    }

    /**
     * Constructor of the View-Controller.
     *
     * @param view View
     */
    public ChatController(ChatView view) {
        this.view = view;
    }

    /**
     * Constructor of the View-Controller.
     *
     * @param view View
     * @param uri  URI of the chat
     */
    public ChatController(ChatView view, URI uri) {
        this.view = view;
        // A null URI leaves chatUri null, so resumeSingleChat and pauseSingleChat then do nothing.
        if (uri != null) {
            // Group URIs and contacts for which NamekUtils.isNamekContact is true are kept
            // unchanged; any other contact is rebuilt with the alias that AliasManagerHolder
            // returns for it.
            if (GroupChatUtils.isGroupChatURI(uri)) {
                chatUri = uri;
            } else {
                try {
                    if (NamekUtils.isNamekContact(uri)) {
                        chatUri = uri;
                    } else {
                        chatUri = COMLibApp.comLibInstance().uri().builder(uri).setAlias(AliasManagerHolder.getInstance().getAlias(uri)).build();
                    }
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from the Namek check or the alias builder falls
                    // back to the raw URI, so such a URI does not stop construction.
                    chatUri = uri;
                }
            }
        }
    }

    /**
     * Call on view creating to perform createview needs
     */
    public void create() {

    }

    /**
     * Call on view resuming to perform onresume needs
     */
    public void resumeList() {
        //register global event
        COMLibApp.comLibInstance().apis().chat().subscribeEventMessageAdded(this);
        // Only the typing subscription returns a handle that must be kept; the other unfiltered
        // subscriptions are removed later by passing this object.
        listTypingSubscription = COMLibApp.comLibInstance().apis().conversation().subscribeEventUserIsTyping(this);
        COMLibApp.comLibInstance().apis().chat().subscribeEventMessageUpdated(this);

        COMLibApp.comLibInstance().apis().groupChat().subscribeEventParticipantIsTyping(this);
        COMLibApp.comLibInstance().apis().groupChat().subscribeEventGroupChatMessageAdded(this);
        COMLibApp.comLibInstance().apis().groupChat().subscribeEventGroupChatMessageUpdated(this);
        COMLibApp.comLibInstance().apis().groupChat().subscribeEventGroupChatUpdated(this);

    }

    /**
     * Any unsubscribe left pending by pauseSingleChat is done here first, on the calling thread.
     * Without this, the pause's background thread could run after the new subscriptions below and
     * remove them. Typing, added and updated events are then subscribed, filtered on chatUri.
     */
    public void resumeSingleChat() {
        if (chatUri != null) {
            unsubscribeSingleChatIfPending();
            // Start receives is typing about this chat in the view
            typingSubscription = COMLibApp.comLibInstance().apis().conversation().subscribeFilteredEventUserIsTyping(this, chatUri);

            // Listen for updates on this chat
            COMLibApp.comLibInstance().apis().chat().subscribeFilteredEventMessageAdded(this, chatUri);
            COMLibApp.comLibInstance().apis().chat().subscribeFilteredEventMessageUpdated(this, chatUri);
            // With 0 the next typing=true notice is sent at once, and a typing=false with no
            // earlier true is suppressed.
            lastTypingTime = 0;
        }
    }

    /**
     * Group counterpart of resumeSingleChat that also listens for group info and participant
     * changes. It needs no pending-unsubscribe handshake because pauseGroup unsubscribes on the
     * calling thread.
     */
    public void resumeGroup() {
        // Listen for updates on this chat
        COMLibApp.comLibInstance().apis().groupChat().subscribeFilteredEventGroupChatMessageAdded(this, chatUri);
        COMLibApp.comLibInstance().apis().groupChat().subscribeFilteredEventGroupChatMessageUpdated(this, chatUri);

        COMLibApp.comLibInstance().apis().groupChat().subscribeFilteredEventParticipantIsTyping(this, chatUri);
        COMLibApp.comLibInstance().apis().groupChat().subscribeFilteredEventGroupChatUpdated(this, chatUri);
        COMLibApp.comLibInstance().apis().groupChat().subscribeFilteredEventGroupChatParticipantsUpdated(this, chatUri);
        lastTypingTime = 0;
    }

    /**
     * Call on view pausing to perform onPause needs
     */
    public void pauseList() {
        COMLibApp.comLibInstance().apis().chat().unsubscribeEventMessageAdded(this);
        // Drops the global typing listener registered in resumeList.
        COMLibApp.comLibInstance().apis().conversation().unsubscribe(listTypingSubscription);
        COMLibApp.comLibInstance().apis().chat().unsubscribeEventMessageUpdated(this);

        COMLibApp.comLibInstance().apis().groupChat().unsubscribeEventParticipantIsTyping(this);
        COMLibApp.comLibInstance().apis().groupChat().unsubscribeEventGroupChatMessageAdded(this);
        COMLibApp.comLibInstance().apis().groupChat().unsubscribeEventGroupChatMessageUpdated(this);
        COMLibApp.comLibInstance().apis().groupChat().unsubscribeEventGroupChatUpdated(this);
    }

    public void pauseSingleChat() {
        if (chatUri != null) {
            // Setting the flag under the monitor makes it visible to both the background thread
            // and resumeSingleChat, since each tests it inside the synchronized
            // unsubscribeSingleChatIfPending.
            synchronized (this) {
                singleChatUnsubscribePending = true;
            }
            // Unsubscribing runs on a background-priority thread so the caller is not held up. A
            // resumeSingleChat before the thread runs does the pending unsubscribe itself first, so
            // the thread then leaves the new subscriptions alone.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Background priority keeps the library calls from competing with the UI
                    // thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    unsubscribeSingleChatIfPending();

                }
            }).start();
        }
    }

    /**
     * Synchronized check-and-clear, so the unsubscribe runs at most once per pause. Example: pause
     * and then an immediate resume lets resume unsubscribe and subscribe again; the thread that
     * starts later finds the flag false and does nothing.
     */
    private synchronized void unsubscribeSingleChatIfPending() {
        if (singleChatUnsubscribePending) {
            singleChatUnsubscribePending = false;
            COMLibApp.comLibInstance().apis().conversation().unsubscribe(typingSubscription);
            COMLibApp.comLibInstance().apis().chat().unsubscribeFilteredEventMessageAdded(this);
            COMLibApp.comLibInstance().apis().chat().unsubscribeFilteredEventMessageUpdated(this);
        }
    }

    /**
     * Removes, on the calling thread, each of the five filtered group subscriptions that
     * resumeGroup adds.
     */
    public void pauseGroup() {
        COMLibApp.comLibInstance().apis().groupChat().unsubscribeFilteredEventGroupChatMessageAdded(this);
        COMLibApp.comLibInstance().apis().groupChat().unsubscribeFilteredEventGroupChatMessageUpdated(this);

        COMLibApp.comLibInstance().apis().groupChat().unsubscribeFilteredEventParticipantIsTyping(this);
        COMLibApp.comLibInstance().apis().groupChat().unsubscribeFilteredEventGroupChatUpdated(this);
        COMLibApp.comLibInstance().apis().groupChat().unsubscribeFilteredEventGroupChatParticipantsUpdated(this);
    }

    /**
     * Announces a change in current typing state (if relevant) and updates it
     * locally.
     *
     * @param isTyping Flag that indicates if is typing or not
     */
    public void sendChatIsTyping(boolean isTyping) {
        updateTypingState(isTyping, false);
    }

    /**
     * Announces a change in current typing state of the group chat (if relevant).
     *
     * @param isTyping Flag that indicates if is typing or not
     */
    public void sendGroupChatIsTyping(boolean isTyping) {
        updateTypingState(isTyping, true);
    }

    /**
     * Updates the current typing state.
     */
    private void updateTypingState(boolean isTyping, boolean isGroup) {

        // uptimeMillis counts from boot and is not affected by changes to the wall clock, so the
        // 5000 ms window cannot jump.
        final long now = SystemClock.uptimeMillis();
        // A typing=true notice is sent at most once per 5 seconds, and typing=false only after a
        // true was sent. Example: true at 100000 is sent (last=100000); true at 102000 is skipped
        // (2000 < 5000); true at 106000 is sent; false is then sent (last=0); a second false is
        // skipped.
        if ((isTyping && (now - lastTypingTime) < 5000L)
                || (!isTyping && lastTypingTime == 0)) {
            // It didn't reach the timeout yet or it's currently set to false
            return;
        }

        // Save the typing state in memory to control timeouts
        lastTypingTime = isTyping ? now : 0;

        // Announce the change through the group chat or the conversation API
        if (isGroup) {
            // Group typing notices address the group URI as stored.
            COMLibApp.comLibInstance().apis().groupChat().sendIsTyping(chatUri, isTyping);
        } else {
            // One-to-one typing notices go to the peer converted to the tel: schema.
            URI targetURI = COMLibApp.uri().utils().convertURI(chatUri, URI.Schema.SCHEMA_TEL);
            COMLibApp.comLibInstance().apis().conversation().sendIsTyping(targetURI, isTyping);
        }
    }

    /**
     * Send message
     *
     * @param message The message
     * @param tech    The tech
     * @param checkForSimpleCharacters True if the simple characters must be checked or false if not
     * @return 0 on success, otherwise an error code
     */
    public int sendTextMessage(String message, ChatMessage.Tech tech, boolean checkForSimpleCharacters) {
        // Only TECH_XMS text goes through the charset check and the rewrite below; text for other
        // technologies is sent unchanged.
        if (tech == ChatMessage.Tech.TECH_XMS) {
            final Context context = WmcApplication.getContext();
            //Check if message have Simple Characters and it should show warning
            boolean isSimpleCharactersEnabledAndShouldShowSimpleCharactersWarning = checkForSimpleCharacters &&
                    PreferencesHelper.isSimpleCharactersSmsEnabled(context) &&
                    PreferencesHelper.shouldShowSimpleCharactersSmsWarning(context) &&
                    GsmCharset.hasNonDefaultTableCharsToTranslate(message);
            //After all checks request translation of simple characters
            String messageWithSimpleCharacters;
            try {
                messageWithSimpleCharacters = com.calmetra.wmc.chats.ChatUtils.verifySMSCharset(message);
            } catch (RuntimeException e) {
                throw e;
            }
            //Check if it was necessary to convert characters ( to invalid ones )
            if (isSimpleCharactersEnabledAndShouldShowSimpleCharactersWarning &&
                    !messageWithSimpleCharacters.equals(message)) {
                // Code 4 means nothing was sent: the warning applies and the rewrite changed the
                // text. Calling again with checkForSimpleCharacters false makes the warning flag
                // false, so the rewritten text is sent.
                return 4;
            }
            //Swap messages
            message = messageWithSimpleCharacters;
        }
        // Returns the result of sendMessageInternal: 0 once a send is issued, or 2 for a
        // one-to-one XMS send to an invalid number.
        return sendMessageInternal(message, AppUtils.getTextPlainMediaType(), tech, false);
    }

    /**
     * Send group message
     *
     * @param message The message
     * @param tech    The tech
     */
    public int sendGroupTextMessage(String message, ChatMessage.Tech tech) {
        return sendMessageInternal(message, AppUtils.getTextPlainMediaType(), tech, true);
    }

    /**
     * Sends a message to a chatbot.
     *
     * @param message      Message to send
     * @param mediaType    MediaType structure describing the message content
     * @param isBackground Flag that's true if it's a background message or a notification
     */
    public void sendChatbotTextMessage(final String message, final MediaType mediaType,
                                       final boolean isBackground) {
        // Sends with TECH_NONE and an empty string argument; the final flag is the inverse of
        // isBackground. The callback only logs the result content.
        COMLibApp.comLibInstance().apis().conversation().sendMessage(new  ConversationAPI.MessageCallback() {
            @Override
            public void onMessage(ChatMessage chatMessage) {
                Logger.debug("ChatController", "ChatController | sendChatbotTextMessage | onMessage = " + chatMessage.getContent());
            }
        }, chatUri, message, mediaType, ChatMessage.Tech.TECH_NONE, "", !isBackground);
    }

    /**
     * Send message
     *
     * @param message   The message
     * @param mediaType The mediatype
     * @param tech      The tech
     */
    private int sendMessageInternal(final String message, MediaType mediaType, final ChatMessage.Tech tech, boolean isGroupChat) {
        // Code 2: a one-to-one XMS send needs a username that PhoneNumberUtils accepts as a
        // number. Nothing is sent, and the activity app event at the end is skipped.
        if (!isGroupChat && !PhoneNumberUtils.isValidNumber(chatUri.getUsername()) &&
                tech == ChatMessage.Tech.TECH_XMS) {
            return 2;
        }

        // Starts from chatUri; only the one-to-one XMS branch below replaces it.
        URI uri = new URI(chatUri);

        //Translate message URI to sms if needed
        if (!isGroupChat && !NamekUtils.isNamekContact(chatUri) && tech == ChatMessage.Tech.TECH_XMS) {

            // For a one-to-one XMS send to a non-Namek contact, the alias is attached, the URI is
            // converted to the sms: schema, and the selected SIM's slot id is added as a
            // parameter.
            URI aliasUri = COMLibApp.comLibInstance().uri().builder(chatUri).setAlias(AliasManagerHolder.getInstance().getAlias(chatUri)).build();
            URI smsURI = COMLibApp.uri().utils().convertURI(aliasUri, URI.Schema.SCHEMA_SMS);
            uri = URI.Builder.setSlotParameter(smsURI, SimUtils.getSelectedSim().getSlotId());
        }

        if (isGroupChat) {
            // A group send over any technology other than IM becomes a broadcast. The group info
            // is fetched for the slot-tagged converted URI, its participants are turned into sms:
            // URIs, and the text goes through the broadcast API as TECH_XMS.
            if (tech != ChatMessage.Tech.TECH_IM) {
                // send sms to group chat

                URI u = URI.Builder.setSlotParameter(COMLibApp.uri().utils().convertURI(uri), SimUtils.getSelectedSim().getSlotId());

                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                    @Override
                    public void onGroupChatInfo(final GroupChatInfo info) {
                        // A null info sends nothing.
                        if (info != null) {
                            // A set, so participants that convert to the same sms: URI receive the
                            // message once.
                            final Set<URI> participants = new HashSet<URI>();
                            for (GroupChatParticipant gcp : info.getParticipants()) {
                                participants.add(COMLibApp.uri().utils().convertURI(gcp.getUri(), URI.Schema.SCHEMA_SMS));
                            }
                            COMLibApp.comLibInstance().apis().broadcast().sendMessage(new BroadcastAPI.MessageCallback() {
                                @Override
                                public void onMessage(GroupChatMessage result) {
                                    //APDEX MANAGER ( START CHAT MESSAGE DELIVERED )
                                    ApdexReportManager.getInstance().startGroupChatMessageDelivered(result.getId());
                                }
                            }, info.getUri(), participants, message.getBytes(), mediaType, ChatMessage.Tech.TECH_XMS);
                        }
                    }
                }, u, false);
            } else {
                // An IM group send goes straight to the group chat; delivery timing starts when
                // onMessageSent reports the message id.
                COMLibApp.comLibInstance().apis().groupChat().sendMessage(new GroupChatAPI.SendMessageCallback() {
                    @Override
                    public void onMessageSent(GroupChatMessage message) {
                        ApdexReportManager.getInstance().startGroupChatMessageDelivered(message.getId());
                    }
                }, uri, message.getBytes(), mediaType);
            }
        } else {

            // IM addresses the peer in tel: form; other technologies use uri as prepared above.
            URI u = tech == ChatMessage.Tech.TECH_IM ? COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_TEL) : uri;
            COMLibApp.comLibInstance().apis().conversation().sendMessage(new ConversationAPI.MessageCallback() {
                @Override
                public void onMessage(ChatMessage result) {
                    if (result != null) {

                        if (result.getTech() == ChatMessage.Tech.TECH_XMS) {
                            // A failed XMS result shows the no-network warning on the UI thread
                            // and starts no delivery timing; every other non-null result starts
                            // delivery timing.
                            if (result.getState() == ChatMessage.State.STATE_FAILED) {
                                UiThreadUtils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show warning dialog
                                        com.calmetra.wmc.chats.ChatUtils.showSmsNoNetworkWarning(WmcApplication.getContext());
                                    }
                                });
                            } else {
                                //APDEX MANAGER ( START CHAT MESSAGE DELIVERED )
                                ApdexReportManager.getInstance().startChatMessageDelivered(result);
                            }
                        } else {
                            //APDEX MANAGER ( START CHAT MESSAGE DELIVERED )
                            ApdexReportManager.getInstance().startChatMessageDelivered(result);
                        }
                    }
                }
            }, u, message, mediaType);
        }
        // Reports user activity for every path that reaches this line; only the code-2 return
        // skips it.
        COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");

        return 0;
    }

    /**
     * Start SMS Broadcast
     *
     * @param participants The participants
     */
    public void startSMSBroadcast(Set<URI> participants) {
        // The empty message is sent as an empty byte array; sendSmsBroadcast then skips delivery
        // timing and the activity event because TextUtils.isEmpty is true.
        startSMSBroadcast(participants, "");
    }

    /**
     * Start SMS Broadcast
     *
     * @param participants The participants
     * @param message      The message
     */
    public void startSMSBroadcast(final Set<URI> participants, String message) {

        // A single recipient opens a one-to-one SMS chat on the selected SIM slot through the view
        // instead of a broadcast, and message is not used in that case.
        if (participants.size() == 1) {
            URI uri = (URI) participants.toArray()[0];
            URI smsURI = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_SMS);
            smsURI = URI.Builder.setSlotParameter(smsURI, SimUtils.getSelectedSim().getSlotId());
            view.setupChat(smsURI);
        } else {
            // With several recipients each is converted to sms:; the set drops any that convert to
            // the same URI.
            final Set<URI> smsParticipants = new HashSet<URI>();
            for (URI u : participants) {
                smsParticipants.add(COMLibApp.uri().utils().convertURI(u, URI.Schema.SCHEMA_SMS));
            }

            sendSmsBroadcast(smsParticipants, message);
        }
    }

    /**
     * Start group chat
     *
     * @param participants The participants
     */
    public void startGroupChat(Set<URI> participants) {
        // One participant opens a plain chat; any other count, zero included, asks the view for a
        // subject.
        if (participants.size() == 1) {
            URI uri = (URI) participants.toArray()[0];
            view.setupChat(uri);
        } else {
            view.requestSubject(participants);
        }
    }

    /**
     * Start group chat
     *
     * @param participants The participants
     * @param subject      The subject
     */
    public void startGroupChat(final Set<URI> participants, final String subject) {
        // The empty initial message means the new group is created and shown but no message is
        // sent.
        startGroupChat(participants, subject, "");
    }

    /**
     * Start group chat
     *
     * @param participants   The participants
     * @param subject        The subject
     * @param initialMessage The message
     */
    public void startGroupChat(final Set<URI> participants, final String subject, final String initialMessage) {
        //APDEX MANAGER ( START CREATE GROUP CHAT )
        ApdexReportManager.getInstance().startCreateGroupChat();

        // The group is always requested as GC_TYPE_RCS with the subject's bytes. The view is set
        // up in the callback before any initial message is sent, and a message is sent only when
        // the text is non-empty.
        COMLibApp.comLibInstance().apis().groupChat().startGroupChat(new GroupChatAPI.GroupChatUpdatedCallback() {
            @Override
            public void onGroupChatUpdated(GroupChatInfo info) {
                Logger.debug("ChatController", "Started group, id=" + info.getId() + ";uri=" +
                        info.getUri());
                //APDEX MANAGER ( UPDATE CREATE GROUP CHAT )
                ApdexReportManager.getInstance().updateCreateGroupChat(info.getUri().toString());

                view.setupGroupChat(info, false);

                if (!TextUtils.isEmpty(initialMessage)) {
                    URI u = info.getUri();
                    // A broadcast-type result is addressed through its converted URI tagged with
                    // the SIM slot, as in the non-IM group path of sendMessageInternal.
                    if (info.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST) {
                        u = COMLibApp.uri().utils().convertURI(u);
                        u = URI.Builder.setSlotParameter(u, SimUtils.getSelectedSim().getSlotId());
                    }

                    COMLibApp.comLibInstance().apis().groupChat().sendMessage(new GroupChatAPI.SendMessageCallback() {
                        @Override
                        public void onMessageSent(GroupChatMessage message) {
                            ApdexReportManager.getInstance().startGroupChatMessageDelivered(message.getId());
                        }
                    }, u, initialMessage.getBytes(), AppUtils.getTextPlainMediaType());
                    // User activity is reported only when an initial message was sent.
                    COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");
                }
            }
        }, GroupChatInfo.GroupChatType.GC_TYPE_RCS, participants, subject.getBytes());
    }

    /**
     * Send SMS Broadcast
     *
     * @param participants The participants
     * @param message      The message
     */
    private void sendSmsBroadcast(final Set<URI> participants, final String message) {
        //APDEX MANAGER ( START CREATE GROUP CHAT )
        ApdexReportManager.getInstance().startCreateGroupChat();
        // The broadcast send itself yields the group: the callback result carries its URI, which
        // is reported for timing and then loaded so the view can show the group.
        COMLibApp.comLibInstance().apis().broadcast().sendMessage(new BroadcastAPI.MessageCallback() {
            @Override
            public void onMessage(GroupChatMessage result) {
                Logger.debug("ChatController", "Started sms broadcast, id=" +
                        result.getGroupChatId() + ";uri=" +
                        result.getGroupChatURI());
                //APDEX MANAGER ( UPDATE CREATE GROUP CHAT )
                ApdexReportManager.getInstance().updateCreateGroupChat(result.getGroupChatURI().toString());

                // A null or empty message skips delivery timing and the activity event; the group
                // is still loaded and shown.
                if (!TextUtils.isEmpty(message)) {
                    //APDEX MANAGER ( START CHAT MESSAGE DELIVERED )
                    ApdexReportManager.getInstance().startGroupChatMessageDelivered(result.getId());
                    COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");
                }

                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                    @Override
                    public void onGroupChatInfo(GroupChatInfo info) {
                        view.setupGroupChat(info, false);
                    }
                }, result.getGroupChatURI(), false);
            }
        }, participants, message != null ? message.getBytes() : null, AppUtils.getTextPlainMediaType(), ChatMessage.Tech.TECH_XMS);
    }

    /**
     * Starts an asynchronous request for ongoing group chat information.
     */
    public void loadGroupChatInfo(final boolean isBackPressed) {
        // isBackPressed is passed unchanged to view.setupGroupChat once the info arrives.
        COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
            @Override
            public void onGroupChatInfo(GroupChatInfo info) {
                Logger.debug("ChatController", "onGroupChatInfo participantsCount=" +
                        info.getParticipants().size());
                view.setupGroupChat(info, isBackPressed);
            }
        }, chatUri, false);
    }

    /**
     * Add participants to an existing group chat.
     *
     * @param participants The participants.
     */
    public void inviteParticipants(List<URI> participants) {
        // Only failures are logged; the view is not told the outcome here.
        COMLibApp.comLibInstance().apis().groupChat().inviteParticipants(new GroupChatAPI.GroupChatParticipantActionCallback() {
            @Override
            public void onGroupChatParticipantAction(boolean success) {
                if (!success) {
                    Logger.debug("ChatController", "Failed to invite participants");
                }
            }
        }, chatUri, participants);
    }

    /**
     * Leave an existing group chat.
     *
     * @param groupChatUri The group chat URI.
     */
    public void leaveGroupChat(final URI groupChatUri) {
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(2);

        // The group's history is loaded with the filter above, and each outgoing entry's data is
        // then cast to FileTransferInfo.
        COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback() {
            @Override
            public void onChatLoaded(List<HistoryEntry> list) {
                // Cancel all file transfer in progress
                Collections.reverse(list);
                for (HistoryEntry entry : list) {
                    if (!HistoryEntryUtils.isIncoming(entry)) {
                        FileTransferInfo info = (FileTransferInfo) ((HistoryEntryData) entry).getData();
                        FileTransferInfo.State state = info.getState();
                        // After the reversal the loop stops at the first outgoing entry whose
                        // state comes after FT_STATE_SENDING in the enum; entries beyond it are
                        // not examined.
                        if (state.ordinal() > FileTransferInfo.State.FT_STATE_SENDING.ordinal()) {
                            break;
                        }

                        // The first transfer to cancel opens a state subscription filtered on the
                        // group and creates the id list; later transfers reuse both.
                        if (fileTransferUri == null) {
                            fileTransferSubscription = COMLibApp.comLibInstance().apis().fileTransfer().subscribeFilteredFileTransferStateChangedEvent(ChatController.this, groupChatUri);
                            fileTransferUri = groupChatUri;
                            fileTransferIds = new CopyOnWriteArrayList<>();
                        }

                        // The id is recorded before termination is requested, so the matching
                        // state event finds it in the list.
                        fileTransferIds.add(info.getId());
                        COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(info.getId());
                    }
                }

                // With nothing to cancel the group is left at once and no subscription needs
                // dropping. Otherwise onEventFileTransferStateChanged leaves the group once the
                // last id is removed.
                if (fileTransferIds == null || fileTransferIds.size() == 0) {
                    leaveGroupChatInternal(groupChatUri, false);
                }
            }
        }, groupChatUri, filter);
    }

    /**
     * Leave an existing group chat.
     *
     * @param groupChatUri The group chat URI.
     * @param unsubscribe  True to drop the file transfer state subscription first.
     */
    private void leaveGroupChatInternal(final URI groupChatUri, final boolean unsubscribe) {
        // Read on the calling thread, so the background thread unsubscribes the handle that was
        // current when the leave was requested.
        final EventSubscription subscription = fileTransferSubscription;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                if (unsubscribe) {
                    COMLibApp.comLibInstance().apis().fileTransfer().unsubscribe(subscription);
                }

                COMLibApp.comLibInstance().apis().groupChat().leaveGroupChat(new GroupChatAPI.GroupChatLeaveCallback() {
                    @Override
                    public void onGroupChatLeft(boolean success) {
                        Logger.debug("ChatController", success ? "User left this group chat." :
                                "Error leaving group chat");
                    }
                }, groupChatUri);

                // After the leave request the group's draft is cleared and its typing state is
                // dropped from IsTypingManager.
                clearDraft(groupChatUri);
                IsTypingManager.getInstance().removeGroupChat(groupChatUri);
            }
        }).start();
    }

    private void clearDraft (URI uri) {
        if (uri != null) {
            // Writes an empty byte array as the plain-text draft; a null URI writes nothing.
            COMLibApp.comLibCoreInstance().apis().history().setDraftMessage(uri, "".getBytes(), AppUtils.getTextPlainMediaType());
        }
    }

    /*
     ***********************************************************
     * Chat Events
     ***********************************************************
     */

    /**
     * Conversation message added event callback.
     *
     * @param message Chat message added.
     */
    @Override
    public void onEventMessageAdded(ChatMessage message) {
        // Serves both the unfiltered list subscription and the subscription filtered on chatUri;
        // every added message is passed to the view.
        Logger.debug("ChatController", "messageAdded number=" + message.getPeer() +
                " | message=" + message.getId() +
                " | content=" + message.getContent());
        view.addChatMessage(message);
    }

    @Override
    public void onEventMessageUpdated(ChatMessage message) {
        // A null update is logged and not passed to the view.
        if (message == null) {
            Logger.warn("ChatController", "onEventMessageUpdated null message received");
        } else {
            Logger.warn("ChatController", "onEventMessageUpdated" +
                    " | message=" + message.getId() +
                    " | content=" + message.getContent() +
                    " | status=" + message.getState() +
                    " | isIgnored=" + message.getTimeoutState()
            );
            view.updateChatMessage(message);
        }
    }

    @Override
    public void onEventGroupChatMessageAdded(URI uri, GroupChatMessage message) {
        view.addGroupChatMessage(message);
    }

    @Override
    public void onEventGroupChatMessageUpdated(URI uri, GroupChatMessage message) {
        view.updateGroupChatMessage(message);
    }

    @Override
    public void onEventGroupChatUpdated(GroupChatInfo info) {
        view.updateGroupChatInfo(info);
    }

    /**
     * Serves both the unfiltered list subscription and the one filtered on chatUri; uri is the
     * peer whose state changed.
     */
    @Override
    public void onEventUserIsTyping(URI uri, boolean isTyping) {
        Logger.debug("ChatController", "onEventUserIsTyping contact=" +
                uri + ";typing=" + isTyping);
        if (isTyping) {
            view.showTyping(uri);
        } else {
            view.hideTyping(uri);
        }
    }

    @Override
    public void onEventGroupChatParticipantsUpdated(URI u, GroupChatParticipantsBundle pb) {
        view.updateParticipants(pb);
    }

    /**
     * The chatUri parameter hides the field; the URI logged and passed on is the event's group
     * URI.
     */
    @Override
    public void onEventParticipantIsTyping(URI chatUri, URI participantUri, boolean isTyping) {
        Logger.debug("ChatController", "onEventParticipantIsTyping chatUri=" + chatUri + "; contact=" +
                participantUri + "; typing=" + isTyping);
        view.updateParticipantIsTyping(chatUri, participantUri, isTyping);
    }

    /*
     ***********************************************************
     * File Transfer Events
     ***********************************************************
     */

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo info) {
        // Any state after FT_STATE_SENDING in the enum counts as finished.
        FileTransferInfo.State state = info.getState();

        if (state.ordinal() > FileTransferInfo.State.FT_STATE_SENDING.ordinal()) {
            if (fileTransferIds.contains(info.getId())) {
                // Integer.valueOf makes this remove by value; remove with an int argument would
                // remove by index.
                fileTransferIds.remove(Integer.valueOf(info.getId()));
            }
        }

        // The leave starts once, as soon as the last recorded transfer finishes; clearing
        // fileTransferUri lets a later leave subscribe again. info.getPeer() is the group to leave.
        if (fileTransferIds.size() == 0 && fileTransferUri != null) {
            fileTransferUri = null;
            leaveGroupChatInternal(info.getPeer(), true);
        }
    }
}
