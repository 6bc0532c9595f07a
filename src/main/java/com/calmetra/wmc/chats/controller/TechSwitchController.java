package com.calmetra.wmc.chats.controller;

import android.os.Handler;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ChatAPI;
import com.dortatra.wcl.api.FileTransferAPI;
import com.dortatra.wcl.api.GeolocationAPI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesUpdateListener;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ui.SingleChatFragment;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.tellafriend.TellAFriendApiProvider;
import com.calmetra.wmc.tellafriend.TellAFriendCallbacks;
import com.calmetra.wmc.uxreport.ApdexReportManager;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Use this class to hide the logic for changing the technology of the chat between IM and XMS.
 */
public class TechSwitchController extends ChatCapabilityHandler implements ChatAPI.EventMessageAddedCallback, ChatAPI.EventMessageUpdatedCallback,
        FileTransferAPI.EventFileTransferAddedCallback, GeolocationAPI.EventIncomingLocationCallback, CapabilitiesUpdateListener, TellAFriendCallbacks.StatusCallback {

    /**
     * Constant used to indicate that the controller is idle.
     */
    private static final int IDLE = 0;
    /**
     * Constant used to indicate that the controller is starting.
     */
    private static final int START = 1;
    /**
     * Constant used to indicate that the controller is fetching capabilities on resume.
     */
    private static final int CAPABILITIES_FETCHING_ON_RESUME = 2;
    /**
     * Constant used to indicate that the controller is periodically refreshing capabilities.
     */
    private static final int CAPABILITIES_FETCHING_PERIODIC = 3;
    /**
     * Constant used to indicate that the controller is fetching tell-a-friend status.
     */
    private static final int TELL_A_FRIEND_FETCHING = 4;
    /**
     * Constant used to indicate that the controller has the capabilities and tell-a-friend status updated.
     */
    private static final int UPDATED = 5;
    /**
     * Log TAG.
     */
    protected String logTag = "TechSwitchController";
    /**
     * Class listener.
     */
    private TechSwitchView listener3;
    private Capabilities capabilities;
    private URI peerUri;
    /**
     * Whether the tell-a-friend campaign is supported.
     */
    private boolean tellAFriendSupported;
    /**
     * Whether the tell-a-friend campaign was already sent.
     */
    private boolean tellAFriendInvited;
    /**
     * Current state of the controller.
     */
    private int state;
    /**
     * Current used technology.
     */
    private ChatMessage.Tech currentTech;
    /**
     * Indicates that the user wants to send using XMS even if im is available.
     */
    private boolean forceXms = false;
    /**
     * Map with the undelivered messages (key=internalId, value=chat message).
     */
    private HashMap<Integer, ChatMessage> undeliveredMessages;
    /**
     * Message updates received while in START. They are replayed over the loaded undelivered list,
     * so later states win.
     */
    private LinkedList<ChatMessage> pendingUpdates;
    /**
     * Capabilities validity, in milliseconds.
     */
    private int capabilitiesValidityMs;
    /**
     * The time, in seconds, after which a service provider is considered as timeout.
     */
    private int serviceProviderTimeoutSec;
    /**
     * File transfer added event subscription.
     */
    private EventSubscription fileTransferSubscription;
    /**
     * Incoming location event subscription.
     */
    private EventSubscription geolocationSubscription;
    /**
     * Handler used to post a runnable instance with a timeout for a service provider.
     */
    private Handler handler;
    /**
     * Indicates whether the timeout runnable was already scheduled.
     */
    private boolean timeoutScheduled;
    /**
     * Runnable instance responsible for timeout the service provider when required.
     */
    private Runnable timeoutTask;

    /**
     * Constructor.
     *
     * @param peer uri of the peer.
     */
    public TechSwitchController(TechSwitchView listener, URI peer) {
        super(listener);
        listener3 = listener;
        this.peerUri = peer;

        tellAFriendSupported = false;
        tellAFriendInvited = false;

        state = IDLE;
        currentTech = ChatMessage.Tech.TECH_XMS;
        undeliveredMessages = new HashMap<>();
        pendingUpdates = new LinkedList<>();
        // The configured validity is in seconds; for example, 90 becomes 90000 ms. Zero or less
        // disables the expiry check in START.
        capabilitiesValidityMs = ConfigurationCache2.getInstance().getMsgCapValidity() * 1000;
        serviceProviderTimeoutSec = ChatManager.getInstanceInternal().getServiceProviderTimeout();

        // The no-argument Handler binds to the looper of the constructing thread, so the
        // controller must be built on a looper thread.
        handler = new Handler();
        timeoutScheduled = false;
        // Runs after the provider timeout. Only in UPDATED does it trigger a periodic capabilities
        // refresh; otherwise it just clears the flag.
        timeoutTask = new Runnable() {

            @Override
            public void run() {
                synchronized (TechSwitchController.this) {
                    Logger.debug(logTag, "Executing timeout task.");

                    if (state == UPDATED) {
                        switchState(CAPABILITIES_FETCHING_PERIODIC);
                    }
                    timeoutScheduled = false;
                }
            }
        };
    }

    /**
     * Delegate onCreate from the view to this controller.
     */
    @Override
    public void create() {
        Logger.debug(logTag, "onCreate");

        // The open-chat capability check runs only for the single chat screen. It ends on the
        // first capabilities reply in CAPABILITIES_FETCHING_ON_RESUME.
        if (listener3 instanceof SingleChatFragment && peerUri != null) {
            ApdexReportManager.getInstance().startOpenChatCapabilityCheck(peerUri.getUsername());
        }
        // A fresh controller is already IDLE, so this call then does nothing.
        switchState(IDLE);
    }

    /**
     * Delegate onResume from the view to this controller.
     */
    @Override
    public void resume(URI peer, boolean forceXms) {
        this.peerUri = peer;
        super.resume(this.peerUri, 2);
        this.forceXms = forceXms;
        Logger.debug(logTag, "onResume");

        // START begins the chain: load undelivered messages, fetch capabilities, fetch
        // tell-a-friend status, then UPDATED.
        switchState(START);
    }

    /**
     * Delegate onPause from the view to this controller.
     */
    @Override
    public void pause() {
        super.pause();
        Logger.debug(logTag, "onPause");

        // IDLE drops subscriptions, queued data and the timeout task. The handlers then ignore
        // late events.
        switchState(IDLE);
    }

    /**
     * Set current tech to use
     *
     * @param tech to be set
     */
    @Override
    public synchronized void setCurrentTech(ChatMessage.Tech tech) {
        this.currentTech = tech;
    }

    /**
     * Switch the state of the controller.
     *
     * @param newState State to set.
     */
    private synchronized void switchState(int newState) {
        // The new state is stored even when peerUri is null; only the per-state actions are
        // skipped then. Re-entering the current state does nothing.
        int previousState = state;
        state = newState;

        if (state == previousState) {
            Logger.debug(logTag, "Switch state ignored. Already on target state.");
            return;
        } else if (peerUri == null) {
            Logger.error(logTag, "URI is null.");
            return;
        }

        Logger.debug(logTag, "Switch state called - previousState=" + previousState + "; newState=" + state + ";");
        switch (state) {
            case IDLE:
                COMLibApp.comLibInstance().apis().chat().unsubscribeFilteredEventMessageAdded(this);
                COMLibApp.comLibInstance().apis().chat().unsubscribeFilteredEventMessageUpdated(this);
                COMLibApp.comLibInstance().apis().fileTransfer().unsubscribe(fileTransferSubscription);
                COMLibApp.comLibInstance().apis().geolocation().unsubscribe(geolocationSubscription);

                currentTech = ChatMessage.Tech.TECH_XMS;
                undeliveredMessages.clear();
                pendingUpdates.clear();

                handler.removeCallbacks(timeoutTask);
                timeoutScheduled = false;

                tellAFriendSupported = false;
                tellAFriendInvited = false;
                break;

            case START:
                capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(peerUri.getUsername(), false, null);
                // Cached capabilities with no update time, or older than the validity, are
                // dropped, and the view starts as XMS. For example, with 90000 ms validity, a last
                // update 100 s ago is discarded.
                if (capabilities != null && capabilitiesValidityMs > 0 &&
                        (capabilities.getLastUpdate() == null || new Date().getTime() - capabilities.getLastUpdate().getTime() > capabilitiesValidityMs)) {
                    Logger.debug(logTag, "Empty or expired capabilities detected");
                    capabilities = null;
                }
                // Shows a technology from cached data before any fetch; IM may be chosen here.
                updateTechnology(capabilities, true, false);

                // All subscriptions are filtered to this peer, and IDLE removes the same four.
                COMLibApp.comLibInstance().apis().chat().subscribeFilteredEventMessageAdded(this, peerUri);
                COMLibApp.comLibInstance().apis().chat().subscribeFilteredEventMessageUpdated(this, peerUri);
                fileTransferSubscription = COMLibApp.comLibInstance().apis().fileTransfer().subscribeFilteredFileTransferAddedEvent(this, peerUri);
                geolocationSubscription = COMLibApp.comLibInstance().apis().geolocation().subscribeIncomingLocationEventByURI(this, 3, peerUri);

                // Continues asynchronously. The load callback moves the controller on to
                // CAPABILITIES_FETCHING_ON_RESUME.
                loadUndelivered();
                break;

            case CAPABILITIES_FETCHING_ON_RESUME:
                Logger.debug(logTag, "Undelivered messages count=" + undeliveredMessages.size() + ";");
                CapabilitiesManager.getInstance().fetchCapabilities(peerUri, this, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_CHAT_START);
                break;

            case CAPABILITIES_FETCHING_PERIODIC:
                CapabilitiesManager.getInstance().fetchCapabilities(peerUri, this, true, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_PERIODIC_REFRESH);
                break;

            case TELL_A_FRIEND_FETCHING:
                TellAFriendApiProvider.getInstance().fetchTellAFriendStatus(peerUri.getUsername(), null, capabilities, "chat-window-opened", this);
                break;

            case UPDATED:
                // Only right after tell-a-friend, which is the first pass of a resume, may IM be
                // picked and animated. After a periodic refresh the technology can only fall back
                // from IM to XMS.
                updateTechnology(capabilities, previousState == TELL_A_FRIEND_FETCHING, previousState == TELL_A_FRIEND_FETCHING);

                if (previousState == TELL_A_FRIEND_FETCHING) {
                    // Timeout warnings are settled once per resume, not on periodic refreshes.
                    processUndeliveredMessages(capabilities);
                }
                break;
        }
    }

    /**
     * Load the undelivered messages for the peer.
     */
    private void loadUndelivered() {
        COMLibApp.comLibInstance().apis().chat().loadUndeliveredMessages(new ChatAPI.UndeliveredMessagesLoadedCallback() {

            @Override
            public void onUndeliveredMessagesLoaded(final List<ChatMessage> messages) {
                // Runs on its own thread, so the callback returns without waiting for the
                // controller lock.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        handleUndeliveredLoaded(messages);
                    }
                }).start();
            }
        }, peerUri);
    }

    /**
     * Loaded messages are applied first, then queued updates, so a message delivered in the
     * meantime ends up removed.
     */
    private synchronized void handleUndeliveredLoaded(List<ChatMessage> messages) {
        if (state != START) {
            Logger.debug(logTag, "Controller is not starting. Undelivered messages loaded event ignored.");
            return;
        }

        for (ChatMessage message : messages) {
            if (isUndeliveredOutgoing(message)) {
                undeliveredMessages.put(message.getId(), message);
            }
        }

        for (ChatMessage message : pendingUpdates) {
            if (isUndeliveredOutgoing(message)) {
                undeliveredMessages.put(message.getId(), message);
            } else {
                undeliveredMessages.remove(message.getId());
            }
        }

        Logger.debug(logTag, "Finished loading undelivered messages. Undelivered messages count=" + undeliveredMessages.size() + ";");

        // Leaving START here lets later message updates apply directly instead of being queued.
        switchState(CAPABILITIES_FETCHING_ON_RESUME);
    }

    /**
     * Update the current used technology on the view.
     *
     * @param caps               Contact capabilites.
     * @param imShouldBeAllowed  whether automatic technology selection should prefer IM.
     * @param allowAnimation     whether technology selection change animations should be displayed.
     */
    private synchronized void updateTechnology(Capabilities caps, boolean imShouldBeAllowed, boolean allowAnimation) {
        // Update client/contact status (enabled/disabled)
        listener3.updateContactStatus(allowAnimation, caps);

        // Without capabilities the chat is XMS only and switching is disabled.
        if (caps == null) {
            listener3.allowTechSwitch(false);
            listener3.onTechnologyXms(allowAnimation, tellAFriendSupported, tellAFriendInvited);
            currentTech = ChatMessage.Tech.TECH_XMS;
            return;
        }

        boolean isImAvailable = isImAvailable(caps, true);
        boolean allowChatWhenOfflineEnabled = allowChatWhenOfflineEnabled(caps);
        listener3.allowTechSwitch(isImAvailable || allowChatWhenOfflineEnabled); //change 'allow tech switch' when 'Chat to Offline' is available
        listener3.setHasCapabilities(isImAvailable);
        // forceXms keeps XMS even when IM is available.
        if (imShouldBeAllowed) {
            if (isImAvailable && !forceXms) {
                listener3.onTechnologyIm(allowAnimation);
                currentTech = ChatMessage.Tech.TECH_IM;
            } else {
                listener3.onTechnologyXms(allowAnimation, tellAFriendSupported, tellAFriendInvited);
                currentTech = ChatMessage.Tech.TECH_XMS;
            }
        } else {
            // Here the technology is never raised to IM; it is only lowered when IM is gone.
            if (currentTech == ChatMessage.Tech.TECH_IM && !isImAvailable) {
                listener3.onTechnologyXms(allowAnimation, tellAFriendSupported, tellAFriendInvited);
                currentTech = ChatMessage.Tech.TECH_XMS;
            }
        }
    }

    /**
     * Check if there are undelivered messages to be sent.
     *
     * @param caps Contact capabilities.
     */
    private void processUndeliveredMessages(Capabilities caps) {
        // Chat to offline does not count here. Only an online IM contact lets expired messages go
        // out as IM; otherwise their timeout warnings are ignored for chat, file transfer and
        // location.
        Logger.debug(logTag, "Processing undelivered messages. Undelivered messages count=" + undeliveredMessages.size() + ";");

        // Check if there are any undelivered messages
        if (undeliveredMessages.isEmpty()) {
            Logger.debug(logTag, "No timed-out messages to be sent.");
        } else {
            // Check if current tech is IM
            if (isImAvailable(caps, false)) {
                // A timeout dialog will not be sent. Since the current tech is IM expired pending messages will be sent automatically
                Logger.debug(logTag, "Current tech set to im. Pending messages will be sent automatically.");
            } else {
                // Ignore the pending timeout warnings for this peer
                COMLibApp.comLibInstance().apis().chat().ignoreWarning(peerUri);
                COMLibApp.comLibInstance().apis().fileTransfer().ignoreWarning(peerUri);
                COMLibApp.comLibInstance().apis().geolocation().ignoreWarning(peerUri);
            }
        }
    }

    @Override
    public void onFetchTellAFriendStatusCallback(String contact, boolean campaignSupported, boolean campaignInvited, boolean isFirstInvitationWarning) {
        // The flags are kept for later XMS switches. Reaching UPDATED completes the resume chain.
        tellAFriendSupported = campaignSupported;
        tellAFriendInvited = campaignInvited;
        switchState(UPDATED);
    }

    @Override
    public void onEventMessageAdded(final ChatMessage message) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                handleMessageAdded(message);
            }
        }).start();
    }

    /**
     * Once UPDATED, an incoming message in the other technology switches the view to that
     * technology.
     */
    private synchronized void handleMessageAdded(ChatMessage message) {
        // Events before START or after pause are dropped.
        if (state == IDLE) {
            Logger.debug(logTag, "Controller is idle. Message added event ignored.");
            return;
        }

        // Handle message update
        onEventMessageUpdated(message);

        // Check if controller is updated
        if (state != UPDATED) {
            return;
        }

        // Handle incoming message of an alternative technology
        if (message.getIncoming() && message.getTech() != currentTech) {
            // Cached capabilities are used if present; the listener later replaces them with fresh
            // ones.
            Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(peerUri.getUsername(), true, new CapabilitiesUpdateListener() {

                @Override
                public void onCapabilitiesUpdate(Capabilities capabilities) {
                    TechSwitchController.this.capabilities = capabilities;
                    listener3.updateContactStatus(false, TechSwitchController.this.capabilities);
                }
            });
            if (caps != null) {
                capabilities = caps;
            }
            listener3.allowTechSwitch(true);
            if (message.getTech() == ChatMessage.Tech.TECH_IM) {
                listener3.onTechnologyIm(false);
                currentTech = ChatMessage.Tech.TECH_IM;
            } else {
                listener3.onTechnologyXms(false, tellAFriendSupported, tellAFriendInvited);
                currentTech = ChatMessage.Tech.TECH_XMS;
            }

            listener3.updateContactStatus(false, capabilities);
        }
    }

    @Override
    public void onEventMessageUpdated(final ChatMessage message) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                handleMessageUpdated(message);
            }
        }).start();
    }

    private synchronized void handleMessageUpdated(ChatMessage message) {
        // In START, updates are queued and replayed once the undelivered list has loaded.
        if (state == IDLE) {
            Logger.debug(logTag, "Controller is idle. Message updated event ignored.");
            return;
        } else if (state == START) {
            Logger.debug(logTag, "Unhandled message update queued. Unhandled messages count=" + pendingUpdates.size() + ";");
            pendingUpdates.add(message);
            return;
        }

        // Handle outgoing messages
        if (isUndeliveredOutgoing(message)) {
            Logger.debug(logTag,
                         "Undelivered message added: Id=" + message.getId() + "; State=" + message.getState() + "; Tech=" + message.getTech());
            // Keyed by message id, so repeated updates of one message replace each other.
            undeliveredMessages.put(message.getId(), message);
            Logger.debug(logTag, "Undelivered messages count=" + undeliveredMessages.size() + ";");
        } else if (undeliveredMessages.containsKey(message.getId())) {
            Logger.debug(logTag,
                         "Undelivered message removed: Id=" + message.getId() + "; State=" + message.getState() + "; Tech=" + message.getTech());
            undeliveredMessages.remove(message.getId());
            Logger.debug(logTag, "Undelivered messages count=" + undeliveredMessages.size() + ";");
        }

        // Runs after every handled update, so the timeout task follows the undelivered set.
        updateTimeoutTask();
    }

    @Override
    public void onEventFileTransferAdded(final FileTransferInfo info) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                handleFileTransferAdded(info);
            }
        }).start();
    }

    @Override
    public void onEventIncomingLocation(final int requestId, final Location loc, final int direction) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                handleFileTransferAdded(loc);
            }
        }).start();
    }

    /**
     * Handle event file transfer added.
     *
     * @param info information about the file transfer.
     */
    private synchronized void handleFileTransferAdded(FileTransferInfo info) {
        if (state == IDLE) {
            Logger.debug(logTag, "Controller is idle. FT added event ignored.");
            return;
        }

        // get technology associated with a file transfer(ft) according to the peer.
        ChatMessage.Tech ftTech = resolveFileTransferTech(info);

        // Handle incoming file transfer of an alternative technology
        if (state == UPDATED && info.isIncoming() && ftTech != currentTech) {
            // As with messages, an incoming transfer in the other technology switches the view,
            // but only in UPDATED.
            Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(peerUri.getUsername(), true, new CapabilitiesUpdateListener() {

                @Override
                public void onCapabilitiesUpdate(Capabilities capabilities) {
                    TechSwitchController.this.capabilities = capabilities;
                    listener3.updateContactStatus(false, TechSwitchController.this.capabilities);
                }
            });
            if (caps != null) {
                capabilities = caps;
                listener3.updateContactStatus(false, capabilities);
            }
            listener3.allowTechSwitch(true);
            if (ftTech == ChatMessage.Tech.TECH_IM) {
                listener3.onTechnologyIm(false);
                currentTech = ChatMessage.Tech.TECH_IM;
            } else {
                listener3.onTechnologyXms(false, tellAFriendSupported, tellAFriendInvited);
                currentTech = ChatMessage.Tech.TECH_XMS;
            }
        }
    }

    /**
     * XMS transfer types map to XMS. Any other type is XMS only when the peer uses the sms scheme,
     * so a null peer counts as IM.
     */
    private ChatMessage.Tech resolveFileTransferTech(FileTransferInfo info) {
        ChatMessage.Tech techResponse;
        switch (info.getTech()) {
            case FT_TECH_XMS:
            case FT_TECH_XMSoIP:
                techResponse = ChatMessage.Tech.TECH_XMS;
                break;
            default:
                URI uri = info.getPeer();
                techResponse = uri != null && "sms".equalsIgnoreCase(uri.getScheme()) ? ChatMessage.Tech.TECH_XMS : ChatMessage.Tech.TECH_IM;
                break;
        }
        return techResponse;
    }

    @Override
    public void onCapabilitiesUpdate(final Capabilities capabilities) {
        // This controller's handling runs later on its own thread, while the base class below is
        // notified at once.
        new Thread(new Runnable() {

            @Override
            public void run() {
                handleCapabilitiesUpdate(capabilities);
            }
        }).start();
        super.onCapabilitiesUpdate(capabilities);
    }

    /**
     * Handle callback for a capabilities update.
     *
     * @param caps Updated capabilities.
     */
    private synchronized void handleCapabilitiesUpdate(Capabilities caps) {
        Logger.debug(logTag, "Capabilities update - currentState=" + state + "; capabilities=" + caps + ";");

        // Updates arriving in IDLE, START or TELL_A_FRIEND_FETCHING fall through unhandled.
        switch (state) {
            // The first reply after resume is stored, and the controller moves on to
            // tell-a-friend.
            case CAPABILITIES_FETCHING_ON_RESUME:
                if (listener3 instanceof SingleChatFragment) {
                    ApdexReportManager.getInstance().endOpenChatCapabilityCheck(caps.getNumber());
                }
                capabilities = caps;
                switchState(TELL_A_FRIEND_FETCHING);
                break;

            case CAPABILITIES_FETCHING_PERIODIC:
                capabilities = caps;
                switchState(UPDATED);
                break;

            // Unsolicited updates only widen the view's options when IM is available. Losing IM is
            // not applied here.
            case UPDATED:
                capabilities = caps;
                boolean isImAvailable = isImAvailable(caps, true);
                Logger.debug(logTag, "onCapabilitiesUpdate imAvailable=" + isImAvailable);
                if (isImAvailable) {
                    listener3.allowTechSwitch(isImAvailable);
                    listener3.setHasCapabilities(isImAvailable);
                    // Update client/contact status (enabled/disabled)
                    listener3.updateContactStatus(false, caps);
                }
                break;
        }
    }

    @Override
    public synchronized Capabilities getCurrentCapabilities() {
        return capabilities;
    }

    /**
     * Update the timeout task according to the current chat state.
     */
    private synchronized void updateTimeoutTask() {
        // Check if: there are no more pending messages and timeout task has been scheduled
        if (undeliveredMessages.isEmpty() && timeoutScheduled) {
            Logger.debug(logTag, "No more pending messages. Stopping timeout task.");
            handler.removeCallbacks(timeoutTask);
            timeoutScheduled = false;
            // Otherwise start the timeout task if it is not scheduled yet
        } else if (!undeliveredMessages.isEmpty() && !timeoutScheduled) {
            Logger.debug(logTag, "Scheduling timeout task. timeout=" + serviceProviderTimeoutSec + " sec;");
            timeoutScheduled = true;
            // The timeout is in seconds; for example, 30 becomes a 30000 ms delay. It is scheduled
            // at most once until the task runs or is cancelled.
            handler.postDelayed(timeoutTask, serviceProviderTimeoutSec * 1000);
        }
    }

    /**
     * Indicates whether the message is an undelivered outgoing message.
     *
     * @param message The message to be verified.
     * @return True if the message is an outgoing and undelivered one.
     */
    private boolean isUndeliveredOutgoing(ChatMessage message) {
        // Null and incoming messages never count, nor do ones whose timeout warning was ignored or
        // that are delivered, displayed or failed.
        return message != null && !message.getIncoming() && message.getTimeoutState() != ChatMessage.TimeoutState.TIMEOUT_STATE_IGNORE &&
                message.getState() != ChatMessage.State.STATE_DELIVERED && message.getState() != ChatMessage.State.STATE_DISPLAYED &&
                message.getState() != ChatMessage.State.STATE_FAILED;
    }

    /**
     * Verify if Im is available.
     *
     * @param capabilities contact capabilities
     * @return true if Im is available for this contact
     */
    @Override
    public boolean isImAvailable(Capabilities capabilities, boolean isChatToOfflineEnable) {

        // An unregistered client or missing capabilities always means no IM.
        if (capabilities != null && ControlManager.getInstance().isRegistered()) {
            boolean isOnline = capabilities.isOnline() && capabilities.hasIm();
            // With the flag set, an RCSe contact counts when chat to offline is configured, even
            // if offline.
            boolean chatToOffline = capabilities.isRCSe() && ConfigurationCache2.getInstance().isChatToOfflineAvailable();
            if (isChatToOfflineEnable) {
                return isOnline || chatToOffline;
            } else {
                return isOnline;
            }

        }
        return false;
    }

    /**
     * Indicates if chat to offline is available.
     *
     * @param capabilities contact capabilities
     * @return true if has allowChatWhenOffline feature available
     */
    @Override
    public boolean allowChatWhenOfflineEnabled(Capabilities capabilities) {
        if (capabilities != null && ControlManager.getInstance().isRegistered()) {
            // Requires registration and an RCSe contact as well as the configuration flag.
            return capabilities.isRCSe() && ConfigurationCache2.getInstance().allowChatWhenOfflineEnabled();
        }
        return false;
    }

    public int getState() {
        return state;
    }
}
