/*
 * Lazily created singleton that builds the web access engine (WebAccess) with its notifier
 * implementations, TURN ICE servers, server URL and own number, then serves as the app's facade
 * for it and listens to it. Configuration change events decide whether web access is enabled,
 * update the server URL and own number, reconnect or log out, and pass the result to
 * enabled-change listeners. Connection events track server and data link flags, notify state
 * callbacks, send UX reports, and register this object for activity lifecycle callbacks when a
 * link opens, unregistering once both links are closed. Resume and pause events run in order on
 * one background executor and show or hide a connected notification after a one-second delay.
 */
package com.calmetra.wmc.activechat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.messageplus.cb.IWebAccessStateCallback;
import com.ixvoza.common_library.messageplus.cb.IWebAccessVideoShareStateCallback;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ConfigAPI;
import com.calmetra.kryptonite.Kryptonite;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.webaccess.callbacks2.EnabledChangeListener;
import com.calmetra.wmc.webaccess.chat.WebAccessCallsImpl;
import com.calmetra.wmc.webaccess.chat.WebAccessChatImpl;
import com.calmetra.wmc.webaccess.chat.WebAccessConfigImpl;
import com.calmetra.wmc.webaccess.chat.WebAccessContactsImpl;
import com.calmetra.wmc.webaccess.chat.WebAccessChatImpl2;
import com.calmetra.wmc.webaccess.chat.WebAccessLoggerImpl;
import com.calmetra.wmc.webaccess.chat.WebPluginsProvider;
import com.calmetra.wmc.webaccess.chat.WebStickersProvider;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesUpdateListener;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.DeletedEntryInfo;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.callbacks.ReconnectCallback;
import com.calmetra.wmc.webaccess.callbacks.RequestCodeCallback;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessLogger;
import com.calmetra.wmc.webaccess.listeners.WebConnectionListener;
import com.calmetra.wmc.webaccess.objects.WebEntry;
import com.calmetra.wmc.webaccess.utils.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.webrtc.PeerConnection;

public class WebAccessManager implements Application.ActivityLifecycleCallbacks, ConfigAPI.ConfigChangedEventCallback, WebConnectionListener {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile WebAccessManager instance = null;
    /**
     * Written only by onConfigChangedEvent; reconnect also accepts AppUtils.isWebAccessEnabled()
     * as an alternative.
     */
    private boolean enabled = false;
    /**
     * Stops the connection-lost UX event from being sent twice: it is set after that event or a
     * logout event, and cleared when either link opens. Read and written under stateLock.
     */
    private boolean disconnectedNotified = false;
    private final Object stateLock = new Object();
    /**
     * A state change is reported only when the other link is down, so callbacks get true when the
     * first link opens and false when the last one closes.
     */
    private boolean dataConnected = false;
    private boolean serverConnected = false;

    /**
     * Pending one-second timer from the latest pause; replaced on each pause and cancelled on
     * resume, under threadLock.
     */
    private Timer notificationTimer;
    /**
     * False from a pause until the next resume; the timer task checks it so that a resume arriving
     * first suppresses the notification.
     */
    private boolean resumed;
    private final Object threadLock = new Object();
    /**
     * One thread keeps resume and pause work in the order the callbacks arrived.
     */
    private final ExecutorService lifecycleExecutor = Executors.newSingleThreadExecutor();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted five seconds after the last link closes, and removed if a link opens while the app is
     * in the background, so the freshly added connected notification is not taken away.
     */
    private Runnable removeNotificationTask = new Runnable() {
        @Override
        public void run() {
            NotificationHelper.removeWebAccessConnectedNotification(WmcApplication.getContext());
        }
    };

    private WebAccessConfigImpl configNotifier;
    private WebAccessChatImpl chatEventNotifier;
    private WebAccessContactsImpl callOptionsSettings;
    private WebAccessCallsImpl videoShareManager;
    private WebStickersProvider stickersNotifier;
    private WebAccessChatImpl2 historyEventNotifier;
    private IWebAccessLogger logger;
    private WebPluginsProvider webAccessDelegate;
    private WebAccess webAccess;

