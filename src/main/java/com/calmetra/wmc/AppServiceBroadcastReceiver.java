/*
 * Reacts to system and app broadcasts once the common library setup is complete. It remembers in a
 * static flag whether SIM card info has become available. On a SIM state change it updates SIM
 * handling and SMS concatenation and loads an SDK. On connectivity regained it dismisses the
 * no-internet dialog and resumes report forwarding. While the library is not loaded it starts
 * AppService for the startup action or when a SIM is available. In that same case it posts a
 * dialog-dismiss message through AppService.send and handles boot completion.
 */
package com.calmetra.wmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.uxreport.ApdexReportManager;
import com.calmetra.wmc.utils.ProvisioningAlarmHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.Values;

/**
 * This class will listen for broadcast messages and take actions when receiving a message
 */
public class AppServiceBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "AppServiceBroadcastReceiver";
    // Flag to represent the SIM card state.
    private static boolean simAvailable;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Every broadcast is ignored until the library setup completes.
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            Logger.warn(TAG, "COMLib setup not completed");
            return;
        }
        if (intent == null || intent.getAction() == null) {
            Logger.info(TAG, "Action received is null");
            return;
        }
        // The flag latches: once true it stays true for the process, and the SIM query is repeated
        // only while it is false.
        if (!simAvailable) {
            simAvailable = CommonActivityUtils.getMPlusAPI().isSimCardInfoAvailable();
        }
        if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
            // Handle the SIM change.
            SimUtils.handleSimChange(context);
            ChatManager.getInstance().updateSmsConcatenate();

            AppContextHolder.loadUrbanAirshipSdk();
        }
        // This value is overridden for connectivity broadcasts and is only used in the log message
        // below.
        boolean isNetworkConnected = PlatformService.getInstance().network().isIPNetworkConnected();

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // EXTRA_NO_CONNECTIVITY is true when no network is available; a missing extra defaults
            // to false and counts as connected.
            isNetworkConnected = !intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (isNetworkConnected) {
                DialogManager.dismissDialog("No internet connection");
                ApdexReportManager.getInstance().startReceiveStoreAndForwardAfterReconnect();
            }
        }

        final boolean isRunning = COMLibApp.isCOMLibLoaded();
        Logger.info(TAG, "intent: " + intent.getAction() + " running:" + isRunning);

        // The service start, dismiss message and boot handling below run only while the library is
        // not loaded.
        if (!isRunning) {
            // First, see if we have to start the service
            if (intent.getAction().equals("com.dortatra.wcl.sdk.sms.STARTUP_SERVICE") || simAvailable) {
                Logger.info(TAG, "Starting service on " + intent.getAction());
                context.startService(new Intent(context, AppService.class));
            } else {
                Logger.info(TAG, "Not starting service on " + intent.getAction() + " simCard:" + simAvailable + " network:" + isNetworkConnected);
            }

            // Notify the service listeners on airplane mode or SIM state changes while the SIM is available
            if ((intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED) || intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) && simAvailable) {
                // If no listener is bound yet, AppService.send queues this message until one
                // binds.
                AppService.send(Message.obtain(null, Values.MSG_SIM_UNAVAILABLE_DIALOG_DISMISS));
            }

            // The device finished booting
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                ProvisioningAlarmHelper.onBootCompleted(context);
            }
        }
    }
}
