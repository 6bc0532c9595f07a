/*
 * Stand-in (engine): the SDK's native engine (libcomlib), which can't be had. Together with the
 * Shadow* classes here, Robolectric shadows of the engine's native methods, it lets the project's
 * code run: the core is made, the account "default" is created and loaded with its APIs,
 * subscriptions are kept and called back, and calls answer with empty or stored values. It is not
 * a rebuild of the engine: nothing is sent or received over a network.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.EventSubscription;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Peer handles and subscription handles of the stand-in engine. */
public final class EngineStandIn {
    private static final AtomicLong sNextPeer = new AtomicLong(1);
    private static final AtomicInteger sNextSubscription = new AtomicInteger(1);

    private static final List<String> sEvents = new ArrayList<>();

    private EngineStandIn() {
    }

    /** Keeps an event the SDK hands to the engine (platform event, message), as "name:value". */
    public static void event(String name, Object value) {
        synchronized (sEvents) {
            sEvents.add(name + ":" + value);
        }
    }

    /** The events handed to the engine so far (a copy). */
    public static List<String> events() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }

    /** Forgets the events kept so far. */
    public static void clearEvents() {
        synchronized (sEvents) {
            sEvents.clear();
        }
    }

    /** A new non-zero handle of an engine object. */
    public static long newPeer() {
        return sNextPeer.getAndIncrement();
    }

    /** A new valid subscription handle for the given event kind. */
    public static EventSubscription newSubscription(int eventId) {
        return ReflectionHelpers.callConstructor(EventSubscription.class,
                ReflectionHelpers.ClassParameter.from(int.class, eventId),
                ReflectionHelpers.ClassParameter.from(int.class, sNextSubscription.getAndIncrement()));
    }
}
