/*
 * Stand-in (engine): see EngineStandIn. The engine's registration with the operator's network: once
 * the account is started (COMLib.start, at the end of the app's set-up) the session registers, as
 * the engine does once its server answers, and stays registered until it is unregistered; each
 * change goes to the registration subscribers of both session APIs on the engine's thread. It has
 * no registration URIs.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.SessionAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(value = SessionAPI.class, isInAndroidSdk = false)
public class ShadowSessionAPI {
    private static Session.SessionState sState = Session.SessionState.REG_STATE_IDLE;
    /** The registration subscribers of both session APIs, by handle. */
    private static final Map<Long, Object> sSubscribers = new LinkedHashMap<>();

    /** The account's session state. */
    static synchronized Session.SessionState state() {
        return sState;
    }

    /** Moves the session to a state and tells every subscriber, on the engine's thread. */
    static void moveTo(final Session.SessionState state) {
        ShadowGroupChatAPI.answer(new Runnable() {
            @Override
            public void run() {
                List<Object> subscribers;
                synchronized (ShadowSessionAPI.class) {
                    sState = state;
                    subscribers = new ArrayList<>(sSubscribers.values());
                }
                for (Object subscriber : subscribers) {
                    if (subscriber instanceof SessionAPI.EventRegistrationCallback) {
                        ((SessionAPI.EventRegistrationCallback) subscriber).onEventRegistration(state,
                                Session.SessionRegistrationError.REG_ERROR_NONE, 0, 200);
                    } else {
                        ((com.dortatra.wcl.SessionAPI.EventRegistrationCallback) subscriber).onEventRegistration(state,
                                Session.SessionRegistrationError.REG_ERROR_NONE, 0);
                    }
                }
            }
        });
    }

    static synchronized long subscribe(Object callback) {
        long handle = EngineStandIn.newPeer();
        sSubscribers.put(handle, callback);
        return handle;
    }

    static synchronized void unsubscribe(long handle) {
        sSubscribers.remove(handle);
    }

    @Implementation
    protected Session.SessionState getSessionState() {
        return state();
    }

    @Implementation
    protected HashSet<URI> getRegEventUris() {
        return new HashSet<>();
    }

    @Implementation
    protected void registerSession() {
        moveTo(Session.SessionState.REG_STATE_REGISTERED);
    }

    @Implementation
    protected void unregisterSession() {
        moveTo(Session.SessionState.REG_STATE_IDLE);
    }

    @Implementation
    protected long jniSubscribeRegistrationEvent(SessionAPI.EventRegistrationCallback callback) {
        return subscribe(callback);
    }

    @Implementation
    protected void jniUnsubscribeRegistrationEvent(long subscription) {
        unsubscribe(subscription);
    }
}
