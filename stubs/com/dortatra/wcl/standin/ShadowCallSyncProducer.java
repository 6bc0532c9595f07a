/*
 * Stand-in (engine): see EngineStandIn. The engine's sync of the phone's call log: once the account
 * is loaded it makes the SDK's CallSyncProducer, starts it (it watches the call log once READ_CALL_LOG
 * is held) and syncs every call, then each one the producer reports changed, and the whole log
 * again each time the app comes to the foreground (a grant made meanwhile then takes effect). A
 * call not synced yet is new and is kept in the history as a call (circuit-switched, ended) of its
 * number; one already synced is left as it is.
 */
package com.dortatra.wcl.standin;

import android.os.Handler;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.sync.NativeCall;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Implements(className = "com.dortatra.wcl.sync.CallSyncProducer", isInAndroidSdk = false)
public class ShadowCallSyncProducer {
    private static final int OPERATION_NONE = 0;
    private static final int OPERATION_INSERT = 1;

    /** The account's producer, once the account is loaded. */
    static Object sProducer;

    @RealObject
    private Object mProducer;
    private final Set<Long> mSynced = new HashSet<>();

    /** Makes and starts the account's producer, then syncs the whole call log on the engine's thread. */
    static void start() {
        try {
            Class<?> producerClass = Class.forName("com.dortatra.wcl.sync.CallSyncProducer");
            Class<?> configClass = Class.forName("com.dortatra.wcl.sync.CallSyncProducer$Config");
            Object config = ReflectionHelpers.callConstructor(configClass,
                    ClassParameter.from(long.class, EngineStandIn.newPeer()));
            final Object producer = ReflectionHelpers.callConstructor(producerClass,
                    ClassParameter.from(long.class, EngineStandIn.newPeer()), ClassParameter.from(configClass, config));
            ReflectionHelpers.callInstanceMethod(producer, "init");
            sProducer = producer;
            foreground();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app came to the foreground: the engine syncs the whole call log on its thread. */
    static void foreground() {
        final Object producer = sProducer;
        if (producer != null) {
            new Handler(COMLibApp.getLooper()).post(() -> sync(producer, -1));
        }
    }

    /** Syncs one call of the log (its id), or the whole log (-1), oldest first. */
    private static void sync(Object producer, long id) {
        if (id < 0) {
            ReflectionHelpers.callInstanceMethod(producer, "fullSync", ClassParameter.from(boolean.class, false));
        } else {
            ReflectionHelpers.callInstanceMethod(producer, "sync", ClassParameter.from(long.class, id));
        }
    }

    @Implementation
    protected void triggerSync(final long javaId) {
        new Handler(COMLibApp.getLooper()).post(() -> sync(mProducer, javaId));
    }

    @Implementation
    protected synchronized int checkOperation(long nativeId, long timestamp, boolean read, int callType) {
        return mSynced.contains(nativeId) ? OPERATION_NONE : OPERATION_INSERT;
    }

    @Implementation
    protected synchronized void insert(List<NativeCall> entries) {
        for (NativeCall entry : entries) {
            if (entry.getPeer() == null || !mSynced.add(entry.getNativeId())) {
                continue;
            }
            Call call = new Call();
            call.setId((int) EngineStandIn.newPeer());
            call.setPeer(COMLibApp.uri().builder(entry.getPeer()).build());
            call.setTech(Call.Tech.TECH_CS);
            call.setState(Call.State.STATE_DISCONNECTED);
            call.setIncoming(entry.isIncoming());
            call.setMissed(entry.isMissed());
            call.setDisplayed(entry.isDisplayed());
            call.setDuration((int) entry.getDuration());
            call.setTimestamp(new Date(entry.getTimestamp()));
            call.setHistoryTimestamp(call.getTimestamp());
            EngineStandIn.keepHistory(EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_CALL, call.getId(),
                    call.getPeer(), call.getTimestamp(), call));
        }
    }
}