    /**
     * Copy-on-write sets allow listeners to be added or removed while a notification loop
     * iterates, and ignore duplicate registrations.
     */
    private Set<EnabledChangeListener> enabledChangeListeners;
    private Set<IWebAccessStateCallback> stateCallbacks;

    /**
     * Migrates legacy preference keys first, then builds the collaborators handed to WebAccess.
     */
    private WebAccessManager() {
        migrateLegacyPreferences();
        configNotifier = new WebAccessConfigImpl();
        chatEventNotifier = new WebAccessChatImpl();
        callOptionsSettings = new WebAccessContactsImpl();
        videoShareManager = new WebAccessCallsImpl();
        stickersNotifier = new WebStickersProvider();
        historyEventNotifier = new WebAccessChatImpl2();
        logger = new WebAccessLoggerImpl();
        webAccessDelegate = new WebPluginsProvider();

        // getValue supplies the TURN username and password and a further value passed as the last
        // WebAccess argument; the indices are used as they stand.
        Kryptonite kryptonite = new Kryptonite();

        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        String turnUsername = kryptonite.getValue(7);
        String turnPassword = kryptonite.getValue(8);

        // Adds one IceServer per TURN URL with identical credentials, so the three URLs give three
        // entries.
        for (String turnServer : WebAccessConstants.turnServers) {
            iceServers.add(new PeerConnection.IceServer(turnServer, turnUsername, turnPassword));
        }

        // The server URL is read from the static field at this point; later changes reach
        // WebAccess only through setWebAccessServer.
        webAccess = new WebAccess(WmcApplication.getContext(),
                                  logger,
                                  configNotifier,
                                  chatEventNotifier,
                                  historyEventNotifier,
                                  callOptionsSettings,
                                  videoShareManager,
                                  stickersNotifier,
                                  webAccessDelegate,
                                  WebAccessConstants.webAccessServer,
                                  AppUtils.getMyPhoneNumber().getUsername(),
                                  iceServers,
                                  kryptonite.getValue(9));

        enabledChangeListeners = new CopyOnWriteArraySet<>();
        stateCallbacks = new CopyOnWriteArraySet<>();

        // Subscriptions come last, so any event that arrives at once finds both callback sets
        // already created.
        webAccess.subscribeConnectionEvents(this);
        COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(this);
    }

    /**
     * The unlocked check avoids synchronizing after creation; the second check under the class
     * lock stops two threads from both constructing.
     */
    public static WebAccessManager getInstance() {
        if (instance == null) {
            synchronized (WebAccessManager.class) {
                if (instance == null)
                    instance = new WebAccessManager();
            }
        }
        return instance;
    }

    public void subscribeEnabledChanges(EnabledChangeListener listener) {
        enabledChangeListeners.add(listener);
    }

    public void unsubscribeEnabledChanges(EnabledChangeListener listener) {
        enabledChangeListeners.remove(listener);
    }

    public void subscribeStateEvents(IWebAccessStateCallback callback) {
        stateCallbacks.add(callback);
    }

    public void unsubscribeStateEvents(IWebAccessStateCallback callback) {
        stateCallbacks.remove(callback);
    }

    /**
     * Registers the listener directly with WebAccess rather than storing it here, so it gets the
     * same events as this manager.
     */
    public void subscribeConnectionEvents(WebConnectionListener listener) {
        webAccess.subscribeConnectionEvents(listener);
    }

    public void unsubscribeConnectionEvents(WebConnectionListener listener) {
        webAccess.unsubscribeConnectionEvents(listener);
    }

