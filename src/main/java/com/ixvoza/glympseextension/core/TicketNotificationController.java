/*
 * Turns Briroto events into Android notifications about tickets: a warning five minutes before one
 * of the user's own tickets expires, a notice when another user's ticket gets a new destination,
 * and a notice when the viewer count of an own ticket rises. start registers the listener and
 * seeds state from existing tickets, then eventsOccurred sends each event to a handler method.
 * Per-ticket state is kept in maps keyed by ticket id or code (pending warning runnables, last
 * seen destinations, viewer counts, destination notification ids), plus a set of dismissed entry
 * object ids that suppresses every notification for that entry. Notification ids come from the
 * ticket: the numeric id for viewed notices, id + 1 for warnings, and the code's hashCode for
 * destination notices.
 */
package com.ixvoza.glympseextension.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.text.TextUtils;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.EventsFormatter;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Processes various Briroto events to display "should be running out soon" notification
 * and updates in chat.
 */
class TicketNotificationController implements GEventListener {

    private static final String logTag = TicketNotificationController.class.getSimpleName();

    private Context context;

    private GBriroto briroto;

    // TODO: refactor notification ID generation. This is fishy.
    private HashMap<String, Integer> notificationIds;

    // Only tickets expiring later than this get a warning trigger
    private long triggerThresholdMillis = TimeUnit.MINUTES.toMillis(29);
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this controller.
     */
    private Handler handler;
    // Should be reused in removeCallbacks(tagertRunnable)
    private HashMap<String, Runnable> triggerRunnables;
    /**
     * Last seen destination per ticket code, the baseline that onPlaceChanged compares against.
     */
    private HashMap<String, GPlace> lastPlaces;
    /**
     * Entry object ids the user dismissed; buildNotificationBuilder returns null for these, so
     * nothing is posted for them until expiry or state 64 removes them.
     */
    private Set<String> dismissedTickets;
    /**
     * Viewer count per own ticket id; onViewersChanged posts only when the new count is higher
     * than the stored one.
     */
    private HashMap<String, Integer> viewerCounts;

    private NotificationManager notificationManager;

    TicketNotificationController(@NonNull Context c, @NonNull GBriroto g) {
        context = c;
        briroto = g;
        handler = new Handler();
        triggerRunnables = new HashMap<>();
        lastPlaces = new HashMap<>();
        notificationIds = new HashMap<>();
        dismissedTickets = new HashSet<>();
        viewerCounts = new HashMap<>();

        notificationManager = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);

