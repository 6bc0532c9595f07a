/*
 * Defines the contract for a core session: checking and running initialization, querying SMS and
 * registration state, reloading local config, subscribing to session events, registering and
 * unregistering the session, and activating the service.
 */
package com.calmetra.wmc.control;

import android.content.Context;

import com.dortatra.wcl.api.SessionAPI;

public interface CoreSessionController {

	boolean requiresInit();

    /**
     * Initializes the core.
     */
	void initialize();

	boolean isInitialized();

	boolean hasSMS();

	boolean isRegistered();

	void subscribeSessionEvents(SessionAPI.EventRegistrationCallback eventRegistrationCallback);

    void reloadLocalConfig(String localCG);

	void registerSession();

	void unregisterSession();

	boolean activateService(Context context);
}
