/*
 * Answers the extension host's callbacks from the ticket entries stored through BrirotoDao, where
 * status 0 means shared, 1 received and 2 ended. Session and object view requests look up entries
 * and turn them into RemoteViews with RemoteViewBuilder, and a session also gets a viewer URL.
 * Object creation opens AlreadySharingActivity when the sender and receiver already have an active
 * entry, and CreationActivity otherwise. An incoming object is parsed for an invite link and
 * stored as a received entry. Deletions expire shared entries through BrirotoApiService, pass
 * entries to markEntrySent and refresh the host notification via ShareNotifier.
 */
package com.ixvoza.glympseextension.extension;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.briroto.android.api.GConfig;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoFactory;
import com.garvivan.extension.library.utils.ExtensionRequestReceiver;
import com.garvivan.extension.library.utils.RemoteSession;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.alreadysharing.AlreadySharingActivity;
import com.ixvoza.glympseextension.core.BrirotoApiService;
import com.ixvoza.glympseextension.creation.CreationActivity;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.settings.SettingsActivity;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;
import com.ixvoza.glympseextension.util.PrefsKeys;

import java.util.ArrayList;

/**
 * Handles host requests for session views and for object creation, receipt and deletion. All of it
 * is backed by the ticket entries in BrirotoDao.
 */
public class BrirotoRequestReceiver extends ExtensionRequestReceiver {

    private static final String LOG_TAG = BrirotoRequestReceiver.class.getName();
    /**
     * Holds no state beyond a static log tag, so one instance is reused for every view this
     * receiver builds.
     */
    private RemoteViewBuilder viewBuilder = new RemoteViewBuilder();

    BrirotoRequestReceiver() {
    }

    @Override
    public void init(Context context, String sessionId) {
        // Stores a true flag under initKey before telling the host that initialisation succeeded
        // for this session.
        PrefsKeys.saveBoolean(context, PrefsKeys.initPrefsFile, PrefsKeys.initKey, true);
        sendInitSuccesful(context, sessionId, BrirotoExtensionProviderService.class);
    }

    @Override
    public RemoteSession getRemoteSession(final Context context, String sessionId, String origin) {
        // Stays null when origin has no entries, so the host gets no session.
        RemoteSession rs = null;
        BrirotoApiService.startService(context);
        ArrayList<TicketEntry> entryList = BrirotoDao.getEntriesForUser(context.getContentResolver(), origin);

        if (entryList != null && !entryList.isEmpty()) {
            String brirotoUri = null;
            TicketEntry entry = null;
            // With one entry, its own URI is opened and that entry drives the over-map view.
            if (entryList.size() == 1) {
                entry = entryList.get(0);
                brirotoUri = entry.getUri();
            } else {
                // Several entries are merged into one viewer address: the last path segment of
                // each URI, joined by semicolons after ?t=, so URIs ending in /A1 and /B2 give
                // ?t=A1;B2.
                StringBuilder glympsesBuilder = new StringBuilder();
                glympsesBuilder.append("http://briroto.com");
                glympsesBuilder.append("?t=");

                for (int i = 0; i < entryList.size(); i++) {
                    TicketEntry resolvedEntry = entryList.get(i);
                    // A URI without a slash gives lastIndexOf -1, so substring(0) appends the
                    // whole URI.
                    glympsesBuilder.append(resolvedEntry.getUri().substring(resolvedEntry.getUri().lastIndexOf("/") + 1));
                    if (i < entryList.size() - 1) {
                        glympsesBuilder.append(";");
                    }
                    // prefer the last entry shared by this user (status 0)
                    if (resolvedEntry.getStatus() == 0) {
                        entry = resolvedEntry;
                    }
                }
                // With no shared entry in the list, the first one is used; if it is ended,
                // buildOvermapView returns null and the session carries no view.
                if (entry == null) {
                    entry = entryList.get(0);
                }

                brirotoUri = glympsesBuilder.toString();
            }
            String urlToOpen = buildBrirotoUrl(context, brirotoUri);
            RemoteViews overmapView = viewBuilder.buildOvermapView(context, origin, sessionId, entry);
            rs = new RemoteSession(overmapView, urlToOpen);
        }
        return rs;
    }

