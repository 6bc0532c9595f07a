/*
 * Handles the rate alarm set by RateManager. It does nothing until COMLib setup is complete,
 * because the next step queries COMLib history, and nothing once the user has opted out of rating
 * prompts; otherwise RateManager.processAlarm decides what follows.
 */
package com.calmetra.wmc.rate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.utils.PreferencesHelper;

public class RateAlarmReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            Logger.warn("RateAlarmReceiver", "COMLib setup not completed");
            return;
        }

        Logger.debug("RateAlarmReceiver", "Rate alarm fired!");

        if (PreferencesHelper.getBoolean(context, "google_play_rate_dont_show_again", false)) {
            Logger.debug("RateAlarmReceiver", "Not showing again...");
            return;
        }

        RateManager.INSTANCE.processAlarm();
    }
}
