package com.calmetra.wmc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.COMLibService;
import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.setupwizard.AutoLogin;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.betarecruitment.BetaRecruitmentManager;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.chatheads.ChatHeadExpandedActivity;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.notifications.badge.IconBadgeManager;
import com.calmetra.wmc.oobe.OobeWizardActivity;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.plugin.PluginManager;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.tasks.UpdateManager;
import com.calmetra.wmc.tellafriend.BatchInvitesManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.JoynClientUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.RequestDisableOptimizationsReceiver;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.Values;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract activity to control behaviour of COMLibService
 */
public class AbstractFragActivity extends AppCompatActivity
{

    /**
     * This is shared by every subclass. It is set in onCreate and onResume and cleared in onPause,
     * so it names the foreground activity only while one is resumed.
     */
    private static FragmentActivity currentActivity = null;

    // Indicates if activity is resumed
    public boolean resumed = false;

    // Log tag, set by the subclasses
    protected String TAG = "AbstractFragActivity";

    /**
     * The Handler is built with no Looper argument, so it binds to the looper of the thread that
     * first loads this class, and handleMessage runs on that thread. The Messenger is static, so
     * every subclass binds the same one to AppService.
     */
    private static final Messenger serviceMessenger = new Messenger(new ServiceMessageHandler());

    private static CustomButtonDialog currentDialog = null;

    /**
     * This is static, so COMLibService is started and the delayed background work is scheduled
     * once per process, not once per activity instance.
     */
    private static boolean initialized = false;

    /**
     * This is true only when the coming pause comes from navigating inside the app (an own-package
     * intent or a back press). onPause then skips marking the application as paused and skips the
     * chat-head work. onPause resets it, so it covers exactly one pause.
     */
    private boolean ignorePauseApplication = false;

    private int themeId;

    private float fontSizeRatio;

    /**
     * Flag to know if SMS permission is available or not
     */
    private boolean smsPermissionAvailable;

    /**
     * Flag to know if Contacts permission is available or not
     */
    private boolean contactsPermissionAvailable;

    /**
     * Flag to know if Storage permission is available or not
     */
    private boolean storagePermissionAvailable;

    /**
     * Flag to know if Phone permission is available or not
     */
    private boolean phonePermissionAvailable;

