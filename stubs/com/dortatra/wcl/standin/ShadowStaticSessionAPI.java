/*
 * Stand-in (engine): see EngineStandIn. The static SessionAPI of package com.dortatra.wcl: the same
 * session as ShadowSessionAPI.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SessionAPI.class, isInAndroidSdk = false)
public class ShadowStaticSessionAPI {
    @Implementation
    protected static Session.SessionState getSessionState() {
        return ShadowSessionAPI.state();
    }

    @Implementation
    protected static void registerSession() {
        ShadowSessionAPI.moveTo(Session.SessionState.REG_STATE_REGISTERED);
    }

    @Implementation
    protected static void unregisterSession() {
        ShadowSessionAPI.moveTo(Session.SessionState.REG_STATE_IDLE);
    }

    @Implementation
    protected static long jniSubscribeRegistrationEvent(SessionAPI.EventRegistrationCallback callback) {
        return ShadowSessionAPI.subscribe(callback);
    }

    @Implementation
    protected static void jniUnsubscribeRegistrationEvent(long subscription) {
        ShadowSessionAPI.unsubscribe(subscription);
    }
}
