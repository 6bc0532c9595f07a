/*
 * Starts the application's services once the common library setup is complete. On creation it
 * subscribes to configuration changes, registers a receiver for local config updates, schedules
 * alarms and starts the updater; the first start command then runs initialization, possibly behind
 * an SD-card warning dialog. Static methods keep a shared list of Messenger listeners and a queue
 * of messages sent while no listener exists: bind adds a listener and flushes the queue, and send
 * hands each listener a copy. Both lists are only touched while holding the AppService class lock.
 * The static appContext is assigned in onCreate and used by the broadcast helpers.
 */
package com.calmetra.wmc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.UtilsConfiguration;
import com.dortatra.wcl.api.ConfigAPI;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.rate.RateManager;
import com.calmetra.wmc.settings.MoreVodafoneAppsManager;
import com.calmetra.wmc.tasks.UpdateManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This service will handle the initialization of all services/functions of the application.
 */
public class AppService extends Service implements ConfigAPI.ConfigChangedEventCallback {

    private static final String TAG = "AppService";

    /**
     * Holds the application context
     */
    private static Context appContext;

    /**
     * Holds -1 while initialize has not yet run for this instance; onStartCommand replaces it with
     * the first start id it handles.
     */
    private int startId;
    /**
     * Non-null only when onCreate got past the setup check, so onDestroy also uses it to know the
     * receiver was registered.
     */
    private EventSubscription configSubscription;
    /**
     * Messenger clients that get every sent message; failed clients are pruned in send.
     */
    private static List<Messenger> listeners = new ArrayList<>();
    /**
     * Messages sent while no listener was registered, delivered on the next bind.
     */
    private static List<Message> pendingMessages = new ArrayList<>();

