/*
 * Mirrors chat configuration values into fields, adds the messaging entries to the settings
 * screen, and turns chat, chatbot and group chat events from the COMLib APIs into chat heads,
 * in-chat sounds or system notifications. The constructor subscribes to configuration changes and
 * sync progress. setChatNotifications must be called on its own to subscribe the message, history
 * and group chat callbacks. The incoming-message paths check the background or foreground
 * preference, then a per-kind preference, then whether that chat is open on an unlocked screen, in
 * which case only a sound plays. Shared state is the current chat URI, the invited group hashes,
 * the static unsent-message ids, and the sync progress guarded by the class lock.
 */
package com.calmetra.wmc.chats;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatbotMessage;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ChatAPI;
import com.dortatra.wcl.api.ConfigAPI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.SyncAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.botmanagement.cb.IGetChatbotInformationCallback;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.R;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.widget.BaseAdapter;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.settings.Setting;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Values;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.alias.AliasManagerHolder;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesUpdateListener;
import com.calmetra.wmc.chats.balloon.ParticipantSortItem;
import com.calmetra.wmc.chatbots.ChatbotCache;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chatheads.ChatHead;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.database.adapters.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.database.entities.PeerMute;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.notifications.NotificationInfo;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.uxreport.ApdexReportManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chat manager implementation to handle Chat services features
 */
class ChatManagerImpl implements ChatController, ChatInfoProvider, SyncAPI.EventProgressCallback {

    // Ids of failed messages that already got an unsent notification
    private static List<Integer> unsentNotificationIds = new ArrayList<>();

    // Private members
    private int maxAdhocGroupSize = 3;
    /**
     * These fields start at the same values the configuration callback falls back to when a key is
     * missing, so they hold usable values before the first configuration event arrives.
     */
    private boolean chatAuthEnabled = true;
    private boolean imCapAlwaysOn = true;
    private boolean imWarnSf = false;
    private boolean imCapNonRcs = false;
    private boolean imWarnIw = false;
    private boolean smsFallbackAuth = true;
    private int maxSingleChatSize = 1000;
    /**
     * smsFallbackAuth, this field and smsFallbackAuthSecondary are all read from the same
     * configuration path; only their fallbacks differ, true for the first and false for the other
     * two.
     */
    private boolean smsFallbackAuthActive = false;
    private boolean smsFallbackAuthSecondary = false;
    private int maxGroupChatSize = 1000;
    private int maxStandaloneMessageSize = 200;
    /**
     * URI of the chat screen the user has open, or null. Its hashCode is compared with an incoming
     * peer's to choose between an in-chat sound and a posted notification.
     */
    private URI currentChat = null;
    /**
     * Hash codes of group chat URIs already announced as invitations, so each group in the invited
     * state yields at most one invite notification however many update events arrive.
     */
    private final List<Integer> invitedGroupChatHashes = new CopyOnWriteArrayList<>();
    /**
     * Listener told of each sync progress change; it is read and replaced only while holding the
     * ChatManagerImpl class lock.
     */
    private SmsSyncListener syncMessagesProgressCallback;
    /**
     * Last reported sync progress; it starts at 100 and is guarded by the ChatManagerImpl class
     * lock, like the listener.
     */
    private int syncProgress = 100;
    /**
     * Zero means not yet computed; getSmsConcatenate calls updateSmsConcatenate while the value is
     * still zero.
     */
    private int smsConcatenate = 0;
    /**
     * Delivery timeout from configuration, falling back to 300 when the key is absent; exposed
     * through getServiceProviderTimeout.
     */
    private int serviceProviderTimeout = 300;

    /**
     * Makes two subscriptions on construction: a configuration-change callback that refreshes the
     * config-backed fields, and this object as the sync progress listener, so onProgress can
     * arrive at any time afterwards.
     */
    ChatManagerImpl() {
        COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(new ConfigAPI.ConfigChangedEventCallback() {
            @Override
            public void onConfigChangedEvent(Configuration configuration, boolean read) {
                // Without an application context the whole refresh is skipped, so the fields keep
                // their previous values rather than being reset to defaults.
                Context context = WmcApplication.getContext();
                if (context != null) {
                    try {
                        // If this key is missing, the catch skips both the store and the reset
                        // below, so the previously stored default stays as it was.
                        int ftAutoAcceptCfg = configuration.getInt("/application/im/ftautaccept");
                        int ftAutoAcceptCfgDefault = -1;
                        if (PreferencesHelper.hasFtAutoAcceptCfgDefault(context)) {
                            ftAutoAcceptCfgDefault = PreferencesHelper.getFtAutoAcceptCfgDefault(context);
                        }

                        // The old default is read before the new one is stored so the two can be
                        // compared. Example: stored 1, new 2 gives ftAutoAcceptCfgDefault 1, which
                        // differs, so the user's mode is reset to 0. On first run nothing is
                        // stored, the old value stays -1 and no reset happens.
                        PreferencesHelper.setFtAutoAcceptCfgDefault(context, ftAutoAcceptCfg);

                        // Reset FT auto accept mode when config value changes
                        if ((ftAutoAcceptCfgDefault != -1) && (ftAutoAcceptCfgDefault != ftAutoAcceptCfg))
                            PreferencesHelper.setFtAutoAcceptCfg(0);

                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/ftautacceptnot found ");
                    }

                    // Each remaining key follows the same pattern: a successful read overwrites
                    // the field, and ConfigNotFound logs and restores the field's initial value,
                    // so a key removed from configuration also reverts its field.
                    try {
                        maxAdhocGroupSize = configuration.getInt("/application/im/max_adhoc_group_size");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/max_adhoc_group_sizenot found ");
                        maxAdhocGroupSize = 3;
                    }

                    try {
                        chatAuthEnabled = configuration.getBoolean("/application/services/chatauth");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/services/chatauthnot found ");
                        chatAuthEnabled = true;
                    }

                    try {
                        imCapAlwaysOn = configuration.getBoolean("/application/im/imcapalwayson");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/imcapalwaysonnot found ");
                        imCapAlwaysOn = true;
                    }

                    try {
                        imWarnSf = configuration.getBoolean("/application/im/imwarnsf");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/imwarnsfnot found ");
                        imWarnSf = false;
                    }

                    try {
                        imCapNonRcs = configuration.getBoolean("/application/im/imcapnonrcs");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/imcapnonrcsnot found ");
                        imCapNonRcs = false;
                    }

                    try {
                        imWarnIw = configuration.getBoolean("/application/im/imwarniw");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/imwarniwnot found ");
                        imWarnIw = false;
                    }

                    try {
                        smsFallbackAuth = configuration.getBoolean("/application/im/smsfallbackauth");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/smsfallbackauthnot found ");
                        smsFallbackAuth = true;
                    }

                    try {
                        maxSingleChatSize = configuration.getInt("/application/im/maxsize1to1");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/maxsize1to1not found ");
                        maxSingleChatSize = 1000;
                    }

                    try {
                        smsFallbackAuthActive = configuration.getBoolean("/application/im/smsfallbackauth");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/smsfallbackauthnot found ");
                        smsFallbackAuthActive = false;
                    }

                    try {
                        smsFallbackAuthSecondary = configuration.getBoolean("/application/im/smsfallbackauth");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/smsfallbackauthnot found ");
                        smsFallbackAuthSecondary = false;
                    }

                    try {
                        maxGroupChatSize = configuration.getInt("/application/im/maxsize1tom");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/im/maxsize1tomnot found ");
                        maxGroupChatSize = 1000;
                    }

                    try {
                        maxStandaloneMessageSize = configuration.getInt("/application/cpm/standalonemsg/maxsizestandalone");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/cpm/standalonemsg/maxsizestandalonenot found ");
                        maxStandaloneMessageSize = 200;
                    }

                    try {
                        serviceProviderTimeout = configuration.getInt("/application/serviceproviderext/joyn/messaging/deliverytimeout");
                    } catch (Configuration.ConfigNotFound notFound) {
                        Logger.info("ChatManagerImpl", "/application/serviceproviderext/joyn/messaging/deliverytimeoutnot found ");
                        serviceProviderTimeout = 300;
                    }
                }
            }
        });
        // Subscribing under the class lock uses the same monitor as the progress methods below, so
        // a progress callback arriving on another thread during subscription waits until it
        // completes.
        synchronized (ChatManagerImpl.class) {
            COMLibApp.comLibInstance().apis().sync().subscribeEventSyncProgress(this);
        }
    }