    @Override
    public RemoteViews getRemoteView(Context context, String sessionId, String objectId) {
        TicketEntry entry = BrirotoDao.getEntryByObjectId(context.getContentResolver(), objectId);

        if (entry != null) {
            // 0: shared, 1: received, 2: ended
            switch (entry.getStatus()) {
                case 0:
                case 1:
                    // Only active entries, shared or received, start the API service before their
                    // view is built.
                    BrirotoApiService.startService(context);
                    return viewBuilder.buildActiveView(context, entry);
                case 2:
                    return viewBuilder.buildEndedView(context, entry);
            }
        }
        // Reached for an unknown object id or a status outside 0 to 2; the ended view then gets a
        // null entry.
        return viewBuilder.buildEndedView(context, null);
    }

    @Override
    public void closeSession(Context context, String sessionId, String sender) {
        AppLog.logError(LOG_TAG, "CLOSE SESSION CALLED", false);
        // deleteSession only logs and returns false, and that result is dropped here, so closing a
        // session changes no entry.
        deleteSession(context, sessionId, sender);
    }

    @Override
    public void createObject(final Context context, String sessionId, Bundle extras, String sender, String receiver, long timestamp, String mimeType) {
        // Offline, neither page is opened and only a toast is shown.
        if (isNetworkAvailable(context)) {
            ArrayList<TicketEntry> activeEntries = BrirotoDao.getActiveEntries(context.getContentResolver(), sender, receiver);
            if (activeEntries != null && activeEntries.size() > 0) {
                // Only the first active entry for this sender and receiver is handed to
                // AlreadySharingActivity, by object id; NO_HISTORY keeps that page off the back
                // stack.
                TicketEntry entry = activeEntries.get(0);
                Intent openCreationPage = new Intent(context, AlreadySharingActivity.class);
                openCreationPage.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // The context here is a plain Context, and starting an Activity from a
                // non-Activity context needs FLAG_ACTIVITY_NEW_TASK, as in the other launches in
                // this class.
                openCreationPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openCreationPage.putExtra("action_extra_blackbox", extras);
                openCreationPage.putExtra("action_extra_mimetype", mimeType);
                openCreationPage.putExtra("object_id", entry.getObjectId());
                openCreationPage.putExtra("action_extra_sender", sender);
                openCreationPage.putExtra("action_extra_receiver", receiver);
                context.startActivity(openCreationPage);
            } else {
                AppLog.logDebug(LOG_TAG, "createObject sender " + sender + " receiver " + receiver, false);
                // Passes through resolveSenderName, so CreationActivity never gets an empty
                // sender.
                sender = resolveSenderName(context, sender);
                Intent openCreationPage = new Intent(context, CreationActivity.class);
                openCreationPage.putExtra("action_extra_blackbox", extras);
                openCreationPage.putExtra("action_extra_sender", sender);
                openCreationPage.putExtra("action_extra_receiver", receiver);
                openCreationPage.putExtra("action_extra_mimetype", mimeType);
                // A new object starts as status 0, shared by this user.
                openCreationPage.putExtra("entry_status", 0);
                openCreationPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(openCreationPage);
            }
        } else {
            // Toast needs a Looper thread, so it is posted to the main thread instead of being
            // shown on the caller's thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.g_no_connectivity), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public boolean deleteAllUserContent(Context context, String sessionId, String receiver) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<TicketEntry> entryList = BrirotoDao.getEntriesForUser(contentResolver, receiver);
        for (TicketEntry entry : entryList) {
            // Ended entries are skipped. Shared ones are also expired through the API service, and
            // every non-ended entry goes to markEntrySent and a notification update. The method
            // returns true whatever it found.
            if (entry.getStatus() != 2) {
                if (entry.getStatus() == 0) {
                    BrirotoApiService.startExpireService(context, entry.getUri());
                }
                BrirotoDao.markEntrySent(contentResolver, entry);
                ShareNotifier.updateSessionNotification(context, entry, sessionId, entry.getExpireTime());
            }
        }
        return true;
    }

    @Override
    public boolean deleteSession(Context context, String sessionId, String sender) {
        AppLog.logError(LOG_TAG, "DELETE SESSION CALLED", false);
        return false;
    }

    @Override
    public boolean deleteObject(Context context, String sessionId, String objectId) {
        ContentResolver contentResolver = context.getContentResolver();
        TicketEntry entry = BrirotoDao.getEntryByObjectId(contentResolver, objectId);
        // Same handling as deleteAllUserContent for a single entry: true when objectId matches,
        // even if the entry was already ended, and false otherwise.
        if (entry != null) {
            if (entry.getStatus() != 2) {
                if (entry.getStatus() == 0) {
                    BrirotoApiService.startExpireService(context, entry.getUri());
                }
                BrirotoDao.markEntrySent(contentResolver, entry);
                ShareNotifier.updateSessionNotification(context, entry, sessionId, entry.getExpireTime());
            }
            return true;
        }
        return false;
    }

    @Override
    public void shareObject(Context context, String objectId, String receiver) {

    }

    @Override
    public void showSettings(Context context, String receiver) {
        Intent openSettings = new Intent(context, SettingsActivity.class);
        openSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openSettings);
    }

