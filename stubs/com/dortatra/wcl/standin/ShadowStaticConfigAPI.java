/*
 * Stand-in (engine): see EngineStandIn. The static ConfigAPI of package com.dortatra.wcl: its
 * subscribers (the handle it gives is their subscription's id) and loads are ShadowConfigAPI's, so
 * they get the settings file's configuration as the account starts.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ConfigAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ConfigAPI.class, isInAndroidSdk = false)
public class ShadowStaticConfigAPI {
    @Implementation
    protected static void loadConfig(ConfigAPI.ConfigLoadedCallback callback) {
        ShadowConfigAPI.load(callback::onConfigLoaded);
    }

    @Implementation
    protected static long jniSubscribeConfigChangedEvent(ConfigAPI.ConfigChangedEventCallback callback) {
        return ShadowConfigAPI.subscribe(callback::onConfigChangedEvent).hashCode();
    }

    @Implementation
    protected static void jniUnsubscribeConfigChangedEvent(long subscriptionRef) {
        synchronized (ShadowConfigAPI.sSubscribers) {
            ShadowConfigAPI.sSubscribers.keySet().removeIf(subscription -> subscription.hashCode() == subscriptionRef);
        }
    }
}