    //******************************************/
    //******* LIFECYCLE METHODS ***************/
    //******************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        // Without completed COMLib setup, the activity finishes before any content, theme or
        // permission state is set up.
        if (!COMLibImpl.isCOMLibSetupCompleted())
        {
            finish();
        } else
        {
            // AppService is started and marked running only while ControlManager still needs
            // initialisation.
            if (ControlManager.getInstance().requiresInit())
            {
                startService(new Intent(this.getApplicationContext(), AppService.class));
                CommonActivityUtils.setCOMLibServiceStatus(CommonActivityUtils.AppType.MessagePlus, this.getApplicationContext(), true);
                // Initialize auto login service
                AutoLogin.enqueueWork(this.getApplicationContext());
            }
            // start a new thread to avoid blocking the UI
            Thread multipleClientDialogThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    // show a dialog to warn the user about the multiple instances issue
                    showMultipleClientsDialogIfNeeded();
                }
            });
            multipleClientDialogThread.start();
            // Set a global theme
            themeId = AppUtils.getApplicationThemeId(getApplicationContext());
            fontSizeRatio = FontUtils.getCurrentFontSizeRatio(getApplicationContext());
            // The theme must be set before setContentView so the layout inflates with it. themeId
            // and fontSizeRatio are kept so onResume can detect a change.
            setTheme(themeId);
            setContentView(R.layout.base_layout);
            CommonActivityUtils.setActivityStatus(CommonActivityUtils.ActivityStatus.Created);

            // Restoring the saved flags keeps the baseline from before recreation. If the baseline
            // were re-read here, a permission changed while the activity was gone would not be
            // seen as a change in checkPermissionChanges. The keys must match onSaveInstanceState.
            if (savedInstanceState == null)
            {
                // Initialise the current state of application permissions
                initPermissionState();
            } else
            {
                // Retrieve the last state of application permissions
                smsPermissionAvailable = savedInstanceState.getBoolean("arg_sms_permission_available");
                contactsPermissionAvailable = savedInstanceState.getBoolean("arg_contacts_permission_available");
                storagePermissionAvailable = savedInstanceState.getBoolean("arg_storage_permission_available");
                phonePermissionAvailable = savedInstanceState.getBoolean("arg_phone_permission_available");
            }
        }
    }


    @Override
    protected void onResume()
    {
        // notify the OS the app is resumed
        super.onResume();

        // Check if there are any changes on application permissions
        checkPermissionChanges();

        //Check if the SMS dialog chooser was responded to
        if (KitKatHelper.supportsKitKat())
        {
            String originalDefaultApp = PreferencesHelper.getKitKatOriginalDefaultApp(this);
            String newDefaultApp = KitKatHelper.getDefaultSmsAppPackageName(this);
            // A null stored value means no default SMS app was recorded yet, so nothing is
            // reported and the value is only stored below.
            if (originalDefaultApp != null && (!originalDefaultApp.equals(newDefaultApp) || PreferencesHelper.wasKitKatDialogChooserShown(this)))
            {
                UxReportEvents.sendDefaultSmsAppChangeEvent(this, originalDefaultApp, KitKatHelper.getDefaultSmsAppPackageName(this));
                PreferencesHelper.setKitKatDialogChooser(this, false);

                //If this app is now the default SMS app
                if (KitKatHelper.isDefaultSmsApp(this))
                {
                    //Start synchronization with the SMS Database
                    COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/sync/trigger", "");
                }

                // trigger the config message (if needed)
                WebAccessManager.getInstance().sendUpdatedConfig();
            }

            // save the latest default SMS app
            if (originalDefaultApp == null || !originalDefaultApp.equals(newDefaultApp))
            {
                // newDefaultApp may be null here, and it is stored as is.
                PreferencesHelper.setKitKatOriginalDefaultApp(this, newDefaultApp);
            }

        }

        // initialize plugins
        if (getResources().getBoolean(R.bool.plugins_active))
        {
            PluginFileTransferHelper.initializePlugins(this.getApplicationContext(), true);
            PluginManager.getInstance().initialize();
        }

        // notify OS activity has been resumed
        CommonActivityUtils.setActivityStatus(CommonActivityUtils.ActivityStatus.Resumed);
        currentActivity = this;
        if (!initialized)
        {
            initialized = true;
            startComLibService();
            // run the background work after a five second delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The delayed runnable keeps this activity referenced for the 5000 ms delay.
                    // The work then moves to a background thread so it stays off the main looper.
                    Thread backgroundThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                            // update the XML for the Plugins' store if needed
                            if (getResources().getBoolean(R.bool.plugins_active) && PluginsInfoManager.getInstance().needsToUpdateXML())
                            {
                                PluginsInfoManager.getInstance().loadPluginsFromStore();
                            }

                            // On the first time the app is opened, store the timestamp and synchronize the batch invites entries
                            if (!PreferencesHelper.contains(AbstractFragActivity.this, "batch_invites_first_time_app_opened"))
                            {
                                // On a later start, the contains check above skips this block only
                                // if this setter stores under that same key.
                                PreferencesHelper.setBatchInvitesFirstTimeAppOpened(AbstractFragActivity.this, System.currentTimeMillis());

                                //Synchronize entries that are saved as batch invites and belong to tell a friend
                                BatchInvitesManager.getInstance().synchronizeBatchInvitesEntriesStateWithTellAFriend();
                            }
                        }
                    });
                    backgroundThread.start();
                }
            }, 5000);
        }
        // The messenger is bound on every resume and unbound in onPause, so it is bound only while
        // an activity is resumed.
        AppService.bind(serviceMessenger);
        int newTheme = AppUtils.getApplicationThemeId(getApplicationContext());
        float newFontSize = FontUtils.getCurrentFontSizeRatio(getApplicationContext());
        // Exact comparison: any change of theme or font ratio restarts into NavigationActivity,
        // whichever subclass this is. The rest of onResume still runs on the finishing instance.
        if (newTheme != themeId || newFontSize != fontSizeRatio)
        {
            ContactManager.getInstance().refreshContactPhoto(this);
            finish();//We need to restart the activity to apply the new theme
            startActivity(new Intent(this, NavigationActivity.class));
        }
        // Control initialisation waits until the splash screen has been shown at least once.
        if (ControlManager.getInstance().requiresInit() && PreferencesHelper.hasSplashScreenBeenShown(this))
        {
            ControlManager.getInstance().initialize();

        }
        // Check for any pending update
        UpdateManager.getInstance().showPendingUpdateIfAvailable(AppContextHolder.getContext());

        // If RCSe is not enabled and there are multiple joyn clients installed, try to show the
        // multiple clients dialog. The "enabled" parameter makes sure this is only done once.
        if (AppContextHolder.enabled && !PreferencesHelper.isRcseEnabled(currentActivity) && JoynClientUtils.hasMultipleJoynClients(currentActivity))
        {
            showMultipleClientsDialogIfNeeded();
            AppContextHolder.enabled = false;
        }

        //Immediately remove all chat heads when I open the application
        startService(IntentUtils.closeChatHeads(this, 1));

        resumed = true;

        //If the flag to register on the next resume is set
        if (PreferencesHelper.shouldRegisterOnNextResume(this))
        {
            //If RCSe is disabled and can be enabled, then trigger RCSe global switch
            if (!PreferencesHelper.isRcseEnabled(this) && AppUtils.canEnableRcseService(false))
            {
                PreferencesHelper.setRcseState(this, true);
                // The register-on-resume flag is cleared before registering, so the attempt is
                // made at most once per setting.
                PreferencesHelper.tryToRegisterOnNextResume(this, false);

                if (COMLibApp.comLibInstance().apis().simManager().getState() == SIMManagerDefinitions.State.ENABLED)
                {
                    ControlManager.getInstance().registerSession();
                } else
                {
                    // Reconfigure the SIM manager
                    COMLibApp.comLibInstance().apis().simManager().reconfigure(0);
                }
            }
        }

        //If on Android 6.0 or above, without push notification support, and there is a notification to ask for battery optimizations
        if (AppUtils.hasAndroidM() && NotificationHelper.hasNonClickedBatteryOptimizationNotification(getApplicationContext()) && !PreferencesHelper.hasPushNotificationSupport(getApplicationContext()))
        {
            //Retrieve the power manager
            final PowerManager pm = (PowerManager) currentActivity.getApplicationContext().getSystemService(POWER_SERVICE);
            //If the application is not ignoring battery optimizations, or user network is not allowed, then show the dialog
            if (!pm.isIgnoringBatteryOptimizations(currentActivity.getApplicationContext().getPackageName()) ||
                    !WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim()))
            {
                RequestDisableOptimizationsReceiver.showBatteryOptimizationsDialog(currentActivity.getApplicationContext());
            }
        }

        //If not set as default and RCSe is not enabled
        if (!KitKatHelper.isDefaultSmsApp(AppContextHolder.getContext()) && !PreferencesHelper.isRcseEnabled(AppContextHolder.getContext()))
        {
            // With neither default-SMS status nor RCSe enabled, the badge is always reset to zero.
            IconBadgeManager.getInstance().updateIconNotification(0);
        } else
        {
            //If the unread entries count is different then update notifications
            int unreadCount = COMLibApp.comLibCoreInstance().apis().history().getEntryTypeUnreadCounter(AppUtils.getEntryFilterUnreadCount());
            // The badge is updated only when the unread count differs from the stored notification
            // count.
            if (unreadCount != PreferencesHelper.getNotificationCount(AppContextHolder.getContext()))
            {
                IconBadgeManager.getInstance().updateIconNotification(unreadCount);
            }
        }
    }

    /**
     * MSG_SPECIFIC_DIALOG is the code the handler below treats as showing the pending dialog.
     * Sending it after onResume means currentActivity is already set when the message arrives.
     */
    @Override
    protected void onPostResume()
    {
        // notify the service we're visible now
        AppService.send(Message.obtain(null, Values.MSG_SPECIFIC_DIALOG));

        super.onPostResume();
    }

    /**
     * isInteractive needs API 20, and the call below is guarded by hasMinimumSdk(20).
     */
    @TargetApi(20)
    @Override
    protected void onPause()
    {
        resumed = false;
        // After this unbind, and once currentActivity is null, service messages other than 112 are
        // dropped.
        AppService.unbind(serviceMessenger);
        DialogManager.hideDialogs();
        currentActivity = null;

        if (!ignorePauseApplication)
        {
            //Send update of application live status to the content provider
            CommonActivityUtils.setActivityStatus(CommonActivityUtils.ActivityStatus.Paused);
            // send the user state event if the web client has focus
            if (WebAccessManager.getInstance().getWebHasFocus())
            {
                COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/user/stateChanged", "active");
            }

            // ChatHeadExpandedActivity is excluded, so pausing it never closes and reopens the
            // chat heads.
            if (!(this instanceof ChatHeadExpandedActivity))
            {
                //When I am navigated from the application remove all chat heads
                startService(IntentUtils.removeChatHeads(this));
                //When I am navigated from the application I must show the chat head notifications
                startService(IntentUtils.openChatHeads(this, 1));
            }
            //If device is running API 16 or above and wizard was shown open the replace messaging dialog
            if (AppUtils.hasMinimumSdk(16) && PreferencesHelper.hasWizardBeenShown(this) && !PreferencesHelper.getBoolean(this, "oobe_replace_messaging_tour", AppUtils.isSystemApp(this)))
            {
                //Check if device is in interactive state only for devices running API 20 and above
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (AppUtils.hasMinimumSdk(20))
                {
                    //Check if device is in interactive mode
                    if (pm.isInteractive())
                    {
                        startService(IntentUtils.openReplaceMessagingDialog(this));
                    }
                } else if (pm.isScreenOn())
                {
                    startService(IntentUtils.openReplaceMessagingDialog(this));
                }
            }
        }
        // The reset is unconditional, so a flag set for one navigation never suppresses a later,
        // real pause.
        ignorePauseApplication = false;

        // notify the OS the app is paused
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        // If the back press throws IllegalStateException it is swallowed, and the flag stays true
        // until the next onPause consumes it.
        try
        {
            ignorePauseApplication = true;
            super.onBackPressed();
        } catch (IllegalStateException e)
        {

        }
    }

    /**
     * Lets callers mark the next pause as in-app navigation when they start activities by other
     * means.
     */
    public void setIgnorePauseApplication(boolean ignorePauseApplication)
    {
        this.ignorePauseApplication = ignorePauseApplication;
    }

    @Override
    public void startActivity(Intent intent)
    {
        // Only explicit intents whose component is in this package set the flag. Implicit intents,
        // or intents for other packages, leave it false, so leaving to another app still runs the
        // full pause work.
        if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName() != null && intent.getComponent().getPackageName().equals(AppContextHolder.getContext().getPackageName()))
        {
            ignorePauseApplication = true;
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options)
    {
        if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName() != null && intent.getComponent().getPackageName().equals(AppContextHolder.getContext().getPackageName()))
        {
            ignorePauseApplication = true;
        }
        // Any exception from the launch is swallowed, so the caller gets no sign that nothing
        // started.
        try
        {
            super.startActivityForResult(intent, requestCode, options);

        } catch (Exception ex)
        {
            // Ignored exception
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName() != null && intent.getComponent().getPackageName().equals(AppContextHolder.getContext().getPackageName()))
        {
            ignorePauseApplication = true;
        }
        try
        {
            super.startActivityForResult(intent, requestCode);

        } catch (Exception ex)
        {
            // Ignored exception
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // These keys must stay identical to the ones read in onCreate.
        outState.putBoolean("arg_sms_permission_available", smsPermissionAvailable);
        outState.putBoolean("arg_contacts_permission_available", contactsPermissionAvailable);
        outState.putBoolean("arg_storage_permission_available", storagePermissionAvailable);
        outState.putBoolean("arg_phone_permission_available", phonePermissionAvailable);
        super.onSaveInstanceState(outState);
    }

    /**
     * This applies the same own-package check as startActivity without launching anything. It is
     * for intents started from elsewhere.
     */
    protected void ignoreIntent(Intent intent)
    {
        if (intent != null && intent.getComponent() != null && intent.getComponent().getPackageName() != null && intent.getComponent().getPackageName().equals(AppContextHolder.getContext().getPackageName()))
        {
            ignorePauseApplication = true;
        }
    }

    /**
     * Returns true only when a dialog was created, which happens only in OobeWizardActivity with
     * several joyn clients enabled. setFirstTimeRcsState runs on every call, even when no dialog
     * is shown.
     */
    private boolean showMultipleClientsDialogIfNeeded()
    {
        boolean ret = false;
        Context context = this.getApplicationContext();
        JoynClientUtils.setFirstTimeRcsState(context);
        // ensure that there are multiple joyn clients enabled before
        // attempting to show a dialog
        if (JoynClientUtils.hasMultipleJoynClientsEnabled(context))
        {
            // the dialog is only shown from the Oobe wizard
            if (this instanceof OobeWizardActivity)
            {
                DialogConfig dialogConfig = JoynClientUtils.createMultipleClientsDialog(this);
                if (dialogConfig != null)
                {
                    DialogManager.createDialog(dialogConfig);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Weak references to the framework fragments attached to this activity,
     * used to forward the permission request results to the visible ones
     */
    List<WeakReference<Fragment>> fragmentReferences = new ArrayList<>();

    /**
     * Fragments are tracked only on Android 6.0 and later, matching the forwarding in
     * onRequestPermissionsResult.
     */
    @Override
    public void onAttachFragment(android.app.Fragment fragment)
    {
        // If Android below 6.0, nothing to do here
        if (!AppUtils.hasAndroidM())
        {
            return;
        }

        fragmentReferences.add(new WeakReference<Fragment>(fragment));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        //If READ_SMS was accepted send the sync trigger
        for (int i = 0; i < permissions.length; i++)
        {
            if (permissions[i].equals(Manifest.permission.READ_SMS))
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    COMLibImpl.comLibCoreInstance().invokeAppEvent("/wcl/app/sync/trigger", "");
                }
            }
        }

        PermissionHelper.notifyIfPermissionsAccepted(permissions, grantResults);

        // Only exists on Android 6.0 (API 23) onwards
        if (AppUtils.hasAndroidM())
        {
            //If we have obtained the storage permission update the new stickers library views
            if (PermissionHelper.areAllPermissionsGrantedForPermission(
                    permissions,
                    grantResults,
                    PermissionHelper.PermissionType.PERMISSION_STORAGE))
            {
                StickerManager.getInstance().setForceLibrariesUpdate(true);
                StickerManager.getInstance().loadStickersFromStore();
            }

            // trigger our Fragments onRequestPermissionsResult
            for (WeakReference<Fragment> fragmentWeakReference : fragmentReferences)
            {
                Fragment fragment = fragmentWeakReference.get();
                //If fragment reference is already GCed ignore it
                if (fragment == null)
                {
                    continue;
                }
                //If fragment is visible then its the target of the request
                if (fragment.isVisible())
                {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }

            // Support for the use of permissions on support fragments
            if (getSupportFragmentManager().getFragments() != null)
            {
                // Every non-null support fragment gets the result, whether or not it made the
                // request.
                for (android.support.v4.app.Fragment fragment : getSupportFragmentManager().getFragments())
                {
                    if (fragment != null)
                    {
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
            }
        }
        // This runs on any permission result once storage is held, not only when storage was just
        // granted.
        if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE))
        {
            //If we have the storage permission initialize the storage
            StorageManager.getInstance().initializeStorageIfNeeded();
        }

        // trigger Activity.onRequestPermissionsResult
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Initialise the application current state regarding its permissions
     */
    private void initPermissionState()
    {
        // Only exists on Android 6.0 (API 23) onwards
        if (AppUtils.hasAndroidM())
        {
            smsPermissionAvailable = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
            contactsPermissionAvailable = PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_CONTACTS);
            storagePermissionAvailable = PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE);
            phonePermissionAvailable = PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_PHONE);
        }
    }

    /**
     * Check if there are any permission changes from the last time the status
     * was retrieved and, if any changes detected, reconfigure the WebAccess
     */
    private void checkPermissionChanges()
    {
        // Only exists on Android 6.0 (API 23) onwards
        if (AppUtils.hasAndroidM())
        {
            // First retrieve the state of permissions
            boolean currentContactsPermissionStatus = PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_CONTACTS);
            boolean currentSmsPermissionStatus = PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_SMS);
            boolean currentStoragePermissionStatus = PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE);
            boolean currentPhonePermissionStatus = PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_PHONE);

            // Check if WebAccess are open, otherwise don't bother checking any permission changes
            if (WebAccessManager.getInstance().isAnyChannelOpen())
            {
                //If existing some change, send new WebAccess configuration
                if (contactsPermissionAvailable != currentContactsPermissionStatus ||
                        smsPermissionAvailable != currentSmsPermissionStatus ||
                        storagePermissionAvailable != currentStoragePermissionStatus ||
                        phonePermissionAvailable != currentPhonePermissionStatus)
                {
                    WebAccessManager.getInstance().sendUpdatedConfig();
                }
            }
            // Pending transfers are accepted only on the transition to granted. Later resumes with
            // the permission already held do nothing here.
            if (AppUtils.hasAndroidM() && storagePermissionAvailable != currentStoragePermissionStatus && PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE))
            {
                FileTransferManager.getInstance().acceptPendingFileTransfers();

                //Now we can accept generic file transfers that were pending due to storage permission not available
                FileTransferManager.getInstance().acceptPendingGenericFileTransfer();
            }
            // Contacts are reloaded on a change in either direction, grant or revoke.
            if (AppUtils.hasAndroidM() && contactsPermissionAvailable != currentContactsPermissionStatus)
            {
                //load all contacts by phones
                ContactManager.getInstanceInternal().initialLoadContacts();
                //Fetch capabilities to add or remove me from the pooling list
                CapabilitiesManager.getInstance().refreshPoolingList();
            }
            // This runs on every resume while storage is granted, not only on a change.
            if (PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.PERMISSION_STORAGE))
            {
                BetaRecruitmentManager.getInstance().storagePermissionAvailable();
            }

            // The baseline is updated last so the comparisons above see the old values. It is
            // updated even when no WebAccess channel is open, so a change made while channels are
            // closed is not resent later.
            contactsPermissionAvailable = currentContactsPermissionStatus;
            smsPermissionAvailable = currentSmsPermissionStatus;
            storagePermissionAvailable = currentStoragePermissionStatus;
            phonePermissionAvailable = currentPhonePermissionStatus;
        }
    }

    private void startComLibService()
    {
        Logger.debug("AbstractFragActivity", "Starting COMLibService");
        startService(new Intent(this, COMLibService.class));
    }

    /**
     * The handler is a static nested class so it holds no reference to an activity. It reaches the
     * UI only through the static currentActivity, which onPause clears.
     */
    private static class ServiceMessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Logger.debug("AbstractFragActivity", "handleMessage | msg=" + msg.what);
            // Without a running activity only the dismiss dialog event is handled
            if (currentActivity == null || currentActivity.isFinishing())
            {
                if (msg.what != 112)
                {
                    Logger.debug("AbstractFragActivity", "handleMessage | msg=" + msg.what + " | finishing activity");
                    return;
                }
            }

            switch (msg.what)
            {
                // Message codes not listed below are logged and otherwise ignored.
                case Values.MSG_TERMINATE_ACTIVITY_SERVICE:
                    Logger.debug("AbstractFragActivity", "Service state | Terminate activity and service event.");
                    if (currentActivity instanceof ProvisioningActivity)
                    {
                        ((ProvisioningActivity) currentActivity).dismissDialogs();
                    }

                    // The order matters: stop AppService, mark the service status off, finish, and
                    // only then launch ExitActivity. The finishing activity is still usable as a
                    // Context for these calls.
                    Intent stopIntent = new Intent(currentActivity, AppService.class);
                    currentActivity.stopService(stopIntent);

                    CommonActivityUtils.setCOMLibServiceStatus(CommonActivityUtils.AppType.MessagePlus, currentActivity, false);
                    currentActivity.finish();

                    // Launch intent to ExitActivity
                    Intent exitIntent = new Intent(currentActivity, ExitActivity.class);
                    exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // This goes through the overridden startActivity. ExitActivity is in this
                    // package, so that activity's next onPause skips the application-level pause
                    // work. NEW_TASK together with CLEAR_TASK also drops the existing back stack.
                    currentActivity.startActivity(exitIntent);
                    break;
                case Values.MSG_TERMINATE_WIFI_PROVISIONING:
                case Values.MSG_TERMINATE_WIFI_PROVISIONING_CANCELED:
                    Logger.debug("AbstractFragActivity", "Service state | Terminate wifi provisioning.");
                    if (currentActivity instanceof ProvisioningActivity)
                    {
                        ((ProvisioningActivity) currentActivity).cancelProvisioning(true);
                    }
                    break;
                case Values.MSG_PROVISIONING_IGNORE_OTP_REQUEST:
                    Logger.debug("AbstractFragActivity", "Service state | Ignoring otp request.");
                    break;
                case Values.MSG_TERMINATE_SHOW_TERMS:
                    Logger.debug("AbstractFragActivity", "Service state | Cancel show terms dialog.");
                    // Only the dialog with this exact id is dismissed, and currentDialog is
                    // cleared with it.
                    if (currentDialog != null && currentDialog.getDialogParams().getDialogId().equals("Accept Terms and Conditions"))
                    {
                        currentDialog.dismissAllowingStateLoss();
                        currentDialog = null;
                    }
                    break;
                case Values.MSG_TERMINATE_PRIMARY_IDENTITY:
                    Logger.debug("AbstractFragActivity", "Service state | Cancel primary identity dialog.");
                    // Here the dialog id is compared with the string.
                    if (currentDialog != null && currentDialog.getDialogParams().getDialogId().equals("Request Primary Identity"))
                    {
                        currentDialog.dismissAllowingStateLoss();
                        currentDialog = null;
                    }
                    break;
                case Values.MSG_SPECIFIC_DIALOG:
                    Logger.debug("AbstractFragActivity", "Service state | Show dialog");
                    // show the dialog currently pending
                    DialogManager.showDialog(currentActivity.getSupportFragmentManager());
                    break;
                case 112:
                    Logger.debug("AbstractFragActivity", "Service state | Dismiss dialog");
                    // msg.obj must be a Pair of a String and a Boolean. Any other object makes
                    // these casts throw on the handler's thread.
                    Pair data = (Pair) msg.obj;
                    DialogManager.performDismissDialog((String) data.first, (Boolean) data.second);
                    break;
                case Values.MSG_STATE_DISABLED_NETWORK:
                    Logger.debug("AbstractFragActivity", "Service state | State disabled network.");
                    if (currentActivity instanceof ProvisioningActivity)
                    {
                        ((ProvisioningActivity) currentActivity).dismissProvisioningNoNetwork();
                    }
                    break;
            }
        }
    }
}
