// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.core;

import android.os.Handler;
import android.os.Looper;

/** Runs work later on the thread that made it (the main thread when that has no looper). */
public class GHandler implements GCommon {
    private final Handler handler;

    public GHandler() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void postDelayed(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
