/*
 * Handles the beta invite alarm: once the common library is set up, it shows the invite
 * notification if recruitment is enabled and the user preference allows it, then records which
 * prompt fired and schedules the next one. The alarm's extra carries the prompt's elapsed hours,
 * set by the manager's scheduleAlarm.
 */
package com.calmetra.wmc.betarecruitment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.PreferencesHelper;

/**
 * Receives alarms set to schedule local notifications.
 *
 */
public class BetaRecruitmentBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG = "BetaRecruitmentBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // We need to make sure that COMLib is initialized before we schedule and display notifications
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            Logger.warn(TAG, "COMLib setup not completed");
            return;
        }

        // Until the settings XML is parsed, the manager's fields keep their defaults
        // (allowedDevice false), so the enabled check below would return false.
        if (!BetaRecruitmentManager.getInstance().isInitialized()) {
            Logger.debug(TAG, "Beta recruitment is not initialized");
            ClientSettingsManager.getInstance(context).loadLocalSettings();
        }

        if (intent.hasExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_NOTIFICATION")
                && PreferencesHelper.getShowBetaInviteNotification(context)) {
            // The invite is only shown while beta recruitment is currently enabled
            if (BetaRecruitmentManager.getInstance().isBetaRecruitmentEnabled()) {
                NotificationHelper.addBetaRecruitmentInviteNotification(context);
                Logger.debug(TAG, "Showing Beta Recruitment invite notification");
            } else {
                Logger.debug(TAG,
                        "Not showing Beta Recruitment invite notification");
            }
            // Stores this prompt's hours before rescheduling, because scheduleNextPrompt compares
            // each prompt-list entry with it. Example: list [24, 72], this alarm 24, so 24 is
            // skipped once past and 72 is scheduled.
            PreferencesHelper.setBetaRecruitmentLastNotificationPromptTime(context,
                    intent.getIntExtra("com.ixvoza.messaging.intent.extra.BETA_INVITE_NOTIFICATION", -1));
            BetaRecruitmentManager.getInstance().scheduleNextPrompt();
        }

    }

}
