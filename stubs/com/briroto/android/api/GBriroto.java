// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.GBrirotoPartner;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GContextHolder;
import com.briroto.android.ui.GDrawableExt;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * One client of the location-sharing service. With no service to reach, the shares it is given
 * are kept and issued here (ids, invite codes and links), run for their time and end; followed
 * shares are those issued in this process. Events (type 1) to its listeners: 0x80 own user ready,
 * 0x100 started, 0x200 stopped, 0x400 own location changed, 0x8000 users changed, 0x20000 ticket
 * added, 0x40000 ticket removed, 0x80000 ticket changed, 0x100000 history changed, 0x400000 ticket
 * received from an invite (a GUserTicket). Invite look-ups report type 2: 1 decoded, 2 invalid.
 */
public class GBriroto extends GEventSink implements GBrirotoPrivate, GBrirotoPartner {
    /** Shares issued in this process, by invite code: what the service would know. */
    private static final Map<String, GTicket> ISSUED = new HashMap<>();
    /** The device's own user, one per device id, whichever instance asks. */
    private static final Map<String, GUser> SELVES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int nextTicketId = 1;

    private final GContextHolder contextHolder;
    private final String baseUrl;
    private final String apiKey;
    private final String deviceId;
    private final GConfig config = new GConfig();
    private final GUserManager userManager = new GUserManager();
    private final GHistoryManager historyManager = new GHistoryManager();
    private final GLocationManager locationManager;
    private final GPlaceSearchEngine placeSearchEngine;
    private final GHandoffManager handoffManager = new GHandoffManager();
    private final Map<GTicket, Runnable> expiryChecks = new HashMap<>();
    private boolean started;
    private boolean active;
    private int etaMode;
    private boolean restoreHistory = true;

    GBriroto(Context context, String baseUrl, String apiKey, String deviceId) {
        this.contextHolder = new GContextHolder(context);
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.deviceId = deviceId;
        locationManager = new GLocationManager(this, context);
        placeSearchEngine = new GPlaceSearchEngine(this, context);
    }

