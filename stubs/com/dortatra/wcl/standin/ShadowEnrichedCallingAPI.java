/*
 * Stand-in (engine): see EngineStandIn. The engine's enriched calling: call composer content handed
 * to it for a peer is kept in EngineStandIn.events() ("callcomposer-send:<peer>:<composer id>:
 * <subject>:<important>:<location>:<picture file id>"), and so is a change of importance sent
 * once the call runs ("callcomposer-late:<peer>:<composer id>:<important>"), and its picture, by
 * its upload's id, before ("callcomposer-file:<peer>:<file id>") or after the composer
 * ("callcomposer-latefile:<peer>:<composer id>:<file id>"); nothing is sent. A
 * post-call message left after an unanswered call is kept as "postcall-reason:<peer>:<text>" or
 * "postcall-voicenote:<peer>:<file id>", stored by the engine as a post-call of its own (pending)
 * that the callback gets, on the engine's thread. The subscribers of incoming call composers are
 * kept; receiveCallComposer plays a peer whose composer (subject, importance) arrives.
 */
package com.dortatra.wcl.standin;

import android.os.Handler;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.EnrichedCallingAPI;
import com.dortatra.wcl.api.enrichedcalling.EnrichedCallingModuleData;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(value = EnrichedCallingAPI.class, isInAndroidSdk = false)
public class ShadowEnrichedCallingAPI {
    private static final Map<EventSubscription, EnrichedCallingAPI.EventIncomingCallComposerCallback> sIncoming =
            new LinkedHashMap<>();

    @Resetter
    public static void reset() {
        synchronized (sIncoming) {
            sIncoming.clear();
        }
    }

    @Implementation
    protected EventSubscription subscribeIncomingCallComposerEvent(
            EnrichedCallingAPI.EventIncomingCallComposerCallback incomingCallComposerCb) {
        EventSubscription subscription = EngineStandIn.newSubscription(0x10000);
        synchronized (sIncoming) {
            sIncoming.put(subscription, incomingCallComposerCb);
        }
        return subscription;
    }

    @Implementation
    protected void unsubscribe(EventSubscription subscription) {
        synchronized (sIncoming) {
            sIncoming.remove(subscription);
        }
    }

    /**
     * Plays the peer: its call composer (a subject, important or not; no picture) arrives and goes
     * to the subscribers on the engine's thread, as the engine hands on a received composer. The composer.
     */
    public static EnrichedCallingCallComposer receiveCallComposer(URI peer, String subject, boolean important) {
        final EnrichedCallingCallComposer composer = new EnrichedCallingCallComposer();
        composer.setPeer(peer);
        composer.setComposerId(UUID.randomUUID().toString());
        composer.setSubject(subject);
        composer.setImportant(important);
        ReflectionHelpers.setField(composer, "mId", (int) EngineStandIn.newPeer());
        ReflectionHelpers.setField(composer, "mIncoming", true);
        ReflectionHelpers.setField(composer, "mState", EnrichedCallingCallComposer.State.STATE_RECEIVED);
        final List<EnrichedCallingAPI.EventIncomingCallComposerCallback> subscribers;
        synchronized (sIncoming) {
            subscribers = new ArrayList<>(sIncoming.values());
        }
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EnrichedCallingAPI.EventIncomingCallComposerCallback s : subscribers) {
                    s.onIncomingCallComposer(composer, null);
                }
            }
        });
        return composer;
    }

    @Implementation
    protected void sendCallComposerInfo(EnrichedCallingCallComposer composer) {
        EngineStandIn.event("callcomposer-send", composer.getPeer() + ":" + composer.getComposerId() + ":"
                + composer.getSubject() + ":" + composer.isImportant() + ":" + composer.getLocation() + ":"
                + composer.getPreCallFileId());
    }

    @Implementation
    protected void sendTextReason(EnrichedCallingAPI.PostCallStoredCallback cb, URI peer, String textReason) {
        EngineStandIn.event("postcall-reason", peer + ":" + textReason);
        storePostCall(cb, peer, textReason, EnrichedCallingModuleData.INVALID_ID);
    }

    @Implementation
    protected void sendVoiceNote(EnrichedCallingAPI.PostCallStoredCallback cb, URI peer, int fileID, long duration) {
        EngineStandIn.event("postcall-voicenote", peer + ":" + fileID);
        storePostCall(cb, peer, null, fileID);
    }

    private static void storePostCall(final EnrichedCallingAPI.PostCallStoredCallback cb, URI peer, String reason,
                                      int voiceNoteFileId) {
        final EnrichedCallingPostCall postCall = new EnrichedCallingPostCall();
        postCall.setPeer(peer);
        ReflectionHelpers.setField(postCall, "mId", (int) EngineStandIn.newPeer());
        ReflectionHelpers.setField(postCall, "mReason", reason);
        ReflectionHelpers.setField(postCall, "mVoiceNoteFileId", voiceNoteFileId);
        ReflectionHelpers.setField(postCall, "mState", EnrichedCallingPostCall.State.STATE_PENDING);
        new Handler(COMLibApp.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onPostCallStored(postCall, null);
                }
            }
        });
    }

    @Implementation
    protected void sendCallComposerFile(URI from, int callID) {
        EngineStandIn.event("callcomposer-file", from + ":" + callID);
    }

    @Implementation
    protected void sendLateCallComposerInfoFile(URI from, String partialMessage, int callID) {
        EngineStandIn.event("callcomposer-latefile", from + ":" + partialMessage + ":" + callID);
    }

    @Implementation
    protected void sendLateCallComposerInfo(URI peer, String composerId, boolean important, int callId) {
        EngineStandIn.event("callcomposer-late", peer + ":" + composerId + ":" + important);
    }
}
