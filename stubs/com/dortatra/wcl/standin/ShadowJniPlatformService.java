/*
 * Stand-in (engine): see EngineStandIn. The platform events the SDK's monitors hand to the engine
 * (power, idle, screen, application state, IP network, shutdown) are kept in
 * EngineStandIn.events() instead of reaching the native engine; the app coming to the foreground
 * starts a sync of the phone's call log, and the first sync of its SMS if not made yet.
 */
package com.dortatra.wcl.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dortatra.wcl.sdk.platform.JniPlatformService", isInAndroidSdk = false)
public class ShadowJniPlatformService {
    @Implementation
    protected static void onPowerConnectedChanged(boolean connected) {
        EngineStandIn.event("power", connected);
    }

    @Implementation
    protected static void onIdleModeChanged(boolean deviceIdle) {
        EngineStandIn.event("idle", deviceIdle);
    }

    @Implementation
    protected static void onScreenStateChanged(boolean on) {
        EngineStandIn.event("screen", on);
    }

    @Implementation
    protected static void onApplicationStateChanged(boolean foreground) {
        EngineStandIn.event("foreground", foreground);
        if (foreground) {
            ShadowCallSyncProducer.foreground();
            ShadowSMSSyncProducer.foreground();
        }
    }

    @Implementation
    protected static void onSystemIPNetworkChanged(int netType, boolean connected) {
        EngineStandIn.event("network", netType + "/" + connected);
    }

    @Implementation
    protected static void onOSShutdown(int phase) {
        EngineStandIn.event("shutdown", phase);
    }
}
