/*
 * Stand-in (engine): see EngineStandIn. Once the account is loaded the engine makes the SDK's push
 * provider that its push configuration names (ShadowPushProviderConfig) and initialises it. A push
 * token and the push messages the provider hands to the engine are kept in EngineStandIn.events()
 * ("push-token:…", "push:{…}").
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.sdk.push.PushProvider;
import com.dortatra.wcl.sdk.push.PushProviderConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.TreeMap;

@Implements(value = PushProvider.class, isInAndroidSdk = false)
public class ShadowPushProvider {
    /** Makes and initialises the push provider of the engine's push configuration, if it names one. */
    static void start() {
        PushProviderConfig config = ReflectionHelpers.callConstructor(PushProviderConfig.class);
        Class<?> type = ReflectionHelpers.callStaticMethod(PushProvider.class, "getPushProviderImpl",
                ClassParameter.from(String.class, config.getPushSetup()));
        if (type != null) {
            PushProvider provider = (PushProvider) ReflectionHelpers.callConstructor(type,
                    ClassParameter.from(long.class, EngineStandIn.newPeer()));
            ReflectionHelpers.callInstanceMethod(provider, "init", ClassParameter.from(PushProviderConfig.class, config));
        }
    }

    @Implementation
    protected void onAppIdentifierUpdate(String identifier, int type) {
        EngineStandIn.event("push-token", identifier);
    }

    @Implementation
    protected void onPush(Map<String, String> push, int type) {
        EngineStandIn.event("push", new TreeMap<>(push));
    }
}