    @Override
    public void onConfigChangedEvent(Configuration configuration, boolean hasBeenSaved) {
        // Events with hasBeenSaved true are ignored completely, including the listener
        // notification.
        if (!hasBeenSaved) {
            int enableWebAccess = 0;
            try {
                enableWebAccess = configuration.getInt("/application/serviceproviderext/webextension/enablewebextension");
            } catch (Configuration.ConfigNotFound e) {
                Logger.info("Web.WebAccessManager", e.getMessage());
            }

            if (enableWebAccess > 0) {
                // A server URL stored in preferences takes precedence; configuration is consulted
                // only when none is stored.
                if (TextUtils.isEmpty(PreferencesHelper.getString(WmcApplication.getContext(), "web_access_server", ""))) {
                    try {
                        WebAccessConstants.webAccessServer = configuration.getString("/application/serviceproviderext/webextension/webextensionserverurl");
                        String webExtUrl = configuration.getString("/application/serviceproviderext/webextension/webextensionbrowserrooturl");
                        if (TextUtils.isEmpty(webExtUrl)) {
                            // An empty browser root URL disables web access even when a server URL
                            // was found.
                            enableWebAccess = 0;
                        }
                    } catch (Configuration.ConfigNotFound e) {
                        Logger.info("Web.WebAccessManager", e.getMessage());
                        // If either key is missing, the URL is blanked and the feature disabled;
                        // the blank URL is still pushed to WebAccess below.
                        WebAccessConstants.webAccessServer = "";
                        enableWebAccess = 0;
                    }
                    webAccess.setWebAccessServer(WebAccessConstants.webAccessServer);
                }
            }

            // Rechecked because the server lookup above may have reset enableWebAccess to 0.
            if (enableWebAccess > 0) {
                // Without an own number in the app, the username from the configured public user
                // identity is used; if that key is missing or empty, WebAccess keeps its current
                // number.
                if (TextUtils.isEmpty(AppUtils.getMyPhoneNumber().getUsername())) {
                    try {
                        String identity = configuration.getString("/application/public_user_identity_list/public_user_identity");
                        if (!TextUtils.isEmpty(identity)) {
                            URI uri = COMLibApp.comLibInstance().uri().builder(identity).build();
                            webAccess.setMyPhoneNumber(uri.getUsername());
                        }
                    } catch (Configuration.ConfigNotFound e) {
                        Logger.info("Web.WebAccessManager", "/application/public_user_identity_list/public_user_identity not found");
                    }
                } else {
                    webAccess.setMyPhoneNumber(AppUtils.getMyPhoneNumber().getUsername());
                }

                // Enabling records that web access was available once, reconnects, and clears the
                // not-available notification.
                enabled = true;
                PreferencesHelper.setWebAccessWasAvailableOnce(WmcApplication.getContext(), true);
                webAccess.reconnect();
                NotificationHelper.removeWebAccessNotAvailableNotification(WmcApplication.getContext());
            } else {
                enabled = false;
                // Logging out and the not-available notification happen only when a valid token
                // exists, so a user who was not logged in sees no notice.
                if (webAccess.isTokenValid()) {
                    logout();
                    NotificationHelper.addWebAccessNotAvailableNotification(WmcApplication.getContext());
                }
            }

            // Listeners get the final value on every unsaved config event, even when it did not
            // change.
            for (EnabledChangeListener listener : enabledChangeListeners) {
                listener.onEnabledChange(enabled);
            }
        }
    }

    public void sendMessageDeletedEvent(int id, int type, URI uri, boolean isSpam) {
        List<DeletedEntryInfo<Integer, Integer, Boolean>> deletedMessages = new ArrayList<>();
        // DeletedEntryInfo takes the type first, then the id, then the spam flag.
        deletedMessages.add(new DeletedEntryInfo<>(type, id, isSpam));
        sendMessagesDeletedEvent(deletedMessages, uri);
    }

    public void sendMessagesDeletedEvent(List<DeletedEntryInfo<Integer, Integer, Boolean>> deletedMessages, URI uri) {
        historyEventNotifier.sendMessagesDeletedEvent(deletedMessages, uri);
    }

    public void sendConversationDeletedEvent(URI uri) {
        Set<URI> conversations = new HashSet<>();
        conversations.add(uri);
        sendConversationsDeletedEvent(conversations);
    }

    public void sendConversationsDeletedEvent(Set<URI> conversations) {
        historyEventNotifier.sendConversationsDeletedEvent(conversations);
    }

