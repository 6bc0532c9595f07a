/*
 * Stand-in (engine): see EngineStandIn. A loaded account: valid and started, with its URI
 * configuration, and its app events going to their subscribers.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.URIConfig;
import com.dortatra.wcl.api.COMLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(value = COMLib.class, isInAndroidSdk = false)
public class ShadowCOMLib {
    static final int EVENT_APP = 2;
    static final int EVENT_MASTER_SWITCH = 3;

    @RealObject
    private COMLib mRealComLib;

    private URIConfig mUriConfig;
    private final Map<EventSubscription, COMLib.AppEventCallback> mAppEventCallbacks =
            new LinkedHashMap<EventSubscription, COMLib.AppEventCallback>();

    @Implementation
    protected boolean isValid() {
        return true;
    }

    @Implementation
    protected boolean start(int contextId) {
        // The started account loads its configuration, and registers its session with the server its
        // configuration file names; its SIM manager reaches its state.
        ShadowConfigAPI.loaded();
        ShadowSIMManagerAPI.started(mRealComLib.apis().simManager());
        ShadowSessionAPI.register(ShadowCOMLibCore.sCoreConfig.getConfigFilePath());
        return true;
    }

    @Implementation
    protected boolean stop(int contextId) {
        return true;
    }

    @Implementation
    protected int getAccountId() {
        return (int) ReflectionHelpers.<Long>getField(mRealComLib, "m_native").longValue();
    }

    /** The account's URI configuration (country code, default host, schemas), made once. */
    @Implementation
    protected synchronized URIConfig getUriConfig() {
        if (mUriConfig == null) {
            mUriConfig = ReflectionHelpers.callConstructor(URIConfig.class);
        }
        return mUriConfig;
    }

    @Implementation
    protected boolean isMasterSwitchEnabled() {
        return true;
    }

    @Implementation
    protected EventSubscription subscribeMasterSwitchChanged(COMLib.MasterSwitchChangedCallback callbackHandler) {
        return EngineStandIn.newSubscription(EVENT_MASTER_SWITCH);
    }

    @Implementation
    protected synchronized EventSubscription subscribeAppEvents(COMLib.AppEventCallback callbackHandler) {
        EventSubscription subscription = EngineStandIn.newSubscription(EVENT_APP);
        mAppEventCallbacks.put(subscription, callbackHandler);
        return subscription;
    }

    @Implementation
    protected synchronized void unsubscribe(EventSubscription eventSubscription) {
        mAppEventCallbacks.remove(eventSubscription);
    }

    @Implementation
    protected void invokeAppEvent(String eventName, String jsonData) {
        List<COMLib.AppEventCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<COMLib.AppEventCallback>(mAppEventCallbacks.values());
        }
        for (COMLib.AppEventCallback callback : callbacks) {
            callback.onAppEventTriggered(eventName, jsonData);
        }
    }

    @Implementation
    protected void transferEvents(COMLib comlib) {
    }
}
