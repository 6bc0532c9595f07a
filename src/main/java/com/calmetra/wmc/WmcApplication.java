/*
 * Implements the host-side hooks that the messaging library calls through IMPlusAPI and
 * IMPlusInit: startup and teardown callbacks, plus many small entry points that start screens,
 * answer capability, SIM and whitelist questions, and forward subscriptions to singleton managers.
 * setupInitConfig, onCreate and onInit each store the Application and its context in static
 * fields, and onInit then runs the main startup sequence: preferences, receivers, a
 * battery-optimization alarm, the control manager, a logging crash handler and the push SDK. The
 * static getters return null until those callbacks have run, so any code that reads them depends
 * on that order. Network checks combine terms and wizard preferences with the whitelisted-SIM
 * list.
 */
package com.calmetra.wmc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;

import com.bumptech.glide.Glide;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.clientsettings.IClientSettingsAPI;
import com.ixvoza.common_library.contacts.IContactsAPI;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.ixvoza.common_library.messageplus.IMPlusInit;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.messageplus.cb.ICheckIfVodafoneCallback;
import com.ixvoza.common_library.messageplus.cb.IWebAccessStateCallback;
import com.ixvoza.common_library.messageplus.cb.IWebAccessVideoShareStateCallback;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.ReportDefinitions;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.api.COMLibCore;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.kryptonite.Kryptonite;
import com.calmetra.wmc.betarecruitment.BetaRecruitmentManager;
import com.calmetra.wmc.incall.CallManager;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentActivity;
import com.calmetra.wmc.clientsettings.ClientSettingsApi;
import com.calmetra.wmc.clientsettings.RcsWhitelistManager;
import com.calmetra.wmc.contacts.ContactsApiImpl;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.control.CoreSessionController;
import com.calmetra.wmc.database.ApplicationDbHelper;
import com.calmetra.wmc.core.AppConfig;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.permissions.PermissionHelper.PermissionType;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.tellafriend.TellAFriendApiProvider;
import com.calmetra.wmc.tellafriend.TellAFriendCallbacks;
import com.calmetra.wmc.utils.AppUpgradeService;
import com.calmetra.wmc.utils.DeviceModelUtils;
import com.calmetra.wmc.utils.RequestDisableOptimizationsReceiver;
import com.calmetra.wmc.utils.UserManagerUtils;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.JoynClientUtils;
import com.calmetra.wmc.utils.ReceiverRegistrar;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SettingsUpgrader;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.activechat.WebAccessManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Most instance methods only delegate; the state other classes read lives in static fields, so
 * whichever instance's callback ran last decides what getContext, getApplication and
 * getConfigFilePath return.
 */
public class WmcApplication implements IMPlusAPI, IMPlusInit {

    private static final String TAG = "WmcApplication";

    // WMC application context
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    // WMC application context instance
    @SuppressLint("StaticFieldLeak")
    private static Application application;

    public static boolean enabled = false;

    // Set when the settings were changed from the external settings screen
    public static boolean EXTERNAL_SETTINGS_UPDATED = false;

    // Is wcl library COMLib loaded.
    private static boolean comLibLoaded = false;

    // Config file path
    private static FileStorePath configFilePath;

    // Device information file path
    private static FileStorePath deviceInfoFilePath;

    /**
     * Holds the handler that was installed before onInit replaced it, so the logging handler can
     * pass each crash on; it is assigned just before the replacement is installed.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    // List which holds all the memory state listeners
    private List<LowMemoryListener> memoryStateListeners = new CopyOnWriteArrayList<>();

    /**
     * Records the Application, its context and the theme only; the heavier startup work is done in
     * onInit.
     */
    @Override
    public void onCreate(Application application) {
        // Set the application instance
        WmcApplication.application = application;

        // Set application context
        WmcApplication.context = application.getApplicationContext();

        // The app theme on the application context: its theme attributes are resolved there
        context.setTheme(AppUtils.getApplicationThemeId(context));
    }