    @Override
    public GContextHolder getContextHolder() {
        return contextHolder;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    public GConfig getConfig() {
        return config;
    }

    @Override
    public GUserManager getUserManager() {
        return userManager;
    }

    @Override
    public GHistoryManager getHistoryManager() {
        return historyManager;
    }

    @Override
    public GLocationManager getLocationManager() {
        return locationManager;
    }

    public GPlaceSearchEngine getPlaceSearchEngine() {
        return placeSearchEngine;
    }

    public GHandoffManager getHandoffManager() {
        return handoffManager;
    }

    public long getTime() {
        return System.currentTimeMillis();
    }

    public boolean isStarted() {
        return started;
    }

    public void setEtaMode(int mode) {
        etaMode = mode;
    }

    public void setRestoreHistory(boolean restore) {
        restoreHistory = restore;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        if (userManager.getSelf() == null) {
            GUser self;
            synchronized (SELVES) {
                self = SELVES.get(deviceId);
                if (self == null) {
                    self = new GUser(this, "self-" + deviceId, true);
                    SELVES.put(deviceId, self);
                }
            }
            userManager.setSelf(self);
            if (restoreHistory) {
                // the service's record of the own shares, oldest first so the newest ends on top
                GArray<GTicket> own = self.getTickets();
                for (int i = own.length() - 1; i >= 0; i--) {
                    if (!own.at(i).isWatching()) {
                        historyManager.add(own.at(i));
                    }
                }
            }
        }
        post(this, 1, 0x100, null);
        post(this, 1, 0x80, userManager.getSelf());
        locationManager.update();
        broadcast("com.briroto.android.hal.service.STARTED");
    }

    /** The platform's broadcasts to the app (its service started, a share to notify of). */
    private void broadcast(String action) {
        Context context = contextHolder.getContext();
        context.sendBroadcast(new android.content.Intent(action).setPackage(context.getPackageName()));
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        for (Runnable check : expiryChecks.values()) {
            mainHandler().removeCallbacks(check);
        }
        expiryChecks.clear();
        locationManager.update();
        post(this, 1, 0x200, null);
    }

    /** Whether the app is in use; location is taken only while it is or a share runs. */
    public void setActive(boolean active) {
        this.active = active;
        locationManager.update();
    }

    /**
     * The invite code in an invite link or code: its last path part, without query, upper case.
     */
    public String cleanupInviteCode(String invite) {
        if (invite == null) {
            return null;
        }
        String code = invite.trim();
        int query = code.indexOf('?');
        if (query >= 0) code = code.substring(0, query);
        while (code.endsWith("/")) code = code.substring(0, code.length() - 1);
        int slash = code.lastIndexOf('/');
        if (slash >= 0) code = code.substring(slash + 1);
        return code.toUpperCase(java.util.Locale.US);
    }

    /**
     * Hands a new ticket to the service. Returns false when the SDK is not started or the ticket
     * was sent before; the ticket then reports 0x1000 (sent) once issued.
     */
    public boolean sendTicket(final GTicket ticket) {
        if (!started || ticket == null) {
            return false;
        }
        if (ticket.getState() != GTicket.STATE_NONE) {
            // an issued ticket is re-sent after a change: nothing more to do here
            return ticket.briroto == this && ticket.isActive();
        }
        if (ticket.getDuration() <= 0 || ticket.getDuration() > config.getMaximumTicketDuration()) {
            ticket.sending(this, userManager.getSelf());
            ticket.fail();
            ticket.post(this, 4, 0x100000, ticket);
            return true;
        }
        final GUser self = userManager.getSelf();
        ticket.sending(this, self);
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                issue(ticket, self);
            }
        });
        return true;
    }

    private void issue(GTicket ticket, GUser self) {
        long now = System.currentTimeMillis();
        String id;
        String code;
        synchronized (ISSUED) {
            id = Integer.toString(nextTicketId++);
            do {
                code = newCode();
            } while (ISSUED.containsKey(code));
            ISSUED.put(code, ticket);
        }
        ticket.activate(id, code, now);
        boolean first = true;
        for (GInvite invite : ticket.getInvites()) {
            String inviteCode = code;
            if (!first) {
                synchronized (ISSUED) {
                    do {
                        inviteCode = newCode();
                    } while (ISSUED.containsKey(inviteCode));
                    ISSUED.put(inviteCode, ticket);
                }
            }
            first = false;
            invite.issue(inviteCode, inviteLink(inviteCode));
        }
        historyManager.add(ticket);
        self.addTicket(ticket);
        scheduleExpiry(ticket);
        locationManager.update();
        ticket.post(this, 4, 0x1000, ticket);
        post(this, 1, 0x20000, ticket);
        post(this, 1, 0x100000, null);
    }

    private String newCode() {
        final String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder(9);
        for (int i = 0; i < 8; i++) {
            if (i == 4) sb.append('-');
            sb.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return sb.toString();
    }

    private String inviteLink(String code) {
        String host = baseUrl.startsWith("api.") ? baseUrl.substring(4) : baseUrl;
        return "https://" + host + "/" + code;
    }

    /** Ends the ticket when its time is up, checking again after each change. */
    private void scheduleExpiry(final GTicket ticket) {
        Runnable old = expiryChecks.remove(ticket);
        if (old != null) {
            mainHandler().removeCallbacks(old);
        }
        if (ticket.isCompleted() || ticket.isWatching()) {
            return;
        }
        Runnable check = new Runnable() {
            @Override
            public void run() {
                expiryChecks.remove(ticket);
                if (ticket.getState() == GTicket.STATE_ACTIVE) {
                    if (System.currentTimeMillis() >= ticket.getExpireTime()) {
                        ticket.finish(GTicket.STATE_EXPIRED);
                    } else {
                        scheduleExpiry(ticket);
                    }
                }
            }
        };
        expiryChecks.put(ticket, check);
        mainHandler().postDelayed(check, Math.max(0L, ticket.getExpireTime() - System.currentTimeMillis()));
    }

    void ticketChanged(GTicket ticket) {
        scheduleExpiry(ticket);
        post(this, 1, 0x80000, ticket);
    }

    void ticketEnded(GTicket ticket) {
        Runnable check = expiryChecks.remove(ticket);
        if (check != null) {
            mainHandler().removeCallbacks(check);
        }
        if (ticket.getUser() != null) {
            ticket.getUser().ticketEnded(ticket);
        }
        locationManager.update();
        post(this, 1, 0x80000, ticket);
        if (!ticket.isWatching()) {
            post(this, 1, 0x100000, null);
        }
    }

    boolean hasActiveShare() {
        GUser self = userManager.getSelf();
        return self != null && self.getActive() != null;
    }

    void selfMoved(GLocation location) {
        GUser self = userManager.getSelf();
        if (self == null) {
            return;
        }
        self.setLocation(location);
        post(this, 1, 0x400 | 0x8000, self);
    }

    /**
     * Looks an invite up. Reports type 2 on the returned sink: 1 with the code when the share is
     * known (a share issued in this process that is not the own user's is then followed, and
     * reported as 0x400000 and 0x20000), 2 when no share has that code.
     */
    public GEventSink decodeInvite(String invite, int type, GPrimitive options) {
        if (!started || invite == null) {
            return null;
        }
        final String code = cleanupInviteCode(invite);
        final GEventSink sink = new GEventSink();
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                GTicket shared;
                synchronized (ISSUED) {
                    shared = ISSUED.get(code);
                }
                if (shared == null) {
                    sink.post(GBriroto.this, 2, 2, code);
                    return;
                }
                if (shared.briroto != GBriroto.this && historyManager.findTicketByInviteCode(code) == null
                        && userManager.findTicketByInviteCode(code) == null) {
                    follow(shared, code);
                }
                sink.post(GBriroto.this, 2, 1, code);
            }
        });
        return sink;
    }

    private void follow(GTicket shared, String code) {
        GUser owner = shared.getUser();
        String userId = owner == null ? "user-" + code : owner.getId();
        GUser user = userManager.findUserById(userId);
        if (user == null) {
            user = new GUser(this, userId, false);
            if (owner != null) {
                user.setNickname(owner.getNickname());
            }
            userManager.add(user);
        }
        GTicket watched = new GTicket(shared.getDuration(), shared.getMessage(), shared.getDestination());
        watched.watch(this, user, shared);
        user.addTicket(watched);
        if (owner != null && owner.getLocation() != null) {
            user.setLocation(owner.getLocation());
        }
        shared.viewed();
        post(this, 1, 0x400000, new GUserTicket(user, watched));
        post(this, 1, 0x20000, watched);
        post(this, 1, 0x8000, user);
        broadcast("com.briroto.android.hal.service.NOTIFICATION");
    }

    /**
     * A picture of an invite's share for a chat preview: a map-coloured image of the requested
     * size with the sharer's last position marked in the middle. Reports type 7 when ready.
     */
    public GImage createInviteSnapshot(String code, GPrimitive options, GPrimitive style) {
        if (code == null) {
            return null;
        }
        final int width = options != null && options.getLong("width") > 0 ? (int) options.getLong("width") : 320;
        final int height = options != null && options.getLong("height") > 0 ? (int) options.getLong("height") : 240;
        final GImage image = new GImage(inviteLink(code));
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(0xFFE8E4D8);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0xFF1E88E5);
                canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 12f, paint);
                image.loaded(GBriroto.this, new GDrawableExt(bitmap));
            }
        });
        return image;
    }
}