    public void sendCapabilitiesUpdate() {
        // Works only for the chat currently open on the web.
        String url = webAccess.getCurrentActiveChatWeb();
        if (url != null) {
            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(url, true, new CapabilitiesUpdateListener() {
                @Override
                public void onCapabilitiesUpdate(Capabilities capabilities) {
                    chatEventNotifier.onCapabilitiesUpdate(capabilities);
                }
            });
            // A value returned right away is forwarded at once, and any value the listener
            // receives is forwarded too, so one call can send two updates.
            if (capabilities != null) {
                chatEventNotifier.onCapabilitiesUpdate(capabilities);
            }
        }
    }

    public void sendCurrentActiveChat(String webUrl) {
        // Dropped when no channel is open; nothing is queued.
        if (isAnyChannelOpen()) {
            chatEventNotifier.onCurrentActiveChat(webUrl);
        }
    }

    public void sendStickersUpdatedEvent() {
        stickersNotifier.onStickersUpdated();
    }

    public void sendUpdatedConfig() {
        if (isAnyChannelOpen()) {
            configNotifier.onUpdatedConfig();
        }
    }

    /**
     * Notifies the webAccess module that the gcm token was updated.
     */
    public void sendUpdatedGcmToken() {
        // Unlike sendUpdatedConfig, this is sent whether or not a channel is open.
        configNotifier.onUpdatedGcmToken();
    }

    public boolean requestCode(RequestCodeCallback callback) {
        // The code request gets a two-minute timeout, which is 120000 ms.
        return webAccess.requestCode(callback, TimeUnit.MINUTES.toMillis(2));
    }

    public boolean isAnyChannelOpen() {
        return webAccess.isAnyChannelOpen();
    }

    public boolean isWebSocketOpen() {
        return webAccess.isWebSocketOpen();
    }

    public boolean isTokenValid() {
        return webAccess.isTokenValid();
    }

    public boolean hasKeepMeLoggedInToken() {
        return webAccess.hasKeepMeLoggedInToken();
    }

    public String getLastCode() {
        return webAccess.getLastCode();
    }

    public long getLastCodeTimestamp() {
        return webAccess.getLastCodeTimestamp();
    }

    public void clearToken() {
        webAccess.clearToken();
    }

    public void logout() {
        webAccess.logout();
    }

    public void reconnect() {
        // Passes no callback and asks for a fast reconnect.
        reconnect(null, true);
    }

    public void reconnect(ReconnectCallback callback, boolean fastReconnect) {
        Logger.debug("Web.WebAccessManager", "reconnect mIsWebAccessEnabled: " + (enabled || AppUtils.isWebAccessEnabled()));
        // Does nothing unless configuration enabled the feature or AppUtils reports it enabled.
        if (enabled || AppUtils.isWebAccessEnabled()) {
            webAccess.reconnect(callback, fastReconnect);
        }
    }

    public boolean getWebHasFocus() {
        return webAccess.getWebHasFocus();
    }

    public String getCurrentActiveChatWeb() {
        return webAccess.getCurrentActiveChatWeb();
    }

    /**
     * Data link state comes instead through onDataConnectionOpened and onDataConnectionClosed.
     */
    @Override
    public void onDataConnected() {
    }

    @Override
    public void onDataDisconnected() {
    }

    @Override
    public void onServerConnectionClosed() {
        serverConnected = false;
        // Acts only if the data link is also down: it reports false, removes the notification five
        // seconds later on the main thread, and sends connection-lost at most once until a link
        // reopens.
        if (!dataConnected) {
            for (IWebAccessStateCallback callback : stateCallbacks) {
                callback.onStateChange(false);
            }
            mainHandler.postDelayed(removeNotificationTask, 5000);

            UxReportEvents.setOffScreenDeviceParameter(1, false);
            // Stops lifecycle callbacks, so later pauses no longer schedule the connected
            // notification.
            WmcApplication.getApplication().unregisterActivityLifecycleCallbacks(this);
            synchronized (stateLock) {
                if (!disconnectedNotified) {
                    UxReportEvents.sendWebDisconnectedEvent("connection-lost");
                    disconnectedNotified = true;
                }
            }
        }
    }

