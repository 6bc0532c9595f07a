/*
 * Posts again the notifications named in a string list extra of the received intent. Nothing is
 * shown until COMLib setup has completed; before that only a warning is logged. Each name in the
 * list is matched against a fixed set of keys and mapped to a NotificationHelper call, and names
 * with no matching case are skipped.
 */
package com.calmetra.wmc.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.R;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.ContactSettings;

import java.util.ArrayList;

/**
 * Shows again the pending notifications listed in the received intent.
 */
public class StatusNotificationRescheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            Logger.warn("StatusNotificationRescheduleReceiver", "COMLib setup not completed");
        } else {
            // A null intent or one without the extra is ignored; once the key exists, the list it
            // holds is iterated without a null check.
            if (intent != null && intent.hasExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION")) {
                ArrayList<String> notifications = intent.getStringArrayListExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION");
                // Names are handled in list order, and a name that appears twice is handled twice.
                for (String notification : notifications) {
                    switch (notification) {
                        case "pending_battery_optimization_notification":
                            // The battery optimization notice is shown again only when
                            // ContactSettings reports no push notification support.
                            if (!ContactSettings.hasPushNotificationSupport(context)) {
                                NotificationHelper.showBatteryOptimizationNotification(context);
                            }
                            break;
                        case "pending_tap_to_setup_notification":
                            // Posts the ongoing provisioning notification with the
                            // register-available text and an intent that opens MSISDN
                            // provisioning.
                            NotificationHelper.addProvisioningOnGoingNotification(context,
                                    context.getString(R.string.actionbar_rollout_register_available),
                                    IntentUtils.openProvisioningMsisdn(context, false), true);
                            break;
                        case "pending_new_plugin_available_notification":
                            if (PluginsInfoManager.getInstance().getFirstNewPluginNotInstalled(context) != null) {
                            }
                            break;
                        case "pending_setup_successful_notification":
                            // Shown without any condition, unlike the battery notice above.
                            NotificationHelper.addSuccessfulProvisioningNotification(context);
                            break;
                        case "pending_beta_recruitment_notification":
                            NotificationHelper.addBetaRecruitmentInviteNotification(context);
                            break;
                        case "pending_new_contacts_notification":
                            break;
                    }
                }
            }
        }
    }
}
