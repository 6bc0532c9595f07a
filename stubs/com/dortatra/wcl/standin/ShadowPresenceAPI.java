/*
 * Stand-in (engine): see EngineStandIn. The account's own presence (the name others see in group
 * chats, the alias): kept as last updated (empty at first) and answered as a copy; an update is
 * kept in EngineStandIn.events() ("presence-own-name:<name>") and answered as done through the
 * caller's callback on the engine's thread. Nothing is published.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.PresenceDefinitions;
import com.dortatra.wcl.api.PresenceAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PresenceAPI.class, isInAndroidSdk = false)
public class ShadowPresenceAPI {
    private static PresenceData sOwn = new PresenceData();

    private static synchronized PresenceData copy(PresenceData data) {
        try {
            return new PresenceData(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected PresenceData getOwnPresenceData() {
        return copy(sOwn);
    }

    @Implementation
    protected void updateOwnPresenceData(final PresenceAPI.PresenceDataCallback cb, PresenceData presenceData) {
        final PresenceData kept = copy(presenceData);
        synchronized (ShadowPresenceAPI.class) {
            sOwn = kept;
        }
        EngineStandIn.event("presence-own-name", kept.getName());
        if (cb != null) {
            ShadowGroupChatAPI.answer(new Runnable() {
                @Override
                public void run() {
                    cb.onPresenceData(copy(kept), PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS);
                }
            });
        }
    }
}
