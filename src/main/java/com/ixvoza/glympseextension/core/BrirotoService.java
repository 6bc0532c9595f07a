/*
 * Runs a background Android service that owns one Briroto instance for its whole lifetime.
 * onCreate starts a worker HandlerThread, creates, configures and starts Briroto, and queues a
 * ticket check. One-time initialization happens either there, if Briroto already reports started,
 * or on the first event whose info has bit 0x100. Each check runs on the worker thread and stops
 * the service when no pending tickets remain and no client is bound; otherwise it calls
 * BrirotoApiService.startService and queues the next check. Subclasses supply the binder and the
 * two hooks.
 */
package com.ixvoza.glympseextension.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.lib.EventsFormatter;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.geocoder.AddressCache;
import com.ixvoza.glympseextension.util.AppLog;
import com.ixvoza.glympseextension.util.ChatUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class BrirotoService extends Service implements Handler.Callback, GEventListener {
    private static final String TAG = BrirotoService.class.getSimpleName();
    private static final String TAG_THREAD = BrirotoService.class.getSimpleName() + "_handlerthread";

    private static final int MESSAGE_SERVICE_CHECK = 30;

    /**
     * 30 seconds gives 30000 ms; scheduleCheck uses it for every delay, including the first check
     * queued in onCreate.
     */
    private static final int CHECK_INTERVAL_MS = (int) TimeUnit.SECONDS.toMillis(30);
    private static final int INITIAL_DELAY_MS = (int) TimeUnit.SECONDS.toMillis(5);

    protected GBriroto briroto;
    private Handler handler;
    private BrirotoConfigurator configurator;
    private HandlerThread handlerThread;
    /**
     * Set by onBind and onRebind and cleared by onUnbind; checkTickets reads it on the worker
     * thread to keep the service running while a client is bound.
     */
    private boolean bound = false;
    private boolean initialized = false;

    private void initialize() {
        // Preferences are applied before the subclass hook runs. The flag is set only after both
        // return, so if either throws inside eventsOccurred the flag stays false and a later 0x100
        // event tries again.
        configurator.applyPreferences(getApplicationContext(), briroto);

        onInitialized();
        initialized = true;
    }

    // Picks the profile name or the account name, keeping only the first word and the part before '@'
    private void updateNickname(Context context, GBriroto briroto) {
        String activeName = ChatUtils.getProfileDisplayName(context);
        String activeAccountName = ChatUtils.getGoogleAccountName(context);
        String nickname;

        // Example: a profile name "+1 555" fails isValidName, so a non-empty account name replaces
        // it; with no account name the phone-like profile name is kept. With both empty, the
        // string resource is used.
        if (TextUtils.isEmpty(activeName)) {
            nickname = TextUtils.isEmpty(activeAccountName) ? context.getString(R.string.g_text_briroto) : activeAccountName;
        } else {
            nickname = isValidName(activeName)
                    ? activeName
                    : TextUtils.isEmpty(activeAccountName) ? activeName : activeAccountName;
        }

        String[] names;
        // Only a valid name is cut at the first space, so "Ann Lee" becomes "Ann"; a phone-like
        // name keeps its spaces.
        if (isValidName(nickname)) {
            names = nickname.split(" ");
            nickname = names[0];
        }

        // Any non-empty nickname then keeps only the text before its first '@', which trims an
        // account-style name to its local part.
        if (!TextUtils.isEmpty(nickname)) {
            names = nickname.split("@");
            nickname = names[0];
        }

        GUserManager userManager = briroto.getUserManager();
        GUser user = userManager.getSelf();
        user.setNickname(nickname);
    }

    // A name is valid when it is not only a phone number
    private boolean isValidName(String name) {
        String preprocessed = "";

        if (!TextUtils.isEmpty(name)) {
            // Spaces and plus signs are removed before the digit test: "+1 555 0100" becomes
            // "15550100", which is digits only, so it is not a valid name, while "Ann" passes.
            preprocessed = name.replace(" ", "").replace("+", "");
        }

        return !TextUtils.isEmpty(name) && !TextUtils.isDigitsOnly(preprocessed);
    }

    private void scheduleCheck() {
        // Removing any queued check first keeps at most one pending, so each call restarts the
        // 30-second wait instead of adding a second timer.
        handler.removeMessages(MESSAGE_SERVICE_CHECK);
        handler.sendEmptyMessageDelayed(MESSAGE_SERVICE_CHECK, CHECK_INTERVAL_MS);
    }

    // Stops the service when nothing is pending and no client is bound, otherwise checks again later
    private void checkTickets() {
        // Runs from handleMessage on the worker looper, so this content-resolver query stays off
        // the main thread.
        List<TicketEntry> tickets = BrirotoDao.getPendingEntries(getContentResolver());
        int count = tickets.size();

        AppLog.logDebug(TAG, "Not expired tickets: " + count, false);

        // No new check is queued on this path, so the periodic loop ends together with the
        // service.
        if (count == 0 && !bound) {
            stopSelf();
        } else {
            BrirotoApiService.startService(this);
            scheduleCheck();
        }
    }

    protected abstract IBinder createBinder();

    protected abstract void onInitialized();

    protected abstract void onSessionEvent();

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventInfo, Object o) {
        String message = EventsFormatter.format(briroto, eventType, eventInfo, o);
        AppLog.logInfo(TAG, message, false);

        // Exceptions from the hooks, initialize or updateNickname are logged and swallowed here
        // instead of propagating back into Briroto's event dispatch.
        try {

            switch (eventType) {
                case 1: {
                    // Bits are tested in this order and only the first set one is acted on: 0x100
                    // initializes once, 0x200 calls the session hook, 0x80 updates the nickname.
                    if ((eventInfo & 0x100) != 0) {
                        if (!initialized) {
                            AppLog.logDebug(TAG, "Initialization done inside PLATFORM_STARTED event", false);
                            initialize();
                        }
                    } else if ((eventInfo & 0x200) != 0) {
                        onSessionEvent();
                    } else if ((eventInfo & 0x80) != 0) {
                        updateNickname(getApplicationContext(), briroto);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            AppLog.logWarning(TAG, "Caught exception in \"eventsOccurred()\": ", false);
            ex.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Unknown codes return false, which lets the Handler fall back to its own handleMessage.
        boolean handled = true;
        switch (message.what) {
            case MESSAGE_SERVICE_CHECK: {
                checkTickets();
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logDebug(TAG, "onBind()", false);

        // createBinder is called on every onBind, so the subclass decides whether the binder is
        // shared.
        bound = true;
        return createBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppLog.logDebug(TAG, "onCreate()", false);

        handlerThread = new HandlerThread(TAG_THREAD, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), this);

        briroto = BrirotoFactory.createBriroto(
                getApplicationContext(),
                "api.briroto.com",
                "YOUR_BRIROTO_API_KEY",
                "follow-me");

        // Registered before start() so events raised while Briroto starts reach eventsOccurred.
        briroto.addListener(this);

        configurator = new BrirotoConfigurator();
        // Defaults are set before start; user preferences wait until initialize.
        configurator.applyDefaults(briroto);

        briroto.start();

        briroto.setActive(true);

        // Needs the handler built above; the first check fires 30 seconds from now.
        scheduleCheck();

        // Covers Briroto reporting started before any 0x100 event arrives; the initialized flag
        // stops the event path from running initialize a second time.
        if (briroto.isStarted() && !initialized) {
            AppLog.logDebug(TAG, "Initialization done inside onCreate()", false);
            initialize();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLog.logDebug(TAG, "onDestroy()", false);

        // The queued check is dropped before the worker looper quits, and Briroto is then torn
        // down in the reverse order of onCreate: deactivated, stopped, listener removed.
        handler.removeMessages(MESSAGE_SERVICE_CHECK);

        handlerThread.quit();
        briroto.setActive(false);
        briroto.stop();
        briroto.removeListener(this);
    }

    @Override
    public void onRebind(Intent intent) {
        AppLog.logDebug(TAG, "onRebind()", false);
        bound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.logDebug(TAG, "onStartCommand()", false);
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read.
        return START_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Passes the trim level on to the shared address cache.
        AddressCache.trimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.logDebug(TAG, "onUnbind()", false);
        bound = false;
        // Returning true makes the system call onRebind for later binds, which sets bound again.
        return true;
    }
}
