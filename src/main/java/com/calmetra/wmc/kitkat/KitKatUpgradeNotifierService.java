package com.calmetra.wmc.kitkat;

import android.app.IntentService;
import android.content.Intent;

import com.calmetra.wmc.notifications.NotificationHelper;
import com.dortatra.wcl.util.KitKatHelper;
import com.ixvoza.common_library.messageplus.Logger;

/**
 * Started by the alarm KitKatUpgradeNotifier sets: reminds the user to make this app the default
 * SMS app again, unless it already is.
 */
public class KitKatUpgradeNotifierService extends IntentService {

    private static final String TAG = "KitKatUpgradeNotifierService";

    public KitKatUpgradeNotifierService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!KitKatHelper.isDefaultSmsApp(this)) {
            Logger.debug(TAG, "showing the default SMS app reminder");
            NotificationHelper.addKitKatDefaultSmsAppNotification(this);
        }
    }
}
