/*
 * Reacts to a power-related broadcast by prompting the user to exempt the app from battery
 * optimizations. Nothing happens before COMLib setup completes. The prompt needs all of these: no
 * push support, Android M or later, splash and wizard already shown, no pending version upgrade,
 * and the app being the default SMS app. It then prompts only when the device is plugged in, the
 * app is not yet exempt and the selected SIM's network is allowed. It uses a notification when the
 * app is in the background and the dialog otherwise.
 */
package com.calmetra.wmc.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Telephony;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.notifications.NotificationHelper;

public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!COMLibImpl.isCOMLibSetupCompleted()){
            Logger.warn("PowerConnectionReceiver", "COMLib setup not completed");
            return;
        }

        // The SDK check short-circuits first because getDefaultSmsPackage only exists from KitKat;
        // the null check covers a device with no default SMS app.
        boolean defaultSms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                Telephony.Sms.getDefaultSmsPackage(context) != null &&
                Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName());

        if ( !PreferencesHelper.hasPushNotificationSupport(context)
                && AppUtils.hasAndroidM()
                && PreferencesHelper.hasSplashScreenBeenShown(context)
                && PreferencesHelper.hasWizardBeenShown(context)
                && !AppUtils.isVersionUpgrade(context)
                && defaultSms) {

            // The battery status is read only for the log line below.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = AppUtils.isPlugged(context);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean ignoringOptimizations = pm.isIgnoringBatteryOptimizations(context.getPackageName());
            Logger.debug("PowerConnectionReceiver",
                    "onReceive battery status, charging=" + isCharging +
                            " | ignoringOptimizations=" + ignoringOptimizations +
                            " | Status=" + status);

            if (isCharging && !ignoringOptimizations &&
                    WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim())) {
                if (AppUtils.isApplicationSentToBackground(context)) {
                    Logger.debug("PowerConnectionReceiver", "onReceive battery status, App in background");
                    NotificationHelper.showBatteryOptimizationNotification(context);
                } else {
                    // The application context is not a BatteryOptimizationsActivity, so on this
                    // path the dialog handlers finish no activity.
                    RequestDisableOptimizationsReceiver.showBatteryOptimizationsDialog(
                            WmcApplication.getContext());
                }
            }
        }
    }
}
