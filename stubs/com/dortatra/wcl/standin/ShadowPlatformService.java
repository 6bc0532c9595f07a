/*
 * Stand-in (engine): see EngineStandIn. PlatformService's own event methods into the engine
 * (alarm, SIM card, service state, shutdown, …) are kept in EngineStandIn.events(); a SIM card
 * change also reaches the SIM manager's state subscribers (ShadowSIMManagerAPI).
 */
package com.dortatra.wcl.standin;

import com.calmetra.wmc.chatbots.ChatbotCache;
import com.calmetra.wmc.chatbots.ChatbotsManagerProvider;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.control.ControlManager;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sync.live.mms.WclMmsSmsDatabaseHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = PlatformService.class, isInAndroidSdk = false)
public class ShadowPlatformService {
    /**
     * After each test, as at the end of a process: the SDK's singletons made for that test's
     * Application (the platform service with its receivers, the MMS store's database) are dropped,
     * so the next test's start makes them on its own Application, and the stand-in engine's kept
     * history and its call log sync are gone; so are the app's chatbot manager and cache, which hold
     * the bots known to that test, and its control manager, whose subscriptions (SIM state, engine
     * state) the stand-in engine drops with the test, and its contact manager, which watches the
     * address book of that test's Application. Called by standin.EngineStandInResetter.
     */
    @Resetter
    public static void reset() {
        ReflectionHelpers.setStaticField(PlatformService.class, "instance", null);
        ReflectionHelpers.setStaticField(WclMmsSmsDatabaseHelper.class, "sCeInstance", null);
        EngineStandIn.clearHistory();
        ShadowCallSyncProducer.sProducer = null;
        ShadowSMSSyncProducer.sProducer = null;
        ReflectionHelpers.setStaticField(ChatbotsManagerProvider.class, "instance", null);
        ReflectionHelpers.setStaticField(ChatbotCache.class, "instance", null);
        ReflectionHelpers.setStaticField(ControlManager.class, "impl", null);
        ReflectionHelpers.setStaticField(ContactManager.class, "instance", null);
    }

    @Implementation
    protected void onPowerConnectedChanged(boolean connected) {
        EngineStandIn.event("power", connected);
    }

    @Implementation
    protected void onApplicationStateChanged(int appstate) {
        EngineStandIn.event("appstate", appstate);
    }

    @Implementation
    protected void onAlarmTriggered() {
        EngineStandIn.event("alarm", "");
    }

    @Implementation
    protected void onIPNetworkStateChangedCallback(int network, boolean connected) {
        EngineStandIn.event("network", network + "/" + connected);
    }

    @Implementation
    protected void onCellularNetworkStateChangedCallback(int network) {
        EngineStandIn.event("cellular", network);
    }

    @Implementation
    protected void onSIMCardStateChangedCallback(int simCardState, String mnc, String mcc) {
        EngineStandIn.event("sim", simCardState);
        ShadowSIMManagerAPI.simChanged();
    }

    @Implementation
    protected void onServiceStateChangedCallback(int serviceStatus) {
        EngineStandIn.event("service", serviceStatus);
    }

    @Implementation
    protected void onOSShutdown(int osShutdownMode) {
        EngineStandIn.event("shutdown", osShutdownMode);
    }
}