    @Override
    public void onServerConnectionOpened() {
        serverConnected = true;
        // Reports true only if the data link was down, so a second link coming up adds no
        // duplicate event.
        if (!dataConnected) {
            for (IWebAccessStateCallback callback : stateCallbacks) {
                callback.onStateChange(true);
            }

            UxReportEvents.setOffScreenDeviceParameter(1, true);
            WmcApplication.getApplication().registerActivityLifecycleCallbacks(this);
        }

        // If the app is already in the background, its pause event may already have passed, so the
        // notification is shown directly after cancelling any pending delayed removal.
        if (AppUtils.isApplicationSentToBackground(WmcApplication.getContext())) {
            mainHandler.removeCallbacks(removeNotificationTask);
            NotificationHelper.addWebAccessConnectedNotification(WmcApplication.getContext());
        }

        synchronized (stateLock) {
            // Re-arms the connection-lost event for the next drop.
            disconnectedNotified = false;
        }
    }

    @Override
    public void onDataConnectionClosed() {
        // Mirrors onServerConnectionClosed with the two flags' roles swapped.
        dataConnected = false;
        if (!serverConnected) {
            for (IWebAccessStateCallback callback : stateCallbacks) {
                callback.onStateChange(false);
            }
            mainHandler.postDelayed(removeNotificationTask, 5000);

            UxReportEvents.setOffScreenDeviceParameter(1, false);
            WmcApplication.getApplication().unregisterActivityLifecycleCallbacks(this);
            synchronized (stateLock) {
                if (!disconnectedNotified) {
                    UxReportEvents.sendWebDisconnectedEvent("connection-lost");
                    disconnectedNotified = true;
                }
            }
        }
    }

    @Override
    public void onDataConnectionOpened() {
        // Mirrors onServerConnectionOpened with the two flags' roles swapped.
        dataConnected = true;
        if (!serverConnected) {
            for (IWebAccessStateCallback callback : stateCallbacks) {
                callback.onStateChange(true);
            }

            UxReportEvents.setOffScreenDeviceParameter(1, true);
            WmcApplication.getApplication().registerActivityLifecycleCallbacks(this);
        }

        if (AppUtils.isApplicationSentToBackground(WmcApplication.getContext())) {
            mainHandler.removeCallbacks(removeNotificationTask);
            NotificationHelper.addWebAccessConnectedNotification(WmcApplication.getContext());
        }

        synchronized (stateLock) {
            disconnectedNotified = false;
        }
    }

    @Override
    public void onDataConnectionChanged(String url, boolean active) {
    }

    @Override
    public void onLogin(String myPhoneNumberId, boolean isSuccess) {
        UxReportEvents.sendWebLoginEvent(myPhoneNumberId, isSuccess);
    }

    @Override
    public void onLogout() {
        // Marks the disconnect as already reported, so a following connection loss does not also
        // send connection-lost.
        synchronized (stateLock) {
            UxReportEvents.sendWebDisconnectedEvent("logout");
            disconnectedNotified = true;
        }
    }

    @Override
    public void onWebRtcSession(boolean isSuccess) {
        // Maps the boolean result to the report values success and failure.
        if (isSuccess) {
            UxReportEvents.sendWebRtcSessionEstablishedEvent("success");
        } else {
            UxReportEvents.sendWebRtcSessionEstablishedEvent("failure");
        }
    }

    /**
     * Updates WebAccess only; WebAccessConstants.webAccessServer and stored preferences stay as
     * they are.
     */
    public void setWebAccessServer(String webAccessServer) {
        webAccess.setWebAccessServer(webAccessServer);
    }

