/*
 * Starts the app service in response to broadcasts, but only while the COM library is not yet
 * loaded. The service starts for the startup action, or for any action once SIM card information
 * is available. On airplane-mode or SIM-state broadcasts with a SIM present, it also dismisses the
 * SIM-unavailable dialog and reinitializes the control manager.
 */
package com.calmetra.wmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.Values;

/**
 * Broadcast Receiver used to start the service
 */
public class ServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static cache: once true it stays true for the process and is not queried again, while false
     * is rechecked on each broadcast.
     */
    private static boolean simCardInfoAvailable = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean comLibLoaded = COMLibApp.isCOMLibLoaded();
        Logger.info("ServiceBroadcastReceiver", "intent: " + intent.getAction() + " running:" + comLibLoaded);
        if (!comLibLoaded) {
            if(!simCardInfoAvailable) {
                simCardInfoAvailable = CommonActivityUtils.getMPlusAPI().isSimCardInfoAvailable();
            }

            // Used only in the log message below.
            boolean networkConnected = PlatformService.getInstance().network().isIPNetworkConnected();

            // If we have a valid SIM card or the intent action is STARTUP_SERVICE then start the service
            if (!intent.getAction().equals("com.dortatra.wcl.sdk.sms.STARTUP_SERVICE") && !simCardInfoAvailable) {
                Logger.info("ServiceBroadcastReceiver", "Not starting service on " + intent.getAction()
                        + " simCard:" + simCardInfoAvailable
                        + " network:" + networkConnected);
            } else {
                Logger.info("ServiceBroadcastReceiver", "Starting service on " + intent.getAction());
                Intent serviceIntent = new Intent(context, AppService.class);
                context.startService(serviceIntent);
            }

            // Runs whether or not the service was just started.
            if ((intent.getAction().equals("android.intent.action.AIRPLANE_MODE") ||
                     intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) &&
                    simCardInfoAvailable) {
                AppService.send(Message.obtain(null, Values.MSG_SIM_UNAVAILABLE_DIALOG_DISMISS));
                ControlManager.getInstance().initialize();
            }
        }
    }
}
