/*
 * Stand-in (engine): see EngineStandIn. The core: it keeps the configuration it is made with,
 * accounts are created, listed and loaded (a loaded account is a COMLib with all its APIs), and app
 * events go to their subscribers; the app's sync trigger starts the sync of the phone's SMS.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.AppEvents;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CoreConfig;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.api.COMLib;
import com.dortatra.wcl.api.COMLibCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(value = COMLibCore.class, isInAndroidSdk = false)
public class ShadowCOMLibCore {
    static final int EVENT_APP = 1;

    @RealObject
    private COMLibCore mRealCore;

    private final Map<String, String> mAccountTags = new LinkedHashMap<String, String>();
    private final Map<String, COMLib> mLoaded = new LinkedHashMap<String, COMLib>();
    private final Map<EventSubscription, COMLibCore.AppEventCallback> mAppEventCallbacks =
            new LinkedHashMap<EventSubscription, COMLibCore.AppEventCallback>();

    /** The configuration the core was made with (the app may name another file in it later). */
    static CoreConfig sCoreConfig;

    @Implementation
    protected static long jniCtor(CoreConfig coreCfg, COMLibCore.ProgressCallback progressCallback) {
        sCoreConfig = coreCfg;
        return EngineStandIn.newPeer();
    }

    @Implementation
    protected void jniDtor(long peer) {
    }

    @Implementation
    protected COMLibCore.State state() {
        return COMLibCore.State.Valid;
    }

    @Implementation
    protected static boolean areUpdatesAvailable(CoreConfig config) {
        return false;
    }

    @Implementation
    protected synchronized boolean accountCreate(String accountName, String accountTag) {
        if (mAccountTags.containsKey(accountName)) {
            return false;
        }
        mAccountTags.put(accountName, accountTag);
        return true;
    }

    @Implementation
    protected synchronized boolean accountDelete(String accountName) {
        mLoaded.remove(accountName);
        return mAccountTags.remove(accountName) != null;
    }

    @Implementation
    protected synchronized boolean accountRename(String accountName, String newAccountName) {
        if (!mAccountTags.containsKey(accountName) || mAccountTags.containsKey(newAccountName)) {
            return false;
        }
        mAccountTags.put(newAccountName, mAccountTags.remove(accountName));
        COMLib loaded = mLoaded.remove(accountName);
        if (loaded != null) {
            mLoaded.put(newAccountName, loaded);
        }
        return true;
    }

    @Implementation
    protected synchronized List<COMLibCore.Account> accountsList() {
        List<COMLibCore.Account> accounts = new ArrayList<COMLibCore.Account>();
        for (Map.Entry<String, String> account : mAccountTags.entrySet()) {
            accounts.add(new COMLibCore.Account(account.getKey(), account.getValue(), mLoaded.containsKey(account.getKey())));
        }
        return accounts;
    }

    /** Loads an existing account: its COMLib, made once, with every API of COMLib.APIs. */
    @Implementation
    protected synchronized COMLib accountLoad(String accountName, COMLibCore.AccountConfig accountConfig) {
        if (!mAccountTags.containsKey(accountName)) {
            return null;
        }
        COMLib comLib = mLoaded.get(accountName);
        if (comLib == null) {
            comLib = ReflectionHelpers.callConstructor(COMLib.class,
                    ReflectionHelpers.ClassParameter.from(long.class, EngineStandIn.newPeer()),
                    ReflectionHelpers.ClassParameter.from(COMLibCore.class, mRealCore));
            mLoaded.put(accountName, comLib);
            // The engine starts its agents for the account: SMS/MMS, the sync of the phone's SMS and call log, push.
            ShadowJniXMSAgent.start(comLib);
            ShadowSMSSyncProducer.start();
            ShadowCallSyncProducer.start();
            ShadowPushProvider.start();
        }
        return comLib;
    }

    @Implementation
    protected COMLib resetAccount(COMLib account, int resetMode, boolean hard) {
        return account;
    }

    @Implementation
    protected synchronized EventSubscription subscribeAppEvents(COMLibCore.AppEventCallback callbackHandler) {
        EventSubscription subscription = EngineStandIn.newSubscription(EVENT_APP);
        mAppEventCallbacks.put(subscription, callbackHandler);
        // The account is loaded and the app listens: provisioning starts.
        ShadowMSISDNCallback.requestNumber(COMLibApp.getUserInput());
        return subscription;
    }

    @Implementation
    protected synchronized void unsubscribe(EventSubscription eventSubscription) {
        mAppEventCallbacks.remove(eventSubscription);
    }

    /** Hands an app event to every subscriber, as the engine does; the app's sync trigger starts the SMS sync. */
    @Implementation
    protected void invokeAppEvent(String eventName, String jsonData) {
        if (AppEvents.APP_SYNC_TRIGGER.equals(eventName)) {
            ShadowSMSSyncProducer.foreground();
        }
        List<COMLibCore.AppEventCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<COMLibCore.AppEventCallback>(mAppEventCallbacks.values());
        }
        for (COMLibCore.AppEventCallback callback : callbacks) {
            callback.onAppEventTriggered(eventName, jsonData);
        }
    }
}
