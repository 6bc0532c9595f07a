package com.calmetra.wmc.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.SIMManagerAPI;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.dortatra.wcl.api.SessionAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.ITelephonyManager;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.wmc.AppService;
import com.calmetra.wmc.R;
import com.calmetra.wmc.UserInputImpl;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.controller.CallStateCallback;
import com.calmetra.wmc.chats.controller.CallStateWatcher;
import com.calmetra.wmc.chats.controller.ChatSessionCallback;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.kitkat.KitKatUtils;
import com.calmetra.wmc.location.LocationManager;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.notifications.WearMessageListenerService;
import com.calmetra.wmc.notifications.badge.IconBadgeManager;
import com.calmetra.wmc.plugin.PluginSession;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.FirstTimeWelcomeHelper;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.JoynClientUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.UserManagerUtils;
import com.calmetra.wmc.utils.Values;

import java.io.File;

/**
 * The single instance created by ControlManager. It drives COMLib startup and listens for SIM
 * manager state, session registration, SIM slot, call state and unread count events.
 */
class ControlManagerImpl implements
                        SIMManagerAPI.StateChangedEventCallback,
                        SessionAPI.EventRegistrationCallback,
                        ITelephonyManager.SIMSlotChangedListener,
                        CallStateCallback,
                        ChatSessionCallback,
                        HistoryAPI.EventUnreadEntriesCountCallback,
                        CoreSessionController {

    private static final String TAG = "ControlManagerImpl";
    private boolean comLibReady = false;
    private int initState;

    /**
     * initState moves from NOT_INITIALIZED to INITIALIZING in initialize(), and to INITIALIZED
     * only after COMLib start succeeds. Nothing here sets it back to NOT_INITIALIZED.
     */
    private static final int NOT_INITIALIZED = 0;
    private static final int INITIALIZING = 1;
    private static final int INITIALIZED = 2;

    /**
     * Creates the control manager implementation.
     */
    ControlManagerImpl() {
        Context context = WmcApplication.getContext();
        initState = NOT_INITIALIZED;
        // The watcher is resumed in the constructor, so the call callbacks can arrive before
        // initialize() has run.
        CallStateWatcher callStateWatcher = new CallStateWatcher(this);
        callStateWatcher.resume();
        StickerManager.getInstance().registerNetworkConnectionChangeBroadcastReceiver(context);
        boolean pluginsActive = true;
        // The flag defaults to true, so a build without the resource still registers the plugins
        // receiver.
        try {
            pluginsActive = context.getResources().getBoolean(R.bool.plugins_active);
        } catch (Resources.NotFoundException notFoundException) {
            // Plugins stay active when the flag is missing
        }
        if (pluginsActive) {
            PluginsInfoManager.getInstance().registerNetworkConnectionChangeBroadcastReceiver(context);
        }
    }

    /**
     * Initialize the control manager.
     */
    @Override
    public void initialize() {
        // Only the first call, from NOT_INITIALIZED, starts COMLib. Later calls are ignored,
        // whether initialization is still running or already done.
        switch (initState) {
            case INITIALIZING:
            case INITIALIZED:
                break;
            case NOT_INITIALIZED:
            default:
                initState = INITIALIZING;
                initializeComLib();
                break;
        }
    }

    /**
     * Whether the manager is initialized or not.
     *
     * @return true when the initialization has finished
     */
    @Override
    public boolean isInitialized() {
        return initState == INITIALIZED;
    }

    /**
     * Whether the manager needs to be initialized or not.
     *
     * @return true when the initialization has not started yet
     */
    @Override
    public boolean requiresInit() {
        return initState == NOT_INITIALIZED;
    }

    /*******************************************************
     * COMLib initialization
     *******************************************************/

    /**
     * Initialize comlib
     */
    public void initializeComLib() {
        // The retry dialog and reloadLocalConfig call this directly and skip the initState guard,
        // so every step below can run more than once in a process.
        final Context context = WmcApplication.getContext();
        // Non-system users get the RCS state stored as off and the session unregistered, but
        // initialization still carries on.
        if (!UserManagerUtils.isSystemUser(context)) {
            PreferencesHelper.setRcseState(context, false);
            unregisterSession();
        }

        // Initialize all the APIs
        ChatManager.initialize();
        ContactManager.initialize();
        LocationManager.initialize();
        FileTransferManager.initialize();
        CapabilitiesManager.initialize();
        ClientSettingsManager.getInstance(context);

        Logger.debug(TAG, "ServiceManagerAPI initializing COMLib");

        // Get the default path
        FileStorePath filepath = WmcApplication.getConfigFilePath();

        // When the config is missing, initState stays INITIALIZING and initialize() will not start
        // again. Only the retry dialog, which re-enters this method, gets out of this state.
        if (filepath == null || !FileStore.exists(filepath)) {
            Logger.debug(TAG, "Fetch local config.xml not found");
            showErrorDialog(Integer.valueOf(0), createRetryDialog());
        } else {
            // Remove temporary files
            AppUtils.deleteTemporaryFile(context, "wit.cert");
            AppUtils.deleteTemporaryFile(context, "wit.key");

            // Start configuration cache
            ConfigurationCache2.getInstance().startCache();
            ConfigurationCache.INSTANCE.startCache();

            // Reset the offscreen device parameter for UX reports
            UxReportEvents.setOffScreenDeviceParameter(0, false);

            // Subscribe registration event
            COMLibApp.comLibInstance().apis().session().subscribeRegistrationEvent(this);

            // Subscribe state changed callback
            COMLibApp.comLibInstance().apis().simManager().subscribeStateChangedEvent(this);

            // Subscribe unread messages count
            subscribeUnreadEntries();

            // Subscribe sim slot changed event
			ITelephonyManager deviceTelephonyManager = PlatformService.getInstance()
					.deviceController().getTelephonyManager();
            // All listeners are attached before start(), and they stay attached if start() fails.
            deviceTelephonyManager.addSIMSlotChangedListener(this);

            // On failure the method returns with initState still INITIALIZING and shows the retry dialog.
            if (!COMLibApp.comLibInstance().start()) {
                Logger.error(TAG, "ServiceManagerAPI | onInitCallback ERROR!");
                showErrorDialog(Integer.valueOf(0), createRetryDialog());
                return;
            }
            Logger.debug(TAG, "ServiceManagerAPI | onInitCallback success");
            FirstTimeWelcomeHelper.comLibInitialized(context);
            // Check if the app needs to become the default SMS app
            KitKatUtils.handleApplicationUpgrade(context);
            KitKatUtils.handleKitKatDefaultSmsApp(context);
            // Reconnect web access
            WebAccessManager.getInstance().reconnect();

            // Schedule the pending notifications after the ControlManager is ready.
            NotificationHelper.schedulePendingNotifications();

            // updateScheduled is static, so the sticker and settings refresh is posted at most
            // once per process, even when this method runs again.
            if (!ControlManagerImpl.updateScheduled) {
                // The delayed task runs on the main looper after 5000 ms and then starts a new
                // thread, so the store and server loads run off the main thread.
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Update sticker XML if needed
                                if (StickerManager.getInstance().needsToUpdateXML()) {
                                    StickerManager.getInstance().loadStickersFromStore();
                                }

                                Context context = WmcApplication.getContext();

                                // Update settings XML if needed
                                if (ClientSettingsManager.getInstance(context).needsToUpdateXML()) {
                                    ClientSettingsManager.getInstance(context).loadSettingsXMLFromServer();
                                } else {
                                    ClientSettingsManager.getInstance(context).loadLocalSettings();
                                }
                            }
                        }).start();
                    }
                }, 5000);
                ControlManagerImpl.updateScheduled = true;
            }

            // Update the state to initialized when everything is already working fine.
            initState = INITIALIZED;

            // Show updated unread messages count
            int unreadCount = COMLibApp.comLibCoreInstance().apis().history()
                    .getEntryTypeUnreadCounter(AppUtils.getEntryFilterUnreadCount());
            // The badge is set from a fresh query here even when the unread count subscription was
            // skipped because badges are unsupported.
            Logger.debug(TAG, "unreadCount = " + unreadCount);
            IconBadgeManager.getInstance().updateIconNotification(unreadCount);

            // Report if another RCS app is installed
            final boolean multipleClients = JoynClientUtils
                    .hasMultipleJoynClientsEnabled(context);
            // The client name is looked up only when multiple clients are enabled. Otherwise
            // "none" is reported.
            final String multipleClientName = multipleClients ? JoynClientUtils
                    .getMultipleJoynClientEnabledName(context, true) : "none";
            UxReportEvents.sendLifecycleAnotherRcsServiceCheck(
                    Boolean.toString(multipleClients), multipleClientName);

            // If pcap tracing is enabled, start the capture
            if (PreferencesHelper
                    .getInt(context, "pcaps_traces_key", 0) == 1) {
                // Capture starts only when the stored preference is exactly 1. The name includes
                // the current millis, so each start writes a new pcaps_<millis>.pcap file at the
                // external storage root.
                String fileName = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + File.separator + "pcaps_"
                        + System.currentTimeMillis() + ".pcap";
                Logger.debug(TAG, "Restarting pcaps");
                COMLibApp.comLibCoreInstance().pcapStartCapture(fileName);
            }

            // Start listener for wear client message APIs
            context.startService(new Intent(context, WearMessageListenerService.class));

            // Initialize plugins dispatcher after a delay.
            Handler handler = new Handler(Looper.getMainLooper());
            // Unlike the refresh above, this is not guarded by updateScheduled, so every
            // successful pass posts another plugin initialization 5000 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PluginFileTransferHelper.initializePlugins(WmcApplication.getContext(), true);
                }
            }, 5000);
        }
    }

    /*******************************************************
     * Enable / Disable Service
     *******************************************************/

    /**
     * Try to activate the RCS service
     *
     * @param context The context
     * @return true If the activation was initiated.
     * false otherwise.
     */
    @Override
    public boolean activateService(final Context context) {
        // The checks run in order. The first failing check stores the RCS state as off and returns
        // false. True is stored and returned only when all of them pass.
        boolean result = false;
        // Check whether another RCS client is enabled
        if (JoynClientUtils.handleMultipleClients(context)) {
            PreferencesHelper.setRcseState(context, false);
            // Check if user has permission to do so.
        } else if (!UserManagerUtils.isSystemUser(WmcApplication.getContext())) {
            PreferencesHelper.setRcseState(context, false);
            // Check if the user can enable the service.
        } else if (!AppUtils.canEnableRcseService(true)) {
            PreferencesHelper.setRcseState(context, false);
            // All conditions checked successfully, enable the RCSe service
        } else {
            PreferencesHelper.setRcseState(context, true);
            SIMManagerAPI simManagerAPI = COMLibApp.comLibInstance().apis().simManager();
            SIMManagerDefinitions.State state = simManagerAPI.getState();
            // When the SIM manager is already ENABLED, the session is registered directly.
            // Otherwise the request is marked as user-initiated and provisioning restarts. Either
            // way true is returned, which means activation started, not that it finished.
            if (state == SIMManagerDefinitions.State.ENABLED) {
                ControlManager.getInstance().registerSession();
            } else {
                UserInputImpl.setUserRequested(true);
                simManagerAPI.reconfigure(0);
            }
            result = true;
        }
        return result;
    }

    /*******************************************************
     * Error listeners
     *******************************************************/

    private SelectionListener createRetryDialog() {
        // Calls initializeComLib directly, so the retry goes around the initState guard.
        return new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                initializeComLib();
            }
        };
    }

    private SelectionListener createReconfigureDialog() {
        return new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                COMLibApp.comLibInstance().apis().simManager().reconfigure(0);
            }
        };
    }

    private SelectionListener createCancelDialog() {
        return new SelectionListener() {
            @Override
            public void onSelection(DialogFragment dialogFragment) {
                DialogManager.dismissDialog(dialogFragment);
                // Dismisses the dialog, cancels NOTIFICATION_REGISTER_ID, then sends
                // MSG_TERMINATE_ACTIVITY_SERVICE to AppService.
                NotificationHelper.cancelNotification(WmcApplication.getContext(), Values.NOTIFICATION_REGISTER_ID);
                AppService.send(Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY_SERVICE));
            }
        };
    }

    /**
     * Show the error dialog depending on the error code received.
     *
     * @param result   Result from the API connection
     * @param listener Listener callback of the DialogManager.
     */
    private void showErrorDialog(Object result, SelectionListener listener) {
        // The reason is always null here. Only the CONFIG_DISABLED_NETWORK branch passes a reason.
        showErrorDialogWithReason(result, null, listener);
    }

    /**
     * Show the error dialog depending on the error code received.
     *
     * @param result Result from the API connection
     * @param reason Reason from the API connection
     * @param listener Listener callback of the DialogManager.
     */
    private void showErrorDialogWithReason(Object result, SIMManagerDefinitions.Reason reason,
                                           SelectionListener listener) {
        Logger.debug(TAG, "Error Dialog | result=" + result);
        // result is typed Object because callers pass either an Integer or a
        // SIMManagerDefinitions.State.
        ErrorCodeDialogs.errorCodeDialog(WmcApplication.getContext(), result, reason, listener);
    }

    /*******************************************************
     * Session controls and notifications
     *******************************************************/

    @Override
    public void subscribeSessionEvents(SessionAPI.EventRegistrationCallback callback) {
        // This adds another subscriber next to this instance, which subscribes itself in
        // initializeComLib.
        COMLibApp.comLibInstance().apis().session().subscribeRegistrationEvent(callback);
    }

    @Override
    public boolean isRegistered() {
        SessionAPI sessionAPI = COMLibApp.comLibInstance().apis().session();
        Session.SessionState sessionState = sessionAPI.getSessionState();
        // Only REG_STATE_REGISTERED counts as registered. Every other state returns false.
        return sessionState == Session.SessionState.REG_STATE_REGISTERED;
    }

    @Override
    public void registerSession() {
        COMLibApp.comLibInstance().apis().session().registerSession();
    }

    @Override
    public void unregisterSession() {
        COMLibApp.comLibInstance().apis().session().unregisterSession();
    }

    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error,
                                    int reasonCause, int sipStatusCode) {
        Logger.debug(TAG, "onEventRegistration state=" + state + "; error=" + error + "; reasonCause= " + reasonCause + "; sipStatusCode= " + sipStatusCode);
        // Send the updated config
        WebAccessManager.getInstance().sendUpdatedConfig();

        Context context = WmcApplication.getContext();
        if (context != null) {
            // Check new state
            switch (state) {
                case REG_STATE_REGISTERED:
                    // The flag is written only on the first successful registration. Error dialogs
                    // are dismissed on every one.
                    if (!PreferencesHelper.wasRegisteredAtLeastOnce(context)) {
                        // Mark that we have registered at least once
                        PreferencesHelper.registeredAtLeastOnce(context);
                    }
                    // Dismiss error dialogs if any
                    dismissErrorDialogs();
                    break;

                default:
                    break;
            }
        }
    }

    /*******************************************************
     * Local configuration
     *******************************************************/

    @Override
    public void reloadLocalConfig(String filePath) {
        Logger.debug(TAG, "Reload config | filePath=" + filePath);
        // The core's configuration names the reloaded file, and the account starts again with it.
        // It also runs regardless of initState.
        COMLibApp.getCoreConfig().setConfigFilePath(new FileStorePath(filePath));
        initializeComLib();
    }

    /*******************************************************
     * States
     *******************************************************/

    /**
     * Whether the device has the SMS capability.
     *
     * @return True when the device supports SMS, false otherwise.
     */
    @Override
    public boolean hasSMS() {
        // The telephony feature is enough on its own. Without it, a ready SIM counts. Any
        // exception leaves the result false.
        boolean hasSMS = false;

        try {
            PackageManager pkgMng = WmcApplication.getContext().getPackageManager();
            hasSMS = pkgMng.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if (!hasSMS) {
                TelephonyManager telephonyManager = (TelephonyManager) WmcApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                hasSMS = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
            }
        } catch (final RuntimeException runtimeExcetion) {
            Logger.error(TAG, "hasSMS | Package manager has died");
        } catch (final Exception exception) {
            Logger.error(TAG, "hasSMS | Exception caught");
        }

        // Return the result
        return hasSMS;
    }

    @Override
    public void onStateChanged(final SIMManagerDefinitions.State state, final SIMManagerDefinitions.Reason reason) {
        // Every known error dialog is dismissed first, so only the dialogs raised below remain for
        // the new state.
        dismissErrorDialogs();
        Logger.debug(TAG, "ServiceManagerAPI | state changed | state=" + state + " | reason=" + reason);

        Context context = WmcApplication.getContext();
        // New provisioning state handling
        switch (state) {
            case NOT_STARTED:
                // Show the retry dialog
                showErrorDialog(state, createRetryDialog());
                break;

            case CONFIGURING:
                context.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
                break;

            case NO_ACTIVE_SIM:
            case DISABLED_CONFIG:
            case NOT_CONFIGURED:
                // For these three states the inner switch may show a reconfigure dialog. After
                // that, the cancel dialog is always shown and NOTIFICATION_REGISTER_ID is cancelled
                // again, so two dialogs can be raised in a row.
                switch (reason) {
                    // These reasons skip the reconfigure dialog but still reach the cancel dialog
                    // after the inner switch.
                    case CONFIG_DISABLED_DORMANT:
                    case CONFIG_DISABLED_USER_ACTION:
                    case CONFIG_DISABLED_ERROR_TERMS_REJECTED:
                    case CONFIG_DISABLED_ERROR_GENERIC:
                        // No retry dialog for these reasons.
                        break;

                    case CONFIG_DISABLED_TEMPORARILY:
                        // Show the retry dialog
                        showErrorDialog(state, createReconfigureDialog());
                        // Hide tap to sync notification
                        NotificationHelper.cancelNotification(context, Values.NOTIFICATION_REGISTER_ID);
                        break;

                    case CONFIG_DISABLED_PERMANENTLY:
                        // Show the retry dialog
                        showErrorDialog(state, createReconfigureDialog());
                        // Hide tap to sync notification
                        NotificationHelper.cancelNotification(context, Values.NOTIFICATION_REGISTER_ID);
                        break;

                    // This is the only branch that passes the reason on to the error dialog.
                    case CONFIG_DISABLED_NETWORK:
                        AppService.send(Message.obtain(null, Values.MSG_STATE_DISABLED_NETWORK));
                        showErrorDialogWithReason(state, reason, createReconfigureDialog());
                        // Hide tap to sync notification
                        NotificationHelper.cancelNotification(context, Values.NOTIFICATION_REGISTER_ID);
                        break;
                    default:
                        Logger.warn(TAG, "State changed to: " + state);
                        // Show the retry dialog
                        showErrorDialog(state, createReconfigureDialog());
                        // Hide tap to sync notification
                        NotificationHelper.cancelNotification(context, Values.NOTIFICATION_REGISTER_ID);
                        break;
                }
                // Show the cancel dialog
                showErrorDialog(state, createCancelDialog());
                // Hide tap to setup notification
                NotificationHelper.cancelNotification(context, Values.NOTIFICATION_REGISTER_ID);
                break;

            case ENABLED:
                // Send broadcast to indicate the provisioning succeeds
                context.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));

                // Notify the app service
                AppService.send(Message.obtain(null, Values.MSG_TERMINATE_WIFI_PROVISIONING));

                // Hide tap to sync notification
                NotificationHelper.cancelNotification(context, Values.NOTIFICATION_REGISTER_ID);

                NotificationHelper.addSuccessfulProvisioningNotification(context);

                PreferencesHelper.putBoolean(context,
                        "pending_tap_to_setup_notification", false);

                // Update client settings
                ClientSettingsManager.getInstance(context).notifyComLib();
                break;

            case DISABLED_MASTERSWITCH:
                // Hide tap to setup notification when the RCS service is disabled via settings
                NotificationHelper.cancelNotification(context, Values.NOTIFICATION_REGISTER_ID);
                // Provisioning restarts only while the stored RCS preference is still on. The
                // reconfigure runs on a new thread, so this callback does not wait for it.
                if (PreferencesHelper.isRcseEnabled(context)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-enable the RCSe service by restarting the provisioning.
                            COMLibApp.comLibInstance().apis().simManager().reconfigure(0);
                        }
                    }).start();
                }
                break;

            case NOT_WHITELISTED:
                // Show the cancel dialog
                showErrorDialog(state, createCancelDialog());
                // Hide tap to setup notification
                NotificationHelper.cancelNotification(context, Values.NOTIFICATION_REGISTER_ID);
                break;

            // States not listed above get the same reconfigure dialog as the inner default.
            default:
                Logger.warn(TAG, "State changed to: " + state);
                // Show the retry dialog
                showErrorDialog(state, createReconfigureDialog());
                // Hide tap to sync notification
                NotificationHelper.cancelNotification(context, Values.NOTIFICATION_REGISTER_ID);
                break;
        }
    }

    /**
     * Dismiss error dialogs if any is visible.
     */
    private void dismissErrorDialogs() {
        // Dismiss COMLib initialization error
        DialogManager.dismissDialog("COMLib initialization error");

        // Dismiss session registration error
        DialogManager.dismissDialog("Session registration error");

        // Dismiss COMLib state changed error
        DialogManager.dismissDialog("COMLib state changed error");

        // No connectivity
        DialogManager.dismissDialog("No internet connection");
    }

    /**
     * Subscribe unread entries
     */
    private void subscribeUnreadEntries() {
        // Only subscribe event if current device supports Icon badges
        if (IconBadgeManager.getInstance().isBadgeSupported())
            COMLibApp.comLibCoreInstance().apis().history().subscribeEventUnreadEntriesCount(this);
    }

    /**
     * Once set to true it stays true for the life of the process.
     */
    private static boolean updateScheduled = false;

    /**
     * Whenever there is any change in unread messages, this will be invoked
     *
     * @param unreadCount No of unread messages
     */
    @Override
    public void onEventUnreadEntriesCount(int unreadCount) {

        // The count passed in is discarded and queried again with the app's own filter, so the
        // badge follows that filter, not the event value.
        unreadCount = COMLibApp
                .comLibCoreInstance()
                .apis()
                .history()
                .getEntryTypeUnreadCounter(
                        AppUtils.getEntryFilterUnreadCount());

        Logger.debug(TAG, "onEventUnreadEntriesCount | unreadCount = " + unreadCount);

        int notificationCount = PreferencesHelper.getNotificationCount(WmcApplication.getContext());

        // The badge changes only when the new count differs from the stored notification count.
        if (unreadCount != notificationCount) {
            IconBadgeManager.getInstance().updateIconNotification(unreadCount);
        }
    }

    /**
     * This and the other ChatSessionCallback methods below, along with onCallStateEvent, do
     * nothing here.
     */
    @Override
    public void onModifiedMessageReceived(String filename, String message_id, String from,
                                          String timestamp, String session_id, String file_id, Integer file_size,
                                          String downloadUrl, String callerProtocolId, String packageName,
                                          Bundle bundleData) {

    }

    @Override
    public void remoteViews(String view_id, String session_id, RemoteViews remote_sessions) {

    }

    @Override
    public void objectReceived(String session_id, String file_id, String filename) {

    }

    @Override
    public void createObject(String filename, String file_id, String original_path,
                             String original_filename, String session_id, String packageName) {

    }

    @Override
    public void remoteSessionViews(String layout_id, String view_id, RemoteViews remote_sessions,
                                   String session_id) {

    }

    @Override
    public void onSessionStarted(final PluginSession pluginSession) {

    }

    @Override
    public void onSessionChanged(PluginSession session) {

    }

    @Override
    public void noSessionsAvailable() {

    }

    @Override
    public void onCallStateEvent(Call call) {

    }

    @Override
    public void onCallsStarted() {
        Logger.debug(TAG, "onCallsOccurring; closing chat heads");
        final Context ctx = WmcApplication.getContext();
        // Chat heads close when calls start and reopen when they finish. Both calls pass 2 to
        // IntentUtils.
        ctx.startService(IntentUtils.closeChatHeads(ctx, 2));
    }

    @Override
    public void onCallsFinished() {
        Logger.debug(TAG, "onCallsFinished; opening chat heads");
        final Context ctx = WmcApplication.getContext();
        ctx.startService(IntentUtils.openChatHeads(ctx, 2));
    }

    @Override
    public void onSIMSlotChanged(SIMSlotInfo info) {
        Context ctx = WmcApplication.getContext();
        // SimUtils handles the SIM change first, and then the SMS concatenation setting is
        // refreshed.
        SimUtils.handleSimChange(ctx);
        ChatManager.getInstance().updateSmsConcatenate();
    }
}
