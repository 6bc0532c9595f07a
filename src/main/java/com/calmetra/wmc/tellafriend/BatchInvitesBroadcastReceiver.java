/*
 * Routes each broadcast to one batch-invites action on the BatchInvitesManager singleton, chosen
 * by which extra the intent carries: counting a notification dismiss, showing a prompt, refreshing
 * contacts' tell-a-friend status, or sending pending invites. Before any branch runs, the receiver
 * requires completed COMLib setup and non-null extras. If the manager is not initialized, it first
 * loads the locally saved settings. The extras are tested in a fixed order, and only the first one
 * found is handled.
 */
package com.calmetra.wmc.tellafriend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.List;

/**
 * Class to handle batch invites broadcasts
 *
 * @see BroadcastReceiver
 */
public class BatchInvitesBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        Logger.debug("BatchInvitesBroadcastReceiver", "onReceive");

        // Until setup completes, the broadcast is dropped entirely, so not even dismisses are
        // counted.
        if (!COMLibImpl.isCOMLibSetupCompleted())
        {
            Logger.warn("BatchInvitesBroadcastReceiver", "COMLib setup not completed");
            return;
        }

        // Every branch below keys on an extra, so an intent without extras could match none;
        // returning here also skips the settings load.
        if (intent.getExtras() == null)
        {
            return;
        }

        if (!BatchInvitesManager.getInstance().isInitialized())
        {
            // The manager is not initialized. Start reading local saved settings
            Logger.debug("BatchInvitesBroadcastReceiver", "Batch invites is not initialized");
            // This runs before any branch reads manager fields such as the notification window.
            ClientSettingsManager.getInstance(context).loadLocalSettings();
        }

        // The branches are tested in this order, so an intent carrying several of these extras
        // triggers only the first that matches.
        if (intent.hasExtra("com.ixvoza.messaging.intent.extra.NOTIFICATION_DISMISS"))
        {
            // The count is incremented on every dismiss, even when no numbers turn out to be
            // available.
            Logger.debug("BatchInvitesBroadcastReceiver", "Notification dismiss count = " +
                    BatchInvitesManager.getInstance().incrementDismissCount());

            // The event is only reported from the callback, with the number count, and only when
            // at least one number is available.
            BatchInvitesManager.getInstance().getNumbersAvailableForInvite(new BatchInvitesCallbacks.NumbersAvailableCallback()
            {
                @Override
                public void onNumbersAvailable(List<URI> numbers)
                {
                    if (numbers == null || numbers.isEmpty())
                    {
                        return;
                    }

                    BatchInvitesManager.getInstance().sendTellAFriendSMAPIEvent(numbers.size(), 0, "notification",
                            "dismiss", false);
                }
            });
        }
        else if (intent.hasExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES_NOTIFICATION"))
        {
            if (BatchInvitesManager.getInstance().isNotificationAvailable())
            {
                // In the background, a notification is shown, subject to the allowed time window.
                // In the foreground, the dialog is shown at once with no window check.
                if (AppUtils.isApplicationSentToBackground(context))
                {
                    // Outside the window, the prompt is rescheduled with true and the method
                    // returns early. This skips both saving the prompt time and the regular
                    // scheduling with false below.
                    if (!NotificationHelper.canTriggerPromotionalNotification(
                            BatchInvitesManager.getInstance().notificationStartHour,
                            BatchInvitesManager.getInstance().notificationStartMinute,
                            BatchInvitesManager.getInstance().notificationEndHour,
                            BatchInvitesManager.getInstance().notificationEndMinute))
                    {
                        // The batch invites notification was not triggered, reschedule it
                        BatchInvitesManager.getInstance().scheduleBatchInvitesNotification(true);

                        Logger.debug("BatchInvitesBroadcastReceiver", "Rescheduled BatchInvites notification");
                        return;
                    }

                    // Present a notification
                    BatchInvitesManager.getInstance().getNumbersAvailableForInvite(new BatchInvitesCallbacks.NumbersAvailableCallback()
                    {
                        @Override
                        public void onNumbersAvailable(List<URI> numbers)
                        {
                            if (numbers == null || numbers.isEmpty())
                            {
                                return;
                            }

                            final String inviteMessage = BatchInvitesManager.getInstance().buildInviteMessage(context, numbers);
                            NotificationHelper.addBatchInviteNotification(context, inviteMessage);
                        }
                    });
                    // This is logged as soon as the request is made; the callback may not have run
                    // yet, and it shows nothing for an empty list.
                    Logger.debug("BatchInvitesBroadcastReceiver", "Showing BatchInvites notification");
                }
                else
                {
                    BatchInvitesManager.showBatchInvitesDialog(context);
                    Logger.debug("BatchInvitesBroadcastReceiver", "Showing BatchInvites dialog");
                }
            }
            else
            {
                Logger.debug("BatchInvitesBroadcastReceiver", "Not showing BatchInvites " + "notification");
            }

            // Save the last prompt time on preferences
            final int lastNotificationTime = intent.getIntExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES_NOTIFICATION", -1);
            PreferencesHelper.setBatchInvitesLastNotificationPromptTime(context, lastNotificationTime);

            // Schedule the next batch invites notification
            BatchInvitesManager.getInstance().scheduleBatchInvitesNotification(false);
        }
        else if (intent.hasExtra("com.ixvoza.messaging.intent.extra.FETCH_TELL_A_FRIEND"))
        {
            Logger.debug("BatchInvitesBroadcastReceiver", "Fetch tell a friend");
            BatchInvitesManager.getInstance().checkContactsTellAFriendStatus();
        }
        else if (intent.hasExtra("com.ixvoza.messaging.intent.extra.BATCH_INVITES_NEXT_INVITE"))
        {
            Logger.debug("BatchInvitesBroadcastReceiver", "Invite");
            BatchInvitesManager.getInstance().sendPendingInvites();
        }
    }
}
