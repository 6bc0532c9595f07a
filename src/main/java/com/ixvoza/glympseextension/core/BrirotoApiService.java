/*
 * Runs as an Android service that creates, extends, modifies and expires shared tickets through
 * the briroto API, keeps them in step with local entries in BrirotoDao, and reports results back
 * to the extension provider. onCreate loads the extension info and connectivity manager before the
 * superclass runs, and onInitialized then builds and starts the listener helpers, which
 * onSessionEvent stops. Intents reaching onStartCommand are routed by action to map preview
 * rendering, ticket expiry, a 15-minute extension or notification dismissal. Bound clients reach
 * the same operations through LocalBinder as a TicketController. Several operations take the
 * newest active database entry for a sender and receiver, then search history for the ticket whose
 * first invite URL equals that entry's URI.
 */
package com.ixvoza.glympseextension.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.EventsFormatter;
import com.briroto.android.ui.GDrawableExt;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.model.ShareIntentData;
import com.ixvoza.glympseextension.model.SharePoint;
import com.ixvoza.glympseextension.exceptions.ConnectionException;
import com.ixvoza.glympseextension.exceptions.ExpiryException;
import com.ixvoza.glympseextension.exceptions.BrirotoException;
import com.ixvoza.glympseextension.exceptions.SharingException;
import com.ixvoza.glympseextension.callbacks.ConfigCallback;
import com.ixvoza.glympseextension.callbacks.DestinationsCallback;
import com.ixvoza.glympseextension.callbacks.ErrorCallback;
import com.ixvoza.glympseextension.callbacks.FlagCallback;
import com.ixvoza.glympseextension.callbacks.PlacesCallback;
import com.ixvoza.glympseextension.callbacks.ProgressCallback;
import com.ixvoza.glympseextension.callbacks.ResultCallback2;
import com.ixvoza.glympseextension.callbacks.TicketCollectionCallback;
import com.ixvoza.glympseextension.callbacks.TicketsCallback;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.extension.BrirotoExtensionProviderService;
import com.ixvoza.glympseextension.extension.BrirotoRequestReceiver;
import com.ixvoza.glympseextension.extension.ShareNotifier;
import com.ixvoza.glympseextension.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Service that creates and handles Briroto tickets.
 */
public class BrirotoApiService extends BrirotoService implements TicketController {
    /**
     * Log tag used by every AppLog call in this class.
     */
    private static final String TAG = BrirotoApiService.class.getSimpleName();

    /**
     * Handed to bound clients; getService exposes this service only as a TicketController, so
     * callers use its interface methods.
     */
    public class LocalBinder extends Binder {
        public TicketController getService() {
            return BrirotoApiService.this;
        }
    }

    /**
     * Matched literally against the intent action in onStartCommand: ACTION_ADD_15_MINS runs a
     * 15-minute vehicle-mode extension through shareWithOptions, and ACTION_IGNORE_NOTIFICATIONS
     * dismisses a ticket's notification.
     */
    public static String ACTION_ADD_15_MINS = "action_add_15_mins";
    public static String ACTION_IGNORE_NOTIFICATIONS = "action_ignore_notifications";

    /**
     * Both action names are prefixed with this class's package, for example
     * "com.ixvoza.glympseextension.core.ACTION_EXPIRE_SELF_TICKET".
     */
    public static final String ACTION_EXPIRE_SELF_TICKET = BrirotoApiService.class.getPackage().getName() + ".ACTION_EXPIRE_SELF_TICKET";
    public static final String ACTION_LOAD_MAP = BrirotoApiService.class.getPackage().getName() + ".ACTION_LOAD_MAP";

    /**
     * Set in onCreate and read by isNetworkAvailable, so network checks need onCreate to have run.
     */
    private ConnectivityManager connectivityManager;

    /**
     * Created and started in onInitialized. setArrivalListener reads sessionListener and falls
     * back to an empty list while it is still null; sendInviteMessage uses historyListener with no
     * such check, so it needs onInitialized to have run.
     */
    private TicketEventHandler ticketListener;
    private DestinationTracker sessionListener;
    private TicketNotificationController notificationListener;
    private TicketExpiryListener contactListener;
    private SearchEngineManager historyListener;

