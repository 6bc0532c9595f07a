/*
 * Stand-in (engine): see EngineStandIn. The engine's registration with the operator's network:
 * there is no network to register with, so the session stays idle and has no registration URIs.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.SessionAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;

@Implements(value = SessionAPI.class, isInAndroidSdk = false)
public class ShadowSessionAPI {
    @Implementation
    protected Session.SessionState getSessionState() {
        return Session.SessionState.REG_STATE_IDLE;
    }

    @Implementation
    protected HashSet<URI> getRegEventUris() {
        return new HashSet<>();
    }
}
