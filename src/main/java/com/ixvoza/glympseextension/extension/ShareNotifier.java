/*
 * Reports entry changes to the host with broadcasts: a session notification that is opened or
 * closed, and an object-modified message. updateSessionNotification drives this, reloading every
 * entry for the entry's sender and receiver pair and deriving the notification text from them.
 * With entries it sends MODIFIED then OPEN; with none it sends CLOSE then MODIFIED.
 */
package com.ixvoza.glympseextension.extension;

import android.content.Context;
import android.text.TextUtils;

import com.garvivan.extension.library.broadcast.MessageBroadcast;
import com.garvivan.extension.library.broadcast.ObjectBroadcast;
import com.garvivan.extension.library.broadcast.RefreshViewsBroadcast;
import com.garvivan.extension.library.broadcast.SessionBroadcast;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;

import java.util.ArrayList;

public class ShareNotifier {

    private static final String LOG_TAG = ShareNotifier.class.getSimpleName();

    public static ExtensionInfo getExtensionInfo(Context context) {
        // Looks up this extension's own info, keyed by its provider service class.
        ExtensionsManager extensionsManager = ExtensionsManager.getInstance(context.getApplicationContext());
        return extensionsManager.getMyInternalExtensionInfo(BrirotoExtensionProviderService.class);
    }

    /**
     * Sends a session broadcast, unless both title and subtitle are empty.
     */
    private static void sendSessionBroadcast(Context context, TicketEntry entry, SessionBroadcast.Action action, String sessionId, String title, String subtitle) {
        // Logged before the empty check, so dropped broadcasts still appear in the log.
        AppLog.logDebug(LOG_TAG, "Send session " + action.toString() + " with title " + title + " and subtitle " + subtitle, false);

        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(subtitle)) {
            String objectOrigin = ChatUtils.getEntryDisplayName(entry);
            final String fixedTitle;
            // Strips every tel: from the title, so tel:12 becomes 12; a null or empty title is
            // passed on as it is.
            if (!TextUtils.isEmpty(title) && title.contains("tel:"))
                fixedTitle = title.replace("tel:", "");
            else
                fixedTitle = title;
            // Falls back to the object id when the entry has no display name; this value fills
            // both origin slots of the broadcast.
            objectOrigin = !TextUtils.isEmpty(objectOrigin) ? objectOrigin : entry.getObjectId();
            SessionBroadcast sessionBroadcast = new SessionBroadcast(objectOrigin, sessionId, objectOrigin, fixedTitle, subtitle, R.drawable.g_vc_icn_briroto_notification_blue, action);
            context.sendBroadcast(sessionBroadcast.createBroadcastIntent());
        }
    }

    private static void sendSessionClosed(Context context, TicketEntry entry, String sessionId) {
        // Close uses the app name and a fixed close text instead of entry details.
        sendSessionBroadcast(context, entry, SessionBroadcast.Action.CLOSE, sessionId,
                context.getString(R.string.g_app_name),
                context.getString(R.string.g_remoteview_close_text));
    }

    public static void updateSessionNotification(Context context, TicketEntry entry, String sessionId, long expireTime) {
        String title = null;
        String subtitle = null;
        // Reads from the DAO, so the text reflects all stored entries of the pair, not just the
        // entry passed in.
        ArrayList<TicketEntry> entryList = BrirotoDao.getEntriesForReceivers(context.getContentResolver(), entry.getSender(), entry.getReceiver());
        if ((entryList != null) && !entryList.isEmpty()) {
            TicketEntry latestUpdate = null;
            for (TicketEntry e : entryList) {
                // latestUpdate is the newest entry seen so far in list order, not over the whole
                // list: for received entries inserted at 5 then 9, the title comes from 5 after
                // the first pass and from 9 after the second.
                if (latestUpdate == null || latestUpdate.getInsertionTime() < e.getInsertionTime()) {
                    latestUpdate = e;
                }
                // status 0: shared by this user, status 1: received
                if (e.getStatus() == 0) {
                    // A shared entry wins outright and ends the loop; the title switches to the
                    // multi-entry string when the pair has more than one entry, and the subtitle
                    // shows that entry's expiry.
                    title = entryList.size() > 1 ? context.getString(R.string.g_filter_our_map) : context.getString(R.string.g_text_my_briroto);
                    String time = ChatUtils.formatTime(e.getExpireTime());
                    subtitle = context.getString(R.string.g_text_sharing_location_until, time);
                    break;
                } else if (e.getStatus() == 1) {
                    String senderName = ChatUtils.getEntryDisplayName(latestUpdate);
                    // An RCS chat name is swapped for the raw sender before resolveUserName.
                    if (ChatUtils.isRcsChat(senderName)) {
                        senderName = latestUpdate.getSender();
                    }
                    senderName = ChatUtils.resolveUserName(context, senderName);
                    title = context.getString(R.string.g_text_nick_briroto, senderName);
                    subtitle = context.getString(R.string.briroto_was_received);
                }
            }
            // If every entry is ended, title and subtitle stay null and the OPEN broadcast is
            // dropped, while MODIFIED is still sent.
            sendMessageModified(context, entry.getObjectId(), sessionId, null);
            sendSessionOpen(context, entry, sessionId, title, subtitle);
            return;
        }
        sendSessionClosed(context, entry, sessionId);
        sendMessageModified(context, entry.getObjectId(), sessionId, null);
    }

    private static void sendSessionOpen(Context context, TicketEntry entry, String sessionId, String title, String subtitle) {
        sendSessionBroadcast(context, entry, SessionBroadcast.Action.OPEN, sessionId, title, subtitle);
    }

    public static void sendRefreshViews(Context context, String sessionId) {
        AppLog.logDebug(LOG_TAG, "Send RefreshViews ", false);
        RefreshViewsBroadcast refreshViewsBroadcast = new RefreshViewsBroadcast(sessionId);
        context.sendBroadcast(refreshViewsBroadcast.createBroadcastIntent());
    }

    private static void sendMessageModified(Context context, String objectId, String sessionId, String displayText) {
        sendMessageBroadcast(context, objectId, sessionId, displayText, ObjectBroadcast.Actions.MODIFIED);
    }

    private static void sendMessageBroadcast(Context context, String objectId, String sessionId, String displayText, ObjectBroadcast.Actions action) {
        AppLog.logDebug(LOG_TAG, "Send message " + action.toString() + " with objectid " + objectId + " and  subject " + displayText, false);
        // Only object id, package name, session id, display text and icon are set; every other
        // field is null.
        MessageBroadcast refreshViewsBroadcast = new MessageBroadcast(objectId, context.getPackageName(), sessionId, null, null, displayText, null, null, R.drawable.g_vf_icn_share_briroto, null, null, null, null, null);
        context.sendBroadcast(refreshViewsBroadcast.createBroadcastIntent(context, action));
    }
}
