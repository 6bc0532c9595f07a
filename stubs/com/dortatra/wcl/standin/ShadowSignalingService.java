/*
 * Stand-in (engine): see EngineStandIn. The engine's side of the IPC service: a registration or
 * an exchange a bound app asks for is accepted (without shared memory), as the engine answers
 * when it is ready for the app.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.ipc.SignalingService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SignalingService.class, isInAndroidSdk = false)
public class ShadowSignalingService {
    @Implementation
    protected void onRegisterRequest(String clientName, String secret) {
        EngineStandIn.event("ipc-register", clientName);
        SignalingService.sendRegisterResponse(clientName, true, 0, 0);
    }

    @Implementation
    protected void onStartExchangeRequest(String clientName) {
        EngineStandIn.event("ipc-exchange", clientName);
        SignalingService.sendStartExchangeResponse(clientName, true, false);
    }

    @Implementation
    protected void onUnregisterRequest(String clientName) {
        EngineStandIn.event("ipc-unregister", clientName);
    }
}
