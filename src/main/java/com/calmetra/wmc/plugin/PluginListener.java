package com.calmetra.wmc.plugin;

import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Listener for plugin related events
 */
public interface PluginListener {

	/**
	 * Called when a new plugin object is created
	 */
	public void onCreateObject(String pluginMimetype, String contentType,
							   String content, String contentUrl, String contentKey,
							   String additionalInfo );
	/**
	 * Called when a new plugin object is received
	 * @param content the content of the object
	 * @param uri the uri of the object
	 * @param pluginMimetype the plugin mimetype
	 */
	public void onObjectReceived(String content, String uri, String pluginMimetype);
	
	/**
	 * Called when plugin remote views are available
	 * @param content the content
	 * @param uri the uri
	 * @param remoteViews the view containing the data
	 */
	public void onRemoteViews(String content, String uri, RemoteViews remoteViews);
	
	/**
	 * Called when a plugin session is started
	 * @param session the received session
	 */
	public void onSessionStarted(PluginSession session);
	
	/**
	 * Called when a plugin session is closed
	 * @param session the closed session
	 */
	public void onSessionClosed(PluginSession session);
	
	/**
	 * Called when a plugin session is updated
	 * @param session the received session
	 */
	public void onSessionChanged(PluginSession session);
	
	/**
	 * Called when plugin session remote views are available
	 * @param serviceId the service id
	 * @param uri the uri of the plugin session
	 * @param remoteViews the view containing the data
	 * @param pluginMimetype the plugin mimetype
	 */
	public void onRemoteSessionViews(final String serviceId, String uri, RemoteViews remoteViews, String pluginMimetype);

    /**
     * Called every time a modified plugin message is received
     * @param rawContent raw content
     * @param formattedContent formatted content
     */
    public void onModifiedMessageReceived(String id, String sender, String receiver, String extensionMimeType,
            String rawContent, String formattedContent, Integer timeStamp, String objectMimeType,
            String extensionType, String streamUri, Bundle extras);
}
