package com.calmetra.wmc.kitkat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calmetra.wmc.notifications.NotificationHelper;
import com.dortatra.wcl.util.KitKatHelper;
import com.ixvoza.common_library.messageplus.Logger;

/**
 * Told when the user picks another default SMS app: records the choice (or schedules the
 * reminder when the app lost the role) and drops the reminder once the app is the default again.
 */
public class SmsDefaultPackageChangedBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SmsDefaultPackageChangedBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isDefault = KitKatHelper.isDefaultSmsApp(context);
        Logger.debug(TAG, "default SMS app changed | this app is default = " + isDefault);
        if (isDefault) {
            NotificationHelper.removeKitKatDefaultSmsAppNotification(context);
        }
        KitKatUpgradeNotifier.handleKitKatDefaultSmsApp(context);
    }
}
