/*
 * Turns Briroto ticket events into a map from invite code to RecentDestination. A single-ticket
 * event, or an event that makes it walk every user's tickets, becomes one store or remove message
 * per ticket. A store matches the code against pending TicketEntry rows and records a
 * RecentDestination built from that row. The worker thread is started only in the constructor, so
 * startListening just registers the listener; stopListening unregisters, drops queued work, waits
 * for the worker to end and empties the map.
 */
package com.ixvoza.glympseextension.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.lib.EventsFormatter;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.selectdestination.RecentDestination;
import com.ixvoza.glympseextension.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the latest destination per invite code. Briroto callbacks only post messages, and the map
 * is filled and emptied on the worker thread in handleMessage. getDestinations reads the map and
 * stopListening clears it from the caller's thread.
 */
class DestinationTracker implements Handler.Callback, GEventListener {
    private static final String TAG = RecentDestination.class.getSimpleName();
    private static final String TAG_THREAD = RecentDestination.class.getSimpleName() + "_thread";

    /**
     * Message codes for handleMessage; in both cases obj carries the invite code.
     */
    private static final int MESSAGE_DESTINATION_STORE = 20;
    private static final int MESSAGE_DESTINATION_REMOVE = 21;

    /**
     * Bundle keys; PRESENT tells storeDestination whether the place fields were written at all.
     */
    private static final String EXTRA_PLACE_PRESENT = "EXTRA_PLACE_PRESENT";
    private static final String EXTRA_PLACE_NAME = "EXTRA_PLACE_NAME";
    private static final String EXTRA_PLACE_LATITUDE = "EXTRA_PLACE_LATITUDE";
    private static final String EXTRA_PLACE_LONGITUDE = "EXTRA_PLACE_LONGITUDE";
    private static final String EXTRA_USER_IS_SELF = "EXTRA_USER_IS_SELF";

    private GBriroto briroto;
    private Context context;
    private Handler handler;
    private HandlerThread thread;
    /**
     * Values may be null, because a stored code with no place or no matching entry maps to null.
     */
    private Map<String, RecentDestination> destinations;

