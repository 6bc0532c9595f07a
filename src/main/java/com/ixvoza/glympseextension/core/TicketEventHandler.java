/*
 * Keeps locally stored ticket entries in step with the tickets the Briroto SDK reports. SDK
 * callbacks in eventsOccurred send ticket, user and invite events to updateTicket, which finds a
 * pending entry by its cleaned invite code and then either expires it or rewrites its expire time
 * and notification. A self-rescheduling message 40 on a background HandlerThread reads the pending
 * entries and posts one message 41 per entry URI to mainHandler. That handler looks the ticket up
 * in the history and user managers, or starts an invite decode. decodeSinks holds each pending
 * decode, keyed by invite code, until the decode result or stop removes it.
 */
package com.ixvoza.glympseextension.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.EventsFormatter;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.extension.ShareNotifier;
import com.ixvoza.glympseextension.geocoder.GeocoderService;
import com.ixvoza.glympseextension.util.AppLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for handling events related to the ticket entries.
 * Main goals are:
 * 1. On invite events, expire local entries whose invites are completed or invalid.
 * 2. Track ticket updates and handle ticket expiration.
 * 3. Poll local entries and decode invites for tickets not known yet.
 */
class TicketEventHandler implements Handler.Callback, GEventListener {

    private static final String TAG = TicketEventHandler.class.getSimpleName();
    private static final String THREAD_NAME = TicketEventHandler.class.getSimpleName() + "_thread";
    /**
     * Delay before the next poll of pending entries once the SDK reports it is started: 10
     * seconds.
     */
    private static final long POLL_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10L);
    /**
     * Shorter delay used while the SDK is not started yet, so the loop checks again every 5
     * seconds until it is.
     */
    private static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(5L);

    private Context context;
    private GBriroto briroto;
    private ExtensionInfo extensionInfo;

    private Handler mainHandler;
    private Handler workerHandler;
    private HandlerThread handlerThread;
    /**
     * Invite decodes in flight, keyed by the cleaned invite code. A key here blocks a second
     * decodeInvite for the same code. It is removed when the decoded or invalid-code event for
     * that code arrives, and every key is cleared by stop.
     */
    private final Map<String, GEventSink> decodeSinks = new HashMap<>();

    TicketEventHandler(Context ctx, GBriroto briroto, ExtensionInfo extensionInfo) {
        this.context = ctx;
        this.briroto = briroto;
        this.extensionInfo = extensionInfo;

        // Handler(Callback) binds to the looper of the constructing thread, so message 41 is
        // handled there while message 40 runs on the background thread; both end up in
        // handleMessage.
        mainHandler = new Handler(this);
        handlerThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper(), this);

        // Registering here means SDK events reach this object before start is called; start only
        // begins the polling loop.
        briroto.addListener(this);
    }

    /**
     * Updates the local entry matching the ticket's invite code, expiring it when the ticket is completed.
     * @param ticket is the ticket from Briroto SDK
     */
    private void updateTicket(@NonNull GBriroto briroto, GTicket ticket) {
        if (ticket == null) {
            AppLog.logInfo(TAG, "Update local ticket encountered null", false);
            return;
        }

        String inviteCode = null;
        String ticketUri = null;

        // Geocoding of the destination starts for every non-null ticket before the invite code is
        // known, so it runs even when no local entry matches.
        if (ticket.getDestination() != null) {
            GeocoderService.startGeocodeIfMissing(context, ticket.getDestination(), false);
        }

        // Watched tickets carry their own code. The others take their code and URL from the first
        // invite only, and with no invites the update stops here.
        if (ticket.isWatching()) {
            AppLog.logInfo(TAG, "Updating INCOMING ticket, code: " + ticket.getCode() +
                    " id: " + ticket.getId() + " isCompleted: " + ticket.isCompleted(), false);
            inviteCode = ticket.getCode();
        } else {
            GArray<GInvite> invites = ticket.getInvites();
            if (invites != null && invites.length() != 0) {
                GInvite invite = invites.at(0);
                inviteCode = invite.getCode();
                ticketUri = invite.getUrl();
                AppLog.logInfo(TAG, "Updating OUTGOING ticket, code: " + inviteCode +
                        " url: " + ticketUri + " isCompleted: " + ticket.isCompleted(), false);
            } else {
                AppLog.logWarning(TAG, "Can't update OUTGOING ticket, can't find invite", false);
                return;
            }
        }

        // Reached with a null code only when a watched ticket's getCode returns null.
        if (inviteCode == null) return;

        TicketEntry entry = null;
        // Pending entries store a full invite URI, so cleanupInviteCode reduces each one to a code
        // that can be compared with the ticket's code; the first match wins.
        Iterable<TicketEntry> pendingEntries = BrirotoDao.getPendingEntries(context.getContentResolver());
        for (TicketEntry pendingEntry : pendingEntries) {
            String pendingEntryInviteCode = briroto.cleanupInviteCode(pendingEntry.getUri());
            if (inviteCode.equals(pendingEntryInviteCode)) {
                entry = pendingEntry;
                break;
            }
        }

        if (entry == null) {
            AppLog.logWarning(TAG, "Can't find local entry to update", false);
            return;
        }

        // Example: an entry with expire time 1000 and a live ticket reporting 1500 gets both its
        // database row and its session notification moved to 1500, while equal values cause no
        // write.
        if (ticket.isCompleted()){
            expireEntry(entry);
        } else {
            if (entry.getExpireTime() != ticket.getExpireTime()) {
                AppLog.logDebug(TAG, "Updating ticket " + entry.getUri(), false);
                BrirotoDao.updateExpireTime(context.getContentResolver(), ticket.getExpireTime(), entry.getObjectId());
                ShareNotifier.updateSessionNotification(context, entry, extensionInfo.mimetype, ticket.getExpireTime());
            }
        }
    }

    /**
     * Used where only an invite code is known, as with decode results; a code with no pending
     * entry is ignored.
     */
    private void expireByInviteCode(GBriroto briroto, String inviteCode) {
        TicketEntry entry = findEntryByCode(briroto, inviteCode);
        if (entry != null) {
            expireEntry(entry);
        }
    }

    /**
     * Only the ticket part changes local state; the user part is only logged.
     */
    private void handleUserTicket(GUserTicket userTicket) {
        GTicket ticket = userTicket.getTicket();
        GUser user = userTicket.getUser();

        if (ticket != null) {
            AppLog.logInfo(TAG, "PLATFORM_INVITE_TICKET, ticket id: " + ticket.getId() +
                    " code: " + ticket.getCode(), false);
            updateTicket(briroto, ticket);
        }

        if (user != null) {
            AppLog.logInfo(TAG, "PLATFORM_INVITE_TICKET, user nickname: " +
                    user.getNickname() + " isSelf: " + user.isSelf(), false);
        }
    }

    /**
     * Entries with status 2 are skipped. Any other entry is marked sent and its notification
     * refreshed with the entry's own expire time.
     */
    private void expireEntry(TicketEntry entry) {
        if (entry == null) {
            AppLog.logWarning(TAG, "Entry is null, probably can't find entry given the ticket", false);
            return;
        }

        AppLog.logInfo(TAG, "Expiring entry with url " + entry.getUri(), false);
        if (entry.getStatus() == 2) {
            // there is simply nothing to do here
        } else {
            BrirotoDao.markEntrySent(context.getContentResolver(), entry);
            ShareNotifier.updateSessionNotification(context, entry, extensionInfo.mimetype, entry.getExpireTime());
        }
    }

    /**
     * Returns the first pending entry whose cleaned URI equals the code, or null when none
     * matches.
     */
    private TicketEntry findEntryByCode(GBriroto briroto, String inviteCode) {
        Iterable<TicketEntry> pendingEntryList = BrirotoDao.getPendingEntries(context.getContentResolver());
        for (TicketEntry pendingEntry : pendingEntryList) {
            String pendingEntryInviteCode = briroto.cleanupInviteCode(pendingEntry.getUri());
            if (pendingEntryInviteCode.equals(inviteCode)) {
                return pendingEntry;
            }
        }
        return null;
    }

    /**
     * Runs on the background thread from message 40. It makes no SDK lookups itself but hands each
     * pending URI to mainHandler as message 41, so lookups and decodes happen on that handler's
     * thread.
     */
    private void checkActiveTickets() {
        AppLog.logDebug(TAG, "Checking active tickets", false);
        Iterable<TicketEntry> pendingEntryList = BrirotoDao.getPendingEntries(context.getContentResolver());
        for (TicketEntry pendingEntry : pendingEntryList) {
            String uri = pendingEntry.getUri();
            Message msg = mainHandler.obtainMessage(41);
            msg.obj = uri;
            msg.sendToTarget();
        }
    }

    /**
     * Walks every ticket of every user the SDK knows, so each matching pending entry has its
     * completion state and expire time synced again.
     */
    private void refreshAllTickets() {
        GUserManager userManager = briroto.getUserManager();
        GArray<GUser> userList = userManager.getUsers();
        for (GUser user : userList) {
            GArray<GTicket> tickets = user.getTickets();
            for (GTicket ticket : tickets)
                updateTicket(briroto, ticket);
        }
    }

    /**
     * Sends the first message 40 with no delay; handleMessage then keeps rescheduling it.
     */
    public void start() {
        workerHandler.sendEmptyMessage(40);
    }

    /**
     * Listeners come off the SDK, the self user's tickets and every pending decode sink before the
     * worker thread quits. removeMessages drops a queued poll, and quit stops the looper so no new
     * poll is scheduled.
     */
    public void stop() {
        briroto.removeListener(this);
        for (GUser user : briroto.getUserManager().getUsers()) {
            if (user.isSelf()) {
                for (GTicket ticket : user.getTickets()) {
                    ticket.removeListener(this);
                }
            }
        }
        for (GEventSink sink : decodeSinks.values()) {
            sink.removeListener(this);
        }
        decodeSinks.clear();
        workerHandler.removeMessages(40);
        handlerThread.quit();
    }
    

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int flags, Object object) {
        // Any exception, including a failed cast of object, is logged and swallowed, so a bad event
        // never propagates out of this callback.
        try {
            // Only the first matching bit test in each chain runs, so an event whose flags hold
            // both 0x20000 and 0x80000 is handled only by the branch that logs an added ticket.
            if (1 == type){
                if ((0x400000 & flags) != 0){
                    AppLog.logInfo(TAG, EventsFormatter.format(this.briroto, type, flags, object), false);
                    handleUserTicket((GUserTicket) object);
                } else if ((0x20000 & flags) != 0){
                    AppLog.logInfo(TAG, EventsFormatter.format(this.briroto, type, flags, object), false);
                    GTicket ticket = (GTicket) object;
                    if (null != ticket) {
                        // Only the own user's tickets get a per-ticket listener, and the type 4
                        // events below arrive through it; stop removes these listeners the same
                        // way.
                        if (ticket.getUser() != null && ticket.getUser().isSelf()){
                            ticket.addListener(this);
                        }
                        AppLog.logInfo(TAG, "Ticket added id: " + ticket.getId() + " code: "
                                            + ticket.getCode(), false);
                        updateTicket(this.briroto, ticket);
                    }
                } else if ((0x80000 & flags) != 0){
                    AppLog.logInfo(TAG, EventsFormatter.format(this.briroto, type, flags, object), false);
                    GTicket ticket = (GTicket) object;
                    if (null != ticket) {
                        AppLog.logInfo(TAG, "Ticket changed id: " + ticket.getId() + " code: "
                                            + ticket.getCode(), false);
                        updateTicket(this.briroto, ticket);
                    }
                } else if ((0x40000 & flags) != 0){
                    AppLog.logInfo(TAG, EventsFormatter.format(this.briroto, type, flags, object), false);
                    GTicket ticket = (GTicket) object;
                    if (null != ticket) {
                        if (ticket.getUser() != null && ticket.getUser().isSelf()){
                            ticket.removeListener(this);
                        }
                        AppLog.logInfo(TAG, "Ticket removed id: " + ticket.getId() + " code: "
                                            + ticket.getCode(), false);
                        updateTicket(this.briroto, ticket);
                    }
                } else if ((0x8000 & flags) != 0){
                    AppLog.logInfo(TAG, "User changed", false);
                    refreshAllTickets();
                } else if ((0x1e400 & flags) != 0){
                    AppLog.logInfo(TAG, "User list changed", false);
                    refreshAllTickets();
                }
            } else if (2 == type){
                if ((1 & flags) != 0){
                    AppLog.logInfo(TAG, EventsFormatter.format(this.briroto, type, flags, object), false);
                    String inviteCode = (String) object;
                    AppLog.logDebug(TAG, "Invite decoded: " + inviteCode, false);
                    // Removing the sink ends the pending state for this code, so a later poll can
                    // decode it again if neither manager finds the ticket.
                    GEventSink decodedSink = decodeSinks.remove(inviteCode);
                    if (decodedSink != null) {
                        decodedSink.removeListener(this);
                    }
                    // The history manager is searched first and the user manager only as a
                    // fallback, the same order handleMessage uses.
                    GTicket ticket = this.briroto.getHistoryManager().findTicketByInviteCode(inviteCode);
                    if (null == ticket) {
                        ticket = this.briroto.getUserManager().findTicketByInviteCode(inviteCode);
                    }
                    if (ticket != null && ticket.isCompleted()) {
                        expireByInviteCode(this.briroto, inviteCode);
                    }
                } else if ((2 & flags) != 0){
                    AppLog.logInfo(TAG, EventsFormatter.format(this.briroto, type, flags, object), false);
                    String inviteCode = (String) object;
                    AppLog.logDebug(TAG, "Invite invalid code: " + inviteCode, false);
                    GEventSink invalidSink = decodeSinks.remove(inviteCode);
                    if (invalidSink != null) {
                        invalidSink.removeListener(this);
                    }
                    // An invalid code expires the matching pending entry directly, with no ticket
                    // lookup.
                    expireByInviteCode(this.briroto, inviteCode);
                }
            } else if (4 == type){
                // Most branches here call updateTicket, so the order of the tests matters for the
                // ignored case: flags 0x840 are ignored because 0x800 is tested before 0x40.
                if ((0x1000 & flags) != 0){
                    GTicket ticket = (GTicket) object;
                    updateTicket(this.briroto, ticket);
                } else if ((2 & flags) != 0){
                    GTicket ticket = (GTicket) object;
                    updateTicket(this.briroto, ticket);
                } else if ((0x4000000 & flags) != 0){
                    GTicket ticket = (GTicket) object;
                    updateTicket(this.briroto, ticket);
                } else if ((0x800 & flags) != 0 || (4 & flags) != 0) {
                    // Ignore these events
                } else if ((0x4000 & flags) != 0){
                    GTicket ticket = (GTicket) object;
                    updateTicket(this.briroto, ticket);
                } else if ((0x40 & flags) != 0){
                    GTicket ticket = (GTicket) object;
                    updateTicket(this.briroto, ticket);
                } else if ((0x531f7fa & flags) != 0){
                    GTicket ticket = (GTicket) object;
                    updateTicket(this.briroto, ticket);
                }
            }
        } catch (Exception e) {
            AppLog.logWarning(TAG, "Caught exception in \"eventsOccurred()\"", false);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        // Message 40 polls only once the SDK is started, and it reschedules itself either way: 10
        // s after a poll, or 5 s while the SDK is not started. It keeps going until stop removes
        // it and quits the thread.
        switch (msg.what){
            case 40:
                if (this.briroto.isStarted()){
                    checkActiveTickets();
                    workerHandler.sendEmptyMessageDelayed(40,
                            POLL_INTERVAL_MS);
                } else {
                    workerHandler.sendEmptyMessageDelayed(40,
                            RETRY_DELAY_MS);
                }
                result = true;
                break;

            case 41:
                // msg.obj is an entry URI posted by checkActiveTickets. decodeInvite gets the full
                // URI, while the map and the lookups use the cleaned code.
                String inviteUrl = (String) msg.obj;
                if (!TextUtils.isEmpty(inviteUrl)) {
                    String inviteCode = briroto.cleanupInviteCode(inviteUrl);
                    AppLog.logDebug(TAG, "Briroto is started: " + briroto.isStarted(), false);
                    GTicket ticket = briroto.getHistoryManager().findTicketByInviteCode(inviteCode);
                    if (null == ticket) {
                        ticket = briroto.getUserManager().findTicketByInviteCode(inviteCode);
                    }
                    if (ticket == null) {
                        // Neither manager knows the ticket, so the invite is decoded unless a
                        // decode for it is still pending, and this object listens on the returned
                        // sink until its result arrives. The result returns through the
                        // type-2 branch of eventsOccurred. With a null sink nothing happens until
                        // the next poll posts the URI again.
                        if (!decodeSinks.containsKey(inviteCode)) {
                            GEventSink decodeEvent = this.briroto.decodeInvite(inviteUrl, 1, null);
                            if (null != decodeEvent) {
                                decodeEvent.addListener(this);
                                decodeSinks.put(inviteCode, decodeEvent);
                            }
                        }
                    } else {
                        // A known ticket goes straight to updateTicket, which may expire the entry
                        // or change its expire time.
                        updateTicket(briroto, ticket);
                    }
                }
                result = true;
                break;
        }
        return result;
    }
}
