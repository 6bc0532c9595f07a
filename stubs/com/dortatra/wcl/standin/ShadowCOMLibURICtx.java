/*
 * Stand-in (engine): see EngineStandIn. The account's URI context is always valid.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.api.COMLib;
import com.dortatra.wcl.api.COMLibURICtx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = COMLibURICtx.class, isInAndroidSdk = false)
public class ShadowCOMLibURICtx {
    static final int EVENT_CONTEXT_VALIDATION = 4;

    @Implementation
    protected boolean hasValidContext(COMLib comlib) {
        return true;
    }

    @Implementation
    protected EventSubscription subscribeContextValidationChangeEvent(COMLib comlib,
            COMLibURICtx.ContextValidationChangeEventCallback callbackHandler) {
        return EngineStandIn.newSubscription(EVENT_CONTEXT_VALIDATION);
    }

    @Implementation
    protected void unsubscribe(COMLib comlib, EventSubscription eventSubscription) {
    }
}
