/*
 * Stand-in (engine): see EngineStandIn. The engine's sync of the phone's SMS: once the account is
 * loaded it makes the SDK's SMSSyncProducer; once the app may read SMS (then, else when the app comes
 * to the foreground or sends its sync trigger) it starts it (it watches the phone's SMS store) and syncs every SMS, a row at a
 * time, telling the app the progress by broadcast (INITIAL_SMS_SYNC, as the SDK's SyncManager did),
 * then each one the producer reports changed. An SMS not synced yet is new and is kept in the
 * history as an SMS of its number (drafts are left out), one read on the phone as displayed; one
 * already synced is left as it is.
 * An SMS the engine receives it writes to the phone's SMS store through the SDK's SMSSyncConsumer,
 * on its thread, as synced.
 */
package com.dortatra.wcl.standin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.sync.NativeSMS;
import com.dortatra.wcl.sync.SMSSyncConsumer;
import com.dortatra.wcl.sync.SMSSyncProducer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@Implements(value = SMSSyncProducer.class, isInAndroidSdk = false)
public class ShadowSMSSyncProducer {
    private static final int CHECK_ACTION_IGNORE = 0;
    private static final int CHECK_ACTION_NOTHING = 1;
    private static final int CHECK_ACTION_NEW = 2;
    private static final int BULK_SIZE = 50;
    /** The engine's SMS states (see SMSSyncProducer.convertState) as chat message states. */
    private static final ChatMessage.State[] STATES = {ChatMessage.State.STATE_NONE, ChatMessage.State.STATE_SENT,
            ChatMessage.State.STATE_FAILED, ChatMessage.State.STATE_DELIVERED, ChatMessage.State.STATE_PENDING,
            ChatMessage.State.STATE_SENDING};

    @RealObject
    private SMSSyncProducer mProducer;
    private final Set<Long> mSynced = new HashSet<>();
    private boolean mStarted;
    static SMSSyncProducer sProducer;
    private static SMSSyncConsumer sConsumer;

    /** Makes the account's producer and consumer; the phone's SMS are synced once the app may read them. */
    static void start() {
        sProducer = ReflectionHelpers.callConstructor(SMSSyncProducer.class,
                ClassParameter.from(long.class, EngineStandIn.newPeer()));
        sConsumer = ReflectionHelpers.callConstructor(SMSSyncConsumer.class, ClassParameter.from(long.class, EngineStandIn.newPeer()));
        ReflectionHelpers.callInstanceMethod(sConsumer, "start");
        foreground();
    }

    /** Once the app may read SMS, the first time: starts the producer and syncs all the phone's SMS on the engine's thread. */
    static void foreground() {
        final SMSSyncProducer producer = sProducer;
        if (producer == null || ContextCompat.checkSelfPermission(COMLibApp.getContext(), Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ShadowSMSSyncProducer shadow = Shadow.extract(producer);
        synchronized (shadow) {
            if (shadow.mStarted) {
                return;
            }
            shadow.mStarted = true;
        }
        ReflectionHelpers.callInstanceMethod(producer, "start");
        new Handler(COMLibApp.getLooper()).post(() -> {
            Cursor cursor = producer.syncAll();
            int total = producer.getCursorNumRows(cursor);
            do {
                cursor = producer.processCursor(cursor, 1);
                int done = cursor == null ? total : cursor.getPosition();
                COMLibApp.getContext().sendBroadcast(new Intent("com.dortatra.wcl.sdk.sms.INITIAL_SMS_SYNC")
                        .putExtra("progress", total > 0 ? done * 100 / total : 100));
            } while (cursor != null);
        });
    }

    /** A received SMS goes to the phone's SMS store, its rows synced already. */
    static void received(NativeSMS sms) {
        new Handler(COMLibApp.getLooper()).post(() -> {
            ShadowSMSSyncProducer producer = Shadow.extract(sProducer);
            synchronized (producer) {
                producer.mSynced.addAll(sConsumer.processNewSMSs(Collections.singletonList(sms)).values());
            }
        });
    }

    private static void sync(SMSSyncProducer producer, Cursor cursor) {
        while (cursor != null) {
            cursor = producer.processCursor(cursor, BULK_SIZE);
        }
    }

    @Implementation
    protected void onEntryChanged(long nativeID) {
        sync(mProducer, nativeID < 0 ? mProducer.syncAll() : mProducer.syncOne(nativeID));
    }

    @Implementation
    protected synchronized int onSyncCheck(long nativeID, long date, boolean read, int state, long deliverDate) {
        if (state <= 0 || state >= STATES.length) {
            return CHECK_ACTION_IGNORE;
        }
        return mSynced.contains(nativeID) ? CHECK_ACTION_NOTHING : CHECK_ACTION_NEW;
    }

    @Implementation
    protected synchronized void onSyncAdd(long nativeID, String address, String body, long date, boolean incoming,
                                          boolean read, int state, int slotId, long deliverDate) {
        mSynced.add(nativeID);
        ChatMessage sms = ShadowChatMessage.make(ShadowJniXMSAgent.smsPeer(address), body, new MediaType("text/plain"),
                ChatMessage.Tech.TECH_XMS, "", incoming,
                incoming ? (read ? ChatMessage.State.STATE_DISPLAYED : ChatMessage.State.STATE_RECEIVED) : STATES[state]);
        ReflectionHelpers.setField(Shadow.extract(sms), "mTimestamp", new Date(date));
        EngineStandIn.keepHistory(EngineStandIn.entry(HistoryDefinitions.HISTORY_ENTRY_CHAT, sms.getId(),
                sms.getPeer(), sms.getTimestamp(), sms));
    }
}
