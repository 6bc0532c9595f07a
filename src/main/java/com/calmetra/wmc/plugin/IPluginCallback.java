package com.calmetra.wmc.plugin;

import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Interface used to deliver plugin callbacks to client.
 */
public interface IPluginCallback {

    /**
     * Method called when plugin receives some content.
     * 
     * @param id the message id
     * @param messageSender the message sender
     * @param messageReceiver the message receiver
     * @param sender the sender
     * @param title the title
     * @param preview the preview text
     * @param iconId the icon id
     * @param uri the content uri
     * @param mimetype the content mime type
     * @param pluginFetchUrl the url from where the plugin can be fetched
     * @param extraInfos extra information
     */
    void onModifiedMessageReceived(String id,
                                   String messageSender,
                                   String messageReceiver,
                                   String sender,
                                   String title,
                                   String preview,
                                   Integer iconId,
                                   String uri,
                                   String mimetype,
                                   String pluginFetchUrl,
                                   Bundle extraInfos);

    /**
     * Method called when plugin sends us some content.
     * 
     * @param extensionMimetype the extension mime type
     * @param objectMimetype the object mime type
     * @param text the object text
     * @param extensionId the extension id
     * @param streamId the stream id
     * @param userId the user id
     */
    void onCreateObject(String extensionMimetype, String objectMimetype, String text, String extensionId,
                        String streamId, String userId);

    /**
     * A plugin wants to display some content within the main thread.
     * 
     * @param pluginId the plugin id
     * @param associatedTag the mime type
     * @param views the views to display
     */
    void onRemoteViews(String pluginId, String associatedTag, RemoteViews views);
    
    /**
     * Method called when an object is received from a plugin.
     * 
     * @param pluginid the plugin id
     * @param associatedtag the original id
     * @param mimetype the mime type
     */
    void onObjectReceived(String pluginid, String associatedtag, String mimetype);
    
    /**
     * Called when a rollout session is starting
     *
     * @param pluginSessionInfo The session information
     */
    void onSessionStarted(PluginSessionInfo pluginSessionInfo);
    
    /**
     * Called when a rollout session is closed
     *
     * @param pluginSessionInfo The session information
     */      
    void onSessionClosed(PluginSessionInfo pluginSessionInfo);
    
    /**
     * Called when a rollout session is changed
     *
     * @param pluginSessionInfo The session information
     */      
    void onSessionChanged(PluginSessionInfo pluginSessionInfo);

    /**
     * A plugin wants to display some session content within the main thread.
     * 
     * @param sessionId the session id
     * @param mimeType the mime type
     * @param remoteViews the views to display
     * @param url the url
     *
     */
    void onRemoteSessionViews(String sessionId, String mimeType, RemoteViews remoteViews, String url);
}