    /**
     * Runs the main startup sequence. context is assigned first because almost every later step
     * reads or writes preferences through it. On the first call in a process, isCOMLibLoaded() is
     * still false at the battery check, because the flag is only set further down in this method,
     * so that check takes the alarm branch.
     */
    @Override
    public void onInit(Application application) {
        // Set the application instance
        WmcApplication.application = application;

        // Set application context
        context = application.getApplicationContext();

        // Initialize clipboard manager
        initSamsungClipboard(context);

        // Check if we should disable RCSe services
        if (!UserManagerUtils.isSystemUser(context)) {
            // For a user that is not the system user, RCSe is switched off in preferences; the
            // system user keeps whatever state was stored.
            PreferencesHelper.setRcseState(context, false);
        }

        // Increase the app initialize counter
        PreferencesHelper.incrementAppInitializeCount();

        // Register explicit receivers
        ReceiverRegistrar.registerExplicitReceivers(context);

        // If running Android M or more enable battery notifications
        if (AppUtils.hasAndroidM()) {

            // On Android M chat heads and non-clicked notifications are disabled
            PreferencesHelper.setNotificationChatHeads(context, false);
            PreferencesHelper.setNonClickedNotification(context, false);

            // Check if Push Mode is not available
            if (!PreferencesHelper.hasPushNotificationSupport(context) && !PreferencesHelper.isBatteryNotificationRequested(context)) {
                // Remember that we already asked for battery optimization notification
                PreferencesHelper.setBatteryNotificationRequested(context, true);

                // Get current battery level
                int currentBatteryPercent = AppUtils.getBatteryLevelPercent(context);
                // This block runs only while the requested flag is unset, and the flag is set
                // before either branch is taken, so later onInit calls skip the block unless other
                // code clears the flag.
                Logger.debug(TAG, "onInit batteryOptimization " + currentBatteryPercent);

                // If battery is full, the wizard was shown and COMLib is loaded, show the notification now
                if (currentBatteryPercent > 99 && PreferencesHelper.hasWizardBeenShown(context) && isCOMLibLoaded()) {
                    // All three conditions must hold: for example, 100 percent battery with the
                    // wizard shown but the library flag false falls through to the alarm branch.
                    NotificationHelper.showBatteryOptimizationNotification(application.getApplicationContext());
                } else {
                    // Enable Alarm to check battery evolution in 15 minutes
                    long alarmTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
                    // The alarm time is the current wall-clock time plus 15 minutes, which
                    // converts to 900,000 ms.
                    Intent intent = new Intent(context, RequestDisableOptimizationsReceiver.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each
                    // call, so setting the alarm again replaces the earlier alarm rather than
                    // adding a second one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    try {
                        // RTC does not wake a sleeping device; the alarm is delivered once the
                        // device is awake. setExact can throw SecurityException where exact alarms
                        // are not permitted, and that is caught so startup continues without the
                        // reminder.
                        alarmMgr.setExact(AlarmManager.RTC, alarmTime, pendingIntent);
                    } catch (SecurityException se) {
                        Logger.warn(TAG, "SecurityException - unable to set alarm " + se.getMessage());
                    }
                }
            }
        }

        // Initialize ControlManager
        CoreSessionController controlManager = ControlManager.getInstance();
        // The controller is initialized only when it reports that it needs it and either the
        // splash screen has already been shown or the app is installed as a system app; otherwise
        // this call leaves it uninitialized.
        if (controlManager.requiresInit() && (PreferencesHelper.hasSplashScreenBeenShown(context) || AppUtils.isSystemApp(context))) {
            controlManager.initialize();
        }

        // Mark COMLib as loaded
        comLibLoaded = true;

        // Set default exception handler
        Thread.UncaughtExceptionHandler unhandledExceptionHandler = new Thread.UncaughtExceptionHandler() {

            // Formats the full stack trace into one log line, then hands the crash to the
            // previously installed handler, so the platform's normal crash handling still follows
            // the logging.
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                final Writer result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                String stacktrace = result.toString();
                String message = "Exception caught=" + stacktrace;
                Logger.error(TAG, message);
                defaultExceptionHandler.uncaughtException(thread, e);
            }
        };

        SettingsUpgrader.checkSettingsUpgrade(context);

        AppUpgradeService.startActionCheckUpgrade(context);

        AppConfig.getInstance().initialize(context);

        // The previous handler must be captured before the new one is installed: with these two
        // lines swapped, defaultExceptionHandler would point at the new handler and every crash
        // would recurse into itself.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(unhandledExceptionHandler);

