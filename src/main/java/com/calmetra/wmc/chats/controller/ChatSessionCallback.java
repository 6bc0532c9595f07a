package com.calmetra.wmc.chats.controller;

import android.os.Bundle;
import android.widget.RemoteViews;

import com.calmetra.wmc.plugin.PluginSession;

/**
 * <p/>
 * Callback interface for receive all chat session callbacks.
 *
 */
public interface ChatSessionCallback {

    /**
     * Notify listeners for plugin objects created.
     *
     * @param sessionId     ID of the session where the object was created
     * @param messageId     ID of the message where the object was created
     * @param objectId      ID of the object created
     * @param userId        ID of user
     * @param previewText   Object preview text
     * @param fallbackText  Fallback text
     */
    public void createObject(String sessionId, String messageId, String objectId, String userId, String previewText,
                             String fallbackText);

    /**
     * Notify listeners for plugin objects received.
     *
     * @param sessionId     ID of the session where the object was received
     * @param objectId      ID of the object received
     * @param userId        ID of user
     */
    public void objectReceived(String sessionId, String objectId, String userId);

    /**
     * Notify listeners for plugin RemoteViews received.
     *
     * @param sessionId     ID of the session
     * @param objectId      ID of the object
     * @param views         Remote views
     * @param userId        ID of user
     */
    public void remoteSessionViews(String sessionId, String objectId, RemoteViews views, String userId);

    /**
     * Notify listeners for plugin RemoteViews received.
     *
     * @param sessionId     ID of the session
     * @param objectId      ID of the object
     * @param views         Remote views
     */
    public void remoteViews(String sessionId, String objectId, RemoteViews views);

    /**
     * Notify listeners for plugin session changes.
     *
     * @param session       Modified session
     */
    public void onSessionChanged(PluginSession session);

    /**
     * Notify listeners for plugin session started.
     *
     * @param session       Started session
     */
    public void onSessionStarted(PluginSession session);

    /**
     * Notify listeners for plugin session unavailable.
     */
    public void noSessionsAvailable();

    /**
     * Notify listeners for plugins that message was modified
     *
     * @param sessionId     ID of the session
     * @param messageId     ID of the message where the object was received
     * @param callbackType  Modified message callback type
     * @param previewText   Preview text
     * @param objectId      ID of the object where the message call was received
     * @param reportURL     Report URL
     * @param id            Remote id
     * @param viewPrivate   Map of Remote ids and respective Remote views.
     */
    public void onModifiedMessageReceived(String sessionId, String messageId, String userId, String previewText,
                                          String objectId, String reportURL, Integer callbackType, String id, String txOverRx, String incoming,
                                          Bundle viewPrivate);
}
