/*
 * Stand-in (engine): see EngineStandIn. The engine's side of a request it puts to the user (its
 * end-user request, with or without a one-time code): the user's answer handed back to the engine
 * is kept as an event ("end-user-request:" accepted ":" the code).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.UserInputInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = UserInputInterface.EndUserRequestCallback.class, isInAndroidSdk = false)
public class ShadowEndUserRequestCallback {
    @Implementation
    protected void doEndUserRequestCallback(boolean success, String response) {
        EngineStandIn.event("end-user-request", success + ":" + response);
    }
}