    DestinationTracker(Context context, GBriroto briroto) {
        this.destinations = Collections.synchronizedMap(new HashMap<String, RecentDestination>());
        this.briroto = briroto;
        this.context = context.getApplicationContext();

        thread = new HandlerThread(TAG_THREAD, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Messages run on the background looper, so the pending-entry query in storeDestination
        // stays off the thread that delivers Briroto events.
        handler = new Handler(thread.getLooper(), this);
    }

    // Posts the ticket's destination (or its removal once completed) to the worker thread
    private void sendTicketMessage(GTicket ticket, GUser user) {
        // Tickets without an invite code are skipped, since the code is the map key.
        if (ticket != null) {
            String inviteCode = ticket.getCode();

            if (inviteCode != null) {
                // A completed ticket removes its code; an open one is stored even when it has no
                // destination.
                if (ticket.isCompleted()) {
                    Message message = handler.obtainMessage(MESSAGE_DESTINATION_REMOVE);
                    message.obj = inviteCode;
                    message.sendToTarget();
                } else {
                    GPlace destination = ticket.getDestination();

                    Message message = handler.obtainMessage(MESSAGE_DESTINATION_STORE);
                    message.obj = inviteCode;

                    // Place data is copied out of GPlace into plain values at event time, so the
                    // worker reads only the Bundle.
                    Bundle data = message.getData();
                    data.putBoolean(EXTRA_PLACE_PRESENT, destination != null);

                    if (destination != null) {
                        data.putString(EXTRA_PLACE_NAME, destination.getName());
                        data.putDouble(EXTRA_PLACE_LATITUDE, destination.getLatitude());
                        data.putDouble(EXTRA_PLACE_LONGITUDE, destination.getLongitude());

                        // The self flag is written only when both a place and a user exist;
                        // storeDestination reads false otherwise.
                        if (user != null)
                            data.putBoolean(EXTRA_USER_IS_SELF, user.isSelf());
                    }
                    message.setData(data);
                    message.sendToTarget();
                }
            }
        }
    }

    private void handleUserTicket(GUserTicket userTicket) {
        if (userTicket != null) {
            GTicket ticket = userTicket.getTicket();
            GUser user = userTicket.getUser();

            sendTicketMessage(ticket, user);
        }
    }

    private void removeDestination(String code) {
        destinations.remove(code);
    }

    // Stores the destination for the given invite code; null when no place or no matching entry exists
    private void storeDestination(String code, Bundle bundle) {
        RecentDestination destination = null;

        // Without a place the code still maps to null, which replaces any earlier destination for
        // it.
        if (bundle.getBoolean(EXTRA_PLACE_PRESENT)) {
            String name = bundle.getString(EXTRA_PLACE_NAME);
            double latitude = bundle.getDouble(EXTRA_PLACE_LATITUDE);
            double longitude = bundle.getDouble(EXTRA_PLACE_LONGITUDE);
            boolean self = bundle.getBoolean(EXTRA_USER_IS_SELF, false);

            List<TicketEntry> tickets = BrirotoDao.getPendingEntries(context.getContentResolver());

            for (TicketEntry entry : tickets) {
                // Entry URIs pass through cleanupInviteCode before being compared with the
                // ticket's code, and the first pending entry that matches wins.
                String inviteCode = briroto.cleanupInviteCode(entry.getUri());

                if (code != null && code.equals(inviteCode)) {
                    destination = new RecentDestination(entry.getReceiver(), entry.getSender(), self, name, latitude, longitude);
                    break;
                }
            }
        }
        destinations.put(code, destination);
    }

    private void refreshAllTickets() {
        GUserManager userManager = briroto.getUserManager();
        // Posts one message per ticket of every known user, so a full refresh can queue many
        // stores and removes at once.
        for (GUser user : userManager.getUsers()) {
            for (GTicket ticket : user.getTickets()) {
                sendTicketMessage(ticket, user);
            }
        }
    }

    public void startListening() {
        briroto.addListener(this);
    }

    public void stopListening() {
        // The order matters: removing the listener stops new posts, removeMessages drops queued
        // work, and join waits for any handleMessage in progress, so no store can land after the
        // final clear.
        briroto.removeListener(this);

        handler.removeMessages(MESSAGE_DESTINATION_STORE);
        handler.removeMessages(MESSAGE_DESTINATION_REMOVE);

        thread.quit();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and goes on to clear the map without waiting further.
            Thread.currentThread().interrupt();
        }

        destinations.clear();
    }

    List<RecentDestination> getDestinations() {
        // Returns a copy that callers can keep while the worker goes on changing the map; it may
        // contain null entries.
        return new ArrayList<>(destinations.values());
    }

    @Override
    public void eventsOccurred(final GBriroto briroto, int eventType, final int eventInfo, Object o) {
        try {
            switch (eventType) {
                case 1: {
                    // Only event type 1 is handled; the single-ticket bit is tested before the
                    // full-refresh bit 0x8000, and at most one of them runs per event.
                    if ((eventInfo & 0x400000) != 0) {
                        // The event carries a single user ticket
                        String message = EventsFormatter.format(this.briroto, eventType, eventInfo, o);
                        AppLog.logInfo(TAG, message, false);

                        GUserTicket userTicket = (GUserTicket) o;
                        handleUserTicket(userTicket);
                    } else if ((eventInfo & 0x8000) != 0) {
                        String message = EventsFormatter.format(this.briroto, eventType, eventInfo, o);
                        AppLog.logInfo(TAG, message, false);

                        refreshAllTickets();
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Exceptions, including a failed cast of o, are logged here instead of reaching
            // Briroto.
            AppLog.logWarning(TAG, "Caught exception in \"eventsOccurred()\"", ex, false);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean handled = true;
        // Runs on the worker looper; unknown codes return false so the Handler's own handling
        // applies.
        switch (message.what) {
            case MESSAGE_DESTINATION_REMOVE: {
                removeDestination((String) message.obj);
                break;
            }
            case MESSAGE_DESTINATION_STORE: {
                storeDestination((String) message.obj, message.getData());
                break;
            }
            default:
                handled = false;
        }
        return handled;
    }
}
