package com.ixvoza.common_library.seclib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvoza.lib.sec.SecLib;

/**
 * Flushes the logging library's stored events to its backend at a steady pace while the app runs.
 */
public final class SecLibHelper {

    /**
     * Time between two flushes.
     */
    static final long FLUSH_INTERVAL_MS = 30L * 60L * 1000L;

    private static Handler sHandler;

    private SecLibHelper() {
    }

    /**
     * Starts the periodic flush; later calls keep the one already scheduled.
     */
    public static synchronized void scheduleSecLibFlush(Context context) {
        if (sHandler != null) {
            return;
        }
        sHandler = new Handler(Looper.getMainLooper());
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SecLib.flush();
                sHandler.postDelayed(this, FLUSH_INTERVAL_MS);
            }
        }, FLUSH_INTERVAL_MS);
    }
}
