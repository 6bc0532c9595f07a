/*
 * Stand-in (engine): see EngineStandIn. The engine's enriched calling: call composer content handed
 * to it for a peer is kept in EngineStandIn.events() ("callcomposer-send:<peer>:<composer id>:
 * <subject>:<important>:<location>:<picture file id>"), and so is a change of importance sent
 * once the call runs ("callcomposer-late:<peer>:<composer id>:<important>"), and its picture, by
 * its upload's id, before ("callcomposer-file:<peer>:<file id>") or after the composer
 * ("callcomposer-latefile:<peer>:<composer id>:<file id>"); nothing is sent. A
 * post-call message left after an unanswered call is kept as "postcall-reason:<peer>:<text>" or
 * "postcall-voicenote:<peer>:<file id>", stored by the engine as a post-call of its own (pending)
 * that the callback gets, on the engine's thread.
 */
package com.dortatra.wcl.standin;

import android.os.Handler;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.EnrichedCallingAPI;
import com.dortatra.wcl.api.enrichedcalling.EnrichedCallingModuleData;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = EnrichedCallingAPI.class, isInAndroidSdk = false)
public class ShadowEnrichedCallingAPI {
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