    /**
     * Copies four legacy keys from PreferencesHelper into Preferences and removes each old key
     * after copying. Absent keys are skipped, so a later run does nothing for keys already moved.
     */
    private void migrateLegacyPreferences() {
        if (PreferencesHelper.contains(WmcApplication.getContext(), "web_access_token")) {
            Preferences.setWebAccessToken(WmcApplication.getContext(), PreferencesHelper.getString(WmcApplication.getContext(),
                                                                                                  "web_access_token",
                                                                                                  ""));

            PreferencesHelper.remove(WmcApplication.getContext(), "web_access_token");
        }
        if (PreferencesHelper.contains(WmcApplication.getContext(), "web_access_token_valid")) {
            Preferences.setWebAccessTokenValid(WmcApplication.getContext(), PreferencesHelper.getBoolean(WmcApplication.getContext(),
                                                                                                        "web_access_token_valid",
                                                                                                        false));

            PreferencesHelper.remove(WmcApplication.getContext(), "web_access_token_valid");
        }
        if (PreferencesHelper.contains(WmcApplication.getContext(), "web_access_auth_token")) {
            Preferences.setWebAccessAuthToken(WmcApplication.getContext(), PreferencesHelper.getString(WmcApplication.getContext(),
                                                                                                      "web_access_auth_token",
                                                                                                      ""));

            PreferencesHelper.remove(WmcApplication.getContext(), "web_access_auth_token");
        }
        if (PreferencesHelper.contains(WmcApplication.getContext(), "web_access_token_refresh_needed")) {
            Preferences.setWebAccessTokenRefreshNeeded(WmcApplication.getContext(), PreferencesHelper.getBoolean(WmcApplication.getContext(),
                                                                                                                  "web_access_token_refresh_needed",
                                                                                                                  false));

            PreferencesHelper.remove(WmcApplication.getContext(), "web_access_token_refresh_needed");
        }
    }

    public boolean isLoggedIn() {
        return webAccess.isLoggedIn();
    }

    public void disconnectWebSocketClient() {
        webAccess.disconnectWebSocketClient();
    }

    public boolean loginWithKeyCode(String phone, String keyCode, String phonePlusToken, ReconnectCallback callback) {
        return webAccess.loginWithKeyCode(phone, keyCode, phonePlusToken, callback);
    }

    public boolean isWebAccessVideoSharing() {
        return videoShareManager.isWebAccessVideoSharing();
    }

    public void subscribeWebAccessVideoShareState(IWebAccessVideoShareStateCallback callback) {
        videoShareManager.subscribeWebAccessVideoShareState(callback);
    }

    public void unsubscribeWebAccessVideoShareState(IWebAccessVideoShareStateCallback callback) {
        videoShareManager.unsubscribeWebAccessVideoShareState(callback);
    }

    /**
     * Current calls come from the history notifier, not from the calls implementation.
     */
    public List<WebEntry> getCurrentCalls() {
        return historyEventNotifier.getCurrentCalls();
    }

    public void sendUpdatedCallOptions() {
        videoShareManager.onUpdatedCallOptions();
    }

    public void sendGroupChatMuted(String chatUrl, long endTime) {
        chatEventNotifier.onGroupChatMuted(chatUrl, endTime);
    }

    public void sendGroupChatUnmuted(String chatUrl) {
        chatEventNotifier.onGroupChatUnmuted(chatUrl);
    }

    /**
     * Only resume and pause are handled; the other lifecycle events need no action.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Runs on a background thread, in order with pause. It cancels any pending pause timer and removes the
     * connected notification. Cancelling an already cancelled Timer has no effect.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        lifecycleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The executor thread is reused, so this priority also applies to later tasks.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                synchronized (threadLock) {
                    resumed = true;
                    if (notificationTimer != null) {
                        notificationTimer.cancel();
                        notificationTimer.purge();
                    }
                    NotificationHelper.removeWebAccessConnectedNotification(WmcApplication.getContext());
                }
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lifecycleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Lowers the shared executor thread's priority for this task and the ones after
                // it.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                synchronized (threadLock) {
                    resumed = false;
                    // Cancelling first means quick successive pauses leave at most one pending
                    // timer.
                    if (notificationTimer != null) {
                        notificationTimer.cancel();
                    }
                    // A fresh Timer is needed because a cancelled Timer cannot schedule further
                    // tasks.
                    notificationTimer = new Timer();
                    // Example: switching activities pauses one and resumes the next within the
                    // second, so the task finds resumed true and shows nothing.
                    notificationTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer thread; threadLock makes the resumed check and the
                            // notification one step relative to resume.
                            synchronized (threadLock) {
                                if (!resumed && isAnyChannelOpen()) {
                                    NotificationHelper.addWebAccessConnectedNotification(WmcApplication.getContext());
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