        // Load UrbanAirship Sdk
        loadUrbanAirshipSdk();
    }

    /**
     * Only the database helper is released; the static context and application references stay
     * set.
     */
    @Override
    public void onDestroy() {
        // Close the DB connection
        ApplicationDbHelper.finish();
    }

    /**
     * A new UserInputImpl is returned on every call, so callers do not share one instance through
     * this method.
     */
    @Override
    public UserInputInterface getUserInputInterface() {
        return new UserInputImpl();
    }

    /**
     * This is the only place in this class that sets configFilePath, so getConfigFilePath returns
     * null until it has run.
     */
    @Override
    public void setupInitConfig(Application application, InitConfig initConfig) {
        // Set the application instance
        WmcApplication.application = application;

        // Set application context
        context = application.getApplicationContext();

        // Set configuration file path.
        configFilePath = initConfig.getConfigFilePath();

        // Apply the base init configuration
        ConfigUtils.setBaseInitConfiguration(context, initConfig);
    }

    /**
     * @return Returns the application context
     */
    public static Context getContext() {
        // Null until setupInitConfig, onCreate or onInit has stored the context.
        return context;
    }

    /**
     * @return Returns a boolean that represents whether COMLib is loaded or not
     */
    public static boolean isCOMLibLoaded() {
        // False until onInit reaches the control manager step; nothing in this class sets it back
        // to false.
        return comLibLoaded;
    }

    /**
     * Gets the config file path
     *
     * @return Config file path
     */
    public static FileStorePath getConfigFilePath() {
        return configFilePath;
    }

    /**
     * Get the resource id resolved from a theme attribute
     *
     * @param attr Attribute
     */
    public static int getAttributeId(int attr) {
        // The app theme is applied again before each lookup so the attribute resolves against it,
        // and resolveRefs true follows references through to a final resource. An attribute that
        // holds an inline value instead of a resource reference, or that cannot be resolved,
        // leaves resourceId at 0.
        TypedValue typedValue = new TypedValue();
        context.setTheme(AppUtils.getApplicationThemeId(context));
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue.resourceId;
    }

    public static Application getApplication() {
        return application;
    }

    @Override
    public String getVersionName(Context context) {
        // Returns a fixed string; the context argument is not used.
        return "1.0.48f735f";
    }

    @Override
    public void launchMessagePlus(Context context) {
        // Until the call wizard has been shown, that wizard opens instead of the main screen.
        // NavigationActivity is started with NEW_TASK so the start also works from a context that
        // is not an activity.
        if (!PreferencesHelper.hasCallPlusWizardBeenShown(context)) {
            context.startActivity(IntentUtils.openCallPlusWizard(context, false));
        } else {
            Intent launchIntent = new Intent(context, NavigationActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    @Override
    public void launchMessagePlusWizard(Context context) {
        // Both branches open the onboarding wizard; the three-argument form is used once the
        // wizard has already been shown.
        if (!PreferencesHelper.hasWizardBeenShown(context)) {
            context.startActivity(IntentUtils.openOobeWizard(context, false));
        } else {
            context.startActivity(IntentUtils.openOobeWizard(context, false, true));
        }
    }

    @Override
    public void launchCallPlusWizard(Context context) {
        // Same pattern as the onboarding wizard, keyed on whether the call wizard has already been
        // shown.
        if (!PreferencesHelper.hasCallPlusWizardBeenShown(context)) {
            context.startActivity(IntentUtils.openCallPlusWizard(context, false));
        } else {
            context.startActivity(IntentUtils.openCallPlusWizard(context, false, true));
        }
    }

    @Override
    public boolean isWizardComplete(Context context) {
        // This check also writes to preferences: every call records that the call feature was
        // opened, including the calls made from checkSimStatus. It returns true only when both the
        // onboarding and call wizards have been shown.
        PreferencesHelper.setCallPlusOpened(context);
        return PreferencesHelper.hasWizardBeenShown(context) && PreferencesHelper.hasCallPlusWizardBeenShown(context);
    }

    @Override
    public void showAutoDownloadSetting(Context context, @DrawableRes int icon) {
        Intent intent = IntentUtils.openSettings(context, "chat_automatic_download", icon, true);
        context.startActivity(intent);
    }

    @Override
    public void showServiceOptionsSetting(Context context, @DrawableRes int icon) {
        Intent intent = IntentUtils.openSettings(context, "service_options", icon, true);
        context.startActivity(intent);
    }

    @Override
    public boolean isRcsServiceEnabled(Context context) {
        // With a non-null context and a SIM already chosen, the first-time RCS state is set before
        // the preference is read, so the returned value can reflect that step.
        if (context != null && PreferencesHelper.alreadySelectedSim(context)) {
            JoynClientUtils.setFirstTimeRcsState(context);
        }

        return PreferencesHelper.isRcseEnabled(context);
    }

    @Override
    public void sendMessageInChatThread(Context context, String number, String body, boolean autosend) {
        // Create chat URI
        URI contact = COMLibApp.comLibInstance().uri().builder(number).build();
        // The number is first turned into a library URI. NEW_TASK together with CLEAR_TOP lets
        // this start from any context and brings an existing chat screen to the top instead of
        // stacking another copy.
        Intent chatIntent = IntentUtils.openChat(context, contact, body, autosend);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(chatIntent);
    }

    @Override
    public void openSingleMessageComposer(Context context, String body) {
        Intent messageIntent = IntentUtils.openMessageComposerTextMessage(context, body);
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(messageIntent);
    }

    @Override
    public IContactsAPI getContactsAPI() {
        return ContactsApiImpl.getInstance();
    }

    @Override
    public void checkIfVodafone(String phoneNumber, Capabilities capabilities, final ICheckIfVodafoneCallback callback) {
        Logger.debug(TAG, "checkIfVodafone | msisdn: " + phoneNumber);

        // The library capabilities are wrapped in the app's own Capabilities type before the
        // status fetch. The result is reposted to the UI thread before it reaches the caller's
        // callback, and it is dropped when callback is null.
        TellAFriendApiProvider.getInstance().fetchTellAFriendStatus(phoneNumber,
                null,
                new com.calmetra.wmc.capabilities.Capabilities(capabilities),
                "background-check",
                new TellAFriendCallbacks.StatusCallback() {
                    @Override
                    public void onFetchTellAFriendStatusCallback(final String phoneNumber, final boolean isVodafone, final boolean canSendInvite, boolean isCheckedThisBuild) {
                        if (callback != null) {
                            UiThreadUtils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCheckIfVodafoneResultCallback(phoneNumber, isVodafone, canSendInvite);
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public boolean markAsInvited(String phoneNumber) {
        return TellAFriendApiProvider.getInstance().markAsInvited(phoneNumber);
    }

    @Override
    public IClientSettingsAPI getClientSettingsAPI() {
        return ClientSettingsApi.getInstance();
    }

    @Override
    public void onLowMemory() {
        // Runs in three steps: listeners first, then the app cache, then Glide's memory cache.
        // Glide requires clearMemory to be called on the main thread.
        Logger.warn(TAG, "onLowMemory");
        // The copy-on-write list iterates over a snapshot, so a listener that subscribes during
        // this loop causes no ConcurrentModificationException but is not called in this pass.
        for (LowMemoryListener listeners : memoryStateListeners) {
            listeners.onLowMemory();
        }

        // Clear application cache
        AppUtils.clearCache(context);

        // Clear glide memory cache
        Glide.get(context).clearMemory();
    }

    @Override
    public void showCallShareContentView(Context context, String from) {
        // Without a call id, only the phone number extra is set; the overload below adds the call
        // id as a second extra.
        Intent intent = new Intent(context, SharedContentActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", from);
        context.startActivity(intent);
    }

    @Override
    public void showCallShareContentView(final Context context, final String from, int callId) {
        Intent intent = new Intent(context, SharedContentActivity.class);
        intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", from);
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_CALL_ID", callId);
        context.startActivity(intent);
    }

    @Override
    public int getVideoShareSupport(Capabilities capabilities) {
        // Worked cases: GSMAVIDEOSHARE present gives 1 whatever else is present. When it is
        // absent, having both ENRICHEDCALLINGCALLCOMPOSER and APPIDENTIFIER gives 2, and lacking
        // either one gives 0.
        int videoShareSupport = 1;
        com.calmetra.wmc.capabilities.Capabilities caps = new com.calmetra.wmc.capabilities.Capabilities(capabilities);

        // If GSMAVIDEOSHARE fails, look for ENRICHEDCALLINGCALLCOMPOSER and APPIDENTIFIER
        if (!caps.hasFeature("GSMAVIDEOSHARE")) {
            boolean hasVideoShare = caps.hasFeature("ENRICHEDCALLINGCALLCOMPOSER") && caps.hasFeature("APPIDENTIFIER");

            if (hasVideoShare) {
                videoShareSupport = 2;
            } else {
                videoShareSupport = 0;
            }
        }

        return videoShareSupport;
    }

    @Override
    public Intent getOpenChatNotificationIntent(Context context, String number, boolean finishOnReturnToCall) {
        // Returns null when the number cannot be built into a URI. The finish-on-return flag on
        // CallManager is changed only after a URI was built, so a failed call leaves that flag as
        // it was.
        Logger.debug(TAG, "getOpenChatNotificationIntent | msisdn = " + number);
        URI contact;
        try {
            contact = COMLibApp.comLibInstance().uri().builder(number).build();
        } catch (Exception e) {
            Logger.warn(TAG, "getOpenChatNotificationIntent | cannot create a URI | msisdn = " + number);
            return null;
        }
        CallManager.getInstance().setFinishOnReturnToCall(finishOnReturnToCall);
        return IntentUtils.openChatNotification(context, contact);
    }

    @Override
    public Intent getOpenChatListNotificationIntent(Context context) {
        Logger.debug(TAG, "getOpenChatListNotificationIntent");
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void launchPhonePermissionScreen(Context context) {
        context.startActivity(IntentUtils.openPhonePermissionActivity(context, true));
    }

    @Override
    public String getStaticMapsApiKey() {
        Kryptonite kryptonite = new Kryptonite();
        return kryptonite.getValue(0);
    }

    @Override
    public boolean isCOMLibSetupCompleted() {
        return COMLibImpl.isCOMLibSetupCompleted();
    }

    @Override
    public void subscribeCOMLibSetupState(COMLibImpl.ICOMBLibInitializationCallback callback) {
        COMLibImpl.subscribeCOMLibSetup(callback);
    }

    @Override
    public void unsubscribeCOMLibSetupState(COMLibImpl.ICOMBLibInitializationCallback callback) {
        COMLibImpl.unsubscribeCOMLibSetup(callback);
    }

    @Override
    public void launchUpgradeScreen(Context context) {
        context.startActivity(IntentUtils.openUpgradeScreen(context));
    }

    /**
     * Gets the absolute path of the device info file
     *
     * @return The absolute path of the device info file
     */
    public static String getDeviceInfoFileAbsolutePath() {
        // Returns the full path of whatever getDeviceInfoFilePath last stored; before that method
        // has stored a path, the field is still null.
        return FileStore.fullpath(deviceInfoFilePath);
    }

    /**
     * Subscribes a {@link LowMemoryListener} to be notified on low memory
     *
     * @param memoryStateListener A {@link LowMemoryListener}
     */
    public void subscribeMemoryStateListener(LowMemoryListener memoryStateListener) {
        // Check if listener is already on the list
        if (!memoryStateListeners.contains(memoryStateListener)) {
            // contains uses equals, so the same listener is never added twice and each registered
            // listener gets a single onLowMemory call per event.
            memoryStateListeners.add(memoryStateListener);
        }
    }

    @Override
    public boolean userDidProvisioning(Context context) {
        // A null context gives false before preferences are read; the preference also reads as
        // false when it was never written.
        return context != null && PreferencesHelper.getBoolean(context, "successful_provisioning_notification", false);
    }

    @Override
    public boolean needsToShowWebAccessWhatsNewTour(Context context) {
        return false;
    }

    @Override
    public void showWebAccessWhatsNewTour(Context context) {
    }

    @Override
    public boolean isWebAccessEnabled() {
        return AppUtils.isWebAccessEnabled();
    }

    @Override
    public void showWebAccessSetting(Context context) {
        context.startActivity(IntentUtils.openSettings(context, "web_access", -1, true));
    }

    @Override
    public boolean isWebAccessConnected() {
        return WebAccessManager.getInstance().isAnyChannelOpen();
    }

    @Override
    public void subscribeWebAccessConnectionState(IWebAccessStateCallback webAccessStateCallback) {
        WebAccessManager.getInstance().subscribeStateEvents(webAccessStateCallback);
    }

    @Override
    public void unsubscribeWebAccessConnectionState(IWebAccessStateCallback webAccessStateCallback) {
        WebAccessManager.getInstance().unsubscribeStateEvents(webAccessStateCallback);
    }

    @Override
    public void onPermissionGranted(String permissionGroup) {
        // A null group does nothing. Storage setup runs only for the storage group, compared
        // ignoring case, and only if the permission is actually held at this point. For any
        // non-null group, open web-access channels are sent the updated config again.
        if (permissionGroup != null) {
            if (permissionGroup.equalsIgnoreCase(Manifest.permission_group.STORAGE) &&
                    PermissionHelper.hasPermission(context, PermissionType.PERMISSION_STORAGE)) {
                StorageManager.getInstance().initializeStorageIfNeeded();

                // Android beta
                BetaRecruitmentManager.getInstance().storagePermissionAvailable();
            }

            if (WebAccessManager.getInstance().isAnyChannelOpen()) {
                WebAccessManager.getInstance().sendUpdatedConfig();
            }
        }
    }

    @Override
    public boolean isWebAccessVideoSharing() {
        return WebAccessManager.getInstance().isWebAccessVideoSharing();
    }

    @Override
    public void subscribeWebAccessVideoShareState(IWebAccessVideoShareStateCallback callback) {
        WebAccessManager.getInstance().subscribeWebAccessVideoShareState(callback);
    }

    @Override
    public void unsubscribeWebAccessVideoShareState(IWebAccessVideoShareStateCallback callback) {
        WebAccessManager.getInstance().unsubscribeWebAccessVideoShareState(callback);
    }

    @Override
    public SIMSlotInfo getSelectedSimCardForCalls(Context context) {
        // The context argument is not used; the selection comes from SimUtils.
        return SimUtils.getSelectedSim();
    }

    @Override
    public void showManageSimCardForCallsSetting(Context context) {
        context.startActivity(IntentUtils.openSettings(context, "manage_calls_sim_cards", -1, true));
    }

    @Override
    public boolean isMultiSim() {
        return SimUtils.isMultiSim();
    }

    @Override
    public FileStorePath getDeviceInfoFilePath(Context context) {
        if (context != null && context.getFilesDir() != null) {
            // With a context and a files directory, the path is rebuilt on each call as
            // <filesDir>/device-info.xml and stored in the static field. Otherwise the last stored
            // value is returned, which is null if no path was ever built.
            deviceInfoFilePath = new FileStorePath(context.getFilesDir().getAbsolutePath() + File.separator + "device-info.xml");
        }
        return deviceInfoFilePath;
    }

    @Override
    public COMLibCore.ProgressCallback getProgressCallback() {
        // Returns a new callback on each call; every instance uses the same dialog id, so they all
        // create and dismiss one shared progress dialog.
        return new COMLibCore.ProgressCallback() {
            @Override
            public void onProgressChanged(final int current, final int total) {
                // The dialog work is posted to the UI thread, where dialogs are created and
                // dismissed.
                UiThreadUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a report of current=3 and total=10 with no dialog creates it,
                        // and a later report of 10 of 10 with the dialog present dismisses it. A
                        // report of 10 of 10 arriving before any dialog exists shows nothing.
                        Logger.debug(TAG, "InitProgressCallback onProgress current=" + current + "|total=" + total);

                        // Check if dialog is not already created
                        if (DialogManager.dialogExists("Upgrading Database")) {
                            if (current == total) {
                                // Dismiss the dialog
                                DialogManager.dismissDialog("Upgrading Database", true);
                            }
                        } else {
                            // Display the dialog only while the upgrade is in progress
                            if (current != total) {
                                Context context = WmcApplication.getContext();
                                // The id set here must match the string passed to dialogExists and
                                // dismissDialog above, because that id is how later progress
                                // reports find this dialog; persistent(true) is passed as is.
                                DialogConfig dialogConfig = new DialogConfig.Builder(0, 0).dialogId("Upgrading Database")
                                        .title(context.getString(R.string.dialog_upgrading_database))
                                        .titleColor(ContextCompat.getColor(context, R.color.vf_dark_black))
                                        .titleTextSize(18)
                                        .icon(R.drawable.vf_ic_update)
                                        .viewType(11)
                                        .persistent(true)
                                        .build();
                                DialogManager.createDialog(dialogConfig);
                            }
                        }
                    }
                });
            }
        };
    }

    @Override
    public CHECK_SIM_STATUS checkSimStatus(Context context) {
        // A null context returns null rather than a status, so callers have to handle null as well
        // as the enum values.
        if (context == null) {
            Logger.error(TAG, "checkSimStatus | context is null");
            return null;
        }
        CHECK_SIM_STATUS checkSimStatus;
        // The checks run in order and the first match wins: missing phone permission, then no SIM,
        // each only while the wizards are incomplete; then SIMs present but none whitelisted;
        // otherwise OK. Example: permission held, wizards done and two SIMs, none whitelisted,
        // gives NO_SIM_CARD_WHITELISTED.
        if (!PermissionHelper.hasPermission(context, PermissionType.PERMISSION_PHONE) && !isWizardComplete(context)) {
            checkSimStatus = CHECK_SIM_STATUS.PHONE_PERMISSION;
        } else if (SimUtils.getAvailableSimsList().isEmpty() && !isWizardComplete(context)) {
            checkSimStatus = CHECK_SIM_STATUS.NO_SIM_CARD;
        } else if (!checkNetworkAllowed(false) && !SimUtils.getAvailableSimsList().isEmpty()) {
            // If there are SIMs available but all of them are not included in whitelist
            checkSimStatus = CHECK_SIM_STATUS.NO_SIM_CARD_WHITELISTED;
        } else {
            checkSimStatus = CHECK_SIM_STATUS.OK;
        }
        Logger.debug(TAG, "checkSimStatus | result = " + checkSimStatus);
        return checkSimStatus;
    }


    @Override
    public void apdexEventReport(ReportDefinitions.ReportKey reportKey, Date startDate, Date endDate, String extraField) {
        ApdexReportManager.getInstance().createEvent(reportKey, startDate, endDate, extraField);
    }

    @Override
    public boolean isSelectedSimRcsWhitelisted() {
        return isNetworkAllowed(SimUtils.getSelectedSim());
    }

    @Override
    public boolean isRcsWhitelisted(String mcc, String mnc) {
        return isNetworkAllowed(mcc, mnc);
    }

    @Override
    public String getContactUsUrl() {
        return AppUtils.getContactUsUrl();
    }

    @Override
    public String getFaqUrl() {
        return AppUtils.getFaqUrl();
    }

    @Override
    public boolean isNetworkAllowed() {
        // Passing false means only the whitelisted-SIM list decides the answer.
        return checkNetworkAllowed(false);
    }

    /**
     * @param shouldConsiderTermsAndConditionsAccepted Allow once the terms are accepted and a wizard
     *                                                 was shown, whatever the SIMs
     */
    public boolean isNetworkAllowed(boolean shouldConsiderTermsAndConditionsAccepted) {
        return checkNetworkAllowed(shouldConsiderTermsAndConditionsAccepted);
    }

    private boolean checkNetworkAllowed(boolean shouldConsiderTermsAndConditionsAccepted) {
        // With the flag set, terms accepted and at least one wizard shown, the answer is true
        // whatever the SIMs. In every other case it is true exactly when at least one whitelisted
        // SIM is available. Example: flag true but terms not accepted, and no whitelisted SIM,
        // gives false.
        boolean toReturn = true;

        // Verify network rules only if user did accept WMC Terms and Conditions
        if (shouldConsiderTermsAndConditionsAccepted && PreferencesHelper.getTermsAndConditionsAcceptance(context)
                && (PreferencesHelper.hasWizardBeenShown(context) || PreferencesHelper.hasCallPlusWizardBeenShown(context))) {
            Logger.debug(TAG, "isNetworkAllowed = true | " + "hasWizardBeenShown = " + PreferencesHelper.hasWizardBeenShown(context)
                    + " | hasCallPlusWizardBeenShown = " + PreferencesHelper.hasCallPlusWizardBeenShown(context));
            return true;
        } else {
            // Check if any whitelisted sim is available
            if (SimUtils.getWhiteListedSims().isEmpty()) {
                toReturn = false;
            }
        }
        return toReturn;
    }

    @Override
    public boolean isSimCardInfoAvailable() {
        // Requires both the helper's all-SIMs-info check and a non-empty slot list from the
        // platform telephony manager.
        return SimUtils.isAllSimsInfoAvailable() && !PlatformService.getInstance().deviceController().getTelephonyManager().getSIMSlotInfoList().isEmpty();
    }

    @Override
    public String getPrivacyUrl() {
        return AppUtils.getPrivacyUrl();
    }

    @Override
    public String getTermsUrl() {
        return AppUtils.getTermsUrl();
    }

    @Override
    public boolean isAnotherRcsClientEnabled(Context context) {
        return JoynClientUtils.hasMultipleJoynClientsEnabled(context);
    }

    @Override
    public void askToDisableOtherRcsClient(Context context) {
        JoynClientUtils.handleMultipleClients(context);
    }

    public boolean isNetworkAllowed(SIMSlotInfo simSlotInfo) {
        // MCC and MNC are read from the slot, and an empty value in either one makes the overload
        // below return false.
        return isNetworkAllowed(simSlotInfo.getMCC(), simSlotInfo.getMNC());
    }

    public boolean isNetworkAllowed(String mcc, String mnc) {
        boolean toReturn = false;
        // A null or empty MCC or MNC returns false without asking the whitelist manager, because
        // TextUtils.isEmpty treats null as empty.
        if (!TextUtils.isEmpty(mcc) && !TextUtils.isEmpty(mnc)) {
            toReturn = RcsWhitelistManager.getInstance().isNetworkAllowed(mcc, mnc);
        }
        return toReturn;
    }

    /**
     * Initialize clipboard manager on Samsung devices, to ensure copy/paste will work
     *
     * @param context The context to use
     */
    private void initSamsungClipboard(Context context) {
        // Runs only when the device check passes. It loads the vendor clipboard UI manager class
        // by reflection and calls its getInstance(Context), so that instance exists before copy
        // and paste is used. Any failure, such as a missing class or method or an access or
        // invocation error, is caught and logged at debug level, so startup continues.
        if (DeviceModelUtils.isSamsungDevice()) {
            try {
                final String SEM_CLIPBOARD_UI_MANAGER = "android.sec.clipboard.ClipboardUIManager";
                final String GET_INSTANCE_METHOD_NAME = "getInstance";
                Class<?> secClipboard = Class.forName(SEM_CLIPBOARD_UI_MANAGER);
                Method method = secClipboard.getDeclaredMethod(GET_INSTANCE_METHOD_NAME, Context.class);
                method.setAccessible(true);
                // The receiver is null because getInstance is looked up as a static method.
                method.invoke(null, context);
            } catch (Exception e) {
                Logger.debug(TAG, "ClipboardUIManager class not found!");
            }
        }
    }

    /**
     * Loads the UrbanAirship Sdk if a configuration is available
     */
    public static void loadUrbanAirshipSdk() {
        // Uses the static application and context, so it must run after one of the setup callbacks
        // has stored them. A null config from the builder means takeOff is skipped and only a
        // debug line is logged.
        final AirshipConfigOptions config = buildAirshipConfig();
        if (config != null) {
            Logger.debug(TAG, "loading UrbanAirship Sdk");
            UAirship.takeOff(application, config, new UAirship.OnReadyCallback() {
                @Override
                public void onAirshipReady(UAirship airship) {
                    Logger.debug(TAG, "urbanAirship Sdk ready");
                    // Once the SDK is ready, user notifications are enabled, and the channel id is
                    // stored in preferences and also added to the UX report events.
                    airship.getPushManager().setUserNotificationsEnabled(true);
                    String channelId = airship.getPushManager().getChannelId();
                    PreferencesHelper.setAirshipSdkChannelId(context, channelId);
                    UxReportEvents.addUrbanAirshipChannelId(channelId);
                }
            });
        } else {
            Logger.debug(TAG, "loadUrbanAirshipSdk: xml config not found");
        }
    }

    private static AirshipConfigOptions buildAirshipConfig() {
        final Kryptonite kryptonite = new Kryptonite();
        // A stored reporting environment of 1 selects pre-production; any other value selects
        // production.
        final boolean inPreProdFlavour = PreferencesHelper.getReportingEnvironmentAirship(context) == 1;
        Logger.debug(TAG, "urbanAirshipSdk is in pre-pro environment: " + inPreProdFlavour);
        // In pre-production the app key and secret pair comes from Kryptonite indices 44 and 45
        // and is never null. In production it comes from AppUtils, and only that path can give a
        // null pair.
        final Pair<String, String> urbanAirshipConfig = inPreProdFlavour ? new Pair<String, String>(kryptonite.getValue(44), kryptonite.getValue(45)) : AppUtils.getUrbanAirshipConfig();
        final AirshipConfigOptions config;
        // A null pair yields a null config, which loadUrbanAirshipSdk treats as no configuration.
        if (urbanAirshipConfig != null) {
            AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder();
            // Defaults from the context are applied first, so the explicit key, secret, sender and
            // production setters that follow take precedence over them.
            builder.applyDefaultProperties(context);
            if (inPreProdFlavour) {
                builder.setDevelopmentAppKey(urbanAirshipConfig.first);
                builder.setDevelopmentAppSecret(urbanAirshipConfig.second);
            } else {
                builder.setProductionAppKey(urbanAirshipConfig.first);
                builder.setProductionAppSecret(urbanAirshipConfig.second);
            }
            // The sender comes from Kryptonite index 13 in both environments.
            builder.setGcmSender(kryptonite.getValue(13));
            // Production mode only outside the pre-production environment
            builder.setInProduction(!inPreProdFlavour);
            config = builder.build();
        } else {
            config = null;
        }
        return config;
    }
}