    /**
     * Loaded once by initExtensionInfo; its mimetype labels this extension's results in
     * sendCreatedBriroto and its refresh broadcasts.
     */
    private ExtensionInfo extensionInfo;

    /**
     * 15 minutes is 900000 ms, well within int range.
     */
    private int extendDurationMillis =
            (int) TimeUnit.MINUTES.toMillis(15L);



    /**
     * One binder instance, returned by createBinder for every bind.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    protected IBinder createBinder() {
        return binder;
    }

    /**
     * Builds each helper against the current briroto instance, giving extensionInfo to the two
     * that take it, then starts them. onCreate loads extensionInfo before calling super.onCreate.
     */
    @Override
    protected void onInitialized() {
        AppLog.logDebug(TAG, "AttachListeners", false);

        ticketListener = new TicketEventHandler(getApplicationContext(), briroto, extensionInfo);
        sessionListener = new DestinationTracker(getApplicationContext(), briroto);
        notificationListener = new TicketNotificationController(getApplicationContext(), briroto);
        contactListener = new TicketExpiryListener(getApplicationContext(), briroto, extensionInfo);
        historyListener = new SearchEngineManager(briroto);

        ticketListener.start();
        sessionListener.startListening();
        notificationListener.start();
        contactListener.start();
        historyListener.start();
    }

    /**
     * Stops the ticket, destination, notification and expiry helpers. The fields keep the stopped
     * instances until onInitialized replaces them.
     */
    @Override
    protected void onSessionEvent() {
        AppLog.logDebug(TAG, "DetachListeners", false);

        ticketListener.stop();
        sessionListener.stopListening();
        notificationListener.stop();
        contactListener.stop();
    }

    @Override
    public void onCreate() {

        // Extension info and the connectivity manager are set before super.onCreate, so they are
        // ready for whatever the superclass does during creation.
        initExtensionInfo();

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        super.onCreate();
    }

    /**
     * Starts the service with no action, so onStartCommand passes straight to the superclass.
     */
    public static void startService(Context context) {
        Intent service = new Intent(context, BrirotoApiService.class);
        context.startService(service);
    }

