// Stand-in for the location-sharing service's SDK (a client of a service that can't be had): called members only.
package com.briroto.android.api;

import android.os.Handler;
import android.os.Looper;

import com.briroto.android.core.GCommon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An SDK object that reports events to its listeners. As with the SDK, events arrive later on the
 * main thread, never inside the call that caused them.
 */
public class GEventSink implements GCommon {
    private static Handler mainHandler;
    private final List<GEventListener> listeners = new CopyOnWriteArrayList<>();

    static synchronized Handler mainHandler() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public boolean addListener(GEventListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    public boolean removeListener(GEventListener listener) {
        return listeners.remove(listener);
    }

    /** Posts one event to the listeners registered when it is delivered. */
    void post(final GBriroto briroto, final int type, final int flags, final Object object) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (GEventListener listener : listeners) {
                    listener.eventsOccurred(briroto, type, flags, object);
                }
            }
        });
    }
}
