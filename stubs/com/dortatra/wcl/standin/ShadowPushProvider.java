/*
 * Stand-in (engine): see EngineStandIn. A push token and the push messages the SDK's push provider
 * hands to the engine are kept in EngineStandIn.events() ("push-token:…", "push:{…}").
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.sdk.push.PushProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

@Implements(value = PushProvider.class, isInAndroidSdk = false)
public class ShadowPushProvider {
    @Implementation
    protected void onAppIdentifierUpdate(String identifier, int type) {
        EngineStandIn.event("push-token", identifier);
    }

    @Implementation
    protected void onPush(Map<String, String> push, int type) {
        EngineStandIn.event("push", new TreeMap<>(push));
    }
}
