/*
 * Receives briroto platform broadcasts. A service STARTED broadcast starts BrirotoApiService, and
 * a NOTIFICATION broadcast turns new database entries into one ordered show-message broadcast for
 * this extension.
 */
package com.ixvoza.glympseextension.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvivan.extension.library.broadcast.ShowMessageBroadcast;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.extension.ShareNotifier;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;

import java.util.List;

public class BrirotoIntentReceiver extends BroadcastReceiver {
    private static final String TAG = BrirotoIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The Briroto platform starting also starts this service. The notification action only
        // broadcasts when there are new entries.
        if ("com.briroto.android.hal.service.STARTED".equals(action)) {

            AppLog.logDebug(TAG, "BRIROTO STARTED intent received", false);

            BrirotoApiService.startService(context);
        } else if ("com.briroto.android.hal.service.NOTIFICATION".equals(action)) {

            showPendingNotification(context);
        }
    }

    /**
     * Does nothing when there are no new entries. A sender name is attached only when exactly one
     * entry is new, so two or more entries produce a message with a null sender identity.
     */
    private void showPendingNotification(Context context) {
        List<TicketEntry> entries = BrirotoDao.getNewEntries(context.getContentResolver());
        if (!entries.isEmpty()) {
            ExtensionInfo info = ShareNotifier.getExtensionInfo(context);
            String senderIdentity = null;
            if (entries.size() == 1) {
                TicketEntry entry = entries.get(0);
                senderIdentity = ChatUtils.getEntryDisplayName(entry);
            }
            // The broadcast carries the extension's mimetype and is sent ordered, with no receiver
            // permission.
            Intent intent = new ShowMessageBroadcast(null, info.mimetype, senderIdentity).createBroadcastIntent();
            context.sendOrderedBroadcast(intent, null);
        }
    }
}
