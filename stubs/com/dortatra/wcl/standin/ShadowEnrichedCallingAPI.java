/*
 * Stand-in (engine): see EngineStandIn. The engine's enriched calling: call composer content handed
 * to it for a peer is kept in EngineStandIn.events() ("callcomposer-send:<peer>:<composer id>:
 * <subject>:<important>:<location>:<picture file id>"), and so is a change of importance sent
 * once the call runs ("callcomposer-late:<peer>:<composer id>:<important>"); nothing is sent.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.EnrichedCallingAPI;
import com.dortatra.wcl.api.enrichedcalling.callcomposer.EnrichedCallingCallComposer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = EnrichedCallingAPI.class, isInAndroidSdk = false)
public class ShadowEnrichedCallingAPI {
    @Implementation
    protected void sendCallComposerInfo(EnrichedCallingCallComposer composer) {
        EngineStandIn.event("callcomposer-send", composer.getPeer() + ":" + composer.getComposerId() + ":"
                + composer.getSubject() + ":" + composer.isImportant() + ":" + composer.getLocation() + ":"
                + composer.getPreCallFileId());
    }

    @Implementation
    protected void sendLateCallComposerInfo(URI peer, String composerId, boolean important, int callId) {
        EngineStandIn.event("callcomposer-late", peer + ":" + composerId + ":" + important);
    }
}