    /**
     * Send a message to registered clients (e.g. Activities)
     *
     * @param msg the message to be sent
     */
    public static void send(final Message msg) {
        Logger.debug(TAG, "send | msg=" + msg.what);
        synchronized (AppService.class) {
            // With no listener the original message object is queued unchanged, and a copy is made
            // only when it is later delivered.
            if (listeners.isEmpty()) {
                pendingMessages.add(msg);
                Logger.error(TAG, "No listeners");
            } else {
                for (Iterator<Messenger> iterator = listeners.iterator(); iterator.hasNext(); ) {
                    Messenger client = iterator.next();
                    try {
                        // Message.obtain(msg) gives each client its own copy, so one Message
                        // instance is never handed to more than one Messenger.
                        client.send(Message.obtain(msg));
                    } catch (RemoteException e) {
                        Logger.error(TAG, "Listener not found");
                        // Removing through the iterator drops the failed client mid-loop without a
                        // ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Broadcasts a successful login result. This is used for the AutoLogin flow.
     */
    public static void sendToAutoLogin() {
        // Uses appContext, which is only set in onCreate after the library setup check passes.
        Intent i = new Intent("com.ixvoza.setupwizard.LOGINRESULT");
        i.putExtra("package", "com.ixvoza.setupwizard");
        i.putExtra("result", "success");
        i.putExtra("result_code", 0);
        i.putExtra("result_desc", "Operation successful");
        appContext.sendBroadcast(i);
        Logger.trace(TAG, "Broadcasting result...");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "Binding...");
        // Returns null, so the service cannot be bound; clients register through the static bind
        // method instead.
        return null;
    }

    /**
     * Registers an application as a listener to this service
     *
     * @param listener the listener to be binded
     */
    public static void bind(final Messenger listener) {
        synchronized (AppService.class) {
            // The list allows duplicates, so a Messenger bound twice receives each message twice
            // until it is unbound twice.
            listeners.add(listener);
            //Send pending messages to this new client
            flushPendingMessages();
        }
    }

    /**
     * Method that is called on the first start command. It warns when the app is
     * installed on the SD card and initializes the control manager.
     */
    public void initialize() {
        // Both dialog buttons continue to the control manager setup, so the warning never blocks
        // initialization.
        if (AppUtils.isInstalledOnSdCard(this)) {
            DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                    .dialogId("SD Card warning")
                    .title(getString(R.string.dialog_sdcard_warning_title))
                    .message(getString(R.string.dialog_sdcard_warning_message))
                    .persistent(true)
                    .addButton(getString(R.string.dialog_discard_button), 0, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            DialogManager.dismissDialog(fragment);
                            initializeControlManager();
                        }
                    })
                    .addButton(getString(R.string.dialog_app_info_button), 1, new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            DialogManager.dismissDialog(fragment);
                            initializeControlManager();
                            try {
                                // Any failure to open the application details screen is only
                                // logged; the control manager is already initialized by then.
                                AppContextHolder.getContext().startActivity(IntentUtils.openApplicationDetails(AppContextHolder.getContext().getPackageName()));
                            } catch (Exception e) {
                                Logger.debug(TAG, "Unable to open application details view. " + e.toString());
                            }
                        }
                    })
                    .build());
        } else {
            Logger.debug(TAG, "Initialize Comlib");
            initializeControlManager();
        }
    }

    private void initializeControlManager() {
        // The control manager starts only after the splash screen was shown or when the system-app
        // flow applies; otherwise this call does nothing.
        if (PreferencesHelper.hasSplashScreenBeenShown(appContext) ||
                AppUtils.shouldUseSystemAppFlow(appContext)) {
            ControlManager.getInstance().initialize();
        }
    }

    /**
     * Unregisters an application as a listener from this service
     *
     * @param listener the listener to be unregistered
     */
    public static void unbind(final Messenger listener) {
        synchronized (AppService.class) {
            // List.remove(Object) drops only the first matching entry.
            listeners.remove(listener);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Returning here skips the subscription, receiver, alarms, updater and the appContext
        // assignment.
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            return;
        }
        Logger.debug(TAG, "Creating Service");
        configSubscription = COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(this);
        // Resetting to -1 makes the next onStartCommand run initialize.
        startId = -1;

        IntentFilter intentFilterSms = new IntentFilter();
        intentFilterSms.addAction("com.ixvoza.messaging.settings.SETTINGS_UPDATE_CONFIG");
        registerReceiver(settingsReceiver, intentFilterSms);

        RateManager.INSTANCE.scheduleNextRateAlarm();
        MoreVodafoneAppsManager.getInstance().scheduleNextRateAlarm(true);
        appContext = this;

        // Always make sure updater cycle is running.
        UpdateManager.getInstance().start();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "Destroying Service");
        super.onDestroy();

        // Stop Updater
        UpdateManager.getInstance().stop();

        // Unregistering only when the subscription exists avoids unregistering a receiver that was
        // never registered.
        if (configSubscription != null) {
            unregisterReceiver(settingsReceiver);
            COMLibApp.comLibInstance().apis().config().unsubscribe(configSubscription);
        }
        startId = -1;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Logger.debug(TAG, "onStartCommand flags=" + flags + " startId=" + startId);
        // Only the first start command after creation initializes; later ones are logged and
        // ignored. START_STICKY asks the system to recreate the service if it is killed.
        if (this.startId == -1) {
            initialize();
            this.startId = startId;
        }
        return START_STICKY;
    }

    /**
     * Runs inside bind's synchronized block; the nested locking in send is allowed because Java
     * monitors are reentrant.
     */
    private static void flushPendingMessages() {
        List<Message> processed = new ArrayList<>();
        processed.addAll(pendingMessages);
        // The queue is emptied before sending because send appends to the same list when no
        // listener remains. If delivery failures prune every listener midway, the rest are queued
        // again.
        pendingMessages.removeAll(processed);

        for (Message msg : processed) {
            send(msg);
        }
    }

    /**
     * This object will handle settings update broadcasts received by the service
     */
    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.debug(TAG, "Received Intent | Action=" + intent.getAction());

            // A local configuration file has been updated
            if (intent.getAction().equalsIgnoreCase("com.ixvoza.messaging.settings.SETTINGS_UPDATE_CONFIG")) {
                // Reloads the file named config.xml in the app's internal files directory.
                ControlManager.getInstance().reloadLocalConfig(context.getFilesDir().getAbsolutePath() + "/config.xml");
            }
        }
    };

    @Override
    public void onConfigChangedEvent(Configuration configuration, boolean b) {
        // Logs the SIM-derived utility settings, then tells listeners to reload the SMS history.
        UtilsConfiguration uc = COMLibApp.comLibInstance().apis().simManager().getUtilsConfiguration();

        Logger.debug(TAG, "Country Code=" + uc.getCountryCode()
                + " | domain=" + uc.getDefaultDomain()
                + " | int="+ uc.getIntNumberSchema().asString()
                + " | nat="+ uc.getNatNumberSchema().asString()
                + " | enfInt="+ uc.getUriEnforceInternationalFormat());
        appContext.sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY"));
    }
}
