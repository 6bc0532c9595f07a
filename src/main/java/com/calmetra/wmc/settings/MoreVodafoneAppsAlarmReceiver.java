/*
 * An alarm receiver that logs each firing and hands it straight to the manager singleton's
 * processAlarm. It reads nothing from the intent or the context.
 */
package com.calmetra.wmc.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.messageplus.Logger;

public class MoreVodafoneAppsAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "MoreVodafoneAppsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "More Example Apps alarm fired!");

        MoreVodafoneAppsManager moreVodafoneAppsManager = MoreVodafoneAppsManager.getInstance();
        moreVodafoneAppsManager.processAlarm();
    }
}
