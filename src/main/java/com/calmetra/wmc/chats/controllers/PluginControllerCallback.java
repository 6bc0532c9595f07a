package com.calmetra.wmc.chats.controllers;

import android.os.Bundle;
import android.widget.RemoteViews;

import com.calmetra.wmc.plugin.PluginSessionInfo;

/**
 * Controller's callback
 */
public interface PluginControllerCallback {

    // new session on current contact URI
    void onSessionStarted(final PluginSessionInfo sessionInfo);

    // session changed on current contact URI
    void onSessionChanged(final PluginSessionInfo sessionInfo);

    // session stopped
    void onSessionClosed(final PluginSessionInfo sessionInfo);

    // no sessions available, trigger closing UI, maybe with animation or remove UI plugin view without animation
    void noSessionsAvailable();

    // remote views received
    void remoteViews(final String id, final String mimetype, final RemoteViews remoteViews);

    // object received
    void objectReceived(final String pluginId, final String originalId, final String mimetype);

    // received a modify message
    void onModifiedMessageReceived(String id, String messageSender, String messageReceiver, String sender, String title, String preview, Integer iconId, String uri, String mimetype, String pluginConsumerAppName, Bundle extraInfos);

    /**
     * Called for every create-object request without contact filtering. The user ID is passed so
     * the implementer can decide whether it applies.
     */
    void createObject(final String extensionMimetype, final String objectMimetype, final String text, final String extensionId,
                      final String streamId, final String userId);

    /**
     * Forwarded for every session regardless of contact. Implementers that care about the contact
     * must check the session ID themselves.
     */
    void remoteSessionViews(final String sessionId, final String mimetype, final RemoteViews remoteViews, final String url);
}