    /**
     * Records the open chat and tells WebAccessManager about it; a null URI clears it there as
     * well.
     */
    @Override
    public void setCurrentChat(URI uri) {
        currentChat = uri;
        if (currentChat != null) {
            // Group chats are announced by their full URI string, single chats only by the URI's
            // username part.
            String peer = GroupChatUtils.isGroupChatURI(uri) ? uri.toString() : uri.getUsername();
            WebAccessManager.getInstance().sendCurrentActiveChat(peer);
        } else {
            WebAccessManager.getInstance().sendCurrentActiveChat(null);
        }
    }

    @Override
    public URI getCurrentChat() {
        return currentChat;
    }

    @Override
    public String getChatMessageText(ChatMessage chatMessage) {
        return chatMessage.getContent();
    }

    /**
     * Adds two entries to SettingsManager: a header separator at messages priority, then an item
     * whose action opens the file transfer settings screen.
     */
    @Override
    public void setChatSettings() {
        final Context context = WmcApplication.getContext();

        SettingsManager.getInstance().addSetting(new Setting(context.getString(R.string.conversations_setting_messages_header),
                null, null, -1, -1, 0, Values.SETTINGS_PRIORITY_MESSAGES, Values.SETTINGS_GROUP_SEPARATOR,
                null, null, false, ""));

        // The file transfer settings (auto-download over mobile data, Wi-Fi and roaming) are a
        // screen of their own
        SettingsManager.getInstance().addSetting(new Setting(context.getString(R.string.conversations_setting_file_transfers_title),
                null, context.getString(R.string.conversations_setting_file_transfers_hint), -1, -1, 0,
                Values.SETTINGS_PRIORITY_MESSAGES, Values.SETTINGS_GROUP_ITEM, new SparseArray<Setting>(),
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object obj) {
                        // The action ignores the adapter and the object argument and only launches
                        // the file transfer settings activity from the given activity.
                        activity.startActivity(IntentCreator.openFileTransfersSettings(activity));
                        return true;
                    }
                }, false, ""));
    }

    /**
     * Must be called to get any message, chatbot or group chat notifications; the constructor does
     * not subscribe these events.
     */
    public void setChatNotifications() {
        subscribeChatNotifications();
        subscribeGroupChatNotifications();
    }

    /**
     * Registers three callbacks: single chat message added, single chat message updated, and
     * history entries changed, which is used for chatbot messages.
     */
    private void subscribeChatNotifications() {

        // Subscribe single chat message events
        COMLibApp.comLibInstance().apis().chat().subscribeEventMessageAdded(new ChatAPI.EventMessageAddedCallback() {
            @Override
            public void onEventMessageAdded(ChatMessage message) {
                Logger.debug("ChatManagerImpl", "Notification | Chat | onEventMessageAdded");
                // Every added message is passed to AliasManagerHolder before any filtering,
                // including messages that produce no notification.
                AliasManagerHolder.getInstance().updateAlias(message);

                //Incoming message, or outgoing message failed.
                if ((message.getIncoming() && message.getState() != ChatMessage.State.STATE_DISPLAYED) || (!message.getIncoming() && message.getState() == ChatMessage.State.STATE_FAILED)) {
                    // Only incoming messages not yet displayed, or outgoing messages that already
                    // failed, reach the notification logic; outgoing messages in other states are
                    // left to the update callback.
                    showChatMessageNotification(message);

                    // Incoming messages from a peer that NamekUtils.isNamekContact accepts also
                    // send a promotion-content-received event, after the notification step.
                    if (message.getIncoming() && NamekUtils.isNamekContact(message.getPeer())) {
                        NamekUtils.sendPromotionContentReceivedEvent(message);
                    }
                }
            }
        });

        // Subscribe to message updated event to show unsent messages and messages that can't be delivered
        COMLibApp.comLibInstance().apis().chat().subscribeEventMessageUpdated(new ChatAPI.EventMessageUpdatedCallback() {
            @Override
            public void onEventMessageUpdated(ChatMessage message) {
                Logger.debug("ChatManagerImpl", "Notification | Chat | onEventMessageUpdated | state=" + message.getState());
                AliasManagerHolder.getInstance().updateAlias(message);

                // Incoming updates only feed the store-and-forward timing report; outgoing updates
                // drive failure notifications, delivery timing and timeout handling.
                if (message.getIncoming()) {
                    //Store and Fwd message received
                    if ((message.getSpecialFlags() & 0x01) == 0x01) {
                        // Only bit 0x01 of the special flags is tested; other bits do not affect
                        // this check.
                        ApdexReportManager.getInstance().endReceiveStoreAndForwardAfterReconnect();
                    }
                } else {
                    //Check if the last message failed to be sent
                    if (message.getState() == ChatMessage.State.STATE_FAILED) {
                        showChatMessageNotification(message);
                    }
                    //Check if the last message was delivered
                    else if (message.getState() == ChatMessage.State.STATE_DELIVERED) {
                        ApdexReportManager.getInstance().endChatMessageDelivered(message);
                    }

                    //The message timed out
                    if (message.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT) {
                        //Force reload from the history
                        WmcApplication.getContext().sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
                        // The reload broadcast goes out before the notification. A timed-out
                        // message in a state other than failed takes the timeout branch of
                        // showChatMessageNotification. A timed-out message that has also failed
                        // takes the failed branch again, where unsentNotificationIds stops a
                        // second notification.
                        showChatMessageNotification(message);
                    }
                }
            }
        });

        // Subscribe to check if we received chatbot messages
        COMLibApp.comLibCoreInstance().apis().history().subscribeEventEntriesChanged(new HistoryAPI.EventEntriesChangedCallback() {
            // Only added entries are examined; the changed and removed lists are ignored.
            @Override
            public void onEventEntriesChanged(List<HistoryEntry> addedList, List<HistoryEntry> changedList, List<HistoryID> removedList) {
                // Show notifications regarding chatbot messages ONLY when the app is set as the default one
                if(KitKatHelper.isDefaultSmsApp(WmcApplication.getContext())) {
                    for (HistoryEntry entry : addedList) {
                        // Entries of type 256 are treated as chatbot messages. The cast assumes
                        // such an entry is a HistoryEntryData carrying a ChatbotMessage; anything
                        // else throws ClassCastException.
                        if (entry.getHistoryId().getEntryType() == 256) {
                            ChatbotMessage chatbotMessage = (ChatbotMessage) ((HistoryEntryData) entry).getData();
                            // Blocked chatbot peers are skipped entirely, chat head included.
                            if(!BlacklistManager.getInstance().isBlocked(chatbotMessage.getPeer())) {
                                showChatbotNotification(chatbotMessage);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Registers three group chat callbacks: message added, message updated, and group chat updated
     * for invitations.
     */
    private void subscribeGroupChatNotifications() {

        // Subscribe group chat message events
        COMLibApp.comLibInstance().apis().groupChat().subscribeEventGroupChatMessageAdded(new GroupChatAPI.EventGroupChatMessageAddedCallback() {
            @Override
            public void onEventGroupChatMessageAdded(URI groupChatUri, GroupChatMessage message) {

                Logger.debug("ChatManagerImpl", "Notification | GroupChat | onEventGroupChatMessageAdded");
                AliasManagerHolder.getInstance().updateAlias(message);

                if ((message.getIncoming() && message.getState() != ChatMessage.State.STATE_DISPLAYED) || (!message.getIncoming() && message.getState() == ChatMessage.State.STATE_FAILED)) {
                    // Passing alert true lets an incoming message play the in-chat sound or post a
                    // notification with participant avatars; the failed outgoing branch does not
                    // consult the flag.
                    showGroupChatMessageNotification(groupChatUri, message, true);
                }
            }
        });

        // Subscribe to message updated event to show unsent messages
        COMLibApp.comLibInstance().apis().groupChat().subscribeEventGroupChatMessageUpdated(new GroupChatAPI.EventGroupChatMessageUpdatedCallback() {
            // The handler is synchronized on the anonymous callback instance, so group message
            // updates are processed one at a time; it shares no lock with the other callbacks.
            @Override
            public synchronized void onEventGroupChatMessageUpdated(URI groupChatUri, GroupChatMessage message) {

                Logger.debug("ChatManagerImpl", "Notification | GroupChat | onEventGroupChatMessageUpdated | state=" + message.getState());
                AliasManagerHolder.getInstance().updateAlias(message);

                if (message.getIncoming()) {
                    //Store and Fwd message received
                    if ((message.getSpecialFlags() & 0x01) == 0x01) {
                        ApdexReportManager.getInstance().endReceiveStoreAndForwardAfterReconnect();
                    }
                } else {
                    // Update notification
                    //Check if the last message failed to be sent
                    if (message.getState() == ChatMessage.State.STATE_FAILED) {
                        showGroupChatMessageNotification(groupChatUri, message, false);
                    }
                    //Check if the last message was delivered
                    else if (message.getState() == ChatMessage.State.STATE_SENT && (message.getDeliverPartialState() == GroupChatMessage.PartialState.FULL)) {
                        // A group message counts as delivered only when it is sent and its partial
                        // delivery state is FULL; partially delivered messages are not reported.
                        ApdexReportManager.getInstance().endGroupChatMessageDelivered(message.getId());
                    }
                }
            }
        });

        // Subscribe to group chat updated event to show groupchat invites
        COMLibApp.comLibInstance().apis().groupChat().subscribeEventGroupChatUpdated(new GroupChatAPI.EventGroupChatUpdatedCallback() {
            @Override
            public void onEventGroupChatUpdated(GroupChatInfo groupChat) {

                Logger.debug("ChatManagerImpl", "Notification | GroupChat | onEventGroupChatUpdated state=" + groupChat.getState() + ";subject=" + groupChat.getSubject());
                // The state check, duplicate check and add run under one lock, so two concurrent
                // invite updates for the same group cannot both pass the contains test.
                synchronized (invitedGroupChatHashes) {
                    if (groupChat.getState() != GroupChatInfo.GroupChatState.GC_STATE_INVITED) {
                        return;
                    }

                    if (invitedGroupChatHashes.contains(groupChat.getUri().hashCode()))
                        return;

                    invitedGroupChatHashes.add(groupChat.getUri().hashCode());
                }
                Context context = WmcApplication.getContext();

                // The chat head is added before any preference checks, so it appears even when
                // invite notifications are disabled. Its text replaces the [1] placeholder with
                // the subject, or with the default group name when the subject is empty.
                NotificationHelper.addChatHead(context, new ChatHead(
                        groupChat.getUri(),
                        TextUtils.isEmpty(groupChat.getSubject()) ? context.getString(R.string.recent_start_group_chat) : groupChat.getSubject(),
                        context.getString(R.string.notification_groupchat_invite).replace("[1]", TextUtils.isEmpty(groupChat.getSubject()) ? context.getString(R.string.recent_start_group_chat) : groupChat.getSubject())));


                KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // Both preference checks use the same app-state query: in the background only the
                // background preference matters, otherwise only the foreground one.
                if (!PreferencesHelper.hasNotificationInBackground(context) && AppUtils.isApplicationSentToBackground(context))
                    return;

                if (!PreferencesHelper.hasNotificationInForeground(context) && !AppUtils.isApplicationSentToBackground(context))
                    return;

                if (!PreferencesHelper.hasNotificationInGroupChat(context))
                    return;

                // Unlike messages, an invite for the group chat already open on an unlocked screen
                // produces nothing further, not even a sound. In every other case a notification
                // is built with the group URI hash as its id.
                if ((getCurrentChat() == null
                        || getCurrentChat().hashCode() != groupChat.getUri().hashCode())
                        || kgm.inKeyguardRestrictedInputMode()) {
                    int id = groupChat.getUri().hashCode();
                    int smallIcon = WmcApplication.getAttributeId(R.attr.applicationNotificationIcon);
                    String subject = TextUtils.isEmpty(groupChat.getSubject()) ? context.getString(R.string.recent_start_group_chat) : groupChat.getSubject();
                    String contentText = context.getString(R.string.notification_groupchat_invite).replace("[1]", subject);
                    // The ticker text is the subject, a colon and the invite text with its
                    // placeholder already filled.
                    String tickerText = subject + ": " + contentText.replace("[1]", TextUtils.isEmpty(groupChat.getSubject()) ? context.getString(R.string.recent_start_group_chat) : groupChat.getSubject());

                    NotificationInfo notification = new NotificationInfo(id,
                            1,
                            smallIcon,
                            subject,
                            contentText,
                            tickerText,
                            0,
                            IntentUtils.openGroupChatNotification(context, groupChat.getUri()), -1,
                            groupChat.getUri());

                    // Ids and URIs come from the same participant list, so they line up by index
                    // as notifyGroupChatWithParticipants requires.
                    List<Long> participantsIDs = ChatUtils.getParticipantsIds(groupChat.getParticipants());
                    List<URI> participantsUris = ChatUtils.getParticipantsURIs(groupChat.getParticipants());
                    notifyGroupChatWithParticipants(context, notification, participantsIDs, participantsUris);
                }
            }
        });
    }

    /**
     * Shows notification for a new incoming chat message.
     *
     * @param message the chat message
     */
    @SuppressWarnings("deprecation")
    private void showChatMessageNotification(ChatMessage message) {
        // Get the context of the application
        final Context context = WmcApplication.getContext();

        // If we have XMS fw here, don't show notifications if the app does not have the priority
        if (message.getIncoming() && message.getTech() == ChatMessage.Tech.TECH_XMS && !KitKatHelper.isDefaultSmsApp(context))
            return;

        // The notification id is the peer URI's hash code, so notifications for one peer share an
        // id. The unread count covers this peer's history under the app's unread entry filter.
        KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        URI peerUri = message.getPeer();
        int id = peerUri.hashCode();
        int smallIcon = WmcApplication.getAttributeId(R.attr.applicationNotificationIcon);
        int count = COMLibApp.comLibCoreInstance().apis().history().getURIEntryTypeUnreadCount(message.getPeer(), AppUtils.getEntryFilterUnreadCount());
        final String contactName = ContactUtils.getContactName(peerUri);

        if (!message.getIncoming() && message.getState() == ChatMessage.State.STATE_FAILED) {
            // Each failed message id is notified once per process. Ids are only ever added to this
            // static list, so later failed updates for the same message are skipped.
            if (!unsentNotificationIds.contains(message.getId())) {
                // Add a reminder of unsent messages
                unsentNotificationIds.add(message.getId());

                String msgContent = message.getContent();
                // The preview keeps the first 20 characters: "Hello there, how are you doing"
                // becomes "Hello there, how are". The ticker appends the unsent-messages text to
                // that preview.
                if (msgContent.length() > 20)
                    msgContent = msgContent.substring(0, 20);

                String title = context.getString(R.string.chat_unsent_message);
                String tickerText = msgContent + context.getString(R.string.chat_unsent_messages_text);

                // Every unsent-message notification, from single and group chats, uses the fixed
                // id NOTIFICATION_FAILED_MESSAGE and type 6 rather than a per-peer id.
                NotificationInfo notification = new NotificationInfo(Values.NOTIFICATION_FAILED_MESSAGE,
                        6,
                        WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                        title,
                        msgContent,
                        contactName != null ? contactName : "",
                        tickerText,
                        0,
                        IntentUtils.openChatNotification(context, peerUri), -1,
                        peerUri);

                NotificationHelper.createNotification(context, notification);
            }
        } else {
            // Only messages with no timeout state take the normal new-message path. A timed-out
            // message takes the undelivered branch, and any other timeout state produces nothing.
            if (message.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_NONE) {

                String msg = message.getContent();
                //Notification privacy is enabled. Change message to generic text.
                if (PreferencesHelper.getNotificationPrivacy(context)) {
                    // Privacy mode swaps the chat head text for a generic string.
                    msg = context.getString(R.string.notification_privacy_new_message);
                }

                // The chat head is added before the preference checks, so it appears even when
                // notifications are turned off.
                NotificationHelper.addChatHead(context, new ChatHead(peerUri, contactName, msg));

                // Gates run in order: background, foreground, then the single-chat preference. Any
                // failing gate returns with no sound and no notification.
                if (!PreferencesHelper.hasNotificationInBackground(context) && AppUtils.isApplicationSentToBackground(context))
                    return;

                if (!PreferencesHelper.hasNotificationInForeground(context) && !AppUtils.isApplicationSentToBackground(context))
                    return;

                if (!PreferencesHelper.hasNotificationInChat(context))
                    return;

                // When this peer's chat is open and the screen is not locked, only the in-chat
                // sound plays. A locked screen posts a full notification even for the open chat.
                if ((getCurrentChat() != null
                        && getCurrentChat().hashCode() == peerUri.hashCode())
                        && !kgm.inKeyguardRestrictedInputMode())
                    NotificationHelper.playInChatNotificationSound(context);
                else {
                    String msgContent = message.getContent();
                    final String title = contactName != null ? contactName : "";
                    String contentText = msgContent;
                    String tickerText = title + ": " + contentText;

                    final NotificationInfo notification = new NotificationInfo(id,
                            1,
                            smallIcon,
                            title,
                            contentText,
                            tickerText,
                            count,
                            IntentUtils.openChatNotification(context, peerUri), -1,
                            peerUri);

                    // Try to load the contact photo, if the photo is cached do not need to wait for
                    // the callback to be invoked, we pass true in sync load only to load photo if
                    // exists on cache.
                    Contact contact = ContactUtils.getCachedContact(peerUri.getUsername());
                    // Only a contact already in the cache gets a photo attempt; otherwise the
                    // notification is posted at once without a large icon.
                    if (contact != null) {
                        ContactPhotoBitmap photoBitmap = ContactManager.getInstanceInternal().getContactPhoto(
                                contact.getId(),
                                true,
                                new IContactLoadedCallback() {
                                    @Override
                                    public void onPhotoLoaded(long contactId, final ContactPhotoBitmap photo) {
                                        // The large-icon check stops a second post when a
                                        // non-default photo was already applied from the cache
                                        // below. A default photo sets a null icon, so that
                                        // notification has no picture.
                                        if (notification.getLargeIcon() == null && photo != null) {
                                            Bitmap roundedPhoto = photo.isDefault() ? null : RoundedImageView.convertToRoundedBitmap(photo.getAvatar(), true);
                                            notification.setLargeIcon(roundedPhoto);
                                            NotificationHelper.createNotification(context, notification);
                                        }
                                    }

                                    @Override
                                    public void onDetailsLoaded(Contact contact) {
                                    }
                                },
                                true, true);

                        // A non-null result is the cached photo and is posted right away. A null
                        // result leaves posting to onPhotoLoaded.
                        if (photoBitmap != null) {
                            Bitmap roundedPhoto = photoBitmap.isDefault() ? null : RoundedImageView.convertToRoundedBitmap(photoBitmap.getAvatar(), true);
                            notification.setLargeIcon(roundedPhoto);
                            NotificationHelper.createNotification(context, notification);
                        }
                    } else
                        NotificationHelper.createNotification(context, notification);
                }
            } else if (message.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT) {
                // Undelivered warnings are considered only for messages not sent as XMS or XMSoIP,
                // and only when ControlManager reports SMS support.
                if (message.getTech() != ChatMessage.Tech.TECH_XMS && message.getTech() != ChatMessage.Tech.TECH_XMSoIP && ControlManager.getInstance().hasSMS()) {

                    CapabilitiesManager.getInstance().fetchCapabilities(message.getPeer(), new CapabilitiesUpdateListener() {
                        @Override
                        public void onCapabilitiesUpdate(Capabilities capabilities) {

                            // Only a peer reported offline gets the type 5 undelivered
                            // notification, which reuses the peer hash id and the unread count
                            // captured before the fetch.
                            if (!capabilities.isOnline()) {
                                String name = contactName != null ? contactName : "";
                                String title = context.getString(R.string.notification_undelivered_message);
                                String msgContent = message.getContent();

                                String tickerText = name + ": " + context.getString(R.string.chat_dialog_message_undelivered_generic);

                                NotificationInfo notification = new NotificationInfo(id,
                                        5,
                                        smallIcon,
                                        title,
                                        msgContent,
                                        name,
                                        tickerText,
                                        count,
                                        IntentUtils.openChatNotification(context, message.getPeer()), -1,
                                        message.getPeer());

                                NotificationHelper.createNotification(context, notification);
                            }
                        }
                    }, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_PERIODIC_REFRESH);
                }
            }
        }
    }

    /**
     * Builds the chatbot notification: a chat head with generic text, the usual gates, then a
     * notification whose title and large icon are filled in from chatbot information. Each
     * success, failure or icon-load outcome ends in one createNotification call.
     */
    private void showChatbotNotification(ChatbotMessage message) {
        // Get the context of the application
        final Context context = WmcApplication.getContext();

        KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        URI peerUri = message.getPeer();
        int id = peerUri.hashCode();
        int smallIcon = WmcApplication.getAttributeId(R.attr.applicationNotificationIcon);

        final int receiverUnreadCount = COMLibApp.comLibCoreInstance().apis().history()
                .getURIEntryTypeUnreadCount(message.getPeer(), AppUtils.getEntryFilterUnreadCount());
        final String receiverContactName = ContactUtils.getContactName(peerUri);
        // Chatbot message content is not shown here; both the chat head and the notification use a
        // fixed new-message string.
        final String messageContent = context.getString(R.string.notification_chatbot_new_message);

        NotificationHelper.addChatHead(context,
                new ChatHead(peerUri, receiverContactName, messageContent));

        // The gates reuse the single-chat notification preference, so chatbot notifications follow
        // that setting.
        if (!PreferencesHelper.hasNotificationInBackground(context) && AppUtils.isApplicationSentToBackground(context))
            return;

        if (!PreferencesHelper.hasNotificationInForeground(context) && !AppUtils.isApplicationSentToBackground(context))
            return;

        if (!PreferencesHelper.hasNotificationInChat(context))
            return;

        // The sound-or-notification choice is made before the chatbot lookup, so an open chatbot
        // chat only plays the sound and never triggers a lookup.
        if ((getCurrentChat() != null
                && getCurrentChat().hashCode() == peerUri.hashCode())
                && !kgm.inKeyguardRestrictedInputMode())
            NotificationHelper.playInChatNotificationSound(context);
        else {
            String contentTitle = receiverContactName != null ? receiverContactName : "";
            String contentText = messageContent;
            String tickerText = contentTitle + ": " + contentText;

            final NotificationInfo notification = new NotificationInfo(
                    id,
                    1,
                    smallIcon,
                    contentTitle,
                    contentText,
                    tickerText,
                    receiverUnreadCount,
                    IntentUtils.openChatNotification(context, peerUri), -1,
                    peerUri);

            // The lookup uses the service id that ChatbotCache holds for this peer.
            ChatbotsUtils.getChatbot(message.getPeer(),
                    ChatbotCache.getInstance().getServiceId(message.getPeer()),
                    new IGetChatbotInformationCallback() {
                        @Override
                        public void onGetChatbotInformationSuccess(@NonNull final Chatbot chatbot) {
                            // The contact-name title set above is replaced by the chatbot's name,
                            // or by an empty string when it has none.
                            notification.setTitle(chatbot.getName() != null
                                    ? chatbot.getName() : "");
                            if(!TextUtils.isEmpty(chatbot.getIcon())) {
                                // Load picture
                                UiThreadUtils.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Glide's into must be called on the main thread, hence
                                        // the hop through UiThreadUtils; the icon is
                                        // centre-cropped before rounding.
                                        Glide.with(WmcApplication.getContext()).load(chatbot.getIcon()).centerCrop().into(new SimpleTarget<GlideDrawable>() {
                                            @Override
                                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                                // Only bitmap-backed drawables are rounded into a
                                                // large icon; other drawable types are posted
                                                // without one.
                                                if (resource != null && resource instanceof  GlideBitmapDrawable) {
                                                    Bitmap bmp = ((GlideBitmapDrawable) resource).getBitmap();
                                                    Bitmap bitmap = RoundedImageView.convertToRoundedBitmap(bmp, true);
                                                    notification.setLargeIcon(bitmap);
                                                }
                                                NotificationHelper.createNotification(context, notification);
                                            }

                                            @Override
                                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                                NotificationHelper.createNotification(context, notification);
                                            }
                                        });
                                    }
                                });
                            } else {
                                NotificationHelper.createNotification(context, notification);
                            }
                        }

                        @Override
                        public void onGetChatbotInformationFailed(@NonNull String error) {
                            // A failed lookup still posts the notification, with the contact-name
                            // title and no icon.
                            NotificationHelper.createNotification(context, notification);
                        }
                    });
        }
    }

    /**
     * Shows notification for a new incoming chat message or when the group chat last message is unsent
     *
     * @param groupChatUri group chat URI
     * @param message      the chat message
     * @param alert        whether or not the user should be alerted about this message
     */
    @SuppressWarnings("deprecation")
    private void showGroupChatMessageNotification(URI groupChatUri, GroupChatMessage message, final boolean alert) {

        Logger.debug("ChatManagerImpl", "Notification | GroupChat | onEventGroupChatMessageUpdated");
        final Context context = WmcApplication.getContext();

        // Incoming group messages are handled only in the received state, failed outgoing ones get
        // an unsent notification, and other combinations do nothing.
        if (message.getIncoming() && message.getState() == ChatMessage.State.STATE_RECEIVED) {
            // A mute record for this group silences everything, chat head included, while
            // shouldMute is true; with no record the group is not muted.
            PeerMute peerMute = GroupChatMuteNotificationDatabaseAdapter.getInstance().read(groupChatUri.toString());
            if(peerMute == null || !peerMute.shouldMute()) {
                // This first info request only builds the chat head, with the subject or default
                // name and the group's unread count. The checks below do not depend on its result.
                COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                    @Override
                    public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                        String content = message.getContent();

                        if (PreferencesHelper.getNotificationPrivacy(context)) {
                            content = context.getString(R.string.notification_privacy_new_message);
                        }

                        // Total unread messages count
                        final int unreadMsgCount = COMLibApp.comLibCoreInstance().apis().history()
                                .getURIEntryTypeUnreadCount(groupChatUri, AppUtils.getEntryFilterUnreadCount());

                        NotificationHelper.addChatHead(context,
                                new ChatHead(groupChatUri,
                                        TextUtils.isEmpty(groupChatInfo.getSubject())
                                                ? context.getString(R.string.recent_start_group_chat) : groupChatInfo.getSubject(),
                                        content, unreadMsgCount));
                    }
                }, groupChatUri, false);

                KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                if (!PreferencesHelper.hasNotificationInBackground(context) && AppUtils.isApplicationSentToBackground(context))
                    return;

                if (!PreferencesHelper.hasNotificationInForeground(context) && !AppUtils.isApplicationSentToBackground(context))
                    return;

                // With alert set and this group open on an unlocked screen, only the sound plays,
                // and that happens before the group chat preference is checked.
                if (alert && (getCurrentChat() != null
                        && getCurrentChat().hashCode() == groupChatUri.hashCode())
                        && !kgm.inKeyguardRestrictedInputMode()) {
                    NotificationHelper.playInChatNotificationSound(context);
                } else {
                    if (!PreferencesHelper.hasNotificationInGroupChat(context))
                        return;

                    // Callers in this class pass alert false only for failed outgoing messages,
                    // which take the other branch, so for received messages alert is always true
                    // here.
                    if (alert) {
                        // Load the group chat info to get the subject and participants
                        COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                            @Override
                            public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                                // A second info request supplies the subject and participants for
                                // the posted notification. Its id is the group URI hash, and the
                                // unread count is read again inside the callback.
                                int id = groupChatUri.hashCode();
                                int smallIcon = WmcApplication.getAttributeId(R.attr.applicationNotificationIcon);
                                // Total unread messages count
                                final int unreadMsgCount = COMLibApp.comLibCoreInstance().apis().history()
                                        .getURIEntryTypeUnreadCount(groupChatUri, AppUtils.getEntryFilterUnreadCount());

                                String subject = TextUtils.isEmpty(groupChatInfo.getSubject()) ? context.getString(R.string.recent_start_group_chat) : groupChatInfo.getSubject();
                                final String senderName = ContactUtils.getContactName(message.getFrom());

                                // The ticker names the sender and the content line names the
                                // group: sender S and subject T with text "hi" give "S: hi" and
                                // "T: hi".
                                String tickerText = senderName + ": " + message.getContent();
                                String contentText = subject + ": " + message.getContent();

                                NotificationInfo notification = new NotificationInfo(id,
                                        1,
                                        smallIcon,
                                        subject,
                                        tickerText,
                                        contentText,
                                        unreadMsgCount,
                                        IntentUtils.openGroupChatNotification(context, groupChatUri), -1,
                                        groupChatUri);

                                List<Long> participantsIDs = ChatUtils.getParticipantsIds(groupChatInfo.getParticipants());
                                List<URI> participantsUris = ChatUtils.getParticipantsURIs(groupChatInfo.getParticipants());
                                notifyGroupChatWithParticipants(context, notification, participantsIDs, participantsUris);
                            }
                        }, groupChatUri, false);
                    }
                }
            }
        } else if (!message.getIncoming() && message.getState() == ChatMessage.State.STATE_FAILED) {
            // Failed outgoing group messages are reported through the same fixed id
            // NOTIFICATION_FAILED_MESSAGE as single-chat ones. The title is the group subject, or
            // the default group name when the subject is empty.
            COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                // This branch checks no mute record, preference or alert flag; it posts the unsent
                // notification whenever a failed outgoing group message reaches it.
                @Override
                public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                    String msgContent = message.getContent();
                    // The same 20-character preview as single chats, but here the unsent-messages
                    // text is appended to the content line itself.
                    if (msgContent.length() > 20)
                        msgContent = msgContent.substring(0, 20);

                    final String title = context.getString(R.string.chat_unsent_message);
                    String contentText = msgContent + context.getString(R.string.chat_unsent_messages_text);

                    String tickerText = contentText;
                    final String contactName = TextUtils.isEmpty(groupChatInfo.getSubject()) ? context.getString(R.string.recent_start_group_chat) : groupChatInfo.getSubject();

                    NotificationInfo notification = new NotificationInfo(Values.NOTIFICATION_FAILED_MESSAGE,
                            6,
                            WmcApplication.getAttributeId(R.attr.applicationNotificationIcon),
                            title,
                            contentText,
                            contactName,
                            tickerText,
                            0,
                            IntentUtils.openGroupChatNotification(context, message.getGroupChatURI()), -1,
                            message.getGroupChatURI());

                    NotificationHelper.createNotification(context, notification);
                }
            }, groupChatUri, false);
        }
    }

    /**
     * Notifies group chat with participants list information
     *
     * @param context          application context
     * @param notification     notification info
     * @param participantsIDs  participants list identifier data
     * @param participantsUris participants URIs, in the same order as the identifiers
     */
    private void notifyGroupChatWithParticipants(
            Context context, NotificationInfo notification, List<Long> participantsIDs,
            List<URI> participantsUris) {

        // Create participants list
        List<Participant> participants = new ArrayList<>(participantsIDs.size());
        // Ids and URIs are paired by index: a URI list shorter than the id list throws
        // IndexOutOfBoundsException, and extra URIs are ignored.
        for (int i = 0; i < participantsIDs.size(); i++) {
            participants.add(new Participant(participantsIDs.get(i), participantsUris.get(i)));
        }

        showGroupAvatarNotification(context, notification, participants);
    }

    /**
     * Show group chat notification with avatar
     *
     * @param notification Notifications data
     * @param participants Participants list
     */
    private void showGroupAvatarNotification(final Context context,
                                             final NotificationInfo notification,
                                             final List<Participant> participants) {

        // A fresh avatar view is inflated on every call, including each re-entry from a photo
        // callback.
        final View groupChatView = LayoutInflater.from(context).inflate(R.layout.group_chat_notification_avatar, null, false);
        ImageView[] imgParticipants = new ImageView[]{
                (ImageView) groupChatView.findViewById(R.id.iv_contact_picture_1),
                (ImageView) groupChatView.findViewById(R.id.iv_contact_picture_2),
                (ImageView) groupChatView.findViewById(R.id.iv_contact_picture_3),
                (ImageView) groupChatView.findViewById(R.id.iv_contact_picture_4)
        };

        // Sorts the caller's participant list in place by Participant's natural order, which
        // decides which participants get the image slots.
        Collections.sort(participants);
        int currentImg = 0;
        for (Participant participant : participants) {
            // The loop stops when currentImg reaches 3, one below the four image views, so at most
            // three participant photos are placed here.
            if (currentImg == imgParticipants.length - 1)
                break;

            imgParticipants[currentImg].setVisibility(View.VISIBLE);
            // The photo request reads only the cache. On a miss, onPhotoLoaded re-runs this whole
            // method, rebuilding the view from scratch.
            ContactPhotoBitmap photo = ContactManager.getInstanceInternal().getContactPhoto(participant.getParticipantId(), true, new IContactLoadedCallback() {
                @Override
                public void onPhotoLoaded(long userId, ContactPhotoBitmap contactPhotoBitmap) {
                    showGroupAvatarNotification(context, notification, participants);
                }

                @Override
                public void onDetailsLoaded(Contact contact) {
                }
            }, true, false);
            // Returning on a miss means nothing is posted now; the notification appears only when
            // a photo callback re-runs this method and finds every needed photo cached.
            if (photo == null) {
                Logger.info("ChatManagerImpl", "Photo cache miss - waiting for photo loaded callback");
                return;
            }

            // Default photos are replaced by an initials image in the participant's colour, or by
            // a coloured default image when initials rendering returns null.
            if (photo.isDefault()) {
                int color = ChatUtils.getContactBackgroundColor(participant.getParticipantUri());
                photo = ContactManager.getInstanceInternal().getInitialsPhotoRendered(context, participant.getParticipantUri(), color);
                if (photo == null)
                    photo = ContactManager.getInstanceInternal().getDefaultPhotoRendered(context, color);
            }

            imgParticipants[currentImg++].setImageBitmap(photo.getAvatar());
        }
        // currentImg is the number of filled slots and participants.size() the total, letting
        // ChatUtils finish the avatar layout on the notification before it is posted.
        ChatUtils.setGroupNotificationAvatar(context, currentImg, imgParticipants, groupChatView, participants.size(), notification);
        NotificationHelper.createNotification(context, notification);
    }

    @Override
    public void getContactPhoto(Activity activity, long id, ImageView imageView, URI uri) {
        ContactUtils.loadContactPhoto(activity, id, imageView, uri);
    }

    @Override
    public Contact getContactInfo(String peer) {
        return ContactUtils.getCachedContact(peer);
    }

    /**
     * Builds a bit mask of history entry types. The base mask is 259 (0x103), withReceived
     * switches it to 1283 (0x503), single bits are then OR-ed in per flag, and 0x4000 is always
     * added.
     */
    @Override
    public int getHistoryFilter(boolean withReceived, boolean withSystemEntries, boolean withCallPlusEntries, boolean withCallHistory, boolean withChatbot) {
        // Base entry types
        int filter = 259;
        if (withReceived)
            filter = 1283;

        if (withSystemEntries)
            filter |= 0x200;

        filter |= 0x4000;

        //If specified, add call plus entries
        if (withCallPlusEntries && PreferencesHelper.getShowCallPlusContentInChat(WmcApplication.getContext())) {
            // Bits 0x10 and 0x20 need both the caller's flag and the user preference to show call
            // plus content in chat.
            filter |= 0x10;
            filter |= 0x20;
        }

        // Call history adds 0x20000 on its own, and 0x10000 only when the same call plus
        // preference is on.
        if (withCallHistory) {
            filter |= 0x20000;
            if (PreferencesHelper.getShowCallPlusContentInChat(WmcApplication.getContext()))
                filter |= 0x10000;
        }

        if (withChatbot)
            filter |= 0x8000;

        // Example: withReceived and withSystemEntries true, all other flags false, gives 1283 |
        // 0x200 | 0x4000 = 0x4703, i.e. 18179.
        return filter;
    }

    @Override
    public List<HistoryDefinitions.RelationType> getRelationTypesHistoryFilter() {
        // Returns a new list on each call, so callers may modify it.
        List<HistoryDefinitions.RelationType> relationTypes = new ArrayList<>();

        relationTypes.add(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER);
        relationTypes.add(HistoryDefinitions.RelationType.ON_CALL_END_SAME_PEER);

        return relationTypes;
    }

    @Override
    public String getGroupChatSubject(String subject) {
        // Null, empty or whitespace-only subjects fall back to the default group name. A non-blank
        // subject is returned untrimmed, so " Team " stays " Team ".
        return subject == null || TextUtils.isEmpty(subject.trim())
                ? WmcApplication.getContext().getString(R.string.recent_start_group_chat) : subject;
    }

    @Override
    public String getParticipantsList(List<ParticipantSortItem> participants) {
        // Sorts the caller's list in place, then joins the names with ", "; an empty list yields
        // an empty string.
        Collections.sort(participants);
        Iterator<ParticipantSortItem> iter = participants.iterator();
        StringBuilder sb = new StringBuilder();
        while (iter.hasNext()) {
            ParticipantSortItem item = iter.next();
            GroupChatParticipant participant = item.getGcParticipant();
            Contact contact = item.getContact();
            // A participant with a contact shows the contact's first name; one without shows the
            // name ContactUtils derives from its URI.
            if (contact == null) {
                sb.append(ContactUtils.getUriContactName(participant.getUri()));
            } else {
                sb.append(contact.getFirstName());
            }
            if (iter.hasNext())
                sb.append(", ");
        }
        return sb.toString();
    }

    @Override
    public boolean isSingleChatStoreAndForwardAvailable() {
        // Store-and-forward availability for single chats is taken directly from the imcapalwayson
        // configuration value.
        return imCapAlwaysOn;
    }

    @Override
    public int getSingleChatMaxMessageSize() {
        return maxSingleChatSize;
    }

    @Override
    public int getGroupChatMaxMessageSize() {
        return maxGroupChatSize;
    }

    @Override
    public int getServiceProviderTimeout() {
        return serviceProviderTimeout;
    }

    @Override
    public void onProgress(int percent) {
        synchronized (ChatManagerImpl.class) {
            // The incoming percent is divided by ten with integer division, so 75 is stored and
            // reported as 7, and 100 becomes 10.
            syncProgress = percent / 10;
            Logger.debug("ChatManagerImpl", "onProgress(" + percent + ") " + syncProgress + "%");
            if (syncMessagesProgressCallback != null)
                syncMessagesProgressCallback.onSmsSyncProgress(syncProgress);
        }
    }

    /**
     * Stores the given value unchanged, unlike onProgress, and notifies the listener under the
     * same class lock.
     */
    @Override
    public void setSyncMessagesProgress(int progress) {
        synchronized (ChatManagerImpl.class) {
            syncProgress = progress;
            if (syncMessagesProgressCallback != null)
                syncMessagesProgressCallback.onSmsSyncProgress(syncProgress);
        }
    }

    /**
     * Passing null detaches the listener; progress values are then only stored.
     */
    @Override
    public void setSyncMessagesProgressCallback(SmsSyncListener listener) {
        synchronized (ChatManagerImpl.class) {
            syncMessagesProgressCallback = listener;
        }
    }

    @Override
    public int getSyncMessagesProgress() {
        // Reading under the class lock returns the latest value written by either onProgress or
        // setSyncMessagesProgress.
        synchronized (ChatManagerImpl.class) {
            return syncProgress;
        }
    }

    @Override
    public void updateSmsConcatenate() {
        // Prefers the selected SIM's MMSC concatenated-SMS setting. A slot id of -1, or a setting
        // of zero or less, falls back to the MCC/MNC default.
        SIMSlotInfo simSlot = SimUtils.getSelectedSim();
        if (simSlot.getSlotId() != -1) {
            int concatenateSetting = PlatformService.getInstance().mmsModule().getMmscSettings(simSlot.getSlotId()).getConcatenatedSms();
            if (concatenateSetting > 0) {
                Logger.debug("ChatManagerImpl",
                        "CONCATENATED_SMS | setting available | value = " + concatenateSetting);
                smsConcatenate = concatenateSetting;
                return;
            } else {
                int defaultConcatenateSms = getDefaultConcatenateSms();
                Logger.debug("ChatManagerImpl",
                        "CONCATENATED_SMS | no setting available | using default value = " + defaultConcatenateSms);
                smsConcatenate = defaultConcatenateSms;
                return;
            }
        } else {
            int defaultConcatenateSms = getDefaultConcatenateSms();
            Logger.debug("ChatManagerImpl",
                    "CONCATENATED_SMS | slotInfo not available | using default value = " + defaultConcatenateSms);
            smsConcatenate = defaultConcatenateSms;
        }
    }

    // Default value from the MCC/MNC settings, or 5 if missing or invalid
    private int getDefaultConcatenateSms() {
        // Default value
        int smsConcatenate = 5;

        // Example: "8" gives 8, "abc" logs a warning and keeps 5, and a missing property also
        // keeps 5.
        String paramValue = AppUtils.getPropertyFromMccMncSettings("default_concatenate_sms");
        if (paramValue != null) {
            try {
                // Parse param to int
                smsConcatenate = Integer.parseInt(paramValue);
            } catch (Exception ex) {
                // Failed to convert, use default value already defined
                Logger.warn("ChatManagerImpl",
                        "Could not convert param to int. using the default value");
            }
        }

        return smsConcatenate;
    }

    @Override
    public int getSmsConcatenate() {
        // Zero serves as the not-yet-computed marker, so the first call computes the value; if the
        // computed value is itself zero, every later call computes it again.
        if (smsConcatenate == 0) {
            // Value is invalid, update value to the best available
            updateSmsConcatenate();
        }
        return smsConcatenate;
    }
}
