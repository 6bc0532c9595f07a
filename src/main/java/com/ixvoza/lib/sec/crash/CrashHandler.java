package com.ixvoza.lib.sec.crash;

import android.content.Context;

import com.ixvoza.lib.sec.Event;
import com.ixvoza.lib.sec.SecLib;
import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.network.SecProtocolException;
import com.ixvoza.lib.sec.utils.LogUtils;

/**
 * Crash Handler that logs an internal event with the stack trace of a crashed Exception.
 * 
 * This class sets itself as the handler for uncaught exceptions for all current and future threads.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String EVENT_DESCRIPTION = "Application Crash";

    private static CrashHandler sInstance = null;

    private Context mContext;

    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    private CrashHandler(Context context) {
        mContext = context;
        // The previously installed handler is read here, before init replaces it, so a crash can
        // be forwarded to it afterwards. Reading it after the replacement would make this handler
        // forward to itself.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Initializes the {@link CrashHandler} singleton.
     * 
     * Takes care of creating the instance if it doesn't exist and registering itself as the default handler for uncaught
     * exceptions
     * 
     * @param context The context used for logging the crash event.
     */
    public static synchronized void init(Context context) {
        // Only the first call has any effect. Later calls keep the first instance and its context
        // and ignore the new context.
        if (sInstance == null) {
            sInstance = new CrashHandler(context);
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            LifecycleCache cache = new LifecycleCache(mContext);
            // While the lifecycle cache reports sleeping, the crash is neither counted nor logged,
            // but it is still forwarded below.
            if (!cache.isSleeping()) {
                cache.incrementExceptions();
                Event event = Event.internalEvent(EVENT_DESCRIPTION, exception);
                SecLib.setContext(mContext);
                SecLib.logEvent(event);
            }
        } catch (IllegalStateException e) {
            LogUtils.d("Ignoring IllegalStateException: " + e.getMessage());
        } catch (SecProtocolException spe) {
            LogUtils.d("Ignoring SecProtocolException: " + spe.getMessage());
        }
        // call the original handler
        if (mDefaultHandler != null) {
            // Forwarding keeps the behaviour that was installed before init. If there was none,
            // nothing more happens here.
            mDefaultHandler.uncaughtException(thread, exception);
        }
    }
}