        AppLog.logDebug(logTag, "Notifications manager created", false);
    }

    /**
     * Milliseconds from now until five minutes before expiry, for example expiry 40 minutes away
     * gives 35 minutes; it is negative when less than five minutes remain, so postDelayed runs the
     * warning at once.
     */
    private long computeTriggerDelay(GTicket ticket) {
        return ticket.getExpireTime() - briroto.getTime() - TimeUnit.MINUTES.toMillis(5);
    }

    /**
     * Returns null when no local chat entry exists or the entry was dismissed, because the builder
     * is null then.
     */
    private Notification buildNotification(GTicket ticket, int notificationId) {
        Notification notification = null;
        NotificationCompat.Builder builder = buildNotificationBuilder(ticket);

        String text = context.getString(R.string.g_user_updated_destination);

        TicketEntry entry = ChatUtils.findLocalEntry(context, briroto, ticket);
        NotificationCompat.Action action = buildAction(ticket, entry, notificationId);
        if (builder != null) {
            notification = builder
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .addAction(action).build();
        }

        return notification;
    }

    /**
     * Uses the fixed request code 1 with FLAG_CANCEL_CURRENT, so each new warning's intent
     * replaces the previous warning's intent whatever the ticket.
     */
    private PendingIntent createReplyIntent(TicketEntry entry, GTicket ticket) {
        PendingIntent pending = null;
        if (entry != null) {
            Intent replyIntent = new Intent(context, BrirotoApiService.class);
            replyIntent.putExtra("notification_sender", entry.getSender());
            replyIntent.putExtra("notification_receiver", entry.getReceiver());
            replyIntent
                    .putExtra("notification_briroto_id", nextId(Integer.valueOf(ticket.getId())));
            replyIntent.setAction(BrirotoApiService.ACTION_ADD_15_MINS);
            pending = PendingIntent.getService(context, 1, replyIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return pending;
    }

    @NonNull
    private NotificationCompat.Action buildAction(GTicket ticket, TicketEntry entry, int notificationId) {
        PendingIntent pending = createOpenIntent(ticket, entry, notificationId);

        return new NotificationCompat.Action.Builder(R.drawable.g_add_15_min_background_disabled,
                context.getString(R.string.g_ignore), pending).build();
    }

    /**
     * A receiver that is an RCS chat gives an empty name and falls back to the group chat label;
     * otherwise the display name is resolved to a user name, unless that name is empty or itself
     * an RCS chat id.
     */
    private String getSenderName(TicketEntry entry) {
        String senderName = !ChatUtils.isRcsChat(entry.getReceiver())
                ? ChatUtils.getEntryDisplayName(entry) : "";

        if (!ChatUtils.isRcsChat(senderName) && !TextUtils.isEmpty(senderName)) {
            senderName = ChatUtils.resolveUserName(context, senderName);
        } else {
            senderName = context.getResources().getString(R.string.g_group_chat);
        }
        return senderName;
    }

    private void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    /**
     * The first destination seen for a code is only stored. A later destination with different
     * latitude or longitude posts a notification under code.hashCode() and then drops the stored
     * place, so the following change is stored again rather than notified. An unchanged
     * destination does nothing.
     */
    private void onPlaceChanged(GTicket ticket, GPlace place) {
        String code = ticket.getCode();
        GPlace lastPlace = lastPlaces.get(code);
        if (lastPlace == null ||
                place.getLatitude() != lastPlace.getLatitude()
                        || place.getLongitude() != lastPlace.getLongitude()) {
            if (lastPlace == null) {
                lastPlaces.put(code, place);
            } else {
                ChatUtils.findLocalEntry(context, briroto, ticket);

                int id = code.hashCode();

                Notification notification = buildNotification(ticket, id);

                if (notification != null) {
                    notificationManager.notify(id, notification);
                }

                lastPlaces.remove(code);
                // Remembers the id so dismissNotification can cancel this notice by ticket code.
                notificationIds.put(code, id);
            }
        }
    }

    private void onTicketChanged(GTicket ticket, GUser user) {
        // Only tickets owned by other users are handled here.
        if (ticket == null || user == null || user.isSelf()) return;
        GPlace place = ticket.getDestination();
        String code = ticket.getCode();
        if (place != null) {
            AppLog.logDebug(logTag,
                    "Incoming ticket changed, destination: " + ticket.getDestination().getLatitude(), false);
            onPlaceChanged(ticket, place);
        }
        // For state 64 the entry's dismissal is cleared, the stored destination is dropped and the
        // destination notice is cancelled by code.
        if (ticket.getState() == 64) {
            TicketEntry entry = ChatUtils.findLocalEntry(context, briroto, ticket);
            if (entry != null) {
                dismissedTickets.remove(entry.getObjectId());
            }
            lastPlaces.remove(code);
            dismissNotification(null, code);
        }
    }

    /**
     * A non-empty code cancels only the destination notice recorded for that code. Otherwise the
     * ticket's numeric id cancels both the viewed notice (id) and the warning (id + 1).
     */
    private void dismissNotification(GTicket ticket, String ticketCode) {
        if (!TextUtils.isEmpty(ticketCode)) {
            AppLog.logDebug(logTag, ticketCode, false);
            // Only tickets whose destination changed have a notification id
            Integer notificationId = notificationIds.get(ticketCode);
            if (notificationId != null) {
                cancelNotification(notificationId);
            }
        } else if (ticket != null) {
            // Integer.valueOf throws NumberFormatException for a non-numeric ticket id; inside
            // eventsOccurred this is caught and logged.
            int id = Integer.valueOf(ticket.getId());
            cancelNotification(identity(id));
            cancelNotification(nextId(id));
        }
    }

    private void onTicketsChanged(GArray<GTicket> tickets, GUser user) {
        for (GTicket ticket : tickets) {
            onTicketChanged(ticket, user);
        }
    }

    /**
     * Viewed notices are posted under the plain ticket id; identity and nextId keep the two id
     * schemes for the same ticket side by side.
     */
    private int identity(int id) {
        return id;
    }

    /**
     * Intent for the Ignore action, carrying the entry URI and the notification id to clear.
     * The notification id is the request code, so each notification keeps its own intent.
     */
    private PendingIntent createOpenIntent(GTicket ticket, TicketEntry entry, int id) {
        PendingIntent pending = null;
        if (entry != null) {
            Intent openIntent = new Intent(context, BrirotoApiService.class);
            openIntent.setAction(BrirotoApiService.ACTION_IGNORE_NOTIFICATIONS);
            openIntent.putExtra("notification_briroto_uri",
                    entry.getUri());
            openIntent.putExtra("notification_briroto_id", id);

            // Each notification id gets its own request code, so FLAG_CANCEL_CURRENT only replaces
            // the intent of the same notification.
            pending = PendingIntent.getService(context, id, openIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return pending;
    }

    /**
     * True when more than 29 minutes remain, for example 30 minutes remaining is true and exactly
     * 29 is false; only these tickets get a warning scheduled.
     */
    private boolean isLongLived(GTicket ticket) {
        return ticket.getExpireTime() - briroto.getTime() > triggerThresholdMillis;
    }

    private int nextId(int id) {
        return id + 1;
    }


    /**
     * Shared base for all three notification kinds; returns null when the ticket has no local chat
     * entry or its entry object id is in dismissedTickets.
     */
    private NotificationCompat.Builder buildNotificationBuilder(GTicket ticket) {
        NotificationCompat.Builder builder = null;

        TicketEntry entry = ChatUtils.findLocalEntry(context, briroto, ticket);
        if (entry != null && !dismissedTickets.contains(entry.getObjectId())) {
            boolean isRcs = true;
            String senderName = context.getResources().getString(R.string.g_group_chat);
            if (entry != null) {
                isRcs = ChatUtils.isRcsChat(entry.getReceiver());
                senderName = getSenderName(entry);
            }

            Drawable avatar;

            ContactAvatarLoader avatarLoader = new ContactAvatarLoader(entry, senderName);
            // RCS receivers show the app's notification icon, while other chats load the contact
            // avatar and make it circular.
            if (isRcs) {
                avatar = context.getResources().getDrawable(R.drawable.g_vc_icn_briroto_notification_blue);
            } else {
                avatar = avatarLoader.makeCircular(context, avatarLoader.loadAvatar(context));
            }

            builder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true).setContentTitle(senderName)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.g_vc_icn_briroto_notification_blue)
                    .setLargeIcon(isRcs ? ((BitmapDrawable) avatar).getBitmap() : ((RoundedBitmapDrawable) avatar).getBitmap())
                    .setContentIntent(ChatUtils.buildOpenPendingIntent(context, entry, false))
                    .setVibrate(new long[]{0})
                    .setDefaults(-1);
        }

        return builder;
    }

    /**
     * Returns null when there is no entry or the entry is dismissed; the runnable is removed from
     * triggerRunnables whenever an entry exists, even if nothing is built.
     */
    private Notification buildFiveMinuteWarning(GTicket ticket) {
        TicketEntry entry = ChatUtils.findLocalEntry(context, briroto, ticket);
        Notification note = null;
        if (entry != null) {
            PendingIntent pending = createReplyIntent(entry, ticket);
            triggerRunnables.remove(ticket.getId());

            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(
                            R.drawable.g_add_15_min_background_disabled,
                            context.getString(R.string.g_string_15_min),
                            pending).build();
            NotificationCompat.Builder builder = buildNotificationBuilder(ticket);
            if (builder != null) {
                String text = context.getString(R.string.g_briroto_running_out_in_five_minutes);
                builder.setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .addAction(action).build();
                note = builder.build();
            }
        }
        return note;
    }


    /**
     * Must run after the listener is registered in start. Own long-lived tickets that are not in
     * state 64 get a warning trigger and a viewer-count baseline from their first invite.
     * Destinations of every known user's tickets are stored so that only later changes notify.
     */
    private void loadExistingTickets() {
        GArray<GTicket> userTickets = briroto.getUserManager().getSelf().getTickets();
        if (userTickets.length() > 0) {
            for (GTicket ticket : userTickets) {
                if (ticket == null || !isLongLived(ticket)
                        || ticket.getState() == 64) continue;
                scheduleTrigger(ticket);
                // Assumes at least one invite; at(0) on an empty array would fail here, outside
                // the event handler's catch.
                viewerCounts.put(ticket.getId(), ticket.getInvites().at(0).getViewers());
            }
        }

        GArray<GUser> users = briroto.getUserManager().getUsers();
        for (GUser user : users) {
            for (GTicket t : user.getTickets()) {
                GPlace place = t.getDestination();
                if (place != null) {
                    lastPlaces.put(t.getCode(), place);
                }
            }
        }
    }

    /**
     * Returns null when a receiver is registered for "is_full_screen_in_foreground", because
     * LocalBroadcastManager.sendBroadcast returns true only if some receiver matched.
     */
    private Notification buildViewedNotification(GTicket ticket) {
        NotificationCompat.Builder builder = buildNotificationBuilder(ticket);
        Notification notification = null;

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (!manager.sendBroadcast(new Intent("is_full_screen_in_foreground"))) {
            String text = context.getString(R.string.g_briroto_viewed);
            TicketEntry entry = ChatUtils.findLocalEntry(context, briroto, ticket);
            if (entry != null) {
                int id = Integer.valueOf(ticket.getId());
                NotificationCompat.Action action = buildAction(ticket, entry, id);
                if (builder != null) {
                    notification = builder.setContentText(text)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .addAction(action).build();
                }
            }
        }

        return notification;
    }

    /**
     * Only own tickets, and at most one pending runnable per ticket id; calling again while a
     * runnable is pending does nothing.
     */
    private void scheduleTrigger(GTicket ticket) {
        AppLog.logDebug(logTag, "Adding trigger for ticket " + ticket.toString() + " that is going to fire at " + new Date(ticket.getExpireTime() - TimeUnit.MINUTES.toMillis(5)), false);
        if (ticket.getUser().isSelf() && !triggerRunnables.containsKey(ticket.getId())) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    AppLog.logDebug(logTag, "going to fire notification 5 minutes at " + new Date(computeTriggerDelay(ticket)), false);
                    Notification n = buildFiveMinuteWarning(ticket);
                    if (n != null) {
                        int id = Integer.valueOf(ticket.getId());
                        // Warnings use id + 1, for example ticket "1234" warns under 1235 while
                        // its viewed notice uses 1234.
                        notificationManager.notify(nextId(id), n);
                        triggerRunnables.remove(ticket.getId());
                    }
                }
            };
            triggerRunnables.put(ticket.getId(), runnable);
            handler.postDelayed(runnable, computeTriggerDelay(ticket));
        }
    }

    /**
     * Reads the first invite's viewer count. For a ticket id not seen before it stores 0 without
     * notifying, so any later positive count notifies. Otherwise an increase, for example 2 to 3,
     * posts a notice before the new count is stored.
     */
    private void onViewersChanged(GTicket ticket) {
        int viewers = ticket.getInvites().at(0).getViewers();

        String id = ticket.getId();
        if (viewerCounts.containsKey(id)) {
            if (viewerCounts.get(id) < viewers) {
                Notification notification = buildViewedNotification(ticket);
                if (notification != null) {
                    notificationManager.notify(Integer.valueOf(ticket.getId()), notification);
                }
            }
            viewerCounts.remove(id);
            viewerCounts.put(id, viewers);
        } else {
            viewerCounts.put(id, 0);
        }
    }

    /**
     * Removes the pending runnable from the Handler and from the map; a ticket without a pending
     * trigger is ignored.
     */
    private void cancelTrigger(GTicket ticket) {
        String id = ticket.getId();
        if (triggerRunnables.containsKey(id)) {
            handler.removeCallbacks(triggerRunnables.get(id));
            triggerRunnables.remove(id);
        }
    }

    /**
     * The listener is added before existing tickets are loaded, so events raised in between are
     * also seen.
     */
    public void start() {
        briroto.addListener(this);

        loadExistingTickets();
    }

    /**
     * The given id is compared against entry object ids in buildNotificationBuilder, and the given
     * notification id is cancelled at once.
     */
    void dismissTicket(String ticketId, int id) {
        dismissedTickets.add(ticketId);
        cancelNotification(id);
    }

    /**
     * Unsubscribes from Briroto and from every own ticket, and cancels all pending warnings; the
     * other per-ticket maps are kept.
     */
    public void stop() {
        briroto.removeListener(this);
        for (GTicket ticket : briroto.getUserManager().getSelf().getTickets()) {
            ticket.removeListener(this);
        }
        for (Runnable runnable : triggerRunnables.values()) {
            handler.removeCallbacks(runnable);
        }
        triggerRunnables.clear();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object object) {
        AppLog.logInfo(logTag, EventsFormatter.format(this.briroto, type, code, object), false);
        try {
            switch (type) {
                // user and ticket list events
                case 1:
                    // The checks are else-if in this order, so when several bits are set only the
                    // first matching one is handled.
                    if ((code & 0x400000) != 0) {
                        AppLog.logDebug(logTag, "Incoming ticket", false);
                        GUserTicket userTicket = (GUserTicket) object;
                        onTicketChanged(userTicket.getTicket(), userTicket.getUser());
                    } else if ((code & 0x8000) != 0) {
                        GArray<GUser> users = this.briroto.getUserManager().getUsers();
                        // All users' tickets are re-checked only when the user list holds more
                        // than one user.
                        if (users.length() > 1) {
                            for (GUser user : users) {
                                if (user != null) onTicketsChanged(user.getTickets(), user);
                            }
                        }
                    } else if ((code & 0x20000) != 0) {
                        AppLog.logInfo(logTag, EventsFormatter.format(this.briroto, type, code, object), false);
                        GTicket ticket = (GTicket) object;
                        // Another user's ticket ends the event here; an own ticket gets a trigger
                        // only if long-lived, but the listener is added either way.
                        if (ticket == null || !ticket.getUser().isSelf()) return;
                        if (isLongLived(ticket)) {
                            scheduleTrigger(ticket);
                        }
                        // Subscribes this controller to the ticket itself, and the removal branch
                        // below undoes this.
                        ticket.addListener(this);
                    } else if ((code & 0x40000) != 0) {
                        AppLog.logInfo(logTag, EventsFormatter.format(this.briroto, type, code, object), false);
                        GTicket ticket = (GTicket) object;
                        if (ticket == null || ticket.getUser() == null || !ticket.getUser().isSelf())
                            return;
                        cancelTrigger(ticket);
                        // Unsubscribing matches the addListener call made when the own ticket was
                        // added.
                        ticket.removeListener(this);
                    }
                    break;
                // single ticket events
                case 4:
                    if ((code & 0x4000) != 0) {
                        GTicket ticket = (GTicket) object;
                        if (!ticket.getUser().isSelf()) return;
                        onViewersChanged(ticket);
                    } else if ((code & 0x10) != 0) {
                        GTicket ticket = (GTicket) object;
                        AppLog.logDebug(logTag, "New exp time: " + new Date(ticket.getExpireTime()), false);
                        cancelTrigger(ticket);
                        // A changed expiry invalidates both the pending trigger and any warning
                        // already shown, which is id + 1.
                        cancelNotification(nextId(Integer.valueOf(ticket.getId())));
                        // A new trigger is only set when more than 29 minutes remain and the
                        // duration is positive.
                        if (isLongLived(ticket) && ticket.getDuration() > 0) {
                            scheduleTrigger(ticket);
                        }
                    } else if ((code & 2) != 0) {
                        GTicket ticket = (GTicket) object;
                        AppLog.logDebug(logTag, "Ticket expired!", false);
                        cancelTrigger(ticket);
                        viewerCounts.remove(ticket.getId());
                        TicketEntry entry = ChatUtils.findLocalEntry(context, this.briroto, ticket);
                        if (entry != null) {
                            dismissedTickets.remove(entry.getObjectId());
                        }
                        // Passing a null code makes dismissNotification cancel by ticket id,
                        // clearing both the viewed notice and the warning.
                        dismissNotification(ticket, null);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Every handler error, including cast failures and non-numeric ids, is logged here,
            // and only the event that raised it is lost.
            AppLog.logWarning(logTag, "Caught exception in \"eventsOccurred()\": ", false);
            e.printStackTrace();
        }
    }
}