    @Override
    public String objectReceived(Context context, String sessionId, Bundle extras, String sender, String receiver, Uri[] uri) {
        AppLog.logDebug(LOG_TAG, "objectReceived sender " + sender + " receiver " + receiver, false);
        BrirotoApiService.startService(context);
        // The receiver, not the sender, goes through resolveSenderName, so an empty receiver
        // becomes a profile name, an account name or Me.
        receiver = resolveSenderName(context, receiver);
        String inviteUrl = extras.getString(BrirotoExtensionProviderService.inviteUrlExtra);
        String dataText = extras.getString("action_extra_regex_text");
        String objectId = null;
        // The invite extra wins; only when it is empty is a link cut out of the matched message
        // text.
        inviteUrl = resolveInviteUrl(inviteUrl, dataText);
        if (inviteUrl != null) {
            ContentResolver contentResolver = context.getContentResolver();
            TicketEntry entry = BrirotoDao.getEntryByUri(contentResolver, inviteUrl);
            // An invite seen before reuses its entry; otherwise a received entry (status 1) is
            // created with the encoded URL.
            if (entry == null) {
                entry = BrirotoDao.createEntry(contentResolver, Uri.encode(inviteUrl), 1, sender, receiver, false);
            }
            ShareNotifier.updateSessionNotification(context, entry, sessionId, entry.getExpireTime());
            objectId = entry.getObjectId();
        }
        // Null when no link could be found, in which case nothing is stored or broadcast.
        return objectId;
    }

    @Override
    public void dial(Context context, String objectId, String sender) {
    }

    @Override
    public void view(Context context, String objectId, String sender) {
    }

    private String buildBrirotoUrl(Context context, String brirotoUri) {
        ContentResolver contentResolver = context.getContentResolver();
        TicketEntry brirotoUserEntry = BrirotoDao.getEntryByUri(contentResolver, brirotoUri);
        GBriroto briroto = BrirotoFactory.createBriroto(context.getApplicationContext(), "api.briroto.com",
                "YOUR_BRIROTO_API_KEY", "follow-me");
        if (briroto != null) {
            GConfig config = briroto.getConfig();
            if (config != null) {
                config.isSharingSpeed();
                if (brirotoUserEntry != null && BrirotoDao.getDestinationForReceiver(contentResolver, brirotoUserEntry) != null) {

                }
            }
        }
        // The query separator depends on the input: a merged address already holding ?t= gets
        // &v=2&noHeaders=1 and the rest, while a single URI without ? gets ?v=2&noHeaders=1 and
        // the rest. Null or empty input returns null.
        return !TextUtils.isEmpty(brirotoUri) ? new StringBuilder(brirotoUri)
                .append(brirotoUri.contains("?") ? "&" : "?")
                .append("v=2")
                .append("&noHeaders=1")
                .append("&showControls=false")
                .append("&balloonMode=4")
                .append("&disableSummary=true")
                .toString()
                : null;
    }

    /**
     * A non-empty inviteUrl is returned as is. Otherwise the text from the first http up to the
     * next space, or to the end, is taken: for ab httpZ cd, start is 3, the space is at 8 and the
     * result is httpZ. Text without http gives null, and when both are empty inviteUrl is returned
     * unchanged.
     */
    private String resolveInviteUrl(String inviteUrl, String dataText) {
        if (TextUtils.isEmpty(inviteUrl) && !TextUtils.isEmpty(dataText)) {
            int start = dataText.indexOf("http");
            if (start == -1) {
                return null;
            }
            int end = dataText.indexOf(' ', start);
            if (end == -1) {
                end = dataText.length();
            }
            return dataText.substring(start, end);
        }
        return inviteUrl;
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available; no active network means false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Tries the given name, the profile display name and the account name in order, and falls back
     * to Me when all are empty.
     */
    private String resolveSenderName(Context context, String sender) {
        if (TextUtils.isEmpty(sender)) {
            sender = ChatUtils.getProfileDisplayName(context);
        }
        if (TextUtils.isEmpty(sender)) {
            sender = ChatUtils.getGoogleAccountName(context);
        }
        return TextUtils.isEmpty(sender) ? "Me" : sender;
    }
}