    /**
     * The invite code travels in EXTRA_URI. onStartCommand matches it exactly against the first
     * invite URL of each history ticket and expires the ticket that matches.
     */
    public static void startExpireService(Context context, String inviteCode) {
        Intent intent = new Intent(ACTION_EXPIRE_SELF_TICKET, null, context, BrirotoApiService.class);
        intent.putExtra("EXTRA_URI", inviteCode);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. A null intent or an unknown action goes straight to the
     * superclass, and the superclass's return value is used in every branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            AppLog.logDebug(TAG, "Action received: " + action, false);
            // EXTRA_URI is the invite code to render, and EXTRA_OBJECT_ID becomes part of the
            // saved preview file name.
            if (ACTION_LOAD_MAP.equals(action)) {
                String inviteCode = intent.getStringExtra("EXTRA_URI");
                String objectId = intent.getStringExtra("EXTRA_OBJECT_ID");
                requestMapPreview(objectId, inviteCode);                                            // creating image
            } else if (ACTION_EXPIRE_SELF_TICKET.equals(action)) {
                String inviteCode = intent.getStringExtra("EXTRA_URI");
                // isValidName expires the matching history ticket. Its failures are only logged
                // here because this path has no callback to report to.
                try {
                    isValidName(inviteCode);
                } catch (SharingException e) {
                    AppLog.logDebug(TAG, "Exception on expireBriroto in onStartCommand", e, false);
                }

            } else if (ACTION_ADD_15_MINS.equals(action)){

                // Only sender and receiver are filled in, because shareWithOptions needs just
                // those two to find the active entry.
                final ShareIntentData shareData = new ShareIntentData(null);

                shareData.setSender(intent.getStringExtra("notification_sender"));
                shareData.setReceiver(intent.getStringExtra("notification_receiver"));
                intent.getIntExtra("notification_briroto_id", 0);

                ResultCallback2 callback = new ResultCallback2() {

                    @Override
                    public void onSuccess() {
                        Toast.makeText(getApplicationContext(), R.string.g_briroto_extended_successfully, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int errorType) {
                        Toast.makeText(getApplicationContext(), R.string.g_briroto_extended_failure, Toast.LENGTH_SHORT).show();

                    }
                };
                // Vehicle mode makes shareWithOptions call extend with this 900000 ms, leaving the
                // destination alone. Passing expireOnArrival as false keeps this duration instead
                // of the 4-hour override, and also stores false as the receiver's
                // expire-on-arrival setting.
                int duration = (int)TimeUnit.MINUTES.toMillis(15L);
                shareWithOptions(callback, shareData, duration, null, true, false);

            } else if (ACTION_IGNORE_NOTIFICATIONS.equals(action)){

                // The extra holds the invite URI. The entry found for it supplies the object id
                // that the notification controller dismisses; if no entry matches, null is passed.
                String uri = intent.getStringExtra("notification_briroto_uri");
                int notificationId = intent.getIntExtra("notification_briroto_id", 0);

                TicketEntry ignoredEntry = BrirotoDao.getEntryByUri(getContentResolver(), uri);
                handleIgnoreNotifications(intent, flags, startId,
                        ignoredEntry != null ? ignoredEntry.getObjectId() : null, notificationId);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dismisses by object id and notification id, then defers to the superclass.
     */
    private int handleIgnoreNotifications(Intent intent, int flags, int startId, String uri, int notificationId) {
        notificationListener.dismissTicket(uri, notificationId);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the provider result for a newly created ticket from its first invite URL and the
     * requested mime type. Any ExpiryException thrown here is caught by sendInvite, which then
     * sends a failure result instead.
     */
    private void sendCreatedBriroto(ShareIntentData shareData, GTicket ticket, TicketEntry entry) throws ExpiryException {

        ticket.getExpireTime();

        // Every caller reaches this point through sendInvite, whose getSendableInvite has already
        // confirmed that this first invite exists and has a URL.
        GInvite invite = ticket.getInvites().at(0);
        String url = invite.getUrl();

        Bundle extras = new Bundle();
        String subject = ticket.getMessage();
        String text;

        // depending on the content type, create extra data
        String mimeType = shareData.getMimeType();
        // The generic invite type and this extension's own mimetype are both reported under the
        // extension mimetype, with structured extras: the URL, the ticket message as subject, and
        // the receiver. A fallback invite text is added as well.
        if ("gsma-extension-v1/invite".equals(mimeType) ||
                mimeType.equals(extensionInfo.mimetype)) {
            mimeType = extensionInfo.mimetype;

            extras.putString(BrirotoExtensionProviderService.inviteUrlExtra, url);
            extras.putString(BrirotoExtensionProviderService.subjectExtra, subject);
            extras.putString(BrirotoExtensionProviderService.toUriExtra, shareData.getReceiver());

            text = getString(R.string.g_briroto_fallback_invite, url);
        } else if ("text/plain".equals(mimeType) ||
                "application/vnd.3gpp.sms".equals(mimeType)) {

            // plain text receivers only get the fallback text with the link
            extras.putString("action_extra_raw_text", getString(R.string.g_briroto_fallback_text, url));
            // Plain text and SMS receivers get the link only inside the raw-text extra, so the
            // result text is null.
            text = null;
        } else {
            // Any other mime type aborts creation; sendInvite turns this into a failure result.
            throw new ExpiryException("Illegal mimetype specified while creating object: " + mimeType);
        }

        AppLog.logDebug(TAG, "Created briroto object with objectid " +
                entry.getObjectId() + " and url " + url, false);

        // The blackbox from the original request is passed back as the result's return data.
        Bundle returnDataBundle = (Bundle) shareData.getBlackbox();

        BrirotoRequestReceiver.createObjectResult(
                this,
                BrirotoExtensionProviderService.class,
                returnDataBundle,
                extras,
                mimeType,
                getString(R.string.g_app_name),
                text,
                entry.getObjectId(),
                (null == null) ? null : Uri.fromFile(new File(getFilesDir(), null)));
    }

    /**
     * Finds the history ticket whose first invite URL exactly equals inviteCode and expires it.
     * Empty URLs never match. It throws SharingException when the history manager or its ticket
     * list is null, or when no ticket matches, so callers learn that nothing was expired.
     */
    private void isValidName(String inviteCode) throws SharingException {

        GTicket activeTicket;

        if (briroto.getHistoryManager() == null) {
            throw new SharingException("HistoryManager is null");
        }
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        if (tickets == null) {
            throw new SharingException("Can't find briroto sdk entry to expire");
        }

        activeTicket = null;
        Iterator<GTicket> iterator = tickets.iterator();
        while (iterator.hasNext()) {
            GTicket ticket = iterator.next();
            // Reads the first invite of every history ticket before comparing, so each ticket is
            // expected to carry at least one invite.
            GInvite invite = ticket.getInvites().at(0);
            String inviteUrl = invite.getUrl();
            if (!TextUtils.isEmpty(inviteUrl) && inviteUrl.equals(inviteCode)) {
                activeTicket = ticket;
                break;
            }
        }

        if (activeTicket == null) {
            throw new SharingException("activeTicket is null");
        }

        // Only the first match is expired; the loop breaks as soon as one is found.
        activeTicket.expire();
    }

    /**
     * Writes the preview as JPEG at quality 70 into cache/map_previews, creating the folder on
     * first use. An id of "abc" gives map_previewabc.jpg. A refresh broadcast for this extension's
     * mimetype follows, so views can pick up the new file.
     */
    private void saveMapPreview(String locationInviteCode, GDrawableExt icon) {
        File mapPreviews = new File(getCacheDir(), "map_previews");
        if (!mapPreviews.exists()) {
            mapPreviews.mkdirs();
        }

        File previewImage = new File(mapPreviews, "map_preview"+ locationInviteCode + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(previewImage);

            icon.getImage().getBitmap().compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.close();

            ShareNotifier.sendRefreshViews(this, extensionInfo.mimetype);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers the path where compress throws before the first close; a
            // second close on the success path is swallowed.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Requests a briroto snapshot of the invite, sized from the preview dimension resources, and
     * saves it when the image later reports its final state. This is asynchronous; nothing is
     * saved before this method returns.
     */
    private void requestMapPreview(final String locationInviteCode, String inviteCode) {
        GPrimitive options = CoreFactory.createPrimitive(2);

        final int width = getResources().getDimensionPixelSize(R.dimen.g_map_preview_width);
        final int height = getResources().getDimensionPixelSize(R.dimen.g_map_preview_height);

        options.put("width", width);
        options.put("height", height);

        // The code is normalized with cleanupInviteCode first. A null snapshot means no listener
        // is attached and no preview is produced.
        String cleanedInviteCode = briroto.cleanupInviteCode(inviteCode);
        GImage invitesSnapshot = briroto.createInviteSnapshot(cleanedInviteCode, options, null);
        if (invitesSnapshot != null) {
            invitesSnapshot.addListener(new GEventListener() {

                @Override
                public void eventsOccurred(GBriroto briroto, int code, int flags, Object extra) {

                    final int stateUpdatedFlag = 0x0001;

                    // Acts only on event code 7 when the state-updated flag bit is set; all other
                    // events are ignored.
                    if (7 == code && (flags & stateUpdatedFlag) != 0) {
                        try {
                            GImage image = (GImage) extra;
                            int state = image.getState();
                            // State 2 saves the drawable if one exists, and state 3 logs a failed
                            // download. Both remove the listener, so it stops after the first
                            // final state, while other states keep it waiting.
                            if (2 == state) {
                                final GDrawableExt drawableExt = (GDrawableExt) image.getDrawable();
                                if (drawableExt != null) {
                                    saveMapPreview(locationInviteCode, drawableExt);
                                }
                                image.removeListener(this);
                            } else if (3 == state) {
                                image.removeListener(this);
                                AppLog.logError(TAG, "Image download failed", false);
                            }
                        } catch (Exception ex) {
                            AppLog.logWarning(TAG, "Caught exception in \"eventsOccurred()\"", ex, false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Accepts a ticket only when it is non-null and its first invite already has a non-empty URL.
     * updateShare calls this before sending the invite.
     */
    private boolean isValidTicket(GTicket ticket) {
        if (ticket == null) {
            AppLog.logDebug(TAG, "Invalid ticket: ticket is null", false);
            return false;
        }

        GInvite invite = ticket.getInvites().at(0);
        String inviteUrl = invite.getUrl();

        if (TextUtils.isEmpty(inviteUrl)) {
            AppLog.logDebug(TAG, "Invalid ticket: url is empty", false);
            return false;
        }

        return true;
    }

    /**
     * Returns the first invite only when the ticket and its invite list are present, the URL is
     * non-null and the state is 3, which the message calls need-to-send. Each failure throws
     * ExpiryException, so sendInvite reports a failed creation.
     */
    private GInvite getSendableInvite(GTicket ticket)
            throws ExpiryException {
        if (ticket == null) {
            throw new ExpiryException("Cannot send briroto, ticket is empty");
        }

        GArray<GInvite> invites = ticket.getInvites();
        if (invites == null || invites.length() == 0) {
            throw new ExpiryException("Cannot send briroto, cannot fetch invite from ticket");
        }

        GInvite invite = invites.at(0);

        // Check if URL is available yet
        if (invite.getUrl() == null) {
            throw new ExpiryException("Cannot send briroto, url is empty");
        }
        // Check if invite has correct state
        if (invite.getState() != 3) {
            throw new ExpiryException("Cannot send briroto, briroto invite state different from need-to-send");
        }
        return invite;
    }

    /**
     * Loads the info once; later calls keep the cached value.
     */
    private void initExtensionInfo() {

        if (extensionInfo == null) {
            extensionInfo = ShareNotifier.getExtensionInfo(getApplicationContext());
        }
    }

    /**
     * True when a network is connected or connecting. shareWithOptions, updateShare and
     * applyContactSettings check it first and report 1001 when it is false.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    /**
     * Returns briroto's current time.
     */
    @Override
    public long getExpiryTime() {
        return briroto.getTime();
    }

    /**
     * Looks up the entry's normalized URI among the user manager's tickets, logged as incoming,
     * and then in history, logged as outgoing. Returns null if neither has it.
     */
    @Override
    public GTicket createTicket(TicketEntry entry) {
        GTicket ticket = briroto.getUserManager().findTicketByInviteCode(
                briroto.cleanupInviteCode(entry.getUri()));
        AppLog.logDebug(TAG, "Incoming ticket: " + ticket, false);
        if (ticket == null) {
            ticket = briroto.getHistoryManager().findTicketByInviteCode(
                    briroto.cleanupInviteCode(entry.getUri()));
            AppLog.logDebug(TAG, "Outgoing ticket: " + ticket, false);
        }
        return ticket;

    }

    @Override
    public void setArrivalListener(DestinationsCallback callback) {
        if (sessionListener == null) {
            callback.onDestinationsLoaded(new ArrayList<>());
        } else {
            callback.onDestinationsLoaded(sessionListener.getDestinations());
        }
    }

    /**
     * Hands the current briroto config straight to the callback.
     */
    @Override
    public void setDepartureListener(ConfigCallback callback) {
        callback.onConfigLoaded(briroto.getConfig());
    }

    /**
     * Changes the running share for a sender and receiver pair and then sends it. Being offline
     * reports 1001. A missing entry, a missing ticket list, no matching ticket or a failed extend
     * or modify reports 1000. On success it also stores the destination and the expire-on-arrival
     * flag.
     */
    @Override
    public void shareWithOptions(final ResultCallback2 callback,
                                 ShareIntentData intentData,
                                 int durationMillis,
                                 SharePoint destinationPoint,
                                 boolean useVehivleMode,
                                 boolean expireOnArrival)
    {
        if (isNetworkAvailable()) {
            try {

                TicketEntry activeEntry = null;

                List<TicketEntry> ticketEntries = BrirotoDao.getActiveEntries(
                        getContentResolver(),
                        intentData.getSender(),
                        intentData.getReceiver());

                // Keeps the last entry in the order returned. An empty list leaves activeEntry
                // null, which fails just below.
                for (TicketEntry entry : ticketEntries) {
                    activeEntry = entry;
                }

                if (activeEntry == null) {
                    throw new BrirotoException("Can't fetch last entry with objectId");
                }
                GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
                if (tickets == null) {
                    throw new BrirotoException("Can't fetch tickets from history manager");
                }

                GTicket activeTicket = null;
                Iterator<GTicket> iterator = tickets.iterator();
                while (iterator.hasNext()) {
                    GTicket ticket = iterator.next();
                    String inviteUrl = ticket.getInvites().at(0).getUrl();
                    if (!TextUtils.isEmpty(inviteUrl) && inviteUrl.equals(activeEntry.getUri())) {
                        activeTicket = ticket;
                        break;
                    }
                }

                if (activeTicket == null) {
                    throw new BrirotoException("Can't fetch the active ticket");
                }

                // The new destination is passed on only when it differs. Identical latitude and
                // longitude reset it to null, even when the label changed, so (47.6, -122.3,
                // "Home") over an existing (47.6, -122.3) gives null to modify.
                GPlace updatedDestination = null;
                if (destinationPoint != null) {
                    updatedDestination = BrirotoFactory.createPlace(destinationPoint.getLatitude(),
                            destinationPoint.getLongitude(), destinationPoint.getLabel());

                    GPlace existingDestination = activeTicket.getDestination();
                    if (existingDestination != null) {
                        if (existingDestination.getLatitude() == updatedDestination.getLatitude() &&
                                existingDestination.getLongitude() == updatedDestination.getLongitude()) {
                            updatedDestination = null;
                        } // If the destination was changed since last update, update it in ticket
                    } // If no destination was set previously, update it
                }

                // Expire-on-arrival replaces any requested duration with 4 hours, which is
                // 14400000 ms.
                if (expireOnArrival) {
                    durationMillis = (int) TimeUnit.HOURS.toMillis(4L);                  // 4 hours
                }

                boolean operationFailed;

                // Vehicle mode calls extend with the duration only and ignores the destination;
                // otherwise modify applies duration and destination together. A false result from
                // either stops the method before the ticket is sent or anything is saved.
                if (useVehivleMode) {
                    operationFailed = !activeTicket.extend(durationMillis);
                } else {
                    operationFailed = !activeTicket.modify(durationMillis, null, updatedDestination);
                }
                if (operationFailed) {
                    throw new BrirotoException("Failed to change ticket duration");
                }

                briroto.sendTicket(activeTicket);

                if (destinationPoint != null) {
                    // The destination is stored under the receiver of the found entry, while the
                    // flag below is stored under the receiver from the request.
                    BrirotoDao.saveDestination(getContentResolver(), activeEntry.getReceiver(), destinationPoint);
                }

                BrirotoDao.setExpireOnArrival(getContentResolver(), intentData.getReceiver(), expireOnArrival);

                callback.onSuccess();
            } catch (BrirotoException ex) {
                AppLog.logWarning(TAG, "Can't change briroto parameters", ex, false);
                callback.onFailure(1000);
            }
        } else {
            callback.onFailure(1001);
        }
    }

    @Override
    public void loadTickets(TicketsCallback callback) {
        // Reads recent destinations straight from the database and delivers them synchronously.
        callback.onTicketsReceived(BrirotoDao.getRecentDestinations(getContentResolver()));
    }

    @Override
    public void sendInviteMessage(PlacesCallback callback, String query) {
        // Points search results at this callback before the query runs.
        historyListener.setListener(callback);
        historyListener.search(query);
    }

    @Override
    public void setTrackingEnabled(FlagCallback callback, boolean speedRadius) {
        // Writes the flag into the briroto config and reports true in every case.
        briroto.getConfig().allowSpeedSharing(speedRadius);
        callback.onFlagChanged(true);
    }

    /**
     * Creates a new ticket with one invite, sends it, and learns the outcome from briroto events.
     * A failure report can come from the timeout, a failed send, an invalid ticket or a failed
     * invite send, all as 1000. Success is reported through onCancel.
     */
    @Override
    public void updateShare(final ErrorCallback callback,
                            final ShareIntentData intentData,
                            int durationMillis, SharePoint destinationPoint,
                            final boolean expireOnArrival)
    {
        // Check if network is OK
        if (isNetworkAvailable()) {

            // The Handler binds to the calling thread's looper, so this method must be called on a
            // thread that has one; the timeout runs there.
            final Handler handler = new Handler();

            // The fallback error fires only if neither listener branch cancels it in time.
            final Runnable timeLimit = new Runnable() {

                @Override
                public void run() {
                    if (null != callback) {
                        callback.onError(1000);
                    }
                }
            };

            // Create briroto ticket
            GPlace destination = null;
            if (destinationPoint != null) {
                destination = BrirotoFactory.createPlace(destinationPoint.getLatitude(),
                        destinationPoint.getLongitude(), destinationPoint.getLabel());
            }
            // durationMillis is used as given here. expireOnArrival takes effect only after
            // creation, through the 4-hour modify.
            final GTicket ticket = BrirotoFactory.createTicket(durationMillis, null, destination);

            // Start listening for events
            ticket.addListener(new GEventListener() {
                @Override
                public void eventsOccurred(GBriroto briroto, int code, int flags, Object object) {
                    try {
                        AppLog.logInfo(TAG, EventsFormatter.format(BrirotoApiService.this.briroto, code, flags, object), false);

                        // The 0x100000 flag is checked first, so an event carrying both 0x100000
                        // and 0x1000 counts as a failure.
                        if ((flags & 0x100000) != 0) {
                            callback.onError(1000);
                            ticket.removeListener(this);
                            handler.removeCallbacks(timeLimit);
                        } else if ((flags & 0x1000) != 0) {
                            final GTicket createdObject = (GTicket)object;
                            if (isValidTicket(createdObject)) {
                                // Sets the created ticket to 4 hours while keeping its own
                                // destination, before the invite is sent.
                                if (expireOnArrival) {
                                    ((GTicket) object).modify((int) TimeUnit.HOURS.toMillis(4L), null, createdObject.getDestination());
                                }
                                if (!sendInvite(createdObject, intentData, destinationPoint, expireOnArrival)) {
                                    callback.onError(1000);
                                } else {
                                    callback.onCancel();
                                }
                            } else {
                                callback.onError(1000);
                            }
                            // Both the timeout and the listener are dropped, so only one outcome
                            // reaches the callback from these branches.
                            handler.removeCallbacks(timeLimit);
                            ticket.removeListener(this);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            // Adds the single invite whose URL isValidTicket and getSendableInvite later read as
            // the first invite.
            ticket.addInvite(BrirotoFactory.createInvite(6, null, null));

            // Sends the ticket
            if (briroto.sendTicket(ticket)) {
                // The timeout is armed only after the send starts, at CANCELLATION_TIMEOUT_MS plus
                // 3000 ms.
                handler.postDelayed(timeLimit,
                        BrirotoConfigurator.CANCELLATION_TIMEOUT_MS + TimeUnit.SECONDS.toMillis(3L));
            } else {
                callback.onError(1000);
            }
        } else {
            callback.onError(1001);
        }
    }

    // Expires the ticket that belongs to the given share
    @Override
    public void applyContactSettings(ProgressCallback callback, ShareIntentData intentData) {
        // Check if network is OK
        if (isNetworkAvailable()) {
            // An object id is required even when sender and receiver drive the lookup. With both
            // set, the pair's last active entry is used; otherwise the entry is looked up by
            // object id. Any SharingException reports 1000, and onFinished is still called after
            // success and failure alike.
            try {
                String objectId = intentData.getObjectId();
                if (TextUtils.isEmpty(objectId)) {
                    throw new SharingException("objectId is null");
                }

                TicketEntry activeEntry = null;

                String receiver = intentData.getReceiver();

                if(intentData.getSender() != null && receiver != null) {
                    List<TicketEntry> ticketEntries = BrirotoDao.getActiveEntries(
                            getContentResolver(),
                            intentData.getSender(),
                            intentData.getReceiver());

                    for (TicketEntry entry : ticketEntries) {
                        activeEntry = entry;
                    }
                } else {

                    activeEntry = BrirotoDao.getEntryByObjectId(getContentResolver(), objectId);
                }

                if (activeEntry == null) {
                    throw new SharingException("Can't find db entry to expire");
                }

                // Passes the entry's URI to isValidName, which expires the history ticket carrying
                // that URL and throws if none does.
                isValidName(activeEntry.getUri());


            } catch (SharingException e) {
                AppLog.logDebug(TAG, "Exception on expireBriroto", e, false);
                callback.onProgressChanged(1000);
            }
            callback.onFinished();
        } else {
            callback.onProgressChanged(1001);
        }
    }

    @Override
    public void applyPlaceSettings(TicketCollectionCallback callback, ShareIntentData intentData) {

        // A null callback returns before any database or briroto work.
        if (null == callback) {
            return;
        }
        // Every failure is reported as a null collection: a missing entry, a missing ticket list,
        // or no history ticket matching the entry's URI.
        try {

            TicketEntry activeEntry = null;

            List<TicketEntry> ticketEntries = BrirotoDao.getActiveEntries(
                    getContentResolver(),
                    intentData.getSender(),
                    intentData.getReceiver());

            for (TicketEntry entry : ticketEntries) {
                activeEntry = entry;
            }

            GTicket ticket;
            TicketEntry dbEntry = activeEntry;

            if (dbEntry == null) {
                throw new ConnectionException("last entry from db is empty");
            }
            GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
            if (tickets == null) {
                throw new ConnectionException("can't fetch tickets from history manager");
            }

            ticket = null;
            Iterator<GTicket> iterator = tickets.iterator();
            while (iterator.hasNext()) {
                GTicket candidate = iterator.next();
                String inviteUrl = candidate.getInvites().at(0).getUrl();
                if (!TextUtils.isEmpty(inviteUrl) && inviteUrl.equals(dbEntry.getUri())) {
                    ticket = candidate;
                    break;
                }
            }

            if (ticket == null) {
                callback.onTicketsCollected(null);
                return;
            }

            // The set holds exactly this one entry, with its destination loaded from the database
            // for its receiver.
            dbEntry.setDestination(BrirotoDao.getDestinationForReceiver(getContentResolver(),dbEntry));
            Set<TicketEntry> entries = new HashSet<TicketEntry>();
            entries.add(dbEntry);
            callback.onTicketsCollected(entries);
        } catch (ConnectionException e) {
            AppLog.logDebug(TAG, "Exception on getOutgoingTicket", e, false);
            callback.onTicketsCollected(null);
        }
    }

    @Override
    public void setActive(boolean active) {
        // A fresh configurator applies the profile settings for the given state on each call.
        LocationProfileConfigurator config = new LocationProfileConfigurator();
        config.configure(briroto, active);
    }

    /**
     * Sends the created ticket's first invite by client-side send: it validates the invite, starts
     * the send, stores a database entry with the URL-encoded invite URL, sender, receiver and
     * expire flag, saves any destination, then sends the provider result. An ExpiryException sends
     * a failure result with the error text instead.
     */
    public boolean sendInvite(final GTicket ticket, ShareIntentData intentData, SharePoint destinationPoint, boolean expireOnArrival) {
        GInvite invite = null;
        boolean success;

        try {
            invite = getSendableInvite(ticket);

            invite.initiateClientSideSend();
            String url = invite.getUrl();
            TicketEntry entry = BrirotoDao.createEntry(getContentResolver(),
                    Uri.encode(url),
                    0,
                    intentData.getSender(),
                    intentData.getReceiver(),
                    expireOnArrival);
            // A null entry means the local save failed; the failure result then goes out, and the
            // started send is marked failed below.
            if (entry == null) {
                throw new ExpiryException("Cannot locally save created briroto");
            }

            // If the destination point was set during the share, save it
            if (destinationPoint != null) {
                BrirotoDao.saveDestination(getContentResolver(), intentData.getReceiver(),
                        destinationPoint);
            }
            sendCreatedBriroto(intentData, ticket, entry);
            success = true;
        } catch (ExpiryException e) {
            AppLog.logWarning(TAG, "Error during invite send", e, false);
            // Report the failure to create the briroto
            BrirotoRequestReceiver.createObjectResult(
                    this,
                    BrirotoExtensionProviderService.class,
                    (Bundle) intentData.getBlackbox(),
                    null,
                    null,
                    getString(R.string.g_app_name),
                    getString(R.string.g_error_creating_briroto),
                    null);
            success = false;
        }

        // Mark the invite as completed

        if (invite != null) {

            invite.completeClientSideSend(success);
        }
        return success;
    }

    @Override
    public long getStartTime() {
        // Reports the configured maximum ticket duration.
        return briroto.getConfig().getMaximumTicketDuration();
    }

    @Override
    public boolean isExpired() {
        // Reports whether location profiles are enabled.
        return briroto.getLocationManager().areProfilesEnabled();
    }
}
